/*
 * Shows a paged list of matched friends, with a footer that loads more. onCreate schedules init,
 * which fetches page one of 20 on a worker thread through getFriendlist and then posts
 * freshFriendView. That method builds one row map per friend in makeData, binds the rows with
 * CommonAdapter and adds the footer from initNextPageView. Clicking the footer fetches the next
 * page on a new thread and sends it to mHandler, which appends the rows. Worker threads and the
 * main thread share page, isRemain and isException, and onDestroy drops queued handler work and
 * recycles bitmaps.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class YoulinFriendActivity extends AbsListViewBaseActivity{
	/**
	 * Footer label shown while more pages may exist; initNextPageView attaches the load-more click
	 * listener only when it is given this exact text, compared ignoring case.
	 */
	private static String NEXT_PAGE="查看更多朋友...";
	/**
	 * Footer label shown during a fetch; the click listener returns early while the footer shows
	 * it, so repeated clicks start no second request.
	 */
	private static String QUERING_PAGE="正在获取下一页";
	/**
	 * Footer label shown once a fetch comes back empty or null.
	 */
	private static String LAST_PAGE="已经是最后一页了";
	private TextView tv_title;

	private ProgressBar loadDataProgressBar;
	/**
	 * Resource id of the zero-heart image; makeData adds the star count to it.
	 */
	private int heartDrawable;	
	
	/**
	 * Footer view, inflated on first use and then reused; it is removed and re-added on each label
	 * change.
	 */
	private View nextPageView=null;
	/**
	 * Last page requested, starting at 1; it is raised before each next-page fetch and lowered
	 * again by the failure handlers.
	 */
	private int page=1;	
	/**
	 * Cleared when a page comes back empty or null; after that, a footer click only shows
	 * LAST_PAGE.
	 */
	private boolean isRemain=true;
	private Bitmap maleBitmap;
	private Bitmap femaleBitmap;
	private CommonAdapter friendAdapter;	
	private ArrayList<Friend> friendList;
	private ArrayList<HashMap<String, Object>> friendItem;

	private Activity mActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();		
		super.onCreate(b, this, R.layout.youlinfriendactivity);	
        mActivity =  this;
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		listView=(ListView) findViewById(R.id.lvFriendsListView);
		tv_title = (TextView)findViewById(R.id.tv_midTitle); 
		tv_title.setText("和我有缘");	
		heartDrawable=R.drawable.heart00;					
		// init is posted to run on the main thread 50 ms later instead of being called directly.
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				 init();						
			}
		}, 50);	        		
	}
	/**
	 * Receives next-page results from the footer's worker thread; msg.obj must hold an ArrayList
	 * of Friend.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			try{
				 @SuppressWarnings("unchecked")
				ArrayList<Friend> list=(ArrayList<Friend>) msg.obj;
				// With no rows built yet, the list is taken whole and the view is built from
				// scratch. Otherwise the new rows are appended, the adapter is notified and the
				// footer is reset to NEXT_PAGE.
				if(friendItem==null){
					friendList=list;
					freshFriendView();
				}
				else{
					makeData(list);
					friendAdapter.notifyDataSetChanged();
					initNextPageView(NEXT_PAGE);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};	

	
	@Override
	public void onDestroy() {
		// Drops the posts and messages still queued, so they do not run against views after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		try{
			if(friendItem!=null&&friendItem.size()>0){
				for(int i=0;i<friendItem.size();i++){
				
					// Only row images stored as Bitmap are recycled, and Drawables just lose their
					// callback. Other values, such as the image string or the default resource id,
					// are left alone.
					if(friendItem.get(i).get("ivFriendImg") instanceof Bitmap){
						Bitmap bm=(Bitmap) friendItem.get(i).get("ivFriendImg");						
						bm.recycle();					
					}
					else if(friendItem.get(i).get("ivFriendImg") instanceof Drawable){
						((Drawable) friendItem.get(i).get("ivFriendImg")).setCallback(null);
					}
				}							
			}
			if(friendAdapter!=null)
				friendAdapter=null;
			if(maleBitmap!=null){
				maleBitmap.recycle();
			}
			if(femaleBitmap!=null){
				femaleBitmap.recycle();
			}
		}
		catch(Exception ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
		super.onDestroy();
	}
	
	/**
	 * Fetches one page for the current user from the friend API on the calling thread. On failure
	 * it returns null and sets isException. It also posts a main-thread task that shows a toast,
	 * restores the NEXT_PAGE footer, lowers page and hides the progress bar.
	 */
	private ArrayList<Friend> getFriendlist(int _page,int pagesize){	
    	ArrayList<Friend> list=null;
		try{
			list=iMusicApplication.getInstance().getFriendApi().queryYoulinFriends(iMusicApplication.getInstance().getUserId(), _page, pagesize);
		}
		catch(iMusicException e){			
			mHandler.post(new Runnable(){
				public void run(){
					try{
						Toast.makeText(YoulinFriendActivity.this, e.getDesc(), Toast.LENGTH_SHORT).show();	
						initNextPageView(NEXT_PAGE);
						// roll back the page that failed to load
						page--;
						if(loadDataProgressBar!=null)
							loadDataProgressBar.setVisibility(View.GONE);	
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
			// Tells the calling footer thread not to post LAST_PAGE for this failed fetch; that
			// thread clears the flag again in its finally block.
			isException=true;
			LogUtil.e(getClass().getName(), "", e);
		}
		catch(Exception e){			
			mHandler.post(new Runnable(){
				public void run(){
					try{
						Toast.makeText(YoulinFriendActivity.this, "获取数据失败，请稍后再试!", Toast.LENGTH_SHORT).show();
						initNextPageView(NEXT_PAGE);	
						page--;
						if(loadDataProgressBar!=null)
							loadDataProgressBar.setVisibility(View.GONE);	
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
			isException=true;
			LogUtil.e(getClass().getName(), "", e);
		}
		return list;
    }

    /**
     * Loads page one. The list view is refreshed only when a result is returned.
     */
    private void init(){  	
    	// Hidden again by freshFriendView or by a failure handler in getFriendlist.
    	loadDataProgressBar.setVisibility(View.VISIBLE);    	
    	new Thread(){
    		public void run(){		   								
  			  try {
				  	 // page is still 1 here, so this loads the first 20 entries; a null result, as
				  	 // returned on failure, skips the refresh.
				  	 friendList = getFriendlist(page,20);					
	  			     if(friendList!=null){
	  				    mHandler.post(freshFriendView);	  			   
	  			     }
  			  }catch (Exception e) {			
  				LogUtil.e(getClass().getName(), "", e);
  			  }
  			  finally{
  				// Cleared after each load, so a later fetch starts with no failure recorded.
  				isException=false;
  			  }
  			}
    	}.start();				 		     	
    }  
    /**
     * Lets the worker thread in init run freshFriendView on the main thread through mHandler.
     */
    Runnable freshFriendView=new Runnable(){
    	public void run(){
    		try{
    			freshFriendView();
    		}
    		catch(Exception e){
    		}
    	}
    };
    /**
     * Rebuilds the rows from friendList: it shows the list, hides the progress bar, fills a new
     * friendItem and resets the footer. The adapter is created on the first call and only notified
     * on later calls.
     */
    private void freshFriendView(){
    	try{
    		
    		listView.setVisibility(View.VISIBLE);
    		loadDataProgressBar.setVisibility(View.GONE);
    		   
    		friendItem=new  ArrayList<HashMap<String, Object>>();
    		makeData(friendList);    		
    		initNextPageView(NEXT_PAGE);
    		if(friendAdapter==null){
    			// Keys and view ids pair by position; ivFriendImgListener also targets
    			// R.id.ivFriendImg, so the avatar gets both its image and its click listener.
    			friendAdapter=new CommonAdapter(this,
    			                    			friendItem, 
    			                    			R.layout.youlin_frienditem, 
    			                    			new String[]{						 
    													 "ivFriendImg",
    													 "tvFriendName",
    													 "tvFriendSigning",
    													 "tvDistance",
    													 "online",
    													 "ivHeartImg1",	
    													 "btnSayHello",
    													 "llFriendTextLayout",
    													 "ivFriendImgListener"}, 
							    					new int[]{							  
    													 R.id.ivFriendImg,
    													 R.id.tvFriendName,
    													 R.id.tvFriendSigning,
    													 R.id.tvDistance,
    													 R.id.online,
    													 R.id.ivHeartImg1,
    													 R.id.btnSayHello,
    													 R.id.llFriendTextLayout,
    													 R.id.ivFriendImg,
    						}, 
    						R.layout.youlin_frienditem);			
    			((ListView) listView).setAdapter(friendAdapter);
    		}
    		else{
    			friendAdapter.notifyDataSetChanged();
    		}
    	}
    	catch(Exception e){
    		LogUtil.e(getClass().getName(), "", e);
    	}
    }
    /**
     * Appends one map per friend to friendItem, which must already exist; entries that are null or
     * have no user are skipped.
     */
    private void makeData(ArrayList<Friend> list){
    	for(Friend f:list){
    		if(f!=null&&f.getUser()!=null){
				HashMap<String, Object> map;    			
    			map=new HashMap<String, Object>();			
				map.put("tvFriendName", f.getUser().getNickName());
				map.put("tvFriendSigning", f.getTitle());	
				// A null or empty image string falls back to the default avatar resource id.
				if(f.getUser().getImage()!=null&&f.getUser().getImage().length()>0)
					map.put("ivFriendImg", f.getUser().getImage());
				else
					map.put("ivFriendImg", R.drawable.default_avatar_sml); 					
				map.put("tvDistance",iMusicApplication.getInstance().formatdDistance(f.getDistance(),false));				
				// heart image ids follow heart00 in order, one per star (capped at 5)
				if(f.getStar()>=5)
					map.put("ivHeartImg1", heartDrawable+5);
				else{
					// For example, star 3 gives heartDrawable+3 and star 7 gives heartDrawable+5.
					map.put("ivHeartImg1", heartDrawable+f.getStar());  
				}
				if(f.isOnline())
					map.put("online", "visible");
				else
					map.put("online", "gone");
				// Each row gets its own listeners, each holding that row's Friend, for the hello
				// button, the text area and the avatar.
				map.put("btnSayHello", new SendMessageListener(f));
				map.put("llFriendTextLayout", new ShowDetailListener(f));
				map.put("ivFriendImgListener", new ShowUserInfoListener(f));
				friendItem.add(map);
    		}
    	}
    }    
    /**
     * Set by getFriendlist on a worker thread and read and cleared by the thread that called it.
     */
    private boolean isException=false;
    Runnable Refresh=new Runnable(){
    	public void run(){
    		try{
    			friendAdapter.notifyDataSetChanged();
    			
    		}
    		catch(Exception e){
        		LogUtil.e("", "", e);
        	}
    	}
    };
    
    /**
     * Sets the footer text and adds the footer again; it is removed first so the list holds a
     * single copy. Because the view is reused, a listener set for NEXT_PAGE stays on it after the
     * text changes. Exceptions here are ignored.
     */
    private void initNextPageView(String strDesc){
    	try{
    		if(nextPageView==null)
        		nextPageView=getLayoutInflater().inflate(R.layout.nextpage_item, null);
    		else
    			((ListView) listView).removeFooterView(nextPageView);
    		final TextView desc=(TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
    		desc.setText(strDesc);
    		if(strDesc.compareToIgnoreCase(NEXT_PAGE)==0)
    			nextPageView.setOnClickListener(new OnClickListener(){
    				public void onClick(View v){    					
    					if(QUERING_PAGE.equals(desc.getText().toString()))
    						return;
    					// While pages may remain, a click shows QUERING_PAGE and fetches on a new
    					// thread; otherwise it only shows LAST_PAGE.
    					if(isRemain==true){
    						desc.setText(QUERING_PAGE);
	    					new Thread(){
	    						public void run(){		   								
	    							// Raised before the fetch; if the fetch fails, getFriendlist's
	    							// posted task lowers it again. So if page 2 fails, page goes
	    							// back to 1 and the next fetch asks for page 2 again.
	    							page=page+1;
	  	        					try{ 	  	        						
	  	        						ArrayList<Friend> list=getFriendlist(page,20);	   	 			        		     
	  	        			        	// A non-empty result goes to mHandler as a Message; an
	  	        			        	// empty or null result sets isRemain to false.
	  	        			        	if(list!=null&&list.size()>0){
	  	        			        		isRemain=true;	
	  	        			        		Message msg=new Message();
	  	        			        		msg.obj=list;
	  	        			        		mHandler.sendMessage(msg);
	  	        			        	}
	  	        			        	else{
	  	        			        		isRemain=false;
	  	        			        		// After a failure, the posted error task has already
	  	        			        		// reset the footer, so LAST_PAGE is posted only when
	  	        			        		// no exception caused the empty result.
	  	        			        		if(isException==false)
	  	        			        			mHandler.post(NextPageView_Last);
	  	        			        	}
	  	        					}
	  		        				catch (Exception e) {			
	  		        					e.printStackTrace();
	  		        				}
	  		        				finally{
	  		        					isException=false;
	  		        				}
	  	        				}
	  	        			}.start();   
    					}
    					else{
    						mHandler.post(NextPageView_Last);
    					}    					
    				}
    			});
    		((ListView) listView).addFooterView(nextPageView);
    	}
    	catch(Exception e){
    		
    	}        	
    }   
    
    /**
     * These runnables set the footer to one of the three labels when posted to mHandler.
     */
    Runnable NextPageView_Query=new Runnable(){
    	public void run(){
    		initNextPageView(QUERING_PAGE);
    	}
    };
    Runnable NextPageView_Next=new Runnable(){
    	public void run(){
    		initNextPageView(NEXT_PAGE);
    	}
    };   
    
    Runnable NextPageView_Last=new Runnable(){
    	public void run(){
    		initNextPageView(LAST_PAGE);
    	}
    };
    

    
    /**
     * On click, calls ShareUtil.sendSong with this row's friend's user; it does nothing when the
     * friend or its user is missing.
     */
    class SendMessageListener implements OnClickListener{  
		private Friend f;		
    	SendMessageListener(Friend f){
    		this.f=f;
    	}
		@Override
		public void onClick(View v) {
			if(f!=null&&f.getUser()!=null)	
				ShareUtil.sendSong(mActivity, f.getUser(), 1, null);
			
		}
    }
    
    /**
     * Opens FriendDetailActivity with the friend's profile as extras and logs any failure.
     */
    class ShowDetailListener implements OnClickListener{  
		private Friend f;		
    	ShowDetailListener(Friend f){
    		this.f=f;
    	}
		@Override
		public void onClick(View v) {
			try{
				if(f!=null&&f.getUser()!=null){
					Intent intent = new Intent();
					intent.setClass(mActivity, FriendDetailActivity.class);
					intent.putExtra("FriendBirthday",  f.getUser().getBirthday());
	            	intent.putExtra("FriendCity",  f.getUser().getCity());
	            	intent.putExtra("FriendImage",  f.getUser().getImage());
	            	intent.putExtra("FriendInterest",  f.getUser().getInterest());
	            	intent.putExtra("FriendMobileNumber",  f.getUser().getInterest());
	            	intent.putExtra("FriendNickName",  f.getUser().getNickName());
	            	intent.putExtra("FriendOtherCountId",  f.getUser().getOtherCountId());
	            	intent.putExtra("FriendOtherCountType",  f.getUser().getOtherCountType());
	            	intent.putExtra("FriendSex",  f.getUser().getSex());
	            	intent.putExtra("FriendSigning",  f.getUser().getSigning());
	            	// Numeric and boolean fields are turned into strings by concatenation with an
	            	// empty string, so the receiving activity must read these extras as strings.
	            	intent.putExtra("FriendUserId",  ""+f.getUser().getUserId());
	            	intent.putExtra("FriendOnline",  ""+f.isOnline());
	            	intent.putExtra("FriendScore",  ""+f.getScore());
	            	intent.putExtra("FriendStar",  ""+f.getStar());
	            	intent.putExtra("FriendTitle",  f.getTitle());
	    			mActivity.startActivity(intent);				
				}
			}
			catch(Exception e){
				LogUtil.e(getClass().getName(), "", e);
			}
		}
    }
    /**
     * Opens PersonInfoActivity_new with only the user id, passed as a string; it does nothing when
     * the friend or its user is missing.
     */
    class ShowUserInfoListener implements OnClickListener{  
		private Friend f;		
    	ShowUserInfoListener(Friend f){
    		this.f=f;
    	}
		@Override
		public void onClick(View v) {
			if(f!=null&&f.getUser()!=null){					
				 Intent intent = new Intent();
				 intent.setClass(mActivity, PersonInfoActivity_new.class);
				 intent.putExtra("userId",  ""+f.getUser().getUserId());
				 mActivity.startActivity(intent);
			}			
		}
    }
}
