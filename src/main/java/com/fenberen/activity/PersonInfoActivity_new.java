/*
 * Shows a user's profile page, either the signed-in user's own page or another user's, chosen by
 * comparing userId with the application's signed-in id. onCreate works out userId from the intent
 * extras and then posts init. init fetches the User on a worker thread, logging in first if
 * needed, and then posts mInit back to the main thread. mInit fills the header, the photo-wall
 * pager, the visitor grid and the counters. Each network action (sign-in, follow, blacklist,
 * praise, visitors, tasks) runs on its own Thread, writes its message into the shared msgTip
 * field, and posts a Runnable to mHandler to update the views. A broadcast receiver and
 * pull-to-refresh re-run parts of this loading.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.DetailGallery;
import com.fenberen.component.HorGridView;
import com.fenberen.component.MyViewPagerAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.MyTast;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PersonInfoActivity_new extends NewCommonActivity {	
	private LinearLayout ll_doSingIn;		//签到
	private LinearLayout ll_doTop;			//赞
	/**
	 * Profile currently shown. It is assigned by init, loginNow, onClickChatting and the broadcast
	 * receiver, on worker and main threads alike, and is read by the view-filling methods and the
	 * click handlers.
	 */
	private User user;
	private ImageLoader loader;
	private ImageView iv_creatorImage;
	private TextView tv_nickName;
	private ImageView iv_sex;
	private ImageView iv_level_type;
	private TextView tv_singed;
	private ImageView iv_online;
	private ImageView iv_vflag;
	private TextView tv_radioNum;
	private TextView tv_uploadTitle;
	private TextView tv_uploadNum;
	private TextView tv_collect,tv_honour,tv_ticket,tv_experience;
	private TextView tv_dynamic,tv_flower,tv_birthDay,tv_city,tv_interest;
	private TextView tv_doEdit,tv_doTop;
	private TextView tv_login;
	private TextView tvPersonalLevel;
	private TextView tv_collect_desc,tv_flower_desc;
	private RelativeLayout ll_mine_ticket;
	private LinearLayout ll_mine_ticket_top_line;
	private RelativeLayout rl_mine_upload;
	private LinearLayout ll_mine_upload_line;
	private LinearLayout ll_mine_buttom;
	private LinearLayout ll_mine_tast;
	private LinearLayout ll_report;
	private LinearLayout ll_focus;
	private TextView tv_focus,tv_blackStatus;
	private ImageView tv_goback;
	private TextView tv_midTitle;
	private TextView tv_location;
	private LinearLayout ll_focus_a;
	private LinearLayout ll_focus_b;
	private LinearLayout ll_focus_c;
	private TextView tv_novisitor;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	
	private ProgressBar pb_loadVisitor;
	private ImageView iv_pen;
	
	private ProgressBar progressbar;
	/**
	 * Created in onCreate on the main thread, so every Runnable that worker threads post through
	 * it runs on the main thread and may touch views.
	 */
	private Handler mHandler;
	/**
	 * Shared message slot. A background thread sets it and then posts interfaceError,
	 * followSuccess or resetFocusStatus, which read it on the main thread. interfaceError shows no
	 * toast when it is null or empty.
	 */
	private String msgTip;
	private MessageParser mParser;
	private Context mContext;
	private Activity mActivity;
	private Bitmap userBitmap;
	/**
	 * 头像墙
	 */
	private ViewPager protrailViewpager;
	private GridView visitorGridView;
	private ArrayList<HashMap<String, Object>> protrailList;
	private ArrayList<User> visitorList;
	private CommonAdapter protrailAdapter;
	
	private MyViewPagerAdapter viewpagerAdapter;

	/**
	 * Rebuilt on each run of showVisitorData from the freshly filled visitorData list.
	 */
	public CommonAdapter visitorDapter;

	/**
	 * Id of the profile being shown. It stays 0 when the intent carries no id; init then loads the
	 * signed-in user and adopts that user's id. Throughout the class, equality with the
	 * application's user id selects the own-page behaviour.
	 */
	private int userId;

	private DetailGallery taskGallery;
	CommonAdapter taskAdapter;
	
	private static final int VERTICALSPACING = 16;// * 图片上下间距
	private int gridWidth;// * 头像格子的宽度
	private int displayWidth;
	
	/**
	 * 初始化任务
	 */
	Runnable mInit = new Runnable() {

		// Runs on the main thread once init's worker thread has finished, whether the load
		// succeeded or not. When user is still null, initProtrailView returns early and
		// initOtherInfo skips its body, so only the layout switch and the visitor load take
		// effect. showViewByUserId runs first so that visibility is settled before the content is
		// filled.
		public void run() {
			showViewByUserId();
			initVisitor();
			initProtrailView();
			initOtherInfo();
			setUserHeadProtrail();
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
			
		}
	};
	/**
	 * 头像被点击事件
	 */
	AdapterView.OnItemClickListener protrailItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A tile whose isAdd value is 1 opens PersonalAddPhoto for this user. Any other tile
			// opens the image viewer on every big image URL, starting at the tile's stored index.
			// For example, the third tile on the second page carries position 10.
			try {
				if(user == null) {
					return;
				}
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				if(map == null) {
					return;
				}
				// Both values were stored as Integer by initProtrailView, so they are unboxed
				// directly.
				if((Integer) map.get("isAdd") != 1) {
					int size = user.getImages().size();
					String[] images = new String[size];
					for(int i = 0; i < size; i++) {
						images[i] = user.getImages().get(i).getBigImageUrl();
					}

					Intent i_images = new Intent();
					int pos = (Integer) map.get("position");
					i_images.putExtra("extra_image", pos);
					i_images.putExtra("image_urls", images);
					i_images.setClass(mContext, ImageDetailActivity.class);
					startActivity(i_images);
					overridePendingTransition(0, 0);
				}else {
					Intent i = new Intent();
					i.putExtra("user", user);
					i.setClass(getApplicationContext(), PersonalAddPhoto.class);
					startActivity(i);
					overridePendingTransition(0, 0);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 显示信息
	 */
	Runnable interfaceError = new Runnable() {

		// Also hides the main progress bar. For that reason onClickPraise posts it with a null
		// msgTip just to finish, without showing a toast.
		public void run() {
			try {
				if (msgTip != null && !"".equals(msgTip)) {
					Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT).show();
				}
				if (progressbar != null) {
					progressbar.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				LogUtil.e("", "", ex);
			}
		}
	};
	/**
	 * 访客表
	 */
	public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();

	/**
	 * Builds the visitor strip on the main thread from visitorList, which initVisitor has already
	 * fetched.
	 */
	Runnable showVisitorData = new Runnable() {
		@SuppressWarnings("static-access")
		public void run() {
			// One sixth of the screen width per cell. A 720-pixel display gives itemWidth 120 and
			// a cell height of 114.
			int itemWidth = iMusicApplication.getInstance().getDisplayWidth() / 6;
			try {
				int gridHeight = itemWidth - 6;
				visitorData.clear();
				// An empty or missing list replaces the grid with the no-visitor text.
				if (visitorList == null || visitorList.size() <= 0) {
					visitorGridView.setVisibility(View.GONE);
					tv_novisitor.setVisibility(View.VISIBLE);
					return;
				}
				for (int i = 0; i < visitorList.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The avatar key holds either a URL string or, when no URL is present, a
					// drawable id, so the adapter receives both types under the same key.
					if (visitorList.get(i).getImage() != null && visitorList.get(i).getImage().length() != 0) {
						map.put("ivFriendImg", visitorList.get(i).getImage());
					} else {
						map.put("ivFriendImg", R.drawable.default_avatar_sml);
					}
					map.put("userId", visitorList.get(i).getUserId());

					if (visitorList.get(i).isOnline()) {
						map.put("isOnline", "[visibility:]visible");
					} else {
						map.put("isOnline", "[visibility:]gone");
					}
					
					int vipValue = visitorList.get(i).getVip();
					// A VIP value from 1 to 5 selects a drawable id counted from vflag1. Value 1
					// gives vflag1 itself and value 3 gives the id two past it. Any other value
					// stores "gone".
					if (vipValue > 0 && vipValue < 6) {
						map.put("vipFlag", R.drawable.vflag1 + vipValue - 1);
					} else {
						map.put("vipFlag", "gone");
					}
						
					visitorData.add(map);
					// With more than five visitors the loop stops after index 4, which leaves
					// exactly five entries.
					if (visitorList.size() > 5) {
						if (i == 4) {
							break;
						}
						continue;
					}

				}
				// Five entries get a sixth "more" tile whose userId is -1. This also happens when
				// the list held exactly five visitors.
				if (visitorData.size() == 5) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ivFriendImg", R.drawable.visitors_morebox);
					map.put("userId", -1);
					map.put("isOnline", "[visibility:]gone");
					map.put("vipFlag", "gone");
					visitorData.add(map);
				}

				visitorGridView.setVisibility(View.VISIBLE);
				tv_novisitor.setVisibility(View.GONE);
				visitorDapter = new CommonAdapter(mContext, visitorData, R.layout.visitorgalleryitem,
						new String[] { "ivFriendImg", "isOnline", "vipFlag" },
						new int[] { R.id.friendsPic, R.id.online, R.id.iv_vflag }, R.layout.visitorgalleryitem, true, gridHeight);
				visitorGridView.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				visitorGridView.setAdapter(visitorDapter);
				visitorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
							// The userId is -1 for the "more" tile, which opens the full visitor
							// list for this profile (type 7). Any other id opens a new copy of
							// this activity, with the id passed as a String because onCreate
							// parses it from a string extra.
							int uId = (Integer) map.get("userId");
							if (map != null) {
								if (uId == -1) {
									Intent in = new Intent();
									in.putExtra("type", 7);
									in.putExtra("tUserId", userId);
									in.putExtra("title", "访客");
									in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
									startActivity(in);
								} else {
									Intent in = new Intent();
									in.putExtra("userId", uId + "");
									in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
									startActivity(in);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Runnable followSuccess = new Runnable() {

		// Runs after follow() has already flipped user's followed flag, so the label reflects the
		// new state.
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT).show();
				if (user.isFollowed()) {
					tv_focus.setText("已关注");
				} else {
					tv_focus.setText("+关注");
				}
			} catch (Exception ex) {
				LogUtil.e("", "", ex);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			}

		}
	};
	/**
	 * 1 means remove from the blacklist and 0 means add. onClickIntoBlackList sets it before
	 * showing its dialog, and the confirm thread reads it.
	 */
	int status = 0;
	public Runnable resetFocusStatus = new Runnable() {

		public void run() {
			// Relabels the blacklist button from the flag that the confirm thread toggled, then
			// shows msgTip.
			if (user != null && user.isBlackStatus()) {
				tv_blackStatus.setText("取消拉黑");
			} else {
				tv_blackStatus.setText("拉黑");
			}
			ToastUtil.showMessage(getApplicationContext(), msgTip);
		}
	};
	
	/**
	 * 签到
	 */
	public View.OnClickListener signListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An already signed-in user only sees a toast. Otherwise a worker calls userSignIn for
			// the signed-in id. Only a true result posts the update that marks the user as signed
			// and turns the pen orange; a false result posts nothing, and an exception posts
			// interfaceError with a message that depends on the exception type.
			if (user.isSign()) {
				Toast.makeText(mContext, "您已经签到了哦~", Toast.LENGTH_SHORT).show();
			}else {
				new Thread() {
					public void run() {
						try {
							msgTip = "";
							boolean signed = iMusicApplication.getInstance().getUserApi().userSignIn(iMusicApplication.getInstance().getUserId(), 2);
							if (signed) {
								msgTip = "签到成功！";
							}
							if (signed) mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, "签到成功！", Toast.LENGTH_SHORT).show();
									user.setSign(true);
									iv_pen.setImageResource(R.drawable.icon_pen_orange);
								}
							});
						} catch (iMusicException e) {
							msgTip = e.getDesc();
							mHandler.post(interfaceError);
						} catch (IOException ex) {
							msgTip = "你的网络不给力，请稍后再试！";
							mHandler.post(interfaceError);
						} catch (Exception e) {
							msgTip = "未知错误";
							mHandler.post(interfaceError);
						}
					}
				}.start();
			}
		}
	};
	
	private View.OnClickListener onLoginListener = new View.OnClickListener() {
		public void onClick(View v) {
			iMusicApplication.getInstance().toLoginActivity(mContext);
		}
	};
	
	/**
	 * 编辑个人资料
	 */
	public View.OnClickListener toEditPersonInfo = new View.OnClickListener() {
		public void onClick(View v) {
			doEdit(null);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.common_activity);
			
			Intent i = getIntent();
			Bundle bundle = i.getExtras();
			// The navigation key is set to 1001 only when the extra is present and reads as 1001.
			if(i.hasExtra("toMainHome")) {
				if(i.getIntExtra("toMainHome", 1001) == 1001) {
					iMusicApplication.getInstance().setNavigationKey(1001);
				}
			}
			// Receives the intent extras bundle together with the content layout for this page.
			super.onCreate(bundle,this,R.layout.person_info_new);
			
			mContext = this;
			mActivity = this;
			loader = new ImageLoader(this);
			mHandler = new Handler();
			mParser = MessageParser.getInstance(mContext);
			initView();
			
			// userId comes from the "userId" string extra, and a "UserId" field in the "params"
			// JSON string overrides it. For example, "15" together with {"UserId":"20"} yields 20.
			// Any parse failure falls back to the signed-in user's id.
			Intent intent = getIntent();
			if (intent == null) {
				userId = iMusicApplication.getInstance().getUserId();
			} else {
				try {
					if (intent.hasExtra("userId")) {
						userId = Integer.valueOf(intent.getStringExtra("userId"));
					}
					if (intent.hasExtra("params")) {
						String params = getIntent().getStringExtra("params");
						JSONObject json = new JSONObject(params);
						if (!json.isNull("UserId")) {
							userId = Integer.valueOf(json.getString("UserId"));
						}
					}
				} catch (Exception e) {
					userId = iMusicApplication.getInstance().getUserId();
				}
			}
			
			// init runs on a later main-loop pass, 50 ms later, after initView has looked up the
			// views it fills; it runs initTast once userId is known.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					init();
				}
			}, 50);
			
			// Every action registered here is delivered to bcReceiver, and onDestroy unregisters
			// the receiver.
			IntentFilter filter = new IntentFilter("refresh_user_info");
			filter.addAction("refresh_user_image");
			filter.addAction("weibo_count");
			filter.addAction("refresh_personalradio_list");
			filter.addAction("reset_uploading_number");
			filter.addAction("upload_adio_complete");
			filter.addAction("upload_adio_progress");
			registerReceiver(bcReceiver, filter);
			
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView.setFocusable(false);
			// A pull reloads everything through resetAllData. initOtherInfo later calls
			// onRefreshComplete to end the refresh indicator.
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					resetAllData();
				}
			});
			mScrollView = mPullRefreshScrollView.getRefreshableView();
			mScrollView.setFocusable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up every view that the later fill methods use and sizes the photo-wall cells. The main
	 * progress bar is shown here and stays visible until mInit or interfaceError hides it.
	 */
	private void initView(){
		try {
			taskGallery = (DetailGallery)findViewById(R.id.taskGallery);
			tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
			protrailViewpager = (ViewPager)findViewById(R.id.viewpager);
			visitorGridView = (GridView) findViewById(R.id.visitorGridView);
			
			displayWidth = iMusicApplication.getInstance().getDisplayWidth();
			// Four cells per row after removing 24 pixels of spacing. A 720-pixel display gives
			// (720 - 24) / 4 = 174.
			gridWidth = (displayWidth - 24) / 4;
			
			protrailList = new ArrayList<HashMap<String, Object>>();
			visitorList = new ArrayList<User>();
			tv_novisitor = (TextView) findViewById(R.id.tv_noVisitor);
			pb_loadVisitor = (ProgressBar) findViewById(R.id.pb_loadVisitor);
			progressbar = (ProgressBar) findViewById(R.id.progressbar);
			progressbar.setVisibility(View.VISIBLE);
			tv_location = (TextView) findViewById(R.id.tv_location);
			ll_mine_ticket = (RelativeLayout) findViewById(R.id.ll_mine_ticket);
			ll_mine_ticket_top_line = (LinearLayout) findViewById(R.id.ll_mine_ticket_top_line);
			rl_mine_upload = (RelativeLayout) findViewById(R.id.rl_mine_upload);
			ll_mine_upload_line = (LinearLayout) findViewById(R.id.ll_mine_upload_line);
			ll_mine_buttom = (LinearLayout) findViewById(R.id.ll_mine_buttom);
			ll_mine_tast = (LinearLayout) findViewById(R.id.ll_mine_tast);
			ll_report = (LinearLayout) findViewById(R.id.ll_report);
			ll_focus = (LinearLayout) findViewById(R.id.ll_focus);
			tv_focus = (TextView) findViewById(R.id.tv_focus);
			tv_blackStatus = (TextView) findViewById(R.id.tv_blackStatus);
			tv_doEdit = (TextView) findViewById(R.id.tv_edit);
			tv_doTop = (TextView) findViewById(R.id.tv_doTop);
			ll_doTop = (LinearLayout) findViewById(R.id.ll_doTop);
			tv_login = (TextView) findViewById(R.id.tv_login);
			tv_goback = (ImageView) findViewById(R.id.iv_back);
			tv_collect_desc = (TextView) findViewById(R.id.tv_collect_desc);
			tv_flower_desc = (TextView) findViewById(R.id.tv_flower_desc);
			ll_doSingIn = (LinearLayout)findViewById(R.id.ll_doSingIn);
			
			iv_creatorImage= (ImageView)findViewById(R.id.iv_creatorImage);
			iv_online= (ImageView)findViewById(R.id.iv_online);
			iv_vflag= (ImageView)findViewById(R.id.iv_vflag);
			tvPersonalLevel= (TextView)findViewById(R.id.tvPersonalLevel);
			tv_nickName = (TextView) findViewById(R.id.tv_nickName);
			iv_sex= (ImageView)findViewById(R.id.iv_sex);
			iv_level_type= (ImageView)findViewById(R.id.iv_level_type);
			tv_singed= (TextView)findViewById(R.id.tv_singed);
			
			tv_radioNum= (TextView)findViewById(R.id.tv_radioNum);
			tv_uploadTitle= (TextView)findViewById(R.id.tv_uploadTitle);
			tv_uploadNum= (TextView)findViewById(R.id.tv_uploadNum);
			tv_collect= (TextView)findViewById(R.id.tv_collect);
			tv_honour= (TextView)findViewById(R.id.tv_honour);
			tv_ticket= (TextView)findViewById(R.id.tv_ticket);
			tv_experience= (TextView)findViewById(R.id.tv_experience);
			tv_dynamic= (TextView)findViewById(R.id.tv_dynamic);
			tv_flower= (TextView)findViewById(R.id.tv_flower);
			tv_birthDay= (TextView)findViewById(R.id.tv_birthDay);
			tv_city= (TextView)findViewById(R.id.tv_city);
			tv_interest= (TextView)findViewById(R.id.tv_interest);
			iv_pen = (ImageView)findViewById(R.id.iv_pen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 根据userid,显示不同的view
	 */
	public void showViewByUserId() {
		// The own page shows tickets, uploads, tasks, the edit button and sign-in, and hides
		// report, follow and back. Another user's page does the reverse, and the collect and
		// flower counters are relabelled as channels and fans.
		try {
			if (userId == iMusicApplication.getInstance().getUserId()) {
				tv_midTitle.setText("我的主页");
				ll_mine_ticket.setVisibility(View.VISIBLE);
				ll_mine_ticket_top_line.setVisibility(View.VISIBLE);
				rl_mine_upload.setVisibility(View.VISIBLE);
				ll_mine_upload_line.setVisibility(View.VISIBLE);
				ll_mine_buttom.setVisibility(View.VISIBLE);
				ll_report.setVisibility(View.GONE);
				ll_focus.setVisibility(View.GONE);
				tv_doEdit.setVisibility(View.VISIBLE);
				tv_goback.setVisibility(View.GONE);
				ll_doSingIn.setVisibility(View.VISIBLE);
				ll_mine_tast.setVisibility(View.VISIBLE);
				tv_collect_desc.setText("收藏");
				tv_flower_desc.setText("鲜花");
				
				// Of the own-page visitors, only registered users get the sign-in row. Others see
				// a login prompt that opens the login screen.
				if (LoginCheckUtil.isRegisterUser()) {
					ll_doSingIn.setVisibility(View.VISIBLE);
					tv_login.setVisibility(View.GONE);
				} else {
					ll_doSingIn.setVisibility(View.GONE);
					tv_login.setVisibility(View.VISIBLE);
					tv_login.setOnClickListener(onLoginListener);
				}
				iv_creatorImage.setOnClickListener(toEditPersonInfo);
			} else {
				tv_midTitle.setText("TA的主页");
				ll_mine_ticket.setVisibility(View.GONE);
				ll_mine_ticket_top_line.setVisibility(View.GONE);
				rl_mine_upload.setVisibility(View.GONE);
				ll_mine_upload_line.setVisibility(View.GONE);
				ll_mine_buttom.setVisibility(View.GONE);
				ll_report.setVisibility(View.VISIBLE);
				ll_focus.setVisibility(View.VISIBLE);
				tv_login.setVisibility(View.GONE);
				tv_doEdit.setVisibility(View.GONE);
				tv_goback.setVisibility(View.VISIBLE);
				ll_doSingIn.setVisibility(View.GONE);
				ll_mine_tast.setVisibility(View.GONE);
				tv_collect_desc.setText("频道");
				tv_flower_desc.setText("粉丝");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void init() {
		// Runs on a worker thread so the network calls stay off the main thread. Exceptions are
		// turned into msgTip and interfaceError, and mInit is posted last in every case.
		new Thread() {
			public void run() {
				try {
					if(iMusicApplication.getInstance().getUserId() == 0) {
						// loginNow points userId at the signed-in user; another user's page keeps
						// its id.
						int shownId = userId;
						loginNow();
						if (shownId > 0) userId = shownId;
					} 
					msgTip = "";
					// Another user's id loads that profile. A zero id or the signed-in id loads
					// the signed-in user instead, stores it in the application, adopts its id and
					// starts loading tasks.
					if (userId > 0 && userId != iMusicApplication.getInstance().getUserId()) {
						user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(userId);
					} else {
						user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(iMusicApplication.getInstance().getUserId());
						if(user == null) {
							// Lands in the generic catch below, so a missing own profile shows the
							// network-failure message.
							throw new Exception();
						}else {
							// Keeps the application's voice limit when the server returns 0. For
							// example, an application value of 30 and a server value of 0 leave
							// the user with 30.
							if(iMusicApplication.getInstance().getVoiceLimit() != 0 && user.getVoiceLimit() == 0) {
								user.setVoiceLimit(iMusicApplication.getInstance().getVoiceLimit());
							} 
							
						}
						iMusicApplication.getInstance().setUser(user);
						userId = user.getUserId();
						initTast();
					}
					
				} catch (iMusicException e) {
					msgTip = "失败:" + e.getDesc();
					mHandler.post(interfaceError);
				} catch (IOException ex) {
					msgTip = "接口调用失败，请检查网络连接";
					mHandler.post(interfaceError);
				} catch (Exception ex) {
					msgTip = "接口调用失败，请检查网络连接";
					mHandler.post(interfaceError);
				}
				mHandler.post(mInit);
			}
		}.start();
	}
	public void initProtrailView() {
		// * 设置头像墙
		try {
			ArrayList<View> viewList = new ArrayList<View>();
			if (user == null || user.getImages() == null) {
				return;
			}
			setTextViewStatus();
			// * 计算一共的分页数
			int imageSize = user.getImages().size();
			
			int gridViewCount = 0;
			// Page count. Eight own photos give 8 / 8 = 1 page, plus one page that holds only the
			// add tile. Ten photos give 10 / 8 + 1 = 2 pages with the add tile after photo ten.
			// Zero photos give one add-tile page on the own page and no page on another user's.
			if (imageSize >= 8 && imageSize % 8 == 0) {
				gridViewCount = imageSize / 8;
				if(userId == iMusicApplication.getInstance().getUserId()) gridViewCount++;
			} else if (imageSize == 0) {
				gridViewCount = 0;
				if(userId == iMusicApplication.getInstance().getUserId()) gridViewCount++;
			} else {
				gridViewCount = imageSize / 8 + 1;
			}
			int beginPos = 0;
			int protrailHeight = 0;
			for (int i = 1; i <= gridViewCount; i++) {
				View view = getLayoutInflater().inflate(R.layout.person_protrail_gridview, null);
				HorGridView gridview = (HorGridView) view.findViewById(R.id.gv_protrail);
				
				// * 根据是否包含添加照片图片
				if(gridViewCount == 1 && imageSize <= 3 && userId == iMusicApplication.getInstance().getUserId()) {
					protrailHeight = gridWidth + VERTICALSPACING;
				}else if(gridViewCount == 1 && imageSize <= 4 && userId != iMusicApplication.getInstance().getUserId()) {
					protrailHeight = gridWidth + VERTICALSPACING;
				}else {
					protrailHeight = (gridWidth + VERTICALSPACING) * 2;// 2=一页两行
				}
				gridview.getLayoutParams().height = protrailHeight;

				ArrayList<HashMap<String, Object>> protrailList = new ArrayList<HashMap<String, Object>>();
				int count = 0;
				for (int j = beginPos; j < imageSize; j++) {
					// Ends page i at index i * 8. Page 1 stops at index 8 and page 2, starting at
					// 8, stops at 16, so each page holds at most eight photos.
					if (j > 0 && j % (i * 8) == 0) {// i＝当前页 i*8=当前页最大上限值
						break;
					}

					// A page also ends at the first image that is missing or has an empty small
					// URL.
					if (user.getImages().get(j) == null || user.getImages().get(j).getSmallImageUrl() == null || user.getImages().get(j).getSmallImageUrl().length() == 0) {
						break;
					}

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ivFriendImg", user.getImages().get(j).getSmallImageUrl());
					map.put("isAdd", 0);
					// The index into user.getImages(), which the click listener uses to open the
					// viewer at this photo.
					map.put("position", j);
					protrailList.add(map);
					count++;
				}
				beginPos = beginPos + count;
				// * 在最后一页添加照片按钮
				if (userId == iMusicApplication.getInstance().getUserId() && i == gridViewCount ){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ivFriendImg", R.drawable.person_add_photos);
					map.put("isAdd", 1);
					// The click listener never reads the position of an add tile; it only checks
					// isAdd.
					map.put("position", beginPos+1);
					protrailList.add(map);
				}
				CommonAdapter protrailAdapter = new CommonAdapter(mContext, protrailList, R.layout.person_protrail_viewpageritem, new String[] {
						"ivFriendImg" }, new int[] { R.id.iv_protrail }, R.layout.person_protrail_viewpageritem, true, gridWidth);
				gridview.setAdapter(protrailAdapter);
				gridview.setOnItemClickListener(protrailItemClickListener);
				viewList.add(view);
			}

			// Extra page holding only the add tile, built for an owner whose empty wall got no
			// page from the loop.
			if(userId == iMusicApplication.getInstance().getUserId() && imageSize == 0 && gridViewCount == 0) {
				View view = getLayoutInflater().inflate(R.layout.person_protrail_gridview, null);
				HorGridView gridview = (HorGridView) view.findViewById(R.id.gv_protrail);
				
				protrailHeight = gridWidth + VERTICALSPACING;

				ArrayList<HashMap<String, Object>> protrailList = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ivFriendImg", R.drawable.person_add_photos);
				map.put("isAdd", 1);
				map.put("position", beginPos);
				protrailList.add(map);
				
				CommonAdapter protrailAdapter = new CommonAdapter(mContext, protrailList, R.layout.person_protrail_viewpageritem, new String[] {
						"ivFriendImg" }, new int[] { R.id.iv_protrail }, R.layout.person_protrail_viewpageritem, true, gridWidth);
				gridview.setAdapter(protrailAdapter);
				gridview.setOnItemClickListener(protrailItemClickListener);
				viewList.add(view);
			}
			
			viewpagerAdapter = new MyViewPagerAdapter(mContext, viewList, 0);
			protrailViewpager.setAdapter(viewpagerAdapter);
			// The pager takes its height from the last page computed, that is, one or two rows.
			protrailViewpager.getLayoutParams().height = protrailHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setUserHeadProtrail() {
		try {
			String imageUrl = null;
			if(user != null) {
				imageUrl = user.getImage();
				if (user.isOnline()) {
					iv_online.setVisibility(View.VISIBLE);
				} else {
					iv_online.setVisibility(View.GONE);
				}
				
				int vip = user.getVip();
				if (vip > 0 && vip < 6) {
					iv_vflag.setImageResource(R.drawable.vflag1 + vip - 1);
				} else {
					iv_vflag.setVisibility(View.GONE);
				}
			}
			if(imageUrl != null && imageUrl.length() > 0 && imageUrl.contains("http://")) {
				loader.DisplayImage(imageUrl, iv_creatorImage);
			}else {
				iv_creatorImage.setImageResource(R.drawable.default_avatar_sml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void initOtherInfo() {
		// Fills the counters and labels from user, then attaches click handlers. The own page
		// shows favourites and flowers and wires codes 0 to 8, 100 and 11. Another user's page
		// shows channels and fans, wires codes 0, 3, 6 and 10, and shows the distance. The
		// pull-to-refresh indicator is ended even when user is null.
		try {
			if (user != null) {
				tvPersonalLevel.setText("lv" + user.getLevel());
				tv_nickName.setText(mParser.parseHtmlMessage(user.getNickName()));
				try {
					iv_creatorImage.setImageResource(R.drawable.default_avatar_sml);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				// A sex value that reads as "0" shows the male icon, and any other value shows the
				// female icon.
				if ("0".equals(user.getSex()+"")) {
					iv_sex.setImageResource(R.drawable.male);
				} else {
					iv_sex.setImageResource(R.drawable.female);
				}
				
				// A grade level above zero selects the drawable id that many steps past
				// person_info_upload_icon, so grade 2 gives the id two past it. Zero or below uses
				// person_level01.
				int level = R.drawable.person_info_upload_icon;
				if(user.getGradeLevel() > 0) {
					iv_level_type.setImageResource(level+user.getGradeLevel());
				}else {
					iv_level_type.setImageResource(R.drawable.person_level01);
				}
				
				tv_doTop.setText(user.getPraiseCount()+"");
				if(user.getSigning() != null && !user.getSigning().trim().equals("")) {
					tv_singed.setText(mParser.parseHtmlMessage(user.getSigning()));
				}else {
					tv_singed.setText("这个家伙很懒，什么也没留下");
				}
				tv_radioNum.setText(user.getRadioCount()+"");
				setUploadText();
				if(userId == iMusicApplication.getInstance().getUserId()) {
					tv_collect.setText(user.getFavCount()+"");
				}else{
					tv_collect.setText(user.getRadioCount()+"");
				}
				tv_honour.setText(user.getHonourCount()+"");
				tv_ticket.setText(user.getMoney()+"");
				tv_experience.setText(user.getExp()+"");
				tv_dynamic.setText(user.getDynamicCount()+"");
				if(userId == iMusicApplication.getInstance().getUserId()) {
					tv_flower.setText(user.getFlowers()+"");
					if(user.isSign()) {
						iv_pen.setImageResource(R.drawable.icon_pen_orange);
					}else {
						iv_pen.setImageResource(R.drawable.icon_pen_gray);
					}
				}else{
					tv_flower.setText(user.getFansCount()+"");
				}
				// The thumb background turns orange only when the count is non-zero and this
				// viewer has already praised.
				if(user.getPraiseCount() != 0 && user.isPraise()) {
					ll_doTop.setBackgroundResource(R.drawable.zan_orange);
				}else {
					ll_doTop.setBackgroundResource(R.drawable.zan_gray);
				}
				tv_city.setText(user.getCity());
				tv_interest.setText(user.getInterest());
				tv_birthDay.setText(user.getBirthday());
				
				
				ll_doSingIn.setOnClickListener(signListener);
				
				LinearLayout ll_myRadio = (LinearLayout)findViewById(R.id.ll_myRadio);
				LinearLayout ll_myUpload = (LinearLayout)findViewById(R.id.ll_myUpload);
				LinearLayout ll_myFav = (LinearLayout)findViewById(R.id.ll_myFav);
				LinearLayout ll_myHonour = (LinearLayout)findViewById(R.id.ll_myHonour);
				LinearLayout ll_myTicket= (LinearLayout)findViewById(R.id.ll_myTicket);
				LinearLayout ll_myExp= (LinearLayout)findViewById(R.id.ll_myExp);
				LinearLayout ll_myDynamic= (LinearLayout)findViewById(R.id.ll_myDynamic);
				LinearLayout ll_myFlower= (LinearLayout)findViewById(R.id.ll_myFlower);
				LinearLayout ll_listenedRadio= (LinearLayout)findViewById(R.id.ll_listenedRadio);
				LinearLayout ll_privilege = (LinearLayout)findViewById(R.id.ll_privilege);
				LinearLayout ll_upload = (LinearLayout)findViewById(R.id.ll_upload);
				
				
				if (userId == iMusicApplication.getInstance().getUserId()) {
					ll_myRadio.setOnClickListener(new OnClickListener(0));
					ll_myUpload.setOnClickListener(new OnClickListener(100));
					ll_upload.setOnClickListener(new OnClickListener(1));
					ll_myFav.setOnClickListener(new OnClickListener(2));
					ll_myHonour.setOnClickListener(new OnClickListener(3));
					ll_myTicket.setOnClickListener(new OnClickListener(4));
					ll_myExp.setOnClickListener(new OnClickListener(5));
					ll_myDynamic.setOnClickListener(new OnClickListener(6));
					ll_myFlower.setOnClickListener(new OnClickListener(7));
					ll_listenedRadio.setOnClickListener(new OnClickListener(8));
					ll_privilege.setOnClickListener(new OnClickListener(11));
					tv_location.setVisibility(View.GONE);
				}else {
					ll_myFav.setOnClickListener(new OnClickListener(0));
					ll_myHonour.setOnClickListener(new OnClickListener(3));
					ll_myDynamic.setOnClickListener(new OnClickListener(6));
					ll_myFlower.setOnClickListener(new OnClickListener(10));
					tv_location.setVisibility(View.VISIBLE);
					if(user != null) {
						String distance  = iMusicApplication.getInstance().formatdDistance(user.getDistance(), true);
						tv_location.setText(distance);
					}else {
						tv_location.setText("?km");
					}
					
				}
				
				// A non-empty honour title replaces the page title set by showViewByUserId.
				if (user.getHonourTitle() != null && user.getHonourTitle().length() > 0) {
					tv_midTitle.setText(user.getHonourTitle());
				}
			}
			if (mPullRefreshScrollView != null) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTextViewStatus() {
		// Applies to another user's page only. initProtrailView calls it after checking user for
		// null.
		if (userId != iMusicApplication.getInstance().getUserId()) {
			if (user.isFollowed()) {
				tv_focus.setText("已关注");
			} else {
				tv_focus.setText("关注");
			}
			if (user.isBlackStatus()) {
				tv_blackStatus.setText("取消拉黑");
			} else {
				tv_blackStatus.setText("拉黑");
			}
		}
	}

	public void initVisitor() {
		// Shows the visitor spinner and hides the grid, then fetches visitors on a worker thread
		// only when none are cached. resetAllData clears visitorList to force a fresh fetch. The
		// finally block always posts the spinner hide, whatever the outcome.
		try {
			pb_loadVisitor.setVisibility(View.VISIBLE);
			visitorGridView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread() {
			public void run() {
				try {
					msgTip = "";
					if (visitorList == null || visitorList.size() == 0) {
						visitorList = iMusicApplication.getInstance().getUserApi().queryResentVisitor(userId, 1, 6, 1, 0);
					}
					mHandler.post(showVisitorData);
				} catch (iMusicException e) {
					msgTip = e.getDesc();
					mHandler.post(interfaceError);
				} catch (IOException e) {
					msgTip = "请求失败，网络不给力！";
					mHandler.post(interfaceError);
				} catch (Exception e) {
					msgTip = "请求失败，网络不给力！";
					mHandler.post(interfaceError);
				} finally {
					mHandler.post(new Runnable() {
						public void run() {
							pb_loadVisitor.setVisibility(View.GONE);

						}
					});

				}
			}
		}.start();
	}

	public void onClickFocus(View view) {
		try {
			if (user == null) {
				return;
			}
			// The registration dialog appears only when the stored otherCountId setting is empty
			// and the user has not ticked "do not ask again". Otherwise the follow toggle runs
			// directly.
			boolean isNotShowFlag = iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert");
			if ("".equals(iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId")) && !isNotShowFlag) {
				showLoginAlertDialog("提示", "您还不是注册用户哦，非注册用户的好友信息在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧", "马上注册", "以后再说", 0,"NotShowLoginAlert");
			} else {
				follow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The dialog cannot be cancelled, so one of its two buttons must be chosen. Either button
	 * saves settingStr as true when the checkbox is ticked, which suppresses the dialog next time.
	 * The positive button opens login; the negative button continues with follow() when type is 0.
	 */
	private void showLoginAlertDialog(String Title, String Message, String btn1, String btn2, final int type,final String settingStr) {
		try {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(this);
			textView.setText(Message);
			final CheckBox checkBox = new CheckBox(this);
			checkBox.setText("下次不再询问");
			layout.addView(textView);
			layout.addView(checkBox);
			new AlertDialog.Builder(this).setTitle(Title).setCancelable(false).setPositiveButton(btn1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (checkBox.isChecked()) {
						iMusicApplication.getInstance().getDatabaseInterface().addSetting(settingStr, true);
					}
					dialog.dismiss();
					
					//移动到登录界面
					iMusicApplication.getInstance().toLoginActivity(getApplicationContext());
				}
			}).setNegativeButton(btn2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (checkBox.isChecked()) {
						iMusicApplication.getInstance().getDatabaseInterface().addSetting(settingStr, true);
					}
					if (type == 0) {
						PersonInfoActivity_new.this.follow();
					}
				}
			}).setView(layout).show();
		} catch (Exception e) {

		}

	}

	private void follow() {
		// Unfollows when the user is currently followed and follows otherwise. The local flag
		// flips only after the API call returns without an exception, then followSuccess shows the
		// result.
		new Thread() {
			public void run() {
				try {
					msgTip = "";
					if (user.isFollowed()) {
						iMusicApplication.getInstance().getUserApi().unfollow(iMusicApplication.getInstance().getUserId(),user.getUserId());
						user.setFollowed(false);
						msgTip = "取消关注成功";
					} else {
						iMusicApplication.getInstance().getUserApi().follow(iMusicApplication.getInstance().getUserId(), user.getUserId());
						user.setFollowed(true);
						msgTip = "关注成功";
					}
					mHandler.post(followSuccess);
				} catch (iMusicException e) {
					LogUtil.e("", "", e);
					msgTip = e.getDesc();
					mHandler.post(interfaceError);
				} catch (Exception ex) {
					msgTip = "关注失败";
					mHandler.post(interfaceError);
				}
			}
		}.start();
	}
	
	public void toMyTast(View view) {
		Intent in = new Intent();
		in.setClass(this, MyTastActivity.class);			
		in.putExtra("isClickable", false);
		in.putExtra("tabType", "myTab");
		startActivity(in);
		overridePendingTransition(0, 0);
	}
	/**
	 * 编辑个人资料
	 */
	public void doEdit(View view) {
		Intent i = new Intent();
		i.setClass(this, PersonalInfoEditor.class);
		i.putExtra("tabType", "myTab");
		i.putExtra("isClickable", true);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
	/**
	 * 编辑频道
	 */
	public void toEditChannel(View view) {
		// Unregistered users get the registration dialog instead. showRegistDialog can return
		// null, so it is checked before show.
		if (!LoginCheckUtil.isRegisterUser()) {
			AlertDialog dialog = iMusicApplication.getInstance().showRegistDialog(mContext, "非注册用户，不能新建频道，马上注册一个账号吧？");
			if(dialog != null) dialog.show();	
		} else {
			Intent i = new Intent();
			i.setClass(this, ChannelEditActivity.class);
			startActivity(i);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * 私信
	 */
	public void onClickChatting(View view) {

		try {
			// With no profile loaded, the tap shows a toast and refetches the user in the
			// background so that a later tap can open the chat. Nothing on screen refreshes from
			// that fetch.
			if (user == null) {
				ToastUtil.showMessage(PersonInfoActivity_new.this, "获取用户信息失败,请稍后再试!");

				new Thread() {
					public void run() {
						try {
							user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(userId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else {
				Intent intent = new Intent();
				intent.setClass(mContext, ChartingActivity.class);
				intent.putExtra("target", userId);
				intent.putExtra("source", iMusicApplication.getInstance().getUserId());
				intent.putExtra("senderName", user.getNickName());
				intent.putExtra("userImgUrl", user.getImage());
				intent.putExtra("senderSigning", user.getSigning());
				intent.putExtra("sex", user.getSex()+"");
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点歌
	 */
	public void onClickSendSong(View view) {
		try {
			ShareUtil.sendSong(mActivity, user, 1,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 礼物
	 */
	public void onClickSendGift(View view) {
		try {
			Intent intent = new Intent();
			intent.setClass(mActivity, GiftListActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 不良信息举报
	 */
	public void onClickReport(View view) {
		Intent intent = new Intent();
		intent.putExtra("tUserId", userId);
		intent.putExtra("tabType", "myTab");
		intent.setClass(this, ReportBadMessageActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * 拉入黑名单
	 */
	public void onClickIntoBlackList(View view) {
		// Picks the confirm message and the status code from the current blacklist flag. The
		// confirmed thread sends status to the server, flips the local flag, broadcasts
		// refresh_black_list and posts resetFocusStatus.
		if(user == null) {
			return ;
		}
		String message = null;
		if (user.isBlackStatus()) {
			message = "该用户已被你拉黑了，你确定要取消拉黑吗？";
			status = 1;
		} else {
			message = "用户被拉黑之后不能对你加关注、写评论、砸蛋、发消息和点歌，你确定吗？";
			status = 0;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				msgTip = "";
				new Thread() {
					public void run() {
						try {
							iMusicApplication.getInstance().getUserApi().setIntoBlackList(iMusicApplication.getInstance().getUserId(), userId, status);
							if (user.isBlackStatus()) {
								user.setBlackStatus(false);
							} else {
								user.setBlackStatus(true);
							}
							Intent intent = new Intent("refresh_black_list");
							sendBroadcast(intent);
							msgTip = "操作成功";
							mHandler.post(resetFocusStatus);
						} catch (iMusicException e) {
							msgTip = e.getDesc();
							mHandler.post(interfaceError);
						} catch (IOException ex) {
							msgTip = "你的网络不给力，请稍后再试！";
							mHandler.post(interfaceError);
						} catch (Exception e) {
							msgTip = "未知错误";
							mHandler.post(interfaceError);
						}
					}
				}.start();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

	/**
	 * 赞
	 */
	public void onClickPraise(View view) {
		// On the own page with a non-negative praise count, the tap opens the list of users who
		// praised (type 8). On another user's page it praises once. The server returns the new
		// count, and only a count above zero marks the user as praised.
		if(user == null) {
			return ;
		}
		if (iMusicApplication.getInstance().getUserId() == userId && user.getPraiseCount() >= 0) {
			Intent in = new Intent();
			in.putExtra("type", 8);
			in.putExtra("tUserId", userId);
			in.putExtra("title", "赞过我的人");
			in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
			startActivity(in);
			overridePendingTransition(0, 0);
		} else {
			if(user.isPraise()) {
				Toast.makeText(mContext, "您已经赞过了哦~", Toast.LENGTH_SHORT).show();
			}else {
				msgTip = "";
				new Thread() {
					public void run() {
						try {
							int praiseCount = iMusicApplication.getInstance().getUserApi().praising(iMusicApplication.getInstance().getUserId(), userId, 1);
							if(praiseCount > 0) {
								user.setPraise(true);
								user.setPraiseCount(praiseCount);
							}
							// Clearing msgTip makes interfaceError only hide the progress bar,
							// without a toast.
							msgTip = null;
							mHandler.post(interfaceError);
						} catch (iMusicException e) {
							msgTip = e.getDesc();
							mHandler.post(interfaceError);
						} catch (IOException ex) {
							msgTip = "你的网络不给力，请稍后再试！";
							mHandler.post(interfaceError);
						} catch (Exception e) {
							msgTip = "未知错误";
							mHandler.post(interfaceError);
						} finally {
							// Always refreshes the count label and background. For example, a
							// returned count of 12 shows "12" on orange, and 0 shows gray.
							mHandler.post(new Runnable() {
								public void run() {
									tv_doTop.setText(user.getPraiseCount()+"");
									if(user.getPraiseCount() == 0) {
										ll_doTop.setBackgroundResource(R.drawable.zan_gray);
									}else {
										ll_doTop.setBackgroundResource(R.drawable.zan_orange);
									}
								}
							});
						}
					}
				}.start();
			}
		}
	}
	
	public void onDestroy() {
		try {
			// Matches the registerReceiver call in onCreate. The drawable callback is cleared from
			// the avatar background before the activity is destroyed.
			unregisterReceiver(bcReceiver);
			if(iv_creatorImage != null && iv_creatorImage.getBackground() != null) {
				iv_creatorImage.getBackground().setCallback(null);
			}
			if (userBitmap != null) {
				userBitmap.recycle();
			}
			protrailAdapter = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	/**
	 * set person task info
	 */
	ArrayList<HashMap<String, Object>> taskData = null;
	/**
	 * Filled by GetTaskThread on its worker thread and read by setTaskRunnable on the main thread.
	 */
	ArrayList<MyTast> tastlist = null;
	private Runnable setTaskRunnable = new Runnable() {
		// Caches the list in the application and lists only tasks whose status is false. The task
		// image string is parsed as an index into TASK_UNFINISHED: "3" picks entry 3 when the
		// array is longer than 3, and 0, negative or out-of-range values pick entry 0. A
		// non-numeric string leaves the entry without a picture.
		public void run() {
			try {
				taskData = new ArrayList<HashMap<String, Object>>();
				iMusicApplication.getInstance().setMyTastList(tastlist);
				for (MyTast mt : tastlist) {
					if (!mt.isStatus()) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("title", mt.getTitle());
						map.put("desc", mt.getDesc());
						try{
							int icon = Integer.valueOf(mt.getImage());
							if(icon > 0 && icon < iMusicConstant.TASK_UNFINISHED.length){
								map.put("pic", iMusicConstant.TASK_UNFINISHED[icon]);
							}else{
								map.put("pic", iMusicConstant.TASK_UNFINISHED[0]);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						taskData.add(map);
					}
				}
				taskAdapter = new CommonAdapter(mActivity, taskData, R.layout.person_info_tast_item, new String[] { "pic", "title", "desc" }, new int[] { R.id.iv_tast, R.id.tv_tast_title, R.id.tv_tast_subtitle }, R.layout.person_info_tast_item);
				taskGallery.setAdapter(taskAdapter);
				taskGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent in = new Intent();		
						in.setClass(mContext, MyTastActivity.class);
						startActivity(in);
						overridePendingTransition(0, 0);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Runnable hideTaskRunnable = new Runnable() {
		// Used when there are no tasks or the fetch failed.
		public void run() {
			ll_mine_tast.setVisibility(View.GONE);
		}
	};
	public void initTast(){
		// Tasks load only for the own page. init calls this after it has set userId from the
		// loaded user.
		if (userId == iMusicApplication.getInstance().getUserId()) {
			GetTaskThread t = new GetTaskThread(userId);
			t.start();
		}
	}
	/**
	 * Keeps its own copy of the id, so later changes to the activity's userId do not affect the
	 * query. It prefers the application's cached task list and queries the server only when the
	 * cache is null. Any exception hides the task row.
	 */
	class GetTaskThread extends Thread {
		private int userId;
		public GetTaskThread(int userId) {
			this.userId = userId;
		}
		public void run() {
			try {
				tastlist = iMusicApplication.getInstance().getMyTastList();
				if (tastlist == null) {
					tastlist = iMusicApplication.getInstance().getUserApi().queryMyTast(userId);
				}
				if (tastlist != null && tastlist.size() > 0) {
					mHandler.post(setTaskRunnable);
				} else {
					mHandler.post(hideTaskRunnable);
				}
			} catch (Exception e) {
				mHandler.post(hideTaskRunnable);
			}
		}
	}
	
	/**
	 * Clearing visitorList makes initVisitor fetch again, and init reloads the user and then
	 * rebuilds the page through mInit. The task list still comes from the application's cache when
	 * it holds one.
	 */
	public void resetAllData(){
		visitorList = null;
		taskData = null;
		viewpagerAdapter = null;
		init();
	}
	
	private void setUploadText() {
		try {
			if (user != null) {
				// Writes the user's gift count into tv_uploadNum.
				tv_uploadNum.setText(user.getGiftCount() + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts upload records when the application holds any. Otherwise it counts the instant-upload
	 * queue, and it returns 0 when both are empty or an exception occurs.
	 */
	private int getUploadNumber() {
		int i = 0;
		try {
			if (iMusicApplication.getInstance().getUploadRecordList() != null && iMusicApplication.getInstance().getUploadRecordList().size() > 0) {
				i = iMusicApplication.getInstance().getUploadRecordList().size();
			} else if (iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue() != null && iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size() > 0) {
				i = iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;

	}
	
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Actions are compared case-insensitively. refresh_user_info replaces the whole user
			// with the application's copy on the own page, while refresh_user_image replaces only
			// the images.
			if (intent.getAction().equalsIgnoreCase("refresh_user_info") && userId == iMusicApplication.getInstance().getUserId()) {
				user = iMusicApplication.getInstance().getUser_2();
				initOtherInfo();
				setUserHeadProtrail();
			}else if(intent.getAction().equalsIgnoreCase("refresh_user_image")){
				user.setImages(iMusicApplication.getInstance().getUser_2().getImages());
				initProtrailView();
			}else if(intent.getAction().equalsIgnoreCase("weibo_count") 
					|| intent.getAction().equalsIgnoreCase("refresh_personalradio_list")){
				userId = iMusicApplication.getInstance().getUserId();
				resetAllData();
			}else if(intent.getAction().equalsIgnoreCase("upload_adio_complete")) {
				user.setUploadCount(user.getUploadCount() + 1);
				setUploadText();
			}


		}
	};
	
	
	
	/**
	 * Opens the screen matching the type code passed when the listener was attached in
	 * initOtherInfo. For example, code 2 opens RadioListActivity with type 2 and the favourites
	 * title. Every launch also adds tabType "myTab" and isClickable true. A code with no case,
	 * such as 9, leaves activityClass null, so nothing starts.
	 */
	class OnClickListener implements View.OnClickListener {
		private int type;
		public OnClickListener(int type) {
			this.type = type;
		}
		public void onClick(View v) {
			Intent i = new Intent();
			Class activityClass = null;
			switch (type) {
			case 0:
				// Code 0 opens the own channels as type 0 and another user's channels as type 1.
				if (userId == iMusicApplication.getInstance().getUserId()) {
					i.putExtra("type", 0);
					i.putExtra("title", "我的频道");
				} else {
					i.putExtra("title", "TA的频道");
					i.putExtra("type", 1);
				}
				i.putExtra("tUserId", userId);
				activityClass = RadioListActivity.class;
				break;
			case 1:
				// Code 1 returns before launching anything for unregistered users, after showing
				// the registration dialog.
				if (!LoginCheckUtil.isRegisterUser()) {
					AlertDialog dialog = iMusicApplication.getInstance().showRegistDialog(mContext, "非注册用户，不能使用上传功能，马上注册一个账号吧？");
					if(dialog != null) dialog.show();	
					return ;
				}
				i.putExtra("userId", userId+"");
				activityClass = UploadManagerActivity.class;
				break;
			case 100:
				activityClass = MyGiftsActivity.class;
				break;
			case 2:
				i.putExtra("type", 2);
				i.putExtra("title", "收藏");
				i.putExtra("tUserId", userId);
				activityClass = RadioListActivity.class;
				break;
			case 3:
				i.putExtra("tUserId", userId);
				i.putExtra("sex", user.getSex()+"");
				i.putExtra("nickName", user.getNickName());
				activityClass = PersonHonourActivity.class;
				break;
			case 4:
				activityClass = MyLedouActivity.class;
				break;
			case 5:
				// The help URL is the server address plus a relative page, with the display size
				// appended, for example width=720&height=1280.
				String url3 = iMusicApplication.getInstance().getServer()+"../web/help/jingyan.html?";
				url3 += "width=" + iMusicApplication.getInstance().getDisplayWidth() + "&height=" + iMusicApplication.getInstance().getDisplayHeight();
				i.putExtra("title", "经验值获取说明");
				i.putExtra("url", url3);
				activityClass = PrivateWebviewActivity.class;
				break;
			case 6:
				i.putExtra("dynamicType", 1);
				i.putExtra("tUserId", userId);
				activityClass = PersoninfoDynamicActivity.class;
				break;
			case 7:
				String url1 =  iMusicApplication.getInstance().getServer()+"../web/help/xianhua.html?";
				url1 += "width=" + iMusicApplication.getInstance().getDisplayWidth() + "&height=" + iMusicApplication.getInstance().getDisplayHeight();
				i.putExtra("title", "鲜花获取说明");
				i.putExtra("url", url1);
				activityClass = PrivateWebviewActivity.class;
				break;
			case 8:
				i.putExtra("type", 8);
				i.putExtra("title", "已听频道");
				i.putExtra("tUserId", userId);
				activityClass = RadioListActivity.class;
				break;
			case 10:
				i.putExtra("type", 5);
				i.putExtra("tUserId", userId);
				i.putExtra("title", "粉丝列表");
				activityClass = SimpleFriendListActivity.class;
				break;
			case 11:
				// Code 11 opens PrivilegeActivity for users with privilege grade, and an
				// explanatory web page otherwise.
				if(user != null && user.isPrivGrade()) {
					activityClass = PrivilegeActivity.class;
				}else{
					i.putExtra("title", "特权功能");
					i.putExtra("url", iMusicApplication.getInstance().getServer()+"../web/m/ex_caption.html?width="+iMusicApplication.getInstance().getDisplayWidth()+"&height="+iMusicApplication.getInstance().getDisplayHeight());
					activityClass = PrivateWebviewActivity.class;
				}
				break;
			default:
				break;
			}
			if(activityClass != null) {
				i.setClass(PersonInfoActivity_new.this, activityClass);
				i.putExtra("tabType", "myTab");
				i.putExtra("isClickable", true);
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onResume() {
		// With no user stored in the application, a background login runs. Otherwise, on the own
		// page, only the gift-count text is refreshed.
		if(iMusicApplication.getInstance().getUser_2() == null) {
			login();
		} else {
			if(userId == iMusicApplication.getInstance().getUserId()) {
				setUploadText();
			}
		}
		super.onResume();
	}
	
	
	private void login(){
		// Runs loginNow off the main thread, because it makes network calls.
		new Thread() {
			public void run() {
				loginNow();
			}
		}.start();
	}

	/**
	 * Does the work of login on the calling thread.
	 */
	private void loginNow() {
				// Tries quick login with the stored account id and type when the id is not empty.
				// When that yields no user or an id of 0 or below, it logs in by IMSI and clears
				// both stored quick-login settings. Exceptions are only logged. Whatever user then
				// holds, if not null, becomes the application's user, and its id replaces userId.
				try {
					String otherCountId = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
					if(!"".equals(otherCountId)) {
						//快速登陆
						user = iMusicApplication.getInstance().getUserApi().login2(otherCountId, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"), iMusicApplication.getInstance().getImsi());						
					}
					if(user == null || user.getUserId() <= 0) {
						//登陆
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "");
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "");
					}
				} catch (Exception e) {
					LogUtil.d("PersonInfoActivity_new", "login fail..");
				}
				if (user != null) {
					iMusicApplication.getInstance().setUser(user);
					userId = user.getUserId();
				}
	}
}
