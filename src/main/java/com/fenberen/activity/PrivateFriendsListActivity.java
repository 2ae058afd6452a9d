/*
 * Shows a paged list of either the fans or the followed users of one user id, switching between
 * the two lists with two header buttons. Pages come from the application's user API on worker
 * threads. The results are posted back through mHandler to main-thread runnables, which turn each
 * Friend into a row map, append it to fansData or followerData, and bind a copy of that cache to
 * FriendsListAdapter. A footer row requests the next page. Row buttons follow or unfollow on a
 * worker thread, then send a Message to mHandler that patches the caches and broadcasts
 * "refresh_user_info". A "refresh_personalradio_list" broadcast clears both caches and reloads.
 */
package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateFriendsListActivity extends NewCommonActivity {
	/**
	 * Footer labels. initNextPageView compares its argument with NEXT_PAGE to decide whether the
	 * footer gets a click listener, so these strings act as states as well as text.
	 */
	private static String NEXT_PAGE = "获取下一页";
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private static String STRING_NAVIGATIONLABEL = "朋友列表";
	private static int INT_COMMENDBUTTONCOUNT = 2;
	/**
	 * Descriptions and click-method names are parallel arrays indexed by button. onCreate pairs
	 * entry i of each, so the first button calls onClickFollow and the second onClickFans; both
	 * arrays must keep INT_COMMENDBUTTONCOUNT entries.
	 */
	private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[] { "关注",
			"粉丝" };
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {
			"onClickFollow", "onClickFans" };

	// 0：粉丝，1：关注
	private int contentType = 1;
	/**
	 * Page numbers start at 1. init always loads page 1, and the footer click raises the counter
	 * of the current tab before asking for the next page.
	 */
	private int fansPage = 1;
	private int followerPage = 1;
	private int userId = 0;
	private int self = 1;
	private ProgressBar progressBar;
	private View nextPageView = null;
	/**
	 * The most recent page returned by the server. Worker threads write it, and showData,
	 * showMoreData and initNextPageView read it on the main thread after a post. A size below
	 * pageSize marks the last page.
	 */
	private ArrayList<Friend> dispList;
	/**
	 * With pageSize 20, a page of 13 friends leaves the footer off the list, while a page of
	 * exactly 20 keeps a clickable footer.
	 */
	private int pageSize = 20;
	private ListView friendListView;
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
	private TextView ErrorMsg;
	private FriendsListAdapter adapter;
	private TextView desc;
	/**
	 * Counts follows made from the fans tab, which add rows to followerData locally. For example,
	 * with followerData empty, following 2 fans gives a size of 2 and a count of 2, so
	 * onClickFollow sees them equal and fetches from the server rather than showing only those 2
	 * local rows.
	 */
	private int followCount = 0;
	/**
	 * Message arg1 codes sent by refleshAfterFansAndFollower and handled in mHandler.
	 */
	private static final int FOLLOW_FANS = 1;
	private static final int UNFOLLOW_FANS = 2;
	private static final int UNFOLLOW_FOCUS = 3;
	/**
	 * Created as a field, so it belongs to the thread that builds the activity. Worker threads
	 * post runnables and send follow results here so list and view changes happen on that thread.
	 * msg.obj is the row map that was acted on.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				switch (msg.arg1) {
				// A fan who was just followed is added to followerData, so the follow tab can show
				// them without a reload.
				case FOLLOW_FANS:
					followCount++;
					followerData.add(map);
					Friend friend = (Friend) map.get("object");
					friend.getUser().setFollowed(true);
					adapter.notifyDataSetChanged();
					break;
				case UNFOLLOW_FANS:
					// The count drops only when the map was really in followerData, which keeps
					// followCount in step with the local additions.
					if (followerData.contains(map)) {
						followerData.remove(map);
						followCount--;
					}
					Friend f = (Friend) map.get("object");
					f.getUser().setFollowed(false);
					adapter.notifyDataSetChanged();
					break;
				// Unfollowing from the follow tab drops the row from the cache and from the shown
				// list. contains and indexOf use HashMap.equals, which compares entries, so the
				// same person's row in fansData is found and its followed flag cleared.
				case UNFOLLOW_FOCUS:
					followerData.remove(map);
					data.remove(map);
					if (fansData.contains(map)) {
						int index = fansData.indexOf(map);
						Friend fs = (Friend) map.get("object");
						fs.getUser().setFollowed(false);
						fansData.set(index, map);
					} 
					adapter.notifyDataSetChanged();
				default:
					break;
				}
				// Every code, including unknown ones, ends with the success toast, a rebuilt
				// footer and the user-info refresh broadcast.
				Toast.makeText(PrivateFriendsListActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				initNextPageView(NEXT_PAGE);
				Intent intent = new Intent("refresh_user_info");
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 粉丝
	public ArrayList<HashMap<String, Object>> fansData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Per-tab caches kept across tab switches. data is the list bound to the adapter and is always
	 * rebuilt as a copy of one cache, so clearing data never empties a cache.
	 */
	public ArrayList<HashMap<String, Object>> followerData = new ArrayList<HashMap<String, Object>>();
	/* value map需要包含的变量名：object tvFriendName ivFriendImg tvSigning sex tvAddFriend */
	public ArrayList<HashMap<String, Object>> data = null;

	/**
	 * Footer updates wrapped as runnables so worker threads can post them to mHandler.
	 */
	Runnable NextPageView_Query = new Runnable() {
		public void run() {
			initNextPageView(QUERING_PAGE);
		}
	};
	Runnable NextPageView_Next = new Runnable() {
		public void run() {
			initNextPageView(NEXT_PAGE);
		}
	};
	Runnable NextPageView_Last = new Runnable() {
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	/**
	 * Resets both page counters and caches, then reloads page 1 of whichever tab is current.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"refresh_personalradio_list")) {
					fansPage = 1;
					followerPage = 1;
					followerData.clear();
					fansData.clear();
					init();
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * The content view is set before super.onCreate, which receives a bundle carrying the
	 * navigation label, the button count and the button infos. On recreation the same keys are
	 * written into savedInstanceState instead of a new bundle.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);

		for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}

		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("string_navigationlabel",
					STRING_NAVIGATIONLABEL);
			bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
			bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);

			super.onCreate(bundle, this,
					R.layout.private_friendlist_activity_new);
		} else {
			savedInstanceState.putString("string_navigationlabel",
					STRING_NAVIGATIONLABEL);
			savedInstanceState.putInt("int_commendbuttoncount",
					INT_COMMENDBUTTONCOUNT);
			savedInstanceState.putParcelableArray("reusableButtonInfo",
					reusableButtonInfo);

			super.onCreate(savedInstanceState, this,
					R.layout.private_friendlist_activity_new);
		}

		// Extras arrive as strings and are parsed with Integer.valueOf. A missing or non-numeric
		// value, for example "abc", throws, and the field falls back: userId to the logged-in
		// user, contentType to 1, self to 1.
		Intent intent = getIntent();
		if (intent != null) {
			try {
				userId = Integer.valueOf(intent.getStringExtra("userId"));
			} catch (Exception e) {
				userId = iMusicApplication.getInstance().getUserId();
			}
			try {
				contentType = Integer
						.valueOf(intent.getStringExtra("contentType"));
			} catch (Exception e) {
				contentType = 1;
			}
			try {
				self = Integer.valueOf(intent.getStringExtra("self"));
			} catch (Exception e) {
				self = 1;
			}

		} else {
			userId = iMusicApplication.getInstance().getUserId();
			contentType = 1;
		}

		friendListView = (ListView) findViewById(R.id.lvFriendsListView);

		// Rows are looked up in data by list position, so the order of data must match the
		// adapter's rows.
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					Friend user = (Friend) data.get(position).get("object");
					if (user != null && user.getUser() != null) {
						// A row whose user id is -1000 only shows a toast and opens nothing.
						if (user.getUser().getUserId() == -1000) {
							Toast.makeText(PrivateFriendsListActivity.this,
									"此用户已被删除，无法进入TA的主页", Toast.LENGTH_SHORT)
									.show();
						} else {
							Intent intent = new Intent();
							intent.setClass(PrivateFriendsListActivity.this, PersonInfoActivity_new.class);
							// Ids go out as strings, matching the way this screen parses its own
							// userId extra.
							intent.putExtra("userId", "" + user.getUser().getUserId());
							intent.putExtra("imageUrl", "" + user.getUser().getImage());
							intent.putExtra("thirdPartyId", user.getUser().getOtherCountId());
							intent.putExtra("hightligt", "youlin");
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		});

		progressBar = (ProgressBar) this.findViewById(R.id.loadDataProgressBar);
		ErrorMsg = (TextView) findViewById(R.id.tvErrorMsg);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		// The first load starts before the receiver is registered, so a refresh broadcast can only
		// restart an existing load.
		init();

		// 注册广播
		IntentFilter f = new IntentFilter("refresh_personalradio_list");
		this.registerReceiver(bcReceiver, f);

		// The activity is tracked in ScreenManager's list once, and onKeyDown removes it when
		// leaving.
		if (!ScreenManager.getActivities().contains(PrivateFriendsListActivity.this)){ 
			ScreenManager.getActivities().add(PrivateFriendsListActivity.this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while more than one activity is tracked: this one is removed from
		// the list and closes with no animation. Otherwise the default handling runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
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
	 * The receiver must be unregistered here because onCreate registered it. showData stores only
	 * URL strings or null under ivFriendImg, so the Bitmap and Drawable branches act only on
	 * values put there by other code. super.onDestroy runs even if a step throws.
	 */
	public void onDestroy() {
		try {
				this.unregisterReceiver(bcReceiver);

				if (fansData != null && fansData.size() > 0) {
					for (int i = 0; i < fansData.size(); i++) {
						if (fansData.get(i).get("ivFriendImg") instanceof Bitmap) {
							Bitmap bm = (Bitmap) fansData.get(i).get("ivFriendImg");
							bm.recycle();
						} else if (fansData.get(i).get("ivFriendImg") instanceof Drawable) {
							((Drawable) fansData.get(i).get("ivFriendImg"))
									.setCallback(null);
						}
					}
				}
				
				if (followerData != null && followerData.size() > 0) {
					for (int i = 0; i < followerData.size(); i++) {
						if (followerData.get(i).get("ivFriendImg") instanceof Bitmap) {
							Bitmap bm = (Bitmap) followerData.get(i).get("ivFriendImg");
							bm.recycle();
						} else if (followerData.get(i).get("ivFriendImg") instanceof Drawable) {
							((Drawable) followerData.get(i).get("ivFriendImg"))
									.setCallback(null);
						}
					}
				}
				
				if (adapter != null) {
					adapter.clearCache();
					adapter = null;
				}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}

	/**
	 * Does nothing when the follow tab is already shown. The list is reloaded from the server when
	 * followerData is empty or holds only rows added locally by follows; otherwise the cached rows
	 * are shown at once.
	 */
	public void onClickFollow(View view) {
		try {
			if (contentType != 1) {
				contentType = 1;
				if (followerData.isEmpty() || followCount == followerData.size()) {
					// 重新从服务器端获取
					adapter = null;
					followerPage = 1;
					followerData.clear();
					init();
				} else {
					// 取以前保留在listview中的数据
					data = new ArrayList<HashMap<String, Object>>();
					data.addAll(followerData);
					adapter = new FriendsListAdapter(PrivateFriendsListActivity.this, data,
							R.layout.private_friendlist_item, new String[] {
									"ivFriendImg", "tvFriendName", "tvAddFriend",
									"tvSigning", "sex" }, new int[] { R.id.ivFriendImg,
									R.id.tvFriendName, R.id.tvAddFriend,
									R.id.tvSigning, R.id.sex }, R.layout.private_friendlist_item);
					friendListView.setAdapter(adapter);
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * The fans tab reloads only when its cache is empty, because rows are never added to fansData
	 * by actions on this screen.
	 */
	public void onClickFans(View view) {
		try {
			if (contentType != 0) {
				contentType = 0;
				if (fansData.isEmpty()) {
					adapter = null;
					fansPage = 1;
					fansData.clear();
					init();
				} else {
					data = new ArrayList<HashMap<String, Object>>();
					data.addAll(fansData);
					adapter = new FriendsListAdapter(PrivateFriendsListActivity.this, data,
							R.layout.private_friendlist_item, new String[] {
									"ivFriendImg", "tvFriendName", "tvAddFriend",
									"tvSigning", "sex" }, new int[] { R.id.ivFriendImg,
									R.id.tvFriendName, R.id.tvAddFriend,
									R.id.tvSigning, R.id.sex }, R.layout.private_friendlist_item);
					friendListView.setAdapter(adapter);
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * When the last page is short (dispList null or under 20 items), only the existing label text
	 * changes and no footer is added. Otherwise the footer is inflated once, removed before being
	 * added again so it is never attached twice, and then relabelled.
	 */
	private void initNextPageView(String strDesc) {
		// 不足一页时只提示已是最后一页
		if (dispList == null || dispList.size() < pageSize) {
			if (desc != null) {
				desc.setText(LAST_PAGE);
			}
		} else {
			if (nextPageView == null) {
				nextPageView = this.getLayoutInflater().inflate(
						R.layout.nextpage_item, null);
			} else {
				friendListView.removeFooterView(nextPageView);
			}

			desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);

			// Only the NEXT_PAGE state is clickable. QUERING_PAGE and LAST_PAGE labels clear the
			// listener.
			if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
				nextPageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						desc.setText(QUERING_PAGE);
						// Dropping the listener stops further taps from starting more requests
						// while this one runs. The footer becomes clickable again when
						// initNextPageView(NEXT_PAGE) runs after the result.
						v.setOnClickListener(null);
						// The query runs off the main thread. The page counter goes up before the
						// call, and the catch block lowers it again, so a later request asks for
						// the same page.
						new Thread() {
							public void run() {
								try {
									if (contentType == 0) {
										fansPage++;
										dispList = iMusicApplication
												.getInstance()
												.getUserApi()
												.queryFans(userId, fansPage,
														pageSize);
									} else {
										followerPage++;
										dispList = iMusicApplication
												.getInstance()
												.getUserApi()
												.queryFollowers(userId,
														followerPage, pageSize);
									}

									// An empty page switches the footer to the last-page label.
									// Otherwise the new rows are appended by showMoreData.
									if (dispList == null
											|| dispList.size() == 0) {
										mHandler.post(NextPageView_Last);
									} else {
										mHandler.post(mShowMoreData);
									}
								} catch (Exception e) {
									if (contentType == 0
											&& fansPage > 1) {
										fansPage--;
									} else if (followerPage > 1) {
										followerPage--;
									}

									mHandler.post(mShowInterfaceError);
								}
							}
						}.start();
					}
				});
			} else {
				nextPageView.setOnClickListener(null);
			}
			// The footer is added last, after its label and listener are set.
			friendListView.addFooterView(nextPageView);
		}
	}

	private TextView tvNoData;
	/**
	 * Shows the progress bar, hides the list and error text, and fetches page 1 of the current tab
	 * on a worker thread. The result is posted to mShowData, and a failure to mShowInterfaceError.
	 */
	public void init() {
		try {
			progressBar.setVisibility(View.VISIBLE);
			friendListView.setVisibility(View.GONE);
			ErrorMsg.setVisibility(View.GONE);

			new Thread() {
				public void run() {
					try {
						if (contentType == 0) {
							dispList = iMusicApplication.getInstance()
									.getUserApi()
									.queryFans(userId, 1, pageSize);
						} else {
							dispList = iMusicApplication.getInstance()
									.getUserApi()
									.queryFollowers(userId, 1, pageSize);
						}

						mHandler.post(mShowData);
					} catch (Exception e) {
						mHandler.post(mShowInterfaceError);
					}
				}
			}.start();
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * These runnables are posted to mHandler, so the view work runs on the main thread, and any
	 * exception is logged instead of rethrown.
	 */
	Runnable mShowData = new Runnable() {
		public void run() {
			try {
				showData();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Runnable mShowMoreData = new Runnable() {
		public void run() {
			try {
				showMoreData();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * A load failure hides both the progress bar and the list, leaving only the error text.
	 */
	Runnable mShowInterfaceError = new Runnable() {
		public void run() {
			try {
				progressBar.setVisibility(View.GONE);
				friendListView.setVisibility(View.GONE);
				ErrorMsg.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Posted from showData after the adapter is set. An empty data list shows the no-data text
	 * chosen by the current tab instead of the list.
	 */
	Runnable mShowListView = new Runnable() {
		public void run() {
			try {
				if (data.size() > 0) {
					tvNoData.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					friendListView.setVisibility(View.VISIBLE);
					ErrorMsg.setVisibility(View.GONE);					
				} else {
					tvNoData.setVisibility(View.VISIBLE);
					if (contentType == 1) {
						tvNoData.setText("没有关注任何人");
					} else {
						tvNoData.setText("没有任何粉丝");
					}
					progressBar.setVisibility(View.GONE);
					friendListView.setVisibility(View.GONE);
					ErrorMsg.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	/**
	 * Posted nowhere in this class. A null adapter or any other failure is swallowed.
	 */
	Runnable Refresh = new Runnable() {
		public void run() {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Converts each Friend in dispList into a row map keyed as FriendsListAdapter expects and
	 * appends it to the current tab's cache. data then receives the whole cache and is bound to a
	 * new adapter. An image URL that is null, empty or the text "null" is stored as null, so
	 * getView loads no image for it.
	 */
	private void showData() {
		try {
			data = new ArrayList<HashMap<String, Object>>();
			if (dispList != null && dispList.size() > 0) {
				for (int i = 0; i < dispList.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvFriendName", dispList.get(i).getUser()
							.getNickName());
					String url = dispList.get(i).getUser().getImage();
					if (null != url && !"null".equals(url) && url.length() > 0) {
						map.put("ivFriendImg", url);
					} else {
						map.put("ivFriendImg", null);
					}

					map.put("tvSigning", dispList.get(i).getUser().getSigning());
					// Sex is stored as a string because getView compares it with "0".
					map.put("sex", String.valueOf(dispList.get(i).getUser().getSex()));
					map.put("tvAddFriend", "加关注");
					map.put("object", dispList.get(i));
					if (contentType == 0) {
						fansData.add(map);
					} else {
						followerData.add(map);
					}
				}
			}
			// data gets the whole cache, not just this page. After a refresh broadcast the cache
			// was cleared first, so only page 1 remains.
			if (contentType == 0) {
				data.addAll(fansData);
			} else {
				data.addAll(followerData);
			}

			// 点“下一页”事件
			initNextPageView(NEXT_PAGE);
			adapter = new FriendsListAdapter(this, data,
					R.layout.private_friendlist_item, new String[] {
							"ivFriendImg", "tvFriendName", "tvAddFriend",
							"tvSigning", "sex" }, new int[] { R.id.ivFriendImg,
							R.id.tvFriendName, R.id.tvAddFriend,
							R.id.tvSigning, R.id.sex }, R.layout.private_friendlist_item);
			friendListView.setAdapter(adapter);
			mHandler.post(mShowListView);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Appends the new page to the current cache, then refills the same data list from that cache,
	 * so the existing adapter only needs notifyDataSetChanged. For example, 20 cached rows plus 20
	 * new ones leave data with 40. It is only posted when the page is non-empty.
	 */
	private void showMoreData() {
		try {
			data.clear();
			if (dispList != null && dispList.size() > 0) {
				for (int i = 0; i < dispList.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvFriendName", dispList.get(i).getUser()
							.getNickName());
					String url = dispList.get(i).getUser().getImage();
					if (null != url && !"null".equals(url) && url.length() > 0) {
						map.put("ivFriendImg", url);
					} else {
						map.put("ivFriendImg", null);
					}

					map.put("tvSigning", dispList.get(i).getUser().getSigning());
					map.put("sex", String.valueOf(dispList.get(i).getUser().getSex()));
					map.put("tvAddFriend", "加关注");
					map.put("object", dispList.get(i));
					if (contentType == 0) {
						fansData.add(map);
					} else {
						followerData.add(map);
					}
				}
				if (contentType == 0) {
					data.addAll(fansData);
				} else {
					data.addAll(followerData);
				}
				adapter.notifyDataSetChanged();
			}

			initNextPageView(NEXT_PAGE);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Binds row maps to the friend list item layout. The constructor keeps its own reference to
	 * the row list, and portraits load through an ImageLoader that shows the default portrait
	 * while loading.
	 */
	public class FriendsListAdapter extends ShareDialogAdapter {

		private List<? extends Map<String, ?>> mData = new ArrayList<Map<String, ?>>();

		private ViewHolder holder;

		private ImageLoader imageLoader;

		public FriendsListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, int layoutId) {
			super(context, data, resource, from, to, layoutId);
			mData = data;
			imageLoader = new ImageLoader(mContext);
			imageLoader.setLoadingImage(R.drawable.default_portrait_male);
		}

		public void clearCache() {
			try {
				if (imageLoader != null) {
					imageLoader.clearCache();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The holder is filled from a new inflation or taken from the tag of a recycled view. A
		 * portrait is requested only when ivFriendImg holds a String. The follow or unfollow
		 * button appears only when the shown list belongs to the logged-in user.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				holder = new ViewHolder();
				if (convertView == null) {
					mInflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = mInflater.inflate(
							R.layout.private_friendlist_item, null);
					holder.ivFriendImg = (ImageView) convertView
							.findViewById(R.id.ivFriendImg);
					holder.tvFriendName = (TextView) convertView
							.findViewById(R.id.tvFriendName);
					holder.tvAddFriend = (TextView) convertView
							.findViewById(R.id.tvAddFriend);
					holder.tvSigning = (TextView) convertView
							.findViewById(R.id.tvSigning);
					holder.ivSex = (ImageView) convertView
							.findViewById(R.id.sex);
					holder.online = (ImageView) convertView
							.findViewById(R.id.online);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) mData
						.get(position);
				if (map != null) {
					try {
						Object obj = map.get("ivFriendImg");

						if (obj != null && obj instanceof String) {
							imageLoader.DisplayImage((String)obj, holder.ivFriendImg);
						}
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					} catch (OutOfMemoryError oe) {
					}

					// "0" selects the male icon, and any other value the female icon.
					if (((String) map.get("sex")).equals("0")) {
						holder.ivSex.setImageResource(R.drawable.male);
					} else {
						holder.ivSex.setImageResource(R.drawable.female);
					}
					holder.tvFriendName.setText((String) map.get("tvFriendName"));
					holder.tvSigning.setText((String) map.get("tvSigning"));

					Friend f = (Friend) map.get("object");

					
					if (!f.isOnline())
						holder.online.setVisibility(View.GONE);
					else
						holder.online.setVisibility(View.VISIBLE);

					if (userId == iMusicApplication.getInstance().getUserId()) {
						// Rows whose user id is 1 get no follow button.
						if (f.getUser().getUserId() == 1) {
							holder.tvAddFriend.setVisibility(View.GONE);
						} else {
							if (f.getUser().isFollowed()) {
								holder.tvAddFriend.setVisibility(View.VISIBLE);
								holder.tvAddFriend.setText("取消关注");
								// Each bind attaches a new listener holding this row's position,
								// so a recycled view always acts on the row it currently shows.
								holder.tvAddFriend
										.setOnClickListener(new UnFollowClickListenner(
												position));
								try {
									holder.tvAddFriend
											.setBackgroundResource(R.drawable.unfollow_background);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
							} else {
								holder.tvAddFriend.setVisibility(View.VISIBLE);
								holder.tvAddFriend.setText("加关注");
								holder.tvAddFriend
										.setOnClickListener(new FollowClickListenner(
												position));
								try {
									holder.tvAddFriend
											.setBackgroundResource(R.drawable.follow_background);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// Without the button, the signing text gets a fixed right margin of 10 in
						// place of the gap the button took.
						holder.tvAddFriend.setVisibility(View.GONE);
						((LinearLayout.LayoutParams) holder.tvSigning
								.getLayoutParams()).rightMargin = 10;
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
			return convertView;
		}

		/**
		 * Wraps the row map and action code in a Message for mHandler, so the cache and view
		 * changes run on the main thread. Returns 1 once sendMessage has been called, or -1 if
		 * building or sending the message threw.
		 */
		public int refleshAfterFansAndFollower(
				final HashMap<String, Object> map, final int type) {
			int ret = -1;
			try {
				Message msg = new Message();
				msg.obj = map;
				msg.arg1 = type;
				mHandler.sendMessage(msg);
				ret = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * Shows the success toast. It is posted nowhere in this class, because mHandler shows that
		 * toast itself.
		 */
		Runnable followSuccess = new Runnable() {
			public void run() {
				try {
					Toast.makeText(PrivateFriendsListActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		};

		/**
		 * Shared by both click listeners. It is set on a worker thread just before ErrMsgRunnable
		 * is posted, and that runnable reads it on the main thread.
		 */
		private String ErrMsg;
		Runnable ErrMsgRunnable = new Runnable() {
			public void run() {
				try {
					Toast.makeText(PrivateFriendsListActivity.this, ErrMsg, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		};

		class FollowClickListenner implements View.OnClickListener {
			private int position;

			FollowClickListenner(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						try {
							// position was captured when the row was bound, and data is read from
							// this worker thread. The followed flag is set once the server call succeeds.
							Friend f = (Friend) data.get(position).get("object");
							HashMap<String, Object> map = data.get(position);
							// The logged-in user follows the row's user. A false result shows a
							// generic failure. An iMusicException shows its own description, an
							// IOException shows a network message, and anything else shows an
							// unknown-error text.
							if (iMusicApplication.getInstance().getUserApi()
									.follow(iMusicApplication.getInstance().getUserId(),
											f.getUser().getUserId())) {
								f.getUser().setFollowed(true);
								refleshAfterFansAndFollower(map, FOLLOW_FANS);
							} else {
								ErrMsg = "操作失败";
								mHandler.post(ErrMsgRunnable);
							}
						} catch (iMusicException e) {
							LogUtil.e("", "", e);
							ErrMsg = e.getDesc();
							mHandler.post(ErrMsgRunnable);
						} catch (IOException e) {
							ErrMsg = "你的网络不给力，请稍后再试！";
							mHandler.post(ErrMsgRunnable);
						} catch (Exception e) {
							LogUtil.e("", "", e);
							ErrMsg = "未知错误";
							mHandler.post(ErrMsgRunnable);
						}
					}
				}.start();
			}

		}

		/**
		 * Unfollows the row's user as the logged-in user. The action code depends on the tab: on
		 * the fans tab the row stays and only its flag clears, and on the follow tab the row is
		 * removed.
		 */
		class UnFollowClickListenner implements View.OnClickListener {

			private int position;

			UnFollowClickListenner(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						try {
							// Cleared first so a message left over from an earlier action is not
							// shown for this one.
							ErrMsg = "";
							Friend f = (Friend) data.get(position).get("object");
							HashMap<String, Object> map = data.get(position);

							if (iMusicApplication.getInstance().getUserApi()
									.unfollow(iMusicApplication.getInstance().getUserId(),
											f.getUser().getUserId())) {
								int type;
								// contentType is read when the server answers, so the tab shown at
								// that moment decides how the row is patched.
								if (contentType == 0) {
									type = UNFOLLOW_FANS;
								} else {
									type = UNFOLLOW_FOCUS;
								}
								refleshAfterFansAndFollower(map, type);
							} else {

								ErrMsg = "操作失败";
								mHandler.post(ErrMsgRunnable);
							}
						} catch (iMusicException e) {
							LogUtil.e("", "", e);
							ErrMsg = e.getDesc();
							mHandler.post(ErrMsgRunnable);
						} catch (IOException e) {
							ErrMsg = "你的网络不给力，请稍后再试！";
							mHandler.post(ErrMsgRunnable);
						} catch (Exception e) {
							LogUtil.e("", "", e);
							ErrMsg = "操作失败";
							mHandler.post(ErrMsgRunnable);
						}
					}
				}.start();
			}
		}

		/**
		 * Caches the views of one row, stored in the row view's tag by getView.
		 */
		public final class ViewHolder {
			ImageView ivFriendImg;
			TextView tvFriendName;
			TextView tvSigning;
			ImageView ivSex;
			ImageView online;
			TextView tvAddFriend;
		}
	}
}
