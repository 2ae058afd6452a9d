/*
 * Shows a paged list of radio channels that belong to one user, whose id comes from the launching
 * intent's "userId" extra or, failing that, from the signed-in user. onCreate hands the parent
 * activity a bundle with a navigation label and an empty button array, then init starts a worker
 * thread that fetches page 1 through getRadioList. Worker threads report back only through
 * mHandler: setAdapterRunnable turns each RadioInfo into a row map, installs a ShareDialogAdapter
 * and the footer from initNextPageView, then posts downLoadPicRunnable, which swaps default images
 * for downloaded bitmaps and refreshes the adapter. The footer appends later pages to the shared
 * radios list, and row clicks open detail, profile or playback screens.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.fenberen.util.ImageCache;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 其他人私人电台
 */
public class YoulinPersonalRadioListActivity extends NewCommonActivity{
	/*navigation*/
	private static String NEXT_PAGE="获取下一页";
	/**
	 * Footer labels; initNextPageView compares its argument with NEXT_PAGE to decide whether to
	 * attach a click handler, so the three values must stay distinct.
	 */
	private static String QUERING_PAGE="正在获取下一页";
	private static String LAST_PAGE="已经是最后一页了";
	private static String STRING_NAVIGATIONLABEL="个人频道";
	/**
	 * With a count of zero the loop in onCreate builds nothing and the parent gets an empty
	 * reusableButtonInfo array; a larger count needs matching entries in both string arrays below,
	 * which the loop indexes with the same i.
	 */
	private static int INT_COMMENDBUTTONCOUNT=0;	
	private static String[] STRARRAY_COMMENDBUTTONDESCS={
	};	
 
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD={
	};
	private   ReusableButtonInfo reusableButtonInfo[]=new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];  
	
	private  int  radioType=1; //私人电台
	 
	/**
	 * Page last requested; init resets it to 1, and the footer handler increments it before each
	 * fetch and decrements it when that fetch fails with isRemain still true, so the same page is
	 * asked for again.
	 */
	private int page=1;

	/**
	 * Row count taken just before a next-page fetch; setAdapterRunnable selects this row after
	 * rebuilding, so the list opens where the new rows begin instead of at the top.
	 */
	private int currentPosition;
	
	/**
	 * Created along with the activity on the main thread, so every runnable that worker threads
	 * post through it runs where views may be touched.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Inflated once and reused; initNextPageView removes it before adding it again so the list
	 * never holds two footers.
	 */
	private View nextPageView=null;
	
	/**
	 * Id of the user whose channels are listed; the query passes the signed-in user's id
	 * separately as the viewer.
	 */
	private int userId;//其他人Id
	
	private ProgressBar loadDataProgressBar;
	
	private ListView listView;
	
	ShareDialogAdapter simpleAdapter;
	/**
	 * Row maps for simpleAdapter, one per entry of radios in the same order; the image keys start
	 * as drawable resource ids and become Bitmaps once downloaded.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);	 
		for(int i=0;i<INT_COMMENDBUTTONCOUNT;i++)
	    {			
			ReusableButtonInfo rbi=new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i]=rbi;
	    }
        // Both branches pass the parent the same three keys; a restored state bundle is reused and
        // overwritten instead of building a fresh one.
        Bundle b = null;
        if(savedInstanceState == null)
        {
        	b = new Bundle();
        	b.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
        	b.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
        	b.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
            super.onCreate(b,this,R.layout.youlin_personalradiolist_activity);
        }
        else
        {
        	savedInstanceState.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
        	savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
        	savedInstanceState.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
            super.onCreate(savedInstanceState,this,R.layout.youlin_personalradiolist_activity);
        }			
		
		Intent intent = getIntent();
		if(intent!=null){
			try {
				// A missing extra gives null, and Integer.valueOf then throws, as it does for
				// non-numeric text; both cases fall back to the signed-in user's id.
				userId = Integer.valueOf(intent.getStringExtra("userId"));
			} catch (Exception e) {
				userId = iMusicApplication.getInstance().getUserId();
			}
		 
		}else{
			userId = iMusicApplication.getInstance().getUserId();
		}
		
		loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		
		errMsg = (TextView)findViewById(R.id.tvErrorMsg);
		errMsg.setVisibility(View.GONE);
		 
		listView=(ListView)findViewById(R.id.lv_radiolist);
		// init needs listView and loadDataProgressBar assigned above, because its posted runnables
		// use both.
		init(); 
		// Registered so onKeyDown can take it off the ScreenManager list again.
		if(!ScreenManager.getActivities().contains(this))
		{
			ScreenManager.getActivities().add(this);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back removes and finishes this activity only while another activity is still registered;
		// with just this one left the default back handling runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (ScreenManager.getScreenManager()
					.getActivities().size() > 1)
			{
				ScreenManager.getScreenManager()
						.getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return true;
			}else
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Reads msg, which playRadio's worker sets before posting this runnable.
     */
    Runnable showMessage = new Runnable() {		
		@Override
		public void run() {
			try
			{				
				Toast.makeText(YoulinPersonalRadioListActivity.this, "失败: "+msg, Toast.LENGTH_LONG).show();				
			}catch(Exception e)
			{
				LogUtil.e("","",e);
			}		 
		};
    };

    /**
     * These three let worker threads change the footer label, since initNextPageView edits the
     * list and must run on the main thread.
     */
    Runnable NextPageView_Query = new Runnable()
    {
    	public void run()
    	{
    		initNextPageView(QUERING_PAGE);
    	}
    };
    Runnable NextPageView_Next = new Runnable()
    {
    	public void run()
    	{
    		initNextPageView(NEXT_PAGE);
    	}
    };
    Runnable NextPageView_Last = new Runnable()
    {
    	public void run()
    	{
    		initNextPageView(LAST_PAGE);
    	}
    };

    Thread downloadImgThread;
    /**
     * Rows whose image is a downloaded Bitmap have it recycled and drawables lose their callback;
     * rows still holding a resource id Integer match neither check and are skipped.
     */
    @Override
	public void onDestroy()
    {	
    	try {
			if(mData!=null && mData.size()>0){
				for(int i=0;i<mData.size();i++){
					if(mData.get(i).get("ivRadioImage") instanceof Bitmap){
						Bitmap bm = (Bitmap) mData.get(i).get("ivRadioImage"); 
						bm.recycle();
					}else if (mData.get(i).get("ivRadioImage") instanceof Drawable) {  
						((Drawable) mData.get(i).get("ivRadioImage")).setCallback(null);
					} 
					
					if(mData.get(i).get("ivCreatorImage") instanceof Bitmap){
						Bitmap bm = (Bitmap) mData.get(i).get("ivCreatorImage"); 
						bm.recycle();
					}else if (mData.get(i).get("ivCreatorImage") instanceof Drawable) {  
						((Drawable) mData.get(i).get("ivCreatorImage")).setCallback(null);
					}
				} 
			}
   		    
			if(downloadImgThread!=null){
				downloadImgThread = null;
			}
			if(listView!=null){
				listView.setAdapter(null);
			}
			if(simpleAdapter!=null){
				simpleAdapter=null;
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
    	super.onDestroy();
    }

	/**
	 * Written by init's worker for page 1; later pages are appended on the main thread just before
	 * the rows are rebuilt from it.
	 */
	ArrayList<RadioInfo> radios;
	private boolean isRemain;
	/**
	 * Blocks a second footer click while a fetch runs; volatile because the worker clears it in a
	 * finally block and the main thread reads it.
	 */
	private volatile boolean loadingNextPage;
	/**
	 * The query always asks for 20 rows, whatever pageSize is. A null or empty result marks the
	 * list finished and posts the last-page footer; an exception posts showErrMsg and returns
	 * null, storing a message in msgException for the two known types and leaving it unchanged
	 * otherwise.
	 */
	private  ArrayList<RadioInfo> getRadioList(int page,int pageSize) {
			try {  
				ArrayList<RadioInfo> list =  iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(iMusicApplication.getInstance().getUserId(),userId,page,20); 
	            if(list==null || list.size()==0){
	            	isRemain=false; 
	            	mHandler.post(NextPageView_Last);
	            	return list;
	            }else{
	            	isRemain=true; 
	            	return list;
	            }
			}catch (iMusicException e) {
				msgException = e.getDesc();
				mHandler.post(showErrMsg);
			}catch (IOException e) {
				msgException = "你的网络不给力，请稍后再试!";
				mHandler.post(showErrMsg);
			}catch (Exception e) {  
				mHandler.post(showErrMsg);
				LogUtil.e(getClass().getName(),"",e);
			}
		return null; 
	}

	private TextView errMsg;
	
	private void init() {	

		// Visible until progBarRunnable hides it; that runnable is posted in the try and again in
		// finally, so the bar hides even when the fetch throws.
		loadDataProgressBar.setVisibility(View.VISIBLE);
		new Thread()
		{  
		  public void run()
		  {
			  // mData is replaced on the worker thread before the fetch, so showErrMsg sees an
			  // empty list if page 1 fails.
			  mData = new ArrayList<HashMap<String, Object>>();
			  try
			  {  
				page=1;
				radios = getRadioList(page,20);//查前部分数据
				mHandler.post(setAdapterRunnable);  
				mHandler.post(progBarRunnable); 
			  }catch(Exception e)
			  {
				   mHandler.post(showErrMsg);
				   LogUtil.e(getClass().getName(),"",e);
			  }finally{
				  mHandler.post(progBarRunnable); 
			  } 
		  }
		}.start();
	
	}

	private String msgException="";
	Runnable showErrMsg = new Runnable()
	{
		public void run()
		{
			try
			{  
				// The list is swapped for the error text only when no rows exist; a failed later
				// page keeps the shown rows and only toasts. No toast appears while msgException
				// is empty.
				if(mData==null || mData.isEmpty()){
					listView.setVisibility(View.GONE);
					errMsg.setVisibility(View.VISIBLE);
				}
		   	    if(msgException.length()>0) Toast.makeText(YoulinPersonalRadioListActivity.this, "失败:"+msgException, Toast.LENGTH_SHORT).show();
				
			}catch(Exception e)
			{
				LogUtil.e("","",e);
			}
		}
	};	

	/**
	 * Rebuilds every row from radios instead of appending, so the same code serves page 1 and each
	 * later page: it replaces the adapter, redraws the footer, restores the position and starts
	 * image loading.
	 */
	Runnable setAdapterRunnable = new Runnable() {
			public void run() {   
		     try{
			    	mData.clear();
				    for(RadioInfo ri:radios)
					{  
						HashMap<String, Object> map = new HashMap<String, Object>();
						if(ri.getCreatorGender() == 0){//男
							map.put("ivCreatorImage", R.drawable.default_portrait_male);   
						}else{
							map.put("ivCreatorImage", R.drawable.default_portrait_female);   
						} 
				        map.put("ivCreatorImageListener", new UserInfoListenner(ri.getCreatorId()));
						map.put("ivRadioImage", R.drawable.cd);  
						// indexOf returns the first equal entry in radios, and that index is what
						// playRadio later looks up.
						map.put("ivRadioImageListener", new PlayClickListenner(radios.indexOf(ri)));
						map.put("tvRadioTitle", "《"+ri.getTitle()+"》");
						map.put("tvRadioCreator",ri.getCreatorName());
						map.put("tvRadioDesc", ri.getInfo());   
						map.put("tvCreateTime", ri.getUpdateTime());  
						map.put("tvPopularity",ActivityUtil.calcPopularity(ri.getPopularity()));
						map.put("tvFolower", ri.getTop());
						map.put("tvComment", ri.getComment());
						map.put("object", ri); 
					
						// The online flag goes to the adapter as the text "visible" or "gone" for
						// the iv_online binding.
						if(ri.isOnline()){
							map.put("ivOnline","visible");
						}else{
							map.put("ivOnline","gone");
						}
						mData.add(map); 	
					}  
						 
			        // Keys and view ids pair by index; ivRadioImage and its listener both map to
			        // R.id.ivRadioImage, and the creator image and its listener both map to
			        // R.id.ivCreatorImage, so each image view gets a picture and a click handler.
			        simpleAdapter = new ShareDialogAdapter(YoulinPersonalRadioListActivity.this, mData,
			                R.layout.personal_radio_item,
			                new String[] { "ivRadioImage","tvRadioTitle", "tvRadioDesc","tvRadioCreator","tvCreateTime","tvPopularity","tvFolower","tvComment" ,"ivRadioImageListener","ivCreatorImage","ivCreatorImageListener","ivOnline"},
			                new int[] { R.id.ivRadioImage, R.id.tvRadioTitle, R.id.tvRadioDesc,R.id.tvRadioCreator ,R.id.tvCreateTime,R.id.tvPopularity ,R.id.tvFolower,R.id.tvComment,R.id.ivRadioImage,R.id.ivCreatorImage,R.id.ivCreatorImage,R.id.iv_online},R.layout.personal_radio_item );

			        // The footer state follows isRemain as set by the most recent fetch.
			        initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);

			        listView.setAdapter(simpleAdapter);
			        
					int selectIndex = 0; 
					if(currentPosition > 0){
					   selectIndex = currentPosition;
					}
					 listView.setSelection(selectIndex);
					 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) { 
								try{
								    	RadioInfo radio = (RadioInfo) mData.get(position).get("object"); 
								    	if(radio!=null){
											Intent intent = new Intent();
											intent.setClass(YoulinPersonalRadioListActivity.this, PrivatePersonalRadioDetailActivity.class);
											intent.putExtra("raidoTitle", radio.getTitle());
											intent.putExtra("radioId", radio.getRadioId()+"");
											intent.putExtra("radioImage", radio.getBigImageUrl());
											intent.putExtra("creatorImage", radio.getCreatorImage());
											intent.putExtra("comment", radio.getComment()+"");
											intent.putExtra("follower", radio.getTop()+"");
											// Numbers travel as strings; the popularity extra
											// carries getPlaytimes, while the row showed
											// calcPopularity of getPopularity.
											intent.putExtra("popularity", radio.getPlaytimes()+"");
											intent.putExtra("creatorName", radio.getCreatorName());
											intent.putExtra("creatorId", radio.getCreatorId()+"");
											intent.putExtra("downPopular", radio.getDown()+"");
											intent.putExtra("info", radio.getAnnotation());
											startActivity(intent);
											overridePendingTransition(0, 0);
								    	}
								}catch(Exception e){
									LogUtil.e(getClass().getName(),"",e);
								} 
							}
						}); 
					 	// Posted after the adapter is installed so the download worker fills the
					 	// row maps the adapter is showing.
					 	mHandler.post(downLoadPicRunnable);
		     }catch(Exception e)
		     {
		    	  LogUtil.e(getClass().getName(),"",e);
		     }
	  };
	};  
	
	Runnable downLoadPicRunnable = new Runnable()
	{
		public void run()
		{  
			// Copies both lists on the main thread so the worker walks fixed snapshots while later
			// pages grow the originals; the maps inside are shared, so bitmaps put here show up in
			// the adapter's data. Index i matches in both because rows were built from radios in
			// order.
			final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(mData);
			final ArrayList<RadioInfo> items = new ArrayList<RadioInfo>(radios);
			downloadImgThread = new Thread()
			{
				public void run()
				  {
					  try
					  {
						  for(int i=0;i<rows.size();i++){
			            	  try {
			            		  String img = items.get(i).getSmallImageUrl();
			            		  // Skips both a null URL and the literal text "null".
			            		  if(img!=null && !"null".equals(img)){
			            			  Bitmap bitmap = ImageCache.getInstance().getImageAndAddToCache2(img,100);	
			            		      rows.get(i).put("ivRadioImage",bitmap);
			            		  } 
							} catch (Exception e) {
								// A failure for one row only sets that row's default image; the
								// loop goes on with the next row.
								rows.get(i).put("ivRadioImage",R.drawable.default_talkimage);
							}
			            	  
			            	  try {
			            		  String img = items.get(i).getCreatorImage();
			            		  if(img != null && !"null".equals(img)){
			            			Bitmap bitmap = ImageCache.getInstance().getImageAndAddToCache2(img,45);	 
			            			// The creator picture is turned into a circular bitmap before
			            			// it is stored.
			            			rows.get(i).put("ivCreatorImage",ImageUtil.createCircleBitmap(bitmap));
			 		        	  }
							} catch (Exception e) {
								rows.get(i).put("ivCreatorImage",R.drawable.intelligence_defult_bg);
							}
			              }
			              // One refresh after every row is done, not one per row.
			              mHandler.post(dataSetChangeRunnable);
					  }catch(Exception e)
					  {
						  LogUtil.e(getClass().getName(),"",e);
					  }
				  }
			};
			downloadImgThread.start();
		}
	}; 
	
	Runnable dataSetChangeRunnable = new Runnable(){
		@Override
		public void run() {
			try {
				simpleAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
			 
		}  
	};  
	Runnable progBarRunnable = new Runnable(){
		@Override
		public void run() {
			try {
				loadDataProgressBar.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
			 
		}  
	};

    
	/**
	 * Only the NEXT_PAGE label attaches a click handler; with QUERING_PAGE or LAST_PAGE the
	 * handler from an earlier call stays on the reused view, and the loadingNextPage and isRemain
	 * checks inside it decide what a click does.
	 */
	private void initNextPageView(String strDesc){
		try
		{
			if(nextPageView==null) 
			{
				nextPageView =getLayoutInflater().inflate(R.layout.nextpage_item, null);
			}else
			{
				listView.removeFooterView(nextPageView);
			}
			TextView desc=(TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			
			 if(strDesc.compareToIgnoreCase(NEXT_PAGE)==0)
			{
				nextPageView.setOnClickListener(new View.OnClickListener(){
		             @Override
		             public void onClick(View v) { 
		            	 if(loadingNextPage) return;
		            	 if(isRemain){
		            		   loadingNextPage=true;
			                   TextView desc=(TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
			                   desc.setText(QUERING_PAGE);
			                   new Thread()
				               {
				     		      public void run()
				     		      {	  
				     				try{
				     				  // Example: after page 1 with 20 radios, a click sets page to
				     				  // 2 and currentPosition to 20, so the rebuilt list selects
				     				  // row 20, the first new one.
				     				  page++; 
				     				  currentPosition = mData.size(); 
				     				  final ArrayList<RadioInfo> list = getRadioList(page,20);
				     				  if(null!=list&&list.size()>0)  
				     				  { 
				     					// The new radios are appended and the rows rebuilt
				     					// together on the main thread, so the adapter never sees
				     					// radios change during layout.
				     					mHandler.post(new Runnable(){
				     						public void run(){
				     							for(int i=0;i<list.size();i++){
				     								// New radios are appended on the main thread, where
				     								// the rows are rebuilt.
				     								radios.add(list.get(i));
				     							} 
				     							setAdapterRunnable.run();
				     						}
				     					}); 
				     				  }else if(isRemain){
				     					page--;
				     					mHandler.post(NextPageView_Next);
				     				  }
				     				}finally{
				     					// Cleared in finally so a thrown fetch does not leave the
				     					// footer blocked.
				     					loadingNextPage=false;
				     				}
				     		      }
				     		    }.start();
		            	 }else{
		            		 mHandler.post(NextPageView_Last); // no more page;
		            	 }
		              };
					}); 
			}
			listView.addFooterView(nextPageView); 
		}
		catch (Exception e) {
			
	    }
	}  
	 
	  
	/**
	 * Finds the radio on the main thread, then on a worker shows the buffering bar, fetches full
	 * info and posts pause, open and play to the main thread; negative positions do nothing.
	 */
	private void playRadio(int position){	
        if(position>=0){  
        	try{
        		RadioInfo radio = radios.get(position); 
            	final int radioId = radio.getRadioId();    
            	new Thread(){
            		public void run(){ 
            		   try{ 
                    		   iMusicApplication.getInstance().showBuffProgressBar();
            			       int userId = iMusicApplication.getInstance().getUserId(); 
        				       // Ids below this threshold are fetched through getRadioApi; all
        				       // others through getPersonalRadioApi, with type then set to 1.
        				       if(radioId<1000000000){  //电台
            				       final RadioInfo info = iMusicApplication.getInstance().getRadioApi().queryRadioInfo(userId, radioId);
            				       mHandler.post(new Runnable(){
    									@Override
    									public void run() {  
    										iMusicApplication.getInstance().getVoicePlayerInterface().pause();
    									    iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
    						        		iMusicApplication.getInstance().getVoicePlayerInterface().play(); 
    									}    		    	         
                					}); 
        				       }else{
        				    	   final RadioInfo info =iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(userId, radioId, 0, 1, 50);
        				    	   info.setType(1);
        				    	   mHandler.post(new Runnable(){
									@Override
									public void run() { 
										iMusicApplication.getInstance().getVoicePlayerInterface().pause();
									    iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
						        		iMusicApplication.getInstance().getVoicePlayerInterface().play(); 
									}    		    	         
            					}); 
        				       }  
        				        
                       		   // The player screen is started from the worker right after the
                       		   // playback runnable is posted, so it may open before that runnable
                       		   // runs.
                       		   Intent intent=new Intent("android.intent.action.PICK");
                       		   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       		   intent.setClass(YoulinPersonalRadioListActivity.this,PlayerActivity.class);
                       		   startActivity(intent);

                       		   overridePendingTransition(0, 0); 
            				}
            		   catch (iMusicException e) { 
            			    // The buffering bar is hidden here only on failure; the success path
            			    // leaves it as it is.
            			    iMusicApplication.getInstance().hideBuffProgressBar();  
            				msg = e.getDesc();
            				mHandler.post(showMessage);  
            		   }
            		   catch(Exception e)
            		   {
            			    iMusicApplication.getInstance().hideBuffProgressBar();  
                       		LogUtil.e("","",e);
                   	   }
            		}
            	}.start();	          
        	}catch(Exception e){
        		LogUtil.e("","",e);
        	}	
        }
	}
	
	private String msg;	
	/**
	 * Holds the index in radios fixed when the row was built, and starts playback for it on click.
	 */
	class PlayClickListenner implements android.view.View.OnClickListener{
		private int position;
        PlayClickListenner(int pos){
            position = pos;
        }
		@Override
		public void onClick(View v) {
			playRadio(position);
		}	 
	}	
	
	/**
	 * Opens the creator's profile, passing the id as a string under the same "userId" key this
	 * activity reads in onCreate.
	 */
	class UserInfoListenner implements android.view.View.OnClickListener{
		private int userId;
		UserInfoListenner(int id){
			userId = id;
		}
		@Override
		public void onClick(View v) { 
			Intent intent = new Intent();
	        intent.setClass(YoulinPersonalRadioListActivity.this, PersonInfoActivity_new.class);
	        intent.putExtra("userId",userId+""); 
	        startActivity(intent); 
			overridePendingTransition(0, 0);
		}	 
	}
	 
}
