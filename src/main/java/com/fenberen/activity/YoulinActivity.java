/*
 * Shows a fixed category menu above a grid of visitor avatars. onCreateView inflates the layout
 * and schedules init on the main-thread Handler. init fills the category list at once and then
 * starts a worker thread for the visitor query. That thread stores its result or an error text in
 * fields and posts showVisitorData or showVisitorErrorRunnbale back through mHandler, so views are
 * touched only on the main thread. Tapping a category starts a friend-list screen with a type
 * code, and tapping an avatar opens that user's profile.
 */
package com.fenberen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.MyGridView;
import com.fenberen.component.MyScrollview;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.FriendCategory;
import com.fenberen.model.FriendsList;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 游邻界面
 * 
 */
public class YoulinActivity extends BaseFragment{
	private TextView tv_back,tv_title;
	/**用户头像GridView*/
	private MyGridView visitor_gridview;
	public View view;
	/**列表*/
	private ListView lv_youlin;
	/**上下文对象*/
	private Context mContext;
	/** 游邻类型列表 */
	private ArrayList<HashMap<String, Object>> categoryData;
	private ArrayList<FriendCategory> categoryList;
	private LayoutInflater inflater;
	/**适配器*/
	CommonAdapter visitorDapter;
	/**加载数据进度条*/
	private ProgressBar loaddata_progressbar;
	/**提示信息*/
	private String msgTip;
	private MyScrollview sc_maincontent;
	/**来访客加载出错时的提示控件*/
	private TextView tv_noVisitor;
	/**来访Handler*/
	private Handler mHandler;
	private String showVisitorError;
	/**访客头像宽度*/
	private int gridWidth;
	private ArrayList<View> viewList = new ArrayList<View>();
	private int page=1,totalPage,pageSize=12,totalSize;//游邻用户分页使用
	private ProgressBar pb_loadVisitor;
	private FriendsList visitorList;
	private ArrayList<Friend> relationFriends;//保存访客列表的集合
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate; getActivity is already non-null here because a fragment is
		// attached before onCreate runs.
		mContext = getActivity(); 
		super.onCreate(savedInstanceState);
	}
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {  
		view = inflater.inflate(R.layout.youlin_activity, container, false);
		
		tv_noVisitor = (TextView) view.findViewById(R.id.tv_noVisitor);
		mHandler = new Handler();

		// One sixth of the screen width less 6 pixels; a 720-pixel-wide display gives 720 / 6 - 6
		// = 114.
		gridWidth = iMusicApplication.getInstance().getDisplayWidth() / 6 - 6;
		
		loaddata_progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		// The spinner shows and the list stays hidden until initList has filled and sized it.
		loaddata_progressbar.setVisibility(View.VISIBLE);
		lv_youlin = (ListView) view.findViewById(R.id.lv_youlin);
		lv_youlin.setVisibility(View.GONE);
		pb_loadVisitor = (ProgressBar) view.findViewById(R.id.pb_loadVisitor);
		visitor_gridview = (MyGridView) view.findViewById(R.id.visitor_gridview);
		// init runs on the main thread 100 ms later, after onCreateView has returned the inflated
		// view.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}, 100);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Releases drawables held by this view tree before the base class tears the view down.
		iMusicApplication.getInstance().unbindDrawables(view);
		super.onDestroyView();
	}
	
	/**
	 * The category list is built first, on the main thread; initVisitor then only starts
	 * background work, so init returns quickly.
	 */
	public void init(){ 
		initList();
		initVisitor(page);
	} 
	/**
	 * 初始化列表
	 */
	public void initList() {
		try {
			categoryData = new ArrayList<HashMap<String, Object>>();
			String[] title = getResources().getStringArray(R.array.youlin_list_item_title);
			for (int i = 0; i < title.length; i++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				// YOULIN_ICON is indexed in step with the string array, so it needs at least as
				// many entries as there are titles; a shorter array throws, the catch swallows it
				// and the spinner stays visible.
				m.put("image", iMusicConstant.YOULIN_ICON[i]);
				m.put("title", title[i]);
				categoryData.add(m);
			}
			// 为cateListView设定一个适配器
			CommonAdapter adapter = new CommonAdapter(mContext,categoryData, 
					R.layout.youlin_activity_item,new String[] { "image","title" },
					new int[] { R.id.iv_image, R.id.tv_title },R.layout.youlin_activity_item);
			lv_youlin.setAdapter(adapter);
			lv_youlin.setOnItemClickListener(onItemClickListener);
 
			// 按条目高度撑开列表
			View viewItem = adapter.getView(0, null, lv_youlin);
            viewItem.measure(0, 0);
            int height = title.length * (viewItem.getMeasuredHeight()+lv_youlin.getDividerHeight());
            lv_youlin.getLayoutParams().height = height;
			lv_youlin.setVisibility(View.VISIBLE);

			loaddata_progressbar.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**加载访客*/
	public void initVisitor(int page){		
		pb_loadVisitor.setVisibility(View.VISIBLE);
		showVisitorError = "";
		// A status of 0 skips the request and posts the offline message straight away.
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			showVisitorError = "网络不给力！";
			mHandler.post(showVisitorErrorRunnbale);
		} else {
			// The network call runs off the main thread; its outcome reaches the UI only through
			// relationFriends and showVisitorError, which the runnables posted afterwards read.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						int userId = iMusicApplication.getInstance()
								.getUser_2().getUserId();
						visitorList = iMusicApplication.getInstance().getFriendApi()
								.queryRelationFriends(userId, 1,1, 12);
						relationFriends = visitorList.getFriendList();
						mHandler.post(showVisitorData);
					} catch (iMusicException e) {
						// Each failure type sets its own message before posting the error
						// runnable; unknown exceptions are also logged.
						showVisitorError = e.getDesc();
						mHandler.post(showVisitorErrorRunnbale);
					} catch (IOException e) {
						showVisitorError = "请求失败，网络不给力！";
						mHandler.post(showVisitorErrorRunnbale);
					} catch (Exception e) {
						showVisitorError = "未知错误";
						mHandler.post(showVisitorErrorRunnbale);
						LogUtil.e(
								"PrivatePersonalRadioDetailActivity",
								"", e);
					} finally {
						// Posted on every outcome, after the data or error runnable, so the
						// Handler's queue order hides the visitor spinner once the request has
						// ended.
						mHandler.post(new Runnable() {
							@Override
							public void run() { 
								pb_loadVisitor.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			t.start();
		}
	}
	/**显示提示信息*/
	Runnable showMessage = new Runnable() {
		@Override
		public void run() {
           // Only a non-empty msgTip raises a toast and hides the category list; the main spinner
           // is hidden in either case.
           if (msgTip.length() > 0) {
				ToastUtil.showMessage(
						YoulinActivity.this.mContext.getApplicationContext(), msgTip);
				lv_youlin.setVisibility(View.GONE);
			}
			loaddata_progressbar.setVisibility(View.GONE);
		}
	};
	/**
	 * 来访客数据集合
	 */
	public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Turns each Friend into a row map for the avatar grid; a null or empty list leaves the grid
	 * as it was and shows no message.
	 */
	Runnable showVisitorData = new Runnable() {
		@Override
		public void run() {
			try {
				//添加数据
				if (relationFriends != null && relationFriends.size() > 0) {
					
					// A fresh list is built on each run, so the grid shows only the latest result.
					ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < relationFriends.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", relationFriends.get(i).getUser().getImage());
						map.put("userId", relationFriends.get(i).getUser().getUserId());
						// The online state is stored as a text value bound to the online view
						// rather than as a boolean.
						if (relationFriends.get(i).isOnline())
							map.put("isOnline", "[visibility:]visible");
						else
							map.put("isOnline", "[visibility:]gone");
						int vipValue=relationFriends.get(i).getUser().getVip();
						// Levels 1 to 5 map to consecutive values from a fixed base, so level 3
						// stores base + 2; level 0, negatives and 6 or more store "gone" instead.
						if(vipValue>0&& vipValue<6){
							// VIP 等级对应的图标资源
							map.put("vipFlag", 2130839117+vipValue-1);
						}else{
							map.put("vipFlag", "gone");
						}
						visitorData.add(map);
					}
					// Same formula as the gridWidth field, passed as the adapter's last argument.
					int gridWidth = (iMusicApplication.getInstance()
							.getDisplayWidth()) / 6 - 6;
					visitorDapter = new CommonAdapter(getActivity(),visitorData, R.layout.visitorgalleryitem,
							new String[] { "ivFriendImg", "isOnline","vipFlag"}, new int[] {
									R.id.friendsPic, R.id.online,
									R.id.iv_vflag },R.layout.visitorgalleryitem, true, gridWidth);
					visitor_gridview.setAdapter(visitorDapter);
					visitor_gridview
							.setOnItemClickListener(visitorOnItemClick);
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable showVisitorErrorRunnbale = new Runnable() {
		@Override
		public void run() { 
			// A null or empty message leaves tv_noVisitor as it was.
			if (showVisitorError != null && showVisitorError.length() > 0) {
				tv_noVisitor.setText(showVisitorError);
				tv_noVisitor.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * 游邻列表点击事件
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			try { 
				// Positions follow the order of the string array read in initList; title and
				// tUserId are sent for every position.
				HashMap<String, Object> map = categoryData.get(position);
				Intent intent = new Intent();
				intent.putExtra("title", map.get("title") + "");
				intent.putExtra("tUserId", iMusicApplication.getInstance().getUserId());
				intent.setClass(mContext, SimpleFriendListActivity.class);
				// Positions 0 to 3, 5 and 6 pick a type code for SimpleFriendListActivity, e.g.
				// position 2 sends type 13; positions 4 and 7 switch the target class and send no
				// type; any other position opens the list with no type extra.
				if (position == 0) {
					intent.putExtra("type", 1);
				}else if (position == 1) {
					intent.putExtra("type", 3);
				}else if (position == 2) {
					intent.putExtra("type", 13);
				} else if (position == 3) {
					intent.putExtra("type", 14);
				} else if (position == 4) {
					intent.setClass(mContext, YoulinFriendActivity.class);
				} else if (position == 5) {
					intent.putExtra("type", 7);
				} else if (position == 6) {
					intent.putExtra("type", 15);
				} else if (position == 7) {
					intent.setClass(mContext, BumpActivity.class);
				}
				startActivity(intent); 
				// Zero for both animation resources turns off the screen transition.
				getActivity().overridePendingTransition(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * 来访客点击用户头像时触发事件，打开用户资料页
	 */
	AdapterView.OnItemClickListener visitorOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// getItemAtPosition returns the row map built in showVisitorData, so userId is
				// present and is sent as a string.
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(mContext, PersonInfoActivity_new.class);
				intent.putExtra("userId", map.get("userId") + "");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
}
