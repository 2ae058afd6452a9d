/*
 * Shows the list of radio channels a user has favorited, loads it in pages of 20 on worker
 * threads, and lets the viewer open, play or unfavorite each channel. Worker threads fetch into
 * the shared `radios` list and then post Runnables to `mHandler` so that every view change runs on
 * the UI thread. `setAdapterRunnable` rebuilds `mData` and a new adapter from `radios` after the
 * first load, after a next-page append and after a removal. `onCreate` must look up the views
 * before calling `init()`, because `init()` and the posted Runnables use them. The broadcast
 * actions registered in `onCreate` reload the list from page 1.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PersonalRadioFavlistActivity extends NewCommonActivity {
	private static String STRING_NAVIGATIONLABEL = "我的收藏";
	private static int INT_COMMENDBUTTONCOUNT = 5;
	/**
	 * The button descriptions and the click method names are matched by index, so the entry at
	 * index i of each array describes one button. `onCreate` loops over the descriptions and
	 * writes into `reusableButtonInfo`, which has `INT_COMMENDBUTTONCOUNT` slots. Adding a
	 * description without a method name, or adding more than five, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String STRARRAY_COMMENDBUTTONDESCS[] = { "我的频道", "我的收藏", "最新", "人气", "热炒" };
	private static String STRARRAY_COMMENDBUTTONONCLICKMETHOD[] = {
			"onClickSelfCreate", "onClickFavorites", "onClickLatests",
			"onClickPopularity", "onClickHot" };

	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private LinearLayout errMsg;
	private ListView listView;
	ShareDialogAdapter simpleAdapter;
	private TextView tvNoData;
	private int radioType = 1;
	/**
	 * One-based page number. `init` resets it to 1, a footer click increments it before fetching,
	 * and a fetch that returns null steps it back.
	 */
	private int page = 1;
	Handler mHandler = new Handler();
	private View nextPageView = null;
	private ProgressBar loadDataProgressBar;
	private boolean canReturn = false;
	/**
	 * The user whose favorites are listed. `onCreate` overwrites it from the "userId" extra.
	 * Long-press removal is only offered when it equals the logged-in user.
	 */
	private int userId = iMusicApplication.getInstance().getUserId();
	private String msgException = "";
	/**
	 * Error text shared by the worker threads and the UI Runnables. It is always assigned before
	 * `showMessage` or `unFavError` is posted.
	 */
	private String msg = "";
	/**
	 * The row count recorded just before a next-page fetch, so the rebuilt list scrolls to the
	 * first new row. For example, with 20 rows loaded a click sets it to 20, and
	 * `setSelection(20)` lands on the first row of page 2.
	 */
	private int currentPosition;
	/**
	 * `getRadioList` sets this to false when a page comes back null or empty and to true
	 * otherwise. The exception paths leave it unchanged. The footer click reads it to decide
	 * between fetching and showing the last-page label.
	 */
	private boolean isRemain;
	/**
	 * Adapter rows, one map per entry in `radios` and in the same order. Click handlers therefore
	 * use a list position as an index into either list.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	ArrayList<RadioInfo> radios;
	/**
	 * Shows a toast only when `msg` is non-empty, so `playRadio` must set `msg` before posting
	 * this.
	 */
	Runnable showMessage = new Runnable() {
		@Override
		public void run() {
			try {
				if (msg.length() > 0)
					Toast.makeText(PersonalRadioFavlistActivity.this,
							"失败: " + msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The actions are matched without regard to case against the four actions added to the
			// filter in `onCreate`. Any of them reruns `init`, which replaces `mData` and reloads
			// page 1.
			if (intent.getAction().equalsIgnoreCase(
					"refresh_personalradio_list")
					|| intent
							.getAction()
							.equalsIgnoreCase(
									"refresh_favorite_list")
					|| intent.getAction().equalsIgnoreCase(
							"send_follower")
					|| intent.getAction().equalsIgnoreCase(
							"send_comment")) {
				init();
			}
		}
	};

	/**
	 * These wrappers let worker threads change the footer label through `mHandler`, because
	 * `initNextPageView` touches views.
	 */
	Runnable NextPageView_Query = new Runnable() {
		@Override
		public void run() {
			initNextPageView(QUERING_PAGE);
		}
	};
	Runnable NextPageView_Next = new Runnable() {
		@Override
		public void run() {
			initNextPageView(NEXT_PAGE);
		}
	};
	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * Rebuilds every row from `radios` and creates a new adapter on each run. It must run on the
	 * UI thread: it is posted from `init`, and it is called directly inside Runnables that are
	 * already posted.
	 */
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (radios != null && radios.size() != 0) {
					listView.setVisibility(View.VISIBLE);
					tvNoData.setVisibility(View.GONE);
					mData.clear();
					HashMap<String, Object> map;
					int index = 0;
					for (RadioInfo ri : radios) {
						map = new HashMap<String, Object>();
						// A creator gender of 0 selects the male default portrait; any other value
						// selects the female one.
						if (ri.getCreatorGender() == 0)
							map.put("ivCreatorImage",
									R.drawable.default_portrait_male);
						else
							map.put("ivCreatorImage",
									R.drawable.default_portrait_female);
						map.put("ivCreatorImageListener",
								new UserInfoListenner(ri.getCreatorId()));
						map.put("tvRadioTitle", "《" + ri.getTitle() + "》");
						map.put("tvRadioCreator", ri.getCreatorName());
						map.put("tvCreateTime", ri.getUpdateTime());
						map.put("tvPopularity",
								ActivityUtil
										.calcPopularity(ri.getPopularity()));
						map.put("tvFolower", ri.getTop());
						map.put("tvComment", ri.getComment());
						map.put("object", ri);
						if (ri.isOnline())
							map.put("ivOnline", "visible");
						else
							map.put("ivOnline", "gone");
						System.out.println(ri.getTitle() + ","
								+ ri.getCreatorId() + "," + ri.getCreatorName());
						// Rows whose state is 0 or whose permission is 9 hide their description,
						// statistics and play images, and show a state message, a face image and a
						// cancel-favorite listener instead. State 0 is checked first, so a row
						// matching both shows the deleted message.
						if (ri.getState() == 0 || ri.getPermission() == 9) {
							map.put("tvCancel",
									new CancelFavListenner(radios.indexOf(ri)));
							map.put("tvRadioDesc", "[visibility:]gone");
							map.put("ivRadioImage", "invisible");
							map.put("tvPopularity", "[visibility:]gone");
							map.put("tvFolower", "[visibility:]gone");
							map.put("tvComment", "[visibility:]gone");
							map.put("id_FloatPlayImg", "gone");
							map.put("ivCdLogo1", "gone");
							map.put("ivCdLogo2", "gone");
							if (ri.getState() == 0) {
								map.put("tvRadioStateError", "DJ删除了此频道");
								map.put("ivFaceDown", R.drawable.face_down01);
							} else if (ri.getPermission() == 9) {
								map.put("tvRadioStateError", "DJ不公开此频道");
								map.put("ivFaceDown", R.drawable.face_down02);
							}
							map.put("ivRadioImageListener", null);
						} else {

							// A normal row hides the state message and the cancel control, and
							// wires the disc image to play the radio at its row index.
							map.put("tvRadioStateError", "[visibility:]gone");
							map.put("tvRadioDesc", ri.getInfo());
							map.put("ivCdLogo1", "visible");
							map.put("ivCdLogo2", "visible");
							map.put("id_FloatPlayImg", "visible");
							map.put("ivFaceDown", "gone");
							map.put("tvCancel", "[visibility:]gone");
							map.put("ivRadioImage", R.drawable.cd);
							// `index` counts rows as they are added, so it equals this row's
							// position in both `mData` and `radios`.
							map.put("ivRadioImageListener",
									new PlayClickListenner(index));
						}
						mData.add(map);
						index++;
					}
					// 生成适配器Item和动态数组对应的元素
					simpleAdapter = new ShareDialogAdapter(
							PersonalRadioFavlistActivity.this, mData,
							R.layout.personal_radio_item, new String[] {
									"ivRadioImage", "tvRadioTitle",
									"tvRadioDesc", "tvRadioCreator",
									"tvCreateTime", "tvPopularity",
									"tvFolower", "tvComment",
									"ivRadioImageListener", "ivCreatorImage",
									"ivCreatorImageListener",
									"tvRadioStateError", "id_FloatPlayImg",
									"ivCdLogo1", "ivCdLogo2", "ivFaceDown",
									"tvCancel", "ivOnline"}, // 动态数组与ImageItem对应的子项
							new int[] { R.id.ivRadioImage, R.id.tvRadioTitle,
									R.id.tvRadioDesc, R.id.tvRadioCreator,
									R.id.tvCreateTime, R.id.tvPopularity,
									R.id.tvFolower, R.id.tvComment,
									R.id.ivRadioImage, R.id.ivCreatorImage,
									R.id.ivCreatorImage,
									R.id.tvRadioStateError,
									R.id.id_FloatPlayImg, R.id.ivCdLogo1,
									R.id.ivCdLogo2, R.id.ivFaceDown,
									R.id.tvCancel, R.id.iv_online }, // ImageItem的XML文件里面的一个ImageView,TextView
																		// ID
							R.layout.personal_radio_item);
					// Removes and re-adds the footer with the next-page label before `setAdapter`,
					// because older ListView versions require footers to be added before the
					// adapter is set.
					initNextPageView(NEXT_PAGE);
					listView.setAdapter(simpleAdapter);
					// `currentPosition` keeps its last value across rebuilds. After a next-page
					// load it points at the first appended row; before any paging it is 0, the
					// top.
					int selectIndex = 0;
					if (currentPosition > 0)
						selectIndex = currentPosition;
					listView.setSelection(selectIndex);
					// 添加点击
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								RadioInfo radio = (RadioInfo) mData.get(
										position).get("object");
								if (radio != null) {
									// Applies the same checks as `playRadio`. State 0 shows the
									// deleted toast. Permission 9 shows the private toast unless
									// the viewer created the channel. Otherwise the detail screen
									// opens, with the radio id and permission passed as strings.
									if (radio.getState() == 0) {
										Toast.makeText(
												PersonalRadioFavlistActivity.this,
												"此频道已被创建者删除啦",
												Toast.LENGTH_SHORT).show();
									} else if (radio.getPermission() == 9
											&& radio.getCreatorId() != iMusicApplication
													.getInstance()
													.getUserId()) {
										Toast.makeText(
												PersonalRadioFavlistActivity.this,
												"抱歉，该频道已被好友私密",
												Toast.LENGTH_SHORT).show();
									} else {
										Intent intent = new Intent();
										intent.setClass(
												PersonalRadioFavlistActivity.this,
												PrivatePersonalRadioDetailActivity.class);
										intent.putExtra("title",
												radio.getTitle());
										intent.putExtra("radioId", ""
												+ radio.getRadioId());
										intent.putExtra("hightligt", "personal");
										intent.putExtra("annotation",
												radio.getAnnotation());
										intent.putExtra("info", radio.getInfo());
										intent.putExtra("smallurl",
												radio.getSmallImageUrl());
										intent.putExtra("creatorName",
												radio.getCreatorName());
										intent.putExtra("creatorPic",
												radio.getCreatorImage());
										intent.putExtra("permission",
												radio.getPermission() + "");
										startActivity(intent);
										overridePendingTransition(0, 0);
									}
								}
							} catch (Exception e) {
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					});
					// 添加长按点击
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, final int position, long id) {
							// Removal is only offered when viewing your own favorites. Choosing
							// the single dialog item calls `removeRadio`, which asks for
							// confirmation a second time.
							if (userId == iMusicApplication.getInstance()
									.getUserId()) {
								String[] operator = { "取消收藏" };
								new AlertDialog.Builder(
										PersonalRadioFavlistActivity.this)
										.setTitle("请选择操作")
										.setItems(
												operator,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														switch (which) {
														case 0:

															removeRadio(position);
															break;
														default:
														}
													}
												}).show();
								return true;
							}
							// Otherwise returns false, so the long press is not reported as consumed.
							return false;
						}
					});
					// 下载数据
					mHandler.post(downLoadPicRunnable);
				} else {
					// Reached when a rebuild finds `radios` empty, for example after removing the
					// last favorite.
					mHandler.post(mShowNoData);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	Runnable downLoadPicRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread() {
				public void run() {
					mHandler.post(dataSetChangeRunnable);
				}
			}.start();

		}
	};

	Runnable dataSetChangeRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				simpleAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Posted from the `finally` block in `init`, so the progress bar is hidden whether the load
	 * succeeds, finds nothing or fails.
	 */
	Runnable progBarRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				loadDataProgressBar.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * The list, the empty-state text and the network error panel are shown one at a time. This
	 * Runnable and `mShowNoData` each make one visible and hide the other two.
	 */
	Runnable showErrMsg = new Runnable() {
		@Override
		public void run() {
			try {
				listView.setVisibility(View.GONE);
				tvNoData.setVisibility(View.GONE);
				errMsg.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mShowNoData = new Runnable() {
		@Override
		public void run() {
			try {
				listView.setVisibility(View.GONE);
				errMsg.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * An empty `msg` means no description is available, so a generic retry message is shown
	 * instead.
	 */
	Runnable unFavError = new Runnable() {
		@Override
		public void run() {
			try {
				if (msg.length() > 0)
					Toast.makeText(PersonalRadioFavlistActivity.this,
							"失败:" + msg, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(PersonalRadioFavlistActivity.this,
							"操作失败，请稍候重试", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Builds the five button descriptors and passes them in a Bundle to the superclass `onCreate`
	 * together with this screen's layout. It then reads the extras, looks up the views, registers
	 * the refresh receiver and starts the first load. The views must be found before `init()`,
	 * which shows the progress bar right away.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}

		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);

		super.onCreate(bundle, this,
				R.layout.personal_radio_favlist_activity);

		Intent intent = this.getIntent();
		if (intent == null)
			userId = iMusicApplication.getInstance().getUserId();
		else {
			try {
				// A missing extra gives `Integer.valueOf(null)`, which throws
				// NumberFormatException; that error and any non-numeric text fall back to the
				// logged-in user. For example, "123" lists user 123's favorites.
				userId = Integer.valueOf(intent.getStringExtra("userId"));
			} catch (Exception e) {
				userId = iMusicApplication.getInstance().getUserId();
			}
		}
		// Only the presence of "canReturn" matters, not its value. It enables the custom back
		// handling in `onKeyDown`.
		if (intent != null && intent.hasExtra("canReturn")) {
			canReturn = true;
		}
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		this.errMsg = (LinearLayout) findViewById(R.id.ll_networdError);
		this.errMsg.setVisibility(View.GONE);
		this.tvNoData = (TextView) findViewById(R.id.tvNoData);
		listView = (ListView) findViewById(R.id.lv_radiolist);
		// 注册广播
		IntentFilter filter = new IntentFilter(
				"refresh_personalradio_list");
		filter.addAction("refresh_favorite_list");
		filter.addAction("send_follower");
		filter.addAction("send_comment");
		registerReceiver(bcReceiver, filter);

		init();
		// Registers this activity with `ScreenManager` once; the `contains` check prevents a
		// duplicate entry.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here only when `canReturn` is set and `ScreenManager` tracks more than
		// one activity. The activity then removes itself from the tracker and finishes without an
		// animation. Every other key, or back without those conditions, falls through to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && canReturn) {
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				this.finish();
				this.overridePendingTransition(0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Recycles Bitmap images and clears Drawable callbacks in the rows, then unregisters the
	 * receiver that `onCreate` registered. Rows built in this class store resource ids, which
	 * match neither branch.
	 */
	public void onDestroy() {
		try {
			if (mData != null && mData.size() > 0) {
				Bitmap bm;
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).get("ivRadioImage") instanceof Bitmap) {
						bm = (Bitmap) mData.get(i).get("ivRadioImage");
						bm.recycle();
					} else if (mData.get(i).get("ivRadioImage") instanceof Drawable) {
						((Drawable) mData.get(i).get("ivRadioImage"))
								.setCallback(null);
					}
					try {
						if (mData.get(i).get("ivCreatorImage") instanceof Bitmap) {
							bm = (Bitmap) mData.get(i).get("ivCreatorImage");
							bm.recycle();
						} else if (mData.get(i).get("ivCreatorImage") instanceof Drawable) {
							((Drawable) mData.get(i).get("ivCreatorImage"))
									.setCallback(null);
						}
					} catch (Exception e) {
					}
				}
				if (simpleAdapter != null)
					simpleAdapter = null;
			}
			unregisterReceiver(bcReceiver);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * Queries one page with both the logged-in user's id and the listed user's id, always asking
	 * for 20 items. An iMusicException shows its description in a toast. Any other exception shows
	 * the error panel. Both exception paths return null.
	 */
	private ArrayList<RadioInfo> getRadioList(int page, int pageSize) {
		try {
			ArrayList<RadioInfo> list = iMusicApplication.getInstance()
					.getPersonalRadioApi()
					.queryFavListByUser(
							iMusicApplication.getInstance().getUserId(), userId,
							page, 20);
			if (list == null || list.size() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else
				isRemain = true;
			return list;
		} catch (final iMusicException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PersonalRadioFavlistActivity.this,
							e.getDesc(), Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			mHandler.post(showErrMsg);
			LogUtil.e(getClass().getName(), "", e);
		}
		// init treats null the same as an empty page; a next-page load steps page back.
		return null;
	}

	/**
	 * Must be called on the UI thread, because it shows the progress bar directly; `onCreate` and
	 * the receiver's `onReceive` both run there. The worker thread then replaces `mData` with a
	 * fresh list, resets `page` to 1 and fetches the first page.
	 */
	private void init() {
		// 加载数据
		loadDataProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				mData = new ArrayList<HashMap<String, Object>>();

				try {
					page = 1;

					radios = getRadioList(page, 20);
					if (radios != null && radios.size() > 0) {
						// 调用handler更新桌面数据
						mHandler.post(setAdapterRunnable);

					} else {
						mHandler.post(mShowNoData);
					}
				} catch (Exception e) {
					mHandler.post(showErrMsg);
					LogUtil.e(getClass().getName(), "", e);
				} finally {
					mHandler.post(progBarRunnable);
				}
			}
		}.start();
	}

	/**
	 * Holds the row index captured when the row was built and plays that row on click.
	 */
	class PlayClickListenner implements View.OnClickListener {
		private int position;

		PlayClickListenner(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			playRadio(position);
		}
	}

	/**
	 * The footer is inflated once and reused. It is removed and re-added so that its label can
	 * change. A click handler is installed only when the label is the next-page text. Any
	 * exception here is silently ignored.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {
				nextPageView = getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				listView.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// When more pages remain, the label switches to querying and a worker
						// thread fetches the next page. A null result steps `page` back and
						// restores the next-page label. A non-empty result is appended to `radios`
						// on the UI thread and the list is rebuilt. An empty result needs nothing
						// more, because `getRadioList` has already posted the last-page label.
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							new Thread() {
								public void run() {
									page++;
									currentPosition = mData.size();
									final ArrayList<RadioInfo> radiosLocal = getRadioList(
											page, 20);

									if (radiosLocal == null) {
										page--;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												TextView desc = (TextView) nextPageView
														.findViewById(R.id.tvNextPageDesc);
												desc.setText(NEXT_PAGE);
											}
										});
									} else if (radiosLocal.size() > 0) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												for (int i = 0; i < radiosLocal.size(); i++) {
													radios.add(radiosLocal.get(i));
												}
												setAdapterRunnable.run();
											}
										});

									}
								}
							}.start();
						} else {
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			listView.addFooterView(nextPageView);
		} catch (Exception ex) {

		}
	}

	/**
	 * Ignores negative positions. After the deleted and private checks, it fetches full radio info
	 * on a worker thread, showing the buffering indicator. It then posts pause, `openRadio` and
	 * `play` in that order to the UI thread.
	 */
	private void playRadio(int position) {
		if (position >= 0) {
			try {
				RadioInfo radio = (RadioInfo) mData.get(position).get("object");
				if (radio.getState() == 0) {
					Toast.makeText(PersonalRadioFavlistActivity.this,
							"此频道已被创建者删除啦", Toast.LENGTH_SHORT).show();
				} else if (radio.getPermission() == 9
						&& radio.getCreatorId() != iMusicApplication
								.getInstance().getUserId()) {
					Toast.makeText(PersonalRadioFavlistActivity.this,
							"抱歉，该频道已被好友私密", Toast.LENGTH_SHORT).show();
				} else {
					final int radioId = radio.getRadioId();
					new Thread() {
						public void run() {
							try {
								iMusicApplication.getInstance()
										.showBuffProgressBar();
								int userId = iMusicApplication.getInstance()
										.getUserId();
								// Ids below this bound are looked up through the radio API. Other
								// ids go through the personal radio API, have their type set to 1,
								// and also open PlayerActivity.
								if (radioId < 1000000000) {
									final RadioInfo info = iMusicApplication
											.getInstance().getRadioApi()
											.queryRadioInfo(userId, radioId);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											iMusicApplication
													.getInstance()
													.getVoicePlayerInterface()
													.pause();
											iMusicApplication
													.getInstance()
													.getVoicePlayerInterface()
													.openRadio(info);
											iMusicApplication
													.getInstance()
													.getVoicePlayerInterface()
													.play();
										}
									});
								} else {
									final RadioInfo info = iMusicApplication
											.getInstance()
											.getPersonalRadioApi()
											.queryRadioInfo(userId, radioId, 0,
													1, 50);
									info.setType(1);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											iMusicApplication
													.getInstance()
													.getVoicePlayerInterface()
													.pause();
											iMusicApplication
													.getInstance()
													.getVoicePlayerInterface()
													.openRadio(info);
											iMusicApplication
													.getInstance()
													.getVoicePlayerInterface()
													.play();
										}
									});
									Intent intent = new Intent(
											"android.intent.action.PICK");
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setClass(
											PersonalRadioFavlistActivity.this,
											PlayerActivity.class);
									startActivity(intent);
									overridePendingTransition(0, 0);

								}
							} catch (iMusicException e) {
								// Both failure paths hide the buffering indicator. Only an
								// iMusicException shows a message, through `msg` and
								// `showMessage`.
								iMusicApplication.getInstance()
										.hideBuffProgressBar();
								msg = e.getDesc();
								mHandler.post(showMessage);
							} catch (Exception e) {
								iMusicApplication.getInstance()
										.hideBuffProgressBar();
								LogUtil.e("", "", e);
							}
						}
					}.start();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}

	/**
	 * Asks for confirmation, then calls `removeRadioFav` on a worker thread. A non-negative result
	 * counts as success. A negative result, an iMusicException, an IOException or any other
	 * exception sets `msg` to match and posts `unFavError`.
	 */
	private void removeRadio(int position) {
		try {
			if (radios != null) {
				final RadioInfo item = radios.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("操作提示").setMessage(
						"是否确认取消收藏频道\"" + item.getTitle() + "\"？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {
									public void run() {
										try {
											int result = iMusicApplication
													.getInstance()
													.getPersonalRadioApi()
													.removeRadioFav(
															iMusicApplication
																	.getInstance()
																	.getUserId(),
															item.getRadioId());
											if (result >= 0) {
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														// The removed entry is found by reference, not by
														// the original position. If a reload replaced
														// `radios` in the meantime, nothing is removed and
														// the rebuild shows the new list.
														for (int i = 0; i < radios
																.size(); i++) {
															if (radios.get(i) == item) {
																radios.remove(i);
																break;
															}
														}
														setAdapterRunnable.run();
													}
												});
												// 广播信息
												Intent intent = new Intent(
														"refresh_user_info");
												sendBroadcast(intent);
											} else {
												msg = "";
												mHandler.post(unFavError);
											}
										} catch (iMusicException e) {
											msg = e.getDesc();
											mHandler.post(unFavError);
										} catch (IOException e) {
											msg = "你的网络不给力，请稍后再试！";
											mHandler.post(unFavError);
										} catch (Exception e) {
											msg = "";
											LogUtil.e("", "", e);
											mHandler.post(unFavError);
										}
									}
								}.start();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.show();
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Cancels the favorite at the position captured when the row was built, through the same
	 * confirmation flow as a long press.
	 */
	class CancelFavListenner implements View.OnClickListener {
		private int position;

		CancelFavListenner(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			removeRadio(position);
		}
	}

	class UserInfoListenner implements View.OnClickListener {
		private int userId;

		UserInfoListenner(int id) {
			userId = id;
		}

		@Override
		public void onClick(View v) {
			// A creator id of 0 shows a toast instead of opening a profile. Otherwise the id is
			// passed as a string, the same form this screen parses from its own "userId" extra.
			if (userId == 0) {
				ToastUtil.showMessage(PersonalRadioFavlistActivity.this,
						"无法查看此用户信息，该频道已被删除", Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent();
				intent.setClass(PersonalRadioFavlistActivity.this,
						PersonInfoActivity_new.class);
				intent.putExtra("userId", userId + "");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}
}
