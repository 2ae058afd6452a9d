/*
 * Shows the current user's uploaded songs as a paged list. A worker thread asks the application's
 * file-upload API for one page, then posts setAdapterRunnable through mHandler, which turns each
 * PlayListItem into a row map appended to mData and rebuilds the footer that loads the next page
 * when tapped. Tapping a row opens a menu to change the song's download permission, delete it, or
 * add it to a channel. Each network call runs on its own thread and reports back through errorMsg
 * and showTip. A receiver, registered in onCreate and unregistered in onDestroy, puts newly
 * finished uploads at the top.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadListMode;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class uploadedActivity extends BaseFragment {
	/**
	 * Footer labels; initNextPageView compares its argument to NEXT_PAGE to decide whether the
	 * footer gets the listener that loads more.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";

	private ProgressBar loadDataProgressBar = null;
	private ListView lv_playlist;

	/**
	 * Row data behind the adapter; each map holds keys matching the adapter's from-array plus
	 * "pi", the PlayListItem itself, which the menu actions read back by list position.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	private ProgressDialog progressDialog;
	private int pageSize = 20;
	private String errorMsg;
	private View nextPageView = null;
	private TextView tvErrorMsg;
	/**
	 * Set by getPlayList: true when the last fetched page had items, false when it was empty or
	 * null. The footer click only fetches another page while this is true.
	 */
	private boolean isRemain;
	/**
	 * 1-based number of the latest fetched page; getPlayList updates the quota fields and
	 * broadcasts them only when this is 1.
	 */
	private int page = 1;
	private int left = 0;
	private int totalNum = 0;// 总歌曲数
	private int limit;// 歌曲容量限制
	private int sizeLimit;// 歌曲单个容量限制
	private int duraLimit;
	private String dJSec;// 达人时长 秒

	/**
	 * Holds only the latest page, not the whole list; setAdapterRunnable appends its items to
	 * mData, so replacing this object on each fetch keeps earlier rows.
	 */
	private PlayList playListItems = new PlayList();
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created here on the main thread, so every runnable posted to it from
		// worker threads touches views on that thread.
		mContext = getActivity();
		mHandler = new Handler();

		// Registered before the view exists and kept until onDestroy; the receiver only adds a row
		// when mData already has rows.
		IntentFilter filter = new IntentFilter(
				"upload_adio_complete");
		getActivity().registerReceiver(bReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.uploaded_playlist, container,
				false);

		loadDataProgressBar = (ProgressBar) view
				.findViewById(R.id.loadDataProgressBar);
		lv_playlist = (ListView) view.findViewById(R.id.lv_playlist);
		tvErrorMsg = (TextView) view.findViewById(R.id.tvErrorMsg);
		init();
		return view;

	}

	/**
	 * Resets rows and adapter, shows the spinner, then fetches page 1 off the main thread. Setting
	 * adapter to null makes setAdapterRunnable build and attach a new one. Exceptions are only
	 * printed.
	 */
	public void init() {
		loadDataProgressBar.setVisibility(View.VISIBLE);
		mData = new ArrayList<HashMap<String, Object>>();
		adapter = null;
		new Thread() {
			@Override
			public void run() {
				try {
					totalNum = 0;
					if (playListItems != null) {
						playListItems.getItems().clear();
					}
					page = 1;
					playListItems = getPlayList(page, pageSize);
					mHandler.post(setAdapterRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Numbering continues from the current row count, so with 20 rows shown the first new item
	 * becomes "21"; numbers up to 9 get a leading zero, e.g. 3 becomes "03". An empty result on
	 * page 1 hides the list and shows the empty message; on later pages it falls through and only
	 * refreshes.
	 */
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				int i = 0;
				if (mData.size() != 0) {
					i = mData.size();
				}
				if (playListItems != null
						&& playListItems.getItems() != null
						&& playListItems.getItems().size() > 0) {
					for (PlayListItem pi : playListItems.getItems()) {
						i++;
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (i <= 9) {
							map.put("tvTrackNo", "0" + i);
						} else {
							map.put("tvTrackNo", i + "");
						}
						map.put("tvTrackTitle", pi.getTitle());
						map.put("tvTrackCreator", pi.getCreator());
						map.put("progress", "[visibility:]gone");
						map.put("tvUpload", "[visibility:]gone");
						// Right type 1 or 2 picks one of two drawables; any other value stores
						// "gone" under rigthType.
						if (pi.getRightType() == 1) {
							map.put("rigthType", R.drawable.rigth_self);
						} else if (pi.getRightType() == 2) {
							map.put("rigthType", R.drawable.rigth_copy);
						} else {
							map.put("rigthType", "gone");
						}

						map.put("downloadPermission", pi.getDownPermission());

						map.put("pi", pi);

						mData.add(map);
					}
					initNextPageView(NEXT_PAGE);
				} else {
					if (page == 1) {
						lv_playlist.setVisibility(View.GONE);
						loadDataProgressBar.setVisibility(View.GONE);
						// The text is overwritten only when a playlist object came back or no
						// message is showing yet, so an error that getPlayList posted for a failed
						// first fetch (null result) stays on screen, since that post runs before
						// this runnable.
						if (playListItems != null
								|| tvErrorMsg.getVisibility() != View.VISIBLE) {
							tvErrorMsg.setText("你还没有上传歌曲哦~");
						}
						tvErrorMsg.setVisibility(View.VISIBLE);
						return;
					}
				}

				// The adapter is created once per init; later pages only notify it because their
				// rows were appended to the same mData list.
				if (adapter == null) {
					adapter = new ShareDialogAdapter(getActivity()
							.getApplicationContext(), mData,
							R.layout.uploaded_music_playlistitem, new String[] {
									"tvTrackNo", "tvTrackTitle",
									"tvTrackCreator", "progress","rigthType","tvUpload" }, new int[] {
									R.id.tvTrackNo, R.id.tvTrackTitle,
									R.id.tvTrackCreator, R.id.progress,R.id.iv_rightType,R.id.tv_upload },
									R.layout.uploaded_music_playlistitem);
					lv_playlist.setAdapter(adapter);

					lv_playlist
							.setOnItemClickListener(onItemClickListener);

				} else {
					adapter.notifyDataSetChanged();
				}
				loadDataProgressBar.setVisibility(View.GONE);
			} catch (Exception ex) {
				loadDataProgressBar.setVisibility(View.GONE);
				ex.printStackTrace();
			}

		}

	};

	/**
	 * Runs after the receiver prepends a row. It renumbers every row from 1 in list order, so the
	 * new first row becomes "01" and older rows shift up by one, then rebuilds the footer and
	 * notifies the adapter, which must already exist.
	 */
	Runnable setAdapterRunnable2 = new Runnable() {

		@Override
		public void run() {
			try {
				if (mData != null) {
					HashMap<String, Object> map = null;
					int i = 0;
					for (int j = 0; j < mData.size(); j++) {
						i++;
						map = mData.get(j);
						if (i <= 9) {
							map.put("tvTrackNo", "0" + i);
						} else {
							map.put("tvTrackNo", i + "");
						}

					}
					initNextPageView(NEXT_PAGE);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				loadDataProgressBar.setVisibility(View.GONE);
				ex.printStackTrace();
			}
		}

	};

	private ShareDialogAdapter adapter;

	/**
	 * Runs on a worker thread and returns the page's playlist, or null on any failure. Errors are
	 * shown by posting a UI runnable rather than thrown, so callers treat null as nothing to add.
	 * On page 1 it also stores the quota fields and broadcasts them as "reset_upload_info".
	 */
	private PlayList getPlayList(int page, int sizePage) {
		PlayList newRadio = null;
		try {
			int userId = iMusicApplication.getInstance().getUserId();
			UploadListMode uploadListMode = iMusicApplication.getInstance()
					.getFileUpdateApi().queryUploadList(userId, page, sizePage);
			if (uploadListMode != null) {
				if (page == 1) {
					totalNum = uploadListMode.getTotalNum();
					limit = uploadListMode.getLimit();
					sizeLimit = uploadListMode.getSizeLimit();
					dJSec = uploadListMode.getdJSec();

					iMusicApplication.getInstance().setUpload_djSec(dJSec);
					Intent intent = new Intent(
							"reset_upload_info");
					intent.putExtra("sizeLimit", sizeLimit);
					intent.putExtra("limit", limit);
					intent.putExtra("totalNum", totalNum);
					intent.putExtra("djSec", dJSec);
					getActivity().sendBroadcast(intent);
				}
				newRadio = uploadListMode.getPlaylist();
			}
			// An empty or missing page marks the end: isRemain becomes false and the footer
			// switches to the last-page label. A thrown exception skips this and leaves isRemain
			// as it was, which lets the footer click tell a failed fetch from the end.
			if (newRadio == null || newRadio.getSize() == 0) {
				isRemain = false;
				mHandler.post(NextPageView_Last);

			} else {
				isRemain = true;
			}
			return newRadio;

		} catch (iMusicException e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					tvErrorMsg.setVisibility(View.VISIBLE);
					tvErrorMsg.setText(e.getDesc());
				}
			});

		} catch (IOException e1) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					tvErrorMsg.setVisibility(View.VISIBLE);
					tvErrorMsg.setText("你的网络不给力，请稍后在试！");
				}
			});

		} catch (Exception ex) {
			LogUtil.e("", "", ex);
		}

		return null;
	}

	/**
	 * The footer is inflated once and reused; removing it before adding it again keeps a single
	 * footer below the newly appended rows. Any exception is swallowed, which leaves the list
	 * without a footer.
	 */
	private void initNextPageView(String strDesc) {
		try {
			if (nextPageView == null) {

				nextPageView = getActivity().getLayoutInflater().inflate(
						R.layout.nextpage_item, null);

			} else {
				lv_playlist.removeFooterView(nextPageView);
			}
			TextView desc = (TextView) nextPageView
					.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			// Only the next-page label attaches a listener. For other labels a listener set
			// earlier stays attached, but it then finds isRemain false and only shows the
			// last-page label again.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRemain) {
							TextView desc = (TextView) nextPageView
									.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							new Thread() {
								public void run() {
									// The page is advanced before fetching. A null result while
									// isRemain is still true means the fetch failed rather than
									// ended, so the page steps back and the next tap retries it: a
									// failed page 3 leaves page at 2.
									page += 1;
									playListItems = getPlayList(page,
											pageSize);
									if (playListItems == null && isRemain) {
										page -= 1;
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												initNextPageView(NEXT_PAGE);
											}
										});
									} else {
										mHandler.post(setAdapterRunnable);
									}
								}
							}.start();
						} else
							mHandler.post(NextPageView_Last);
					}
				});
			}
			lv_playlist.addFooterView(nextPageView);
		} catch (Exception ex) {
		}
	}

	Runnable NextPageView_Last = new Runnable() {

		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}

	};

	/**
	 * Menu entries; their indexes 0, 1 and 2 are the which values switched on in
	 * onItemClickListener.
	 */
	private final String[] operator = { "设置", "删除", "加入到频道" };

	// 上传的频道歌曲 删除
	public void delUploadedFile(final int position) {
		// Asks for confirmation, then deletes the track on a worker thread. A non-negative result
		// removes the row and broadcasts "upload_adio_delete"; errors set errorMsg and show a
		// toast. The progress dialog is created once and reused, and finally dismisses it on every
		// outcome.
		try {
			errorMsg = "";
			final PlayListItem item = (PlayListItem) mData.get(position).get(
					"pi");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示").setMessage(
					"要在所有的频道删除<" + item.getTitle() + ">这首歌吗？");

			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(
								mContext);
					}
					progressDialog.setMessage("正在删除...");
					progressDialog.show();
					new Thread() {
						public void run() {
							try {

								int result = iMusicApplication.getInstance()
										.getFileUpdateApi()
										.delUploadedMusic(
												iMusicApplication.getInstance()
														.getUserId(),
												item.getTrackId());

								if (result >= 0) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											// position was captured when the menu opened; the
											// removal runs on the main thread so the list and
											// adapter change together.
											mData.remove(position);
											adapter.notifyDataSetChanged();
											Intent in = new Intent(
													"upload_adio_delete");
											mContext.sendBroadcast(in);
										}
									});

								}

							} catch (iMusicException e) {
								errorMsg = e.getDesc();
								mHandler.post(showTip);
							} catch (IOException e1) {
								errorMsg = "你的网络不给力，请稍后再试！";
								mHandler.post(showTip);
							} catch (Exception ex) {
								errorMsg = "未知错误";
								mHandler.post(showTip);
								LogUtil.e("", "", ex);
							} finally {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (progressDialog != null)
											progressDialog.dismiss();
									}
								});
							}
						}
					}.start();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 设置单首歌是否允许下载
	public void setDownloadAuth(final int position) {
		// Permission 0 allows downloads and 1 forbids them, so the box starts checked only for 0
		// and an unchecked box sends 1.
		try {
			errorMsg = "";
			final HashMap<String, Object> appInfo = mData.get(position);
			if (appInfo == null)
				return;

			final PlayListItem item = (PlayListItem) appInfo.get("pi");
			final String title = item.getTitle();

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(title);
			final CheckBox cb = new CheckBox(mContext);
			cb.setText("允许别人下载这首歌");
			if(item.getDownPermission()==0){
				cb.setChecked(true);
			}
			builder.setView(cb);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread() {
						public void run() {
							int permission = 0;// 0打开下载权限  1禁止下载
							try {

								if (!cb.isChecked()) {
									permission = 1;
								}
								int result = iMusicApplication.getInstance().getFileUpdateApi().setUploadedMusicPermission(
										iMusicApplication.getInstance().getUserId(),
										item.getTrackId(),permission);

								// On success the PlayListItem under "pi" is updated in place, so
								// opening this dialog again shows the new state.
								if (result >= 0) {
									((PlayListItem)appInfo.get("pi")).setDownPermission(permission);
									errorMsg = "设置成功！";
									mHandler.post(showTip);
								}

							} catch (iMusicException e) {
								errorMsg = e.getDesc();
								mHandler.post(showTip);
							} catch (IOException e1) {
								errorMsg = "你的网络不给力，请稍后再试！";
								mHandler.post(showTip);
							} catch (Exception ex) {
								errorMsg = "未知错误";
								mHandler.post(showTip);
								LogUtil.e("", "", ex);
							}
						}
					}.start();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			new AlertDialog.Builder(getActivity()).setTitle("请选择操作")
					.setItems(operator, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Maps the chosen menu index to an action on the tapped row's
							// position.
							switch (which) {
							case 0:
								setDownloadAuth(position);
								break;
							case 1:
								delUploadedFile(position);
								break;
							case 2:
								try {
									// Adding to a channel hands the row's item and the context to
									// the application; failures are only printed.
									PlayListItem playListItem = (PlayListItem) mData.get(position).get("pi");
									iMusicApplication.getInstance().addMusic2Radio(mContext,playListItem);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							default:
								break;
							}
						}
					}).show();
		}
	};

	/**
	 * The uploaded item arrives as a serializable "pi" extra. When rows exist it builds a row map
	 * like setAdapterRunnable's but without a number, sets source type 5, counts it into totalNum
	 * and inserts it first; setAdapterRunnable2 then numbers all rows. With no rows loaded the
	 * broadcast is ignored.
	 */
	BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equalsIgnoreCase("upload_adio_complete")) {

				PlayListItem pi = (PlayListItem) intent
						.getSerializableExtra("pi");

				if (mData != null && mData.size() > 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvTrackTitle", pi.getTitle());
					map.put("tvTrackCreator", pi.getCreator());
					map.put("progress", "[visibility:]gone");
					map.put("tvUpload", "[visibility:]gone");
					if (pi.getRightType() == 1) {
						map.put("rigthType", R.drawable.rigth_self);
					} else if (pi.getRightType() == 2) {
						map.put("rigthType", R.drawable.rigth_copy);
					} else {
						map.put("rigthType", "gone");
					}
					map.put("downloadPermission", pi.getDownPermission());
					totalNum++;
					pi.setSourceType(5);
					map.put("pi", pi);

					mData.add(0, map);

					mHandler.post(setAdapterRunnable2);
				}

			}
		}
	};

	/**
	 * errorMsg is read when this runs, so it shows whichever message a worker thread assigned last
	 * before the post executed.
	 */
	Runnable showTip = new Runnable() {

		@Override
		public void run() {
			ToastUtil.showMessage(mContext, errorMsg);
		}

	};

	@Override
	public void onDestroy() {
		// Unregistering throws if the receiver is not registered; the catch keeps super.onDestroy
		// running.
		try{
		getActivity().unregisterReceiver(bReceiver);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

}
