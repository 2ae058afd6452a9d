/*
 * Shows a paged list of activity entries for one radio channel, whose id comes from the "radioId"
 * intent extra. Each page of 20 is fetched on a worker thread through the radio API. Results reach
 * the UI thread as a GET_DYNAMIC message to mHandler, and failures or an empty page reach it
 * through ExceptionRunnable. Each User becomes a HashMap row whose keys CommonAdapter binds to
 * view ids. Row buttons open a chat, open a profile, or run a follow request on another thread
 * whose result updates that row. The fields page, isRemain and excMsg are written by worker
 * threads and read on the UI thread.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 电台动态
 */
public class RadioDynamicActivity extends BaseFragmentActivity {
	
	/**
	 * Message codes for mHandler: GET_DYNAMIC comes from doUserSearch, and FOCUS_SUCCESS and
	 * FOCUS_FAIL come from the follow thread in onItemClickFocus.
	 */
	private static final int FOCUS_SUCCESS = 4;
	private static final int GET_DYNAMIC = 1;
	private static final int FOCUS_FAIL = -1;//关注失败
	private static String NEXT_PAGE = "获取下一页";
	/**
	 * Besides being shown, this text marks a request in flight; nextPage_listener compares the
	 * footer text against it to drop repeated clicks.
	 */
	private static String QUERING_PAGE = "正在获取下一页";
	private static String LAST_PAGE = "已经是最后一页了";
	private Activity mActivity;
	private ListView list_result;
	private ProgressDialog progressDialog;
	/** 数据 */
	private List<HashMap<String, Object>> userData = new ArrayList<HashMap<String, Object>>();
	/** 适配器 */
	private CommonAdapter userAdapter;
	/** 当前页 */
	private int page = 1;
	private TextView tv_nextPage;
	private View nextPageView;
	/**电台id*/
	private int radioId;
	/**
	 * Written on the worker thread just before ExceptionRunnable is posted, then shown as a toast
	 * when that runnable runs on the UI thread.
	 */
	private String excMsg = "";
	private TextView tv_title;
	private MessageParser mParser;
	/** 关注的进度条 */
	private ProgressDialog focusDialog;
	private ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
	/** 判断是否还有分页数据。 */
	private boolean isRemain;
	/**
	 * The user's vip level is added to this resource id, so for level 2 the row's "vip" value is
	 * this id plus 2.
	 */
	private int vipValue = R.drawable.upload_top_bar_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.radio_dynamic_activity);
		super.onCreate(savedInstanceState,this);
		mActivity = this;
		mParser = MessageParser.getInstance(this);
		initView();
		// initData starts the first fetch, so the views from initView must already exist when
		// results arrive.
		initData();
		viewAction();
	}

	/**初始化组件*/
	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("频道动态");
		list_result = (ListView) findViewById(R.id.list_result);
		nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
		tv_nextPage = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
		// The footer is added once here; the GET_DYNAMIC branch re-adds it only if the list has no
		// footer.
		list_result.addFooterView(nextPageView);
	}
	
	/**初始化数据*/
	private void initData() {
		Intent intent = getIntent();
		if(intent != null && intent.hasExtra("radioId")){
			// If the extra is absent, radioId keeps its default of 0 and the query still runs with
			// that id.
			radioId = intent.getIntExtra("radioId", 0);
		}
		getDynamic();
	}
	

	/**
	 * 关闭进度条
	 */
	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 打开进度条
	 */
	private void showProgressDialog() {
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("操作中，请稍侯...");
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	/**
	 * Every message first closes the shared progress dialog, whatever its code.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			closeProgressDialog();
			switch (msg.what) {
			case FOCUS_FAIL:
				if(focusDialog != null && focusDialog.isShowing()){
					focusDialog.dismiss();
				}
				ToastUtil.showMessage(mActivity, "" + msg.obj);
				break;
			case GET_DYNAMIC:
				try {
					// msg.obj is the non-empty user list posted by doUserSearch.
					ArrayList<User> users = (ArrayList<User>) msg.obj;
					handleUserSearch(users);
					// Resetting the footer to NEXT_PAGE clears the QUERING_PAGE marker, so the
					// next footer click is accepted again.
					if (list_result.getFooterViewsCount() > 0) {
						nextPageView.setVisibility(View.VISIBLE);
						tv_nextPage.setText(NEXT_PAGE);
					} else {
						list_result.addFooterView(nextPageView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FOCUS_SUCCESS:
				try {
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					if(focusDialog != null && focusDialog.isShowing()){
						focusDialog.dismiss();
					}
					// arg1 is the row index found by userData.indexOf on the follow thread. The
					// row's label becomes the chat text, and its click handler is swapped to open
					// the chat. An index of -1 would make get throw, which the catch below
					// absorbs.
					userData.get(msg.arg1).put("followed", "聊天");
					userData.get(msg.arg1).put("chart", new onItemClickChart(userData.get(msg.arg1)));
					userAdapter.notifyDataSetChanged();
					ToastUtil.showMessage(mActivity, "" + msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};

	private void viewAction() {
		nextPageView.setOnClickListener(nextPage_listener);
	}
	
	/**
	 * @desc 返回键监听
	 */
	private OnClickListener back_lisener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.finish();
		}
	};
	

	/**
	 * 发起用户查询请求并处理返回数据
	 */
	private void doUserSearch() {
		try {
			// Runs on the worker thread and asks for page `page` with 20 rows. Any non-empty
			// result sets isRemain true, even one shorter than 20, so only an empty page ends
			// paging.
			ArrayList<User> userList =iMusicApplication.getInstance().getRadioApi().QueryActionsByRadioId(iMusicApplication.getInstance().getUserId(), radioId, page, 20);
			if (userList != null && userList.size() != 0) {
				isRemain = true;
				Message msg = new Message();
				msg.what = GET_DYNAMIC;
				msg.obj = userList;
				mHandler.sendMessage(msg);
			} else {
				isRemain = false;
				excMsg = "没有更多的数据了";
				// An empty page goes through the same path as an error: toast, page rollback and
				// footer update.
				mHandler.post(ExceptionRunnable);
			}
		} catch (iMusicException e) {
			excMsg = "失败:" + e.getDesc();
			mHandler.post(ExceptionRunnable);
		} catch (IOException e) {
			// Network failures also notify the application object before the toast text is set.
			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
			excMsg = "网络连接有问题";
			mHandler.post(ExceptionRunnable);
			LogUtil.e(this.getClass().getName(), "", e);
		} catch (Exception e) {
			excMsg = "未知错误";
			mHandler.post(ExceptionRunnable);
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * 发生异常时运行
	 */
	Runnable ExceptionRunnable = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			// Undoes the increment made by nextPage_listener, so the next click asks for the same
			// page again. Page 1 is never reduced.
			if (page > 1) {
				page--;
			}
			ToastUtil.showMessage(mActivity, excMsg);
			// If rows are already shown, the footer switches to the last-page text; if nothing was
			// ever loaded, the list and footer are hidden.
			if (userData != null && userData.size() > 0) {
				setLastPage();
			} else {
				hideListView();
			}
		}
	};

	/**
	 * @desc 设置为最后一页了
	 */
	private void setLastPage() {
		tv_nextPage.setText(LAST_PAGE);
	}

	/**
	 * @desc 隐藏列表
	 */
	private void hideListView() {
		list_result.setVisibility(View.GONE);
		nextPageView.setVisibility(View.GONE);
	}

	/**
	 * Converts each User into a row map and appends it to userData. On page 1 it creates the
	 * adapter; on later pages it only refreshes it. A null or empty list appends nothing but still
	 * runs the adapter step.
	 */
	private void handleUserSearch(ArrayList<User> arrayList) {
		try {
			if (arrayList != null && arrayList.size() > 0) {
				for (User user : arrayList) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					if(user.getUserAction() != null && user.getUserAction().getContent() != null && !"".equals(user.getUserAction().getContent())){
						map.put("content", mParser.parseHtmlMessage(user.getUserAction().getContent()));
					}else{
						map.put("content", "没有动态哦~");
					}
					if(user.getUserAction() != null && user.getUserAction().getActionTime() != null && !"".equals(user.getUserAction().getActionTime())){
						map.put("time", user.getUserAction().getActionTime());
					}else{
						map.put("time", "[visibility:]gone");
					}
					if (user.getImage() != null && user.getImage().length() > 0) {
						map.put("ivFriendImg", user.getImage());
					} else if ("0".equals(user.getSex() + "")) {
						map.put("ivFriendImg", R.drawable.default_avatar_sml);
					} else {
						map.put("ivFriendImg", R.drawable.default_avatar_sml);
					}
					map.put("ivAvatar", new AvatarClickListener(map));
					map.put("iv_more", "gone");
					String distance = user.getDistanceStr();
					if(distance != null && !"".equals(distance)){
						// For nickname "Ann" and distance "2km", the parsed name becomes
						// "Ann(2km)".
						distance = "(" + distance + ")";
						map.put("tvFriendName", mParser.parseHtmlMessage(user.getNickName()  + distance));
					}else{
						map.put("tvFriendName", mParser.parseHtmlMessage(user.getNickName()));
					}
					if(user.getSigning() != null && !user.getSigning().trim().equals("")){
						map.put("tv_singing", "签名：" + mParser.parseHtmlMessage(user.getSigning()));
					}else{
						map.put("tv_singing", "签名：TA什么也没写~~");
					}
					map.put("userId", user.getUserId());
					if("0".equals(user.getSex() + "")){
						map.put("sex", R.drawable.male);
					}else{
						map.put("sex", R.drawable.female);
					}
					if(user.getVip() > 0){
						map.put("vip", vipValue + user.getVip());
					}else{
						map.put("vip", "gone");
					}
					// The user's own entries get no follow button; followed users get a chat
					// button and others a follow button. Both the label and its click listener are
					// stored in the row.
					if(user.getUserId() == iMusicApplication.getInstance().getUserId()){
						map.put("followed", "[visibility:]gone");
						map.put("chart", new onItemClickChart(map));
					}else if(user.isFollowed()){
						map.put("followed", "聊天");
						map.put("chart", new onItemClickChart(map));
					}else{
						map.put("followed", "关注");
						map.put("chart", new onItemClickFocus(map));
					}
					if(user.isOnline()){
						map.put("online", R.drawable.online);
					}else{
						map.put("online", "gone");
					}
					userData.add(map);
				}
			}
			// The key and id arrays pair by position. "chart" and "followed" both bind to
			// tv_focus, and "ivFriendImg" and "ivAvatar" both bind to iv_radio, giving one view
			// its content and its click listener.
			if (page <= 1) {
				userAdapter = new CommonAdapter(mActivity,userData, R.layout.simple_friend_activity_item,
						new String[] { "content", "ivFriendImg", "tvFriendName","sex", "vip","online", "chart","ivAvatar","followed" , "tv_singing","iv_more" ,"time"},
						new int[] { R.id.tv_dynamic, R.id.iv_radio, R.id.tv_nickName, R.id.iv_sex, R.id.iv_vip, R.id.iv_online, R.id.tv_focus,R.id.iv_radio, R.id.tv_focus ,R.id.tv_singing,R.id.iv_more,R.id.tv_time},
						R.layout.simple_friend_activity_item);
				list_result.setAdapter(userAdapter);
			} else {
				userAdapter.notifyDataSetChanged();
			}
			list_result.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Opens ChartingActivity for the row's user, passing the target and the current user ids,
	 * name, image and sex from the row map.
	 */
	class onItemClickChart implements OnClickListener{
		private HashMap<String, Object> map;
		
		public onItemClickChart(HashMap<String, Object> map){
			this.map = map;
		}
		
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, ChartingActivity.class);
				// userId was autoboxed into the map from an int, so it is read back as Integer.
				intent.putExtra("target", (Integer)map.get("userId"));
				intent.putExtra("source", iMusicApplication.getInstance().getUserId());
				intent.putExtra("senderName","" + map.get("tvFriendName"));
				intent.putExtra("userImgUrl","" + map.get("ivFriendImg"));
				intent.putExtra("senderSigning","");
				intent.putExtra("sex","" + map.get("sex"));
				startActivity(intent);
				overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows focusDialog and calls the follow API on a new thread. The outcome is sent to mHandler,
	 * which updates the row on the UI thread.
	 */
	class onItemClickFocus implements OnClickListener{
		private HashMap<String, Object> map;
		
		public onItemClickFocus(HashMap<String, Object> map){
			this.map = map;
		}
		
		@Override
		public void onClick(View v) {
			try {
				if(focusDialog == null){
					focusDialog = new ProgressDialog(mActivity);
					focusDialog.setMessage("正在执行操作...");
				}
				focusDialog.show();
				new Thread(){
					public void run() {
						Message msg = new Message();
						try {
							iMusicApplication.getInstance().getUserApi().follow(iMusicApplication.getInstance().getUserId(),(Integer)map.get("userId"));
							msg.what = FOCUS_SUCCESS;
							msg.obj = "关注成功";
							// The row index is looked up only after the follow call succeeds; the
							// failure messages carry no index.
							msg.arg1 = userData.indexOf(map);
						} catch (iMusicException e) {
							msg.what = FOCUS_FAIL;
							msg.obj = "关注失败：" + e.getDesc();
						} catch (Exception e) {
							msg.what = FOCUS_FAIL;
							msg.obj = "关注失败!";
						} finally {
							// Sending from finally ensures mHandler always gets a message, so
							// focusDialog is dismissed on success and on each caught failure.
							mHandler.sendMessage(msg);
						}
					};
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens PersonInfoActivity_new for the row's user, passing the id as a string extra.
	 */
	class AvatarClickListener implements OnClickListener{
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.putExtra("userId", "" + map.get("userId"));
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 进入下一页按钮点击处理
	 */
	private OnClickListener nextPage_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores clicks when no more pages remain or while a page request is still running.
			if (!isRemain || QUERING_PAGE.equals(tv_nextPage.getText().toString())) {
				return;
			}
			tv_nextPage.setText(QUERING_PAGE);
			// page is advanced before the fetch; ExceptionRunnable rolls it back if the fetch
			// fails or returns nothing.
			page++;
			getDynamic();
		}
	};
	
	/**
	 * 启动获取数据线程
	 */
	private void getDynamic() {
		// Each call shows the progress dialog and starts a new thread; every outcome path closes
		// the dialog through mHandler.
		showProgressDialog();
		GetDynamicThread gdt = new GetDynamicThread();
		gdt.start();
	}

	/**
	 * Runs doUserSearch off the UI thread so the blocking API call does not stall the screen.
	 */
	class GetDynamicThread extends Thread {
		@Override
		public void run() {
			try {
				doUserSearch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
