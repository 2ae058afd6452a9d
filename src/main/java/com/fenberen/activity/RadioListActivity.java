package com.fenberen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenberen.R;
import com.fenberen.component.RadioListAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists radios in pages of pageSize (20), chosen by radioType and tUserId. Pull-to-refresh reloads
 * from page 1, and a footer row loads the next page.
 */
public class RadioListActivity  extends AbsListViewBaseActivity {
	 static final int MENU_MANUAL_REFRESH = 0;
	    static final int MENU_DISABLE_SCROLL = 1;
	    static final int MENU_SET_MODE = 2;
	    static final int MENU_DEMO = 3;
	    private PullToRefreshListView mPullRefreshListView;
	    private Handler mHandler;
	    private int tUserId;
	    private int radioType;
		private TextView tv_midTitle;
		private TextView tv_addRadio;
		private ProgressBar loadDataProgressBar;
		private View nextPageView = null;
		private static String NEXT_PAGE = "获取下一页";
		private static String QUERING_PAGE = "正在获取下一页";
		private static String LAST_PAGE = "已经是最后一页了";
		
		/**
		 * Page numbers start at 1. A refresh or init() resets this to 1, and only a footer click
		 * increments it.
		 */
		private int page = 1;
		/**
		 * One map per radio, with keys radioImage, creatorImage, radioId and radio.
		 * onItemClickListener reads "radioId" as an Integer, so that key and its type must stay.
		 */
		private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();;
		private RadioListAdapter adapter;;
		private ArrayList<RadioInfo> radioList = new ArrayList<RadioInfo>();;
		private int pageSize = 20;
		/**
		 * Set to true after a non-empty page. The footer fetches more only while this is true.
		 */
		private boolean isRemain = false;
		/**
		 * True while a footer fetch is running. It is set and cleared on the UI thread.
		 */
		private boolean isQueryingPage = false;
		private TextView tvNoData;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		super.onCreate(b,this,R.layout.radio_list_activity);
		mHandler = new Handler();
		tvNoData = (TextView)findViewById(R.id.tvErrorMsg);
		loadDataProgressBar= (ProgressBar)findViewById(R.id.loadDataProgressBar);
		loadDataProgressBar.setVisibility(View.VISIBLE);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Clearing mData and adapter makes onPostExecute build a fresh adapter for page 1,
                // instead of appending to the old rows.
                mData = null;
                page = 1;
                mData = new ArrayList<HashMap<String, Object>>();
                adapter = null;
                new GetDataTask().execute();
            }
        });
        listView = mPullRefreshListView.getRefreshableView();
		tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
		tv_addRadio = (TextView)findViewById(R.id.tv_rightOperation);
		tv_addRadio.setText("新建频道");
		int tvWidth = tv_addRadio.getLayoutParams().width;
		// Widens the button by half its layout width, e.g. 100 px becomes 150 px.
		tv_addRadio.getLayoutParams().width = tvWidth/2+tvWidth;
		tv_addRadio.setVisibility(View.VISIBLE);
		tv_addRadio.setOnClickListener(newAddRadiolistener);
		Intent in = getIntent();
		// The launching intent must carry extras. getExtras() is dereferenced without a null
		// check.
		if(in.getExtras().containsKey("title")){
			tv_midTitle.setText(in.getStringExtra("title"));
		}
		
		if(in.getExtras().containsKey("type")){
			radioType = in.getIntExtra("type", 0);
		}
		
		if(in.getExtras().containsKey("tUserId")){
			tUserId = in.getIntExtra("tUserId", 0);
		}
		// tUserId defaults to 0. The create-radio button stays visible only when the list belongs
		// to the signed-in user.
		if(tUserId != iMusicApplication.getInstance().getUserId()){
			tv_addRadio.setVisibility(View.GONE);
		}
		// The first load runs 100 ms later through the handler, after onCreate has returned.
		mHandler.postDelayed(new Runnable() {  
		    @Override  
		    public void run() {  
		    	new GetDataTask().execute();
		    }  
		 }, 100);
		viewAction();
	}
	
	/**
	 * Reloads page 1 on a plain thread and hands the result to setAdapterRunnable on the UI
	 * thread.
	 */
	public void init(){
		loadDataProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					if (radioList != null)
						radioList.clear();
					page =1;
					radioList = getPlayList(page, pageSize);
					mHandler.post(setAdapterRunnable);

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}.start();
	}
	
	  /**
	   * Loads the current page off the UI thread. Type 2 is tUserId's favourites, and types 0 and
	   * 1 are tUserId's own radios. Type 0 is also stored as the application's personal radio
	   * list, and any other type is queried by type. Errors are posted to the handler because
	   * toasts need the UI thread.
	   */
	  private class GetDataTask extends AsyncTask<Void, Void, ArrayList<RadioInfo>> {

          @Override
          protected ArrayList<RadioInfo> doInBackground(Void... params) {
              try {
            	  ArrayList<RadioInfo> radioList;
          		int userId = iMusicApplication.getInstance().getUserId();
          		if(radioType == 2){
          			radioList = iMusicApplication.getInstance()
          					.getPersonalRadioApi()
          					.queryFavListByUser(userId, tUserId, page, pageSize);
          		} else if (radioType == 0 || radioType == 1) {
          			radioList = iMusicApplication.getInstance()
          					.getPersonalRadioApi()
          					.queryRadioListByUser(userId, tUserId, page, pageSize);
          			if (radioType == 0) {
          				iMusicApplication.getInstance().setPersonalRadioList(radioList);
          			}
          		} else {
          			radioList = iMusicApplication.getInstance()
          					.getPersonalRadioApi()
          					.queryRadioList(userId, radioType, page, pageSize);
          		}
            	  return radioList;
                
              } catch (final iMusicException e) {
  				// 获取失败，提示错误信息
              	mHandler.post(new Runnable() {
  					public void run() {
  						ToastUtil.showMessage(RadioListActivity.this, e.getDesc());
  					}
  				});
  			} catch (IOException e) {
  				mHandler.post(new Runnable() {
  					public void run() {
  						ToastUtil.showMessage(RadioListActivity.this, "你的网络不给力，请稍后再试！");
  					}
  				});
  			} catch (Exception e) {
  				LogUtil.e(getClass().getName(), "", e);
  			}
              // on failure there is no page to show
              return null;
          }

          @Override
          protected void onPostExecute(ArrayList<RadioInfo> radioList) {
              // Call onRefreshComplete when the list has been refreshed.

              if (radioList != null && radioList.size() > 0) {
  				for (RadioInfo ri : radioList) {
  					HashMap<String, Object> map = new HashMap<String, Object>();
  					map.put("radioImage", ri.getSmallImageUrl());
  					map.put("creatorImage", ri.getCreatorImage());
  					map.put("radioId", ri.getRadioId());
  					map.put("radio", ri);
  					mData.add(map);
  				}
  			} else if (page == 1) {
  				if (radioList == null || radioList.size() == 0) {
  					mPullRefreshListView.setVisibility(View.GONE);
  					tvNoData.setVisibility(View.VISIBLE);
  					String tips;
  					if(radioType == 2){
  						tips = "还没有收藏频道？赶快收藏喜欢的频道吧！";
  					} else if(radioType == 8){
  						tips = "没听过频道？去找个喜欢的听听吧";
  					} else {
  						tips = "木有频道！";
  					}
  					tvNoData.setText(tips);
  					loadDataProgressBar.setVisibility(View.GONE);
  				}
  			}

  		    
  			// The footer offers another page after any non-empty result. Otherwise it switches to
  			// the last-page label.
  			if (radioList != null && radioList.size() != 0) {
  				isRemain = true;
  				initNextPageView(NEXT_PAGE);
  			} else {
  				isRemain = false;
  				mHandler.post(NextPageView_Last);
  			}

  			// Image width is 40% of the display width, e.g. 720 px gives 288.
  			if (adapter == null) {
  				int width = (int) (iMusicApplication.getInstance().getDisplayWidth()* 0.4);
  				adapter = new RadioListAdapter(RadioListActivity.this,
  						mData, width, radioType);
  				((ListView) listView).setAdapter(adapter);
  				loadDataProgressBar.setVisibility(View.GONE);
  				
  			} else
  				adapter.notifyDataSetChanged();
              // Stops the pull-to-refresh indicator whether or not data arrived.
              mPullRefreshListView.onRefreshComplete();
              
              super.onPostExecute(radioList);
          }
      }
	
	 private void viewAction() { 
			((ListView) listView).setOnItemClickListener(onItemClickListener);
        }
        
        /**
         * The footer view is inflated once and reused. It is removed before being re-added, so the
         * list holds at most one copy.
         */
        private void initNextPageView(String strDesc)
		{
			try {
				if(nextPageView == null)
				{
					LayoutInflater inflater = getLayoutInflater();
					nextPageView = inflater.inflate(R.layout.nextpage_item, null);
				}
				else
				{
					((ListView) listView).removeFooterView(nextPageView);
				}
		        TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
		        desc.setText(strDesc);
		        // A click listener is attached only when the label is NEXT_PAGE.
		        if(strDesc.compareToIgnoreCase(NEXT_PAGE) == 0)
		        	nextPageView.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			if(isQueryingPage)
		        				return;
		        			if(isRemain)
		        			{
		        				TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
		        				desc.setText(QUERING_PAGE);
		        				isQueryingPage = true;
		        				new Thread()
		        				{
		        					public void run(){
		        						// The page is incremented before the request, so the fetch
		        						// asks for the following page.
		        						page++;
		            					ArrayList<RadioInfo> result = getPlayList(page, pageSize);
		            					if(result == null)
		            						page--;
		            					radioList = result;
		        	    				mHandler.post(setAdapterRunnable);	    				
		        					}
		        				}.start();
		        				
		        			} else{
		        				mHandler.post(NextPageView_Last);
		        			}
		        		}
		        	});
		        ((ListView) listView).addFooterView(nextPageView); 
			}
			catch(Exception ex)
			{
				
			}
		}
        /**
         * A blocking fetch with the same type routing as GetDataTask, so it must run off the UI
         * thread. An empty page clears isRemain and posts the last-page footer. After a toast or
         * log, failure returns null.
         */
        private ArrayList<RadioInfo> getPlayList(int page, int pageSize){
        	try {
				ArrayList<RadioInfo> radioList;
				int userId = iMusicApplication.getInstance().getUserId();
				if(radioType == 2){
					radioList = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.queryFavListByUser(userId, tUserId, page, pageSize);
				} else if (radioType == 0 || radioType == 1) {
					radioList = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.queryRadioListByUser(userId, tUserId, page, pageSize);
					if (radioType == 0) {
						iMusicApplication.getInstance().setPersonalRadioList(radioList);
					}
				} else {
					radioList = iMusicApplication.getInstance()
							.getPersonalRadioApi()
							.queryRadioList(userId, radioType, page, pageSize);
				}
				if(radioList == null || radioList.size() == 0){
					isRemain = false;
					mHandler.post(NextPageView_Last);
					return radioList;
				}
				isRemain = true;
				return radioList;

			} catch (final iMusicException e) {
				// 获取失败，提示错误信息
				mHandler.post(new Runnable() {
					public void run() {
						ToastUtil.showMessage(RadioListActivity.this, e.getDesc());
					}
				});
			} catch (IOException e) {
				mHandler.post(new Runnable() {
					public void run() {
						ToastUtil.showMessage(RadioListActivity.this, "你的网络不给力，请稍后再试！");
					}
				});
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}

			return null;

        }
        
         Runnable NextPageView_Last =new Runnable(){
 			public void run()
 			{
 				initNextPageView(LAST_PAGE);
 			}
 		};

   		/**
   		 * Must run on the UI thread, because it touches views and the adapter. It appends
   		 * radioList to mData, then builds or refreshes the adapter.
   		 */
   		Runnable setAdapterRunnable = new Runnable()
   		{
   			public void run()
   			{
   				if (radioList != null && radioList.size() > 0) {
   					for (RadioInfo ri : radioList) {
   						HashMap<String, Object> map = new HashMap<String, Object>();
   						map.put("radioImage", ri.getSmallImageUrl());
   						map.put("creatorImage", ri.getCreatorImage());
   						map.put("radioId", ri.getRadioId());
   						map.put("radio", ri);
   						mData.add(map);
   					}
   				} else if (page == 1) {
   					if (radioList == null || radioList.size() == 0) {
   						((ListView) listView).setVisibility(View.GONE);
   						tvNoData.setText("这个DJ还木有任何公开的频道！");
   						tvNoData.setVisibility(View.VISIBLE);
   					}
   				}

   			    isQueryingPage = false;
   			    initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);
   				if (adapter == null) {
   					int width = (int) (iMusicApplication.getInstance().getDisplayWidth()* 0.4);
   					adapter = new RadioListAdapter(RadioListActivity.this,
   							mData, width, radioType);
   					((ListView) listView).setAdapter(adapter);
   					
   				} else
   					adapter.notifyDataSetChanged();
   				loadDataProgressBar.setVisibility(View.GONE);
   			}
   		};

        
        private AdapterView.OnItemClickListener onItemClickListener  = new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
        		try {
        			// Each item is one of the maps built from radioList. The id is passed to the
        			// player as a String extra.
        			HashMap<String,Object> itemData = (HashMap<String,Object>)parent.getAdapter().getItem(position);
        			int radioId = (Integer)itemData.get("radioId") ;
        			Intent i = new Intent();
        			i.setClass(RadioListActivity.this, iMusicPlayerActivity.class);
        			i.putExtra("radioId", ""+radioId);
    				startActivity(i);
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        };
        
   private View.OnClickListener newAddRadiolistener = new View.OnClickListener(){
	   	
		public void onClick(View v) {
   		try{
   			Intent in = new Intent(RadioListActivity.this, ChannelEditActivity.class);
   			startActivity(in);
   			// Zero resources turn off the enter and exit transition animations.
   			overridePendingTransition(0, 0); 
   		} catch (Exception e) {
   			e.printStackTrace();
   		}
   	}};
	
}
