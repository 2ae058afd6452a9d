/*
 * Shows one personal radio channel: its track list, a cycling image gallery, the creator's
 * portrait and counts, and a grid of recent visitors. onCreate picks the action buttons from
 * radioId, creatorId and the permission extra, then init fetches the channel and first page of
 * tracks on a worker thread. Worker threads never touch views themselves: they fill fields such as
 * radio, playList, msgException, Msg or errMsg and then post a Runnable to mHandler, which runs it
 * on the UI thread. A Timer sends MVIMAGE messages that step the gallery, and bcReceiver keeps
 * counts, the favorite flag and the playing-row highlight in step with other screens. onStop
 * cancels the timer, and onDestroy also interrupts the download threads, recycles bitmaps and
 * unregisters the receiver.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.AdvertiseAdapter;
import com.fenberen.component.MMAlert;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.Friend;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing ViewSwitcher.ViewFactory lets radioImgSwitcher call makeView to build its two child
 * ImageViews once setFactory(this) has run in onCreate.
 */
public class PrivatePersonalRadioDetailActivity extends NewCommonActivity implements ViewSwitcher.ViewFactory{
    /**
     * These three labels also act as footer state: initNextPageView attaches the paging click
     * listener only when handed a string equal to NEXT_PAGE, ignoring case.
     */
    private static String NEXT_PAGE = "获取下一页";
    private static String QUERING_PAGE = "正在获取下一页";
    private static String LAST_PAGE = "已经是最后一页了";
	private static int EGGIMAGE_FLAG = 2;
	private static int FOLLOWERIMAGE_FLAG = 3;
	int radioId;
	private int creatorId;
	int displayWidth;
	/**
	 * Cleared when a page fetch returns no radio, no playlist or zero items, and when init finds
	 * no usable playlist; the footer fetches another page only while this is true.
	 */
	private boolean isRemain = true;  //是否还有剩余数据
	/**
	 * Set on the UI thread when a footer click starts a fetch and reset through mHandler after the
	 * fetch ends, so a second click during a load is ignored.
	 */
	private boolean isLoadingPage = false;
	private ListView songListView;
	/**
	 * init fetches page 1 itself, so the first footer click increments this to 2 before
	 * requesting.
	 */
	private int page = 1;
	private View nextPageView = null;
	/**
	 * Row count before a page is appended; setAdapterRunnable treats 0 as the first load (which
	 * starts the gallery) and otherwise scrolls the list to this row.
	 */
	private int currentPosition = 0;
	/**
	 * Passed to RadioInfo.setType in orderPlay and playMusic.
	 */
	private int radioType = 1;
	private static int action;
	//加载visitor相关
	private ProgressBar pb_loadVisitor;
	private GridView visitorGrid;  
	
	ImageSwitcher radioImgSwitcher;
	public int RADIOIMAGE_FLAG = 1;
	private ArrayList<Integer> resIDs = new ArrayList<Integer>();
	/**
	 * Rebuilt by setAdapterRunnable with one track id per row, in row order.
	 */
	public ArrayList<Integer> trackIdList = new ArrayList<Integer>();
	
	/**
	 * Default button set; onCreate replaces the count and both arrays in every branch before the
	 * buttons are built.
	 */
	private int INT_COMMENDBUTTONCOUNT = 2;
	private String[] STRARRAY_COMMENDBUTTONDESCS = {"收藏", "收听",};
	/**
	 * Paired by index with the descriptions above; each string is given to
	 * ReusableButtonInfo.setOnClickInvokeMethod, and the names that match methods here (add2Fav,
	 * add2Listen, doEdit, doDelete, setPersonRadioPublic, onClickShare) take a View.
	 */
	private String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {"add2Fav", "add2Listen", "comment",};
	private ReusableButtonInfo[] reusableButtonInfo = null;
	private static String STRING_NAVIGATIONLABEL = "频道详情";
	private static boolean changed = false;

	private LinearLayout galleryPage;
	ImageView iv_creatorImage;
	String createImage = "";
	private ImageView iv_online;
	private TextView tv_hotNum;
	private TextView tv_follower;
	private TextView tv_egg;
	private TextView tv_comment;
	//故事相关
	private TextView tv_storyContent;
	
	private AdvertiseAdapter galleryAdapter;
	//多图展示
	private int imgSwither_index = 0;
	/**
	 * Filled with five in-animations only when the gallery has more than one slot;
	 * selectRadioImageSwitcher picks from it by index or at random.
	 */
	private ArrayList<Animation> animations = new ArrayList<Animation>(); 
	/**mHandler消息类型**/
	final static int 				        MVIMAGE			        = 2;
	/**
	 * Created during construction on the UI thread, so everything posted to it by the worker
	 * threads below runs on that thread.
	 */
	Handler mHandler = new Handler()
	{
		@Override		
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MVIMAGE:
					selectRadioImageSwitcher();
					break;
			}
		}
	};
	/**
	 * Written by initVisitor's worker thread just before it posts showVisitorErrorRunnbale.
	 */
	private String showVisitorError;

	Runnable showVisitorErrorRunnbale = new Runnable(){

        @Override
        public void run() {
            // A null or empty message leaves tv_noVisitor as it was.
            if(showVisitorError !=null && showVisitorError.length()>0)
            {
                tv_noVisitor.setText(showVisitorError);
                tv_noVisitor.setVisibility(View.VISIBLE);
            }
        }
	    
	};
	
	/**
	 * Runs on the UI thread after initVisitor has filled visitorList. It builds one row map per
	 * visitor with a placeholder portrait, binds the grid, and then starts downLoadVisitorThread,
	 * which swaps real or default portraits into those same maps.
	 */
	Runnable showVisitorData = new Runnable() {
	    @Override
	    public void run() {
	        // Cells are a sixth of the screen width less 6 px; on a 720 px wide screen that is 120
	        // - 6 = 114 px square.
	        int columnWidth = iMusicApplication.getInstance().getDisplayWidth()/6;
	        try
	        {
	        	int gridHeight = columnWidth - 6;
	        	// Cleared first so a repeated run does not append a second copy of every visitor.
	        	visitorData.clear();
	            if(visitorList !=null && visitorList.size()>0)
	            {
	                for (int i = 0; i < visitorList.size(); i++) 
	               {       
	                    HashMap<String, Object> map = null;
	                    map = new HashMap<String, Object>();       
	                    // Placeholder resource id; the avatar thread replaces this value with a
	                    // Bitmap for the same map.
	                    map.put("ivFriendImg", R.drawable.default_portrait_female);
	                    map.put("object", visitorList.get(i));
	                    // The strings stored under isOnline are handed to ShareDialogAdapter as
	                    // they are, bound to R.id.online.
	                    if(visitorList.get(i).isOnline())
	                    {
	                        map.put("isOnline", "[visibility:]visible");
	                    } else
	                    {
	                        map.put("isOnline", "[visibility:]gone");
	                    }
	                    int vipValue = visitorList.get(i).getUser().getVip();
	                    // A vip value from 1 to 5 selects one of five consecutive resource ids
	                    // from the fixed base, so vip 3 gives base + 2; 0 or 6 and above hide the
	                    // flag.
	                    if(vipValue >0 && vipValue <6)
	                    {
	                        map.put("vipFlag", 2130837968 + vipValue - 1);//vip等级图标资源
	                    } else
	                    {
	                        map.put("vipFlag", "gone");//android:visibility="0x00000008"
	                    }	 
	                    visitorData.add(map);
	               }     
	                
	                // Binds the three keys to the three item views in order and passes gridHeight
	                // twice as the item size.
	                visitorDapter = new ShareDialogAdapter(PrivatePersonalRadioDetailActivity.this,
	                        visitorData,//数据源   
	                        R.layout.visitorgalleryitem,//显示布局
	                        new String[] { "ivFriendImg", "isOnline", "vipFlag"},  
	                        new int[] { R.id.friendsPic, R.id.online, R.id.iv_vflag},
	                        R.layout.visitorgalleryitem,
	                        true,
	                        gridHeight, gridHeight
	                    );
	                visitorGrid.setColumnWidth(gridHeight);
	                visitorGrid.setAdapter(visitorDapter);
	                visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	                    @Override
	                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	                        // Each row map keeps its Friend under "object"; the user id goes to
	                        // PersonInfoActivity_new as a string extra.
	                        HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(pos);
	                        if(map !=null)
	                        {
	                            Friend f = (Friend) map.get("object");
	                            Intent in = new Intent();
	                            in.putExtra("userId", f.getUser().getUserId()+"");
	                            in.setClass(PrivatePersonalRadioDetailActivity.this, PersonInfoActivity_new.class);
	                            startActivity(in);
	                        }
	                    }
	                        
	                });    
	                
	                //下载访客头像线程
	                downLoadVisitorThread = new Thread(){
	                    @Override
	                    public void run() {
	                        // Fetches each visitor's portrait in list order. A remote image is
	                        // read from the Face cache folder when it decodes and downloaded
	                        // otherwise; a visitor with no image gets the male or female default
	                        // scaled to the cell size.
	                        try
	                        {
	                            if(visitorData !=null && visitorData.size()!=0)
	                            {
	                            	
	                                // Scaled default portraits kept for this pass, so only the
	                                // first visitor of each sex without an image decodes the
	                                // resource.
	                                Bitmap defaultMale = null;
	                                Bitmap defaultFemale = null;
	                                for (int i = 0; i < visitorData.size(); i++)
	                                {
	                                	try {
	                                		 Friend f = ((Friend)visitorData.get(i).get("object"));
	                                		 if(f !=null && f.getUser()!=null)
	                                		 {
	                                			 HashMap<String, Object> map = visitorData.get(i);
	                                			 Bitmap bmp = null;
	                                			 // An image value that is null, the text "null" or
	                                			 // empty goes to the default-portrait branch below.
	                                			 if(f.getUser().getImage() !=null && !"null".equals(f.getUser().getImage()) && f.getUser().getImage().length() > 0 )
	                                			 {
	                                				 if(f.getUser().getImage().contains("http://"))
	                                				 {
	                                					 String path = iMusicConstant.BASE_PATH+"Face/";
	                                					 String url = f.getUser().getImage();
	                                					 if(url.length() > 0)
	                                					 {
	                                						 String fileName = "";
	                                						 if(url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1)
	                                						 {
	                                							 fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
	                                							 fileName = fileName.replaceAll(":|/", "");
	                                						 } else 
	                                						 {
	                                							 fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
	                                						 }
	                                						 File file = new File(path + fileName );
	                                						 // A cached file that fails to decode is deleted so
	                                						 // the download below writes a fresh copy.
	                                						 if(file.exists())
	                                						 {
	                                							 bmp = FileUtil.getLocalAlbumImg(path+ fileName  , 0);
	                                							 if(bmp == null)
	                                							 {
	                                								 file.delete();
	                                							 }
	                                						 }
	                                						 
	                                						 if(bmp == null)
	                                						 {
	                                							 //图片不存在，添加线程下载
	                                							 boolean result = HttpRequest.downloadFile(path, fileName, url);
	                                							 if(result)
	                                							 {
	                                								 bmp = FileUtil.getLocalAlbumImg(path+ fileName  , 2);
	                                							 } else
	                                							 {
	                                								 try
	                                								 {
	                                									 if(file.exists())
	                                									 {
	                                										 file.delete();
	                                									 }
	                                								 } catch (Exception e)
	                                								 {
	                                									LogUtil.e(getClass().getName(),"",e);
	                                								 }
	                                	                        }
	                                						 }
	                                					 }
	                                					 // A remote image that could not be read or
	                                					 // downloaded falls back to the default portrait for
	                                					 // the user's sex.
	                                					 if(bmp == null)
	                                					 {
	                                						 // A sex of 0 gets the male portrait. Any other
	                                						 // value gets the female portrait.
	                                						 if(f.getUser().getSex() != 0)
	                                						 {
	                                							 bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female);
	                                						 } else 
	                                						 {
	                                							 bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male);
	                                						 }
	                                					 }
	                                				 }
	                                			 } else
	                            				 {
	                                		         // The first default of each sex is the full decoded
	                                		         // resource and a scaled copy is cached; later
	                                		         // visitors of that sex get the cached scaled copy.
	                                		         if(f.getUser().getSex() != 0)
	                        						 {
	                                		        	if(defaultFemale == null)
	                                		        	{
	                                		        		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female);
	                                		        	} else 
	                                		        	{
	                                		        		bmp = defaultFemale;
	                                		        	}
	                                		        	try
	                                		        	{
	                                		        		 defaultFemale = ImageUtil.resizeImage(bmp,gridHeight, gridHeight);
	                                		        	} catch (Exception e) {
	                                					}
	                        						 } else 
	                        						 {
	                        							 if(defaultMale == null)
	                        							 {
	                        								 bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male);
	                        							 } else 
	                        							 {
	                        								 bmp = defaultMale;
	                        							 }
	                        							 try
	                                		        	 {
	                                		        		 defaultMale =  ImageUtil.resizeImage(bmp,gridHeight, gridHeight);
	                                		        	 } catch (Exception e) {
	                                					}
	                        						 }
	                            				 }
	                                			 // The map now holds a Bitmap, and a refresh of the
	                                			 // grid is posted 500 ms later on the UI thread, one
	                                			 // post per visitor that got a bitmap.
	                                			 if(bmp !=null)
	                                			 {
	                                				 	map.put("ivFriendImg", bmp);
	                                			 		mHandler.postDelayed(new Runnable() {
							                                    public void run() 
							                                    {
							                                    	if(visitorDapter !=null)
																	visitorDapter.notifyDataSetChanged();
							                                    }
							                                }, 500);
	                                			 }
	                                		 }
	                                	}  catch (Exception e) {
	                                		LogUtil.e(getClass().getName(),"",e);
	                                	} catch (OutOfMemoryError e) {
											LogUtil.e(getClass().getName(),"",e);
										}
	                                }
	                            }
	                        }catch (Exception e) {
								e.printStackTrace();
							}
	                    }
	                    
	                };
	                downLoadVisitorThread.start();
	            } else 
	            {
	                // No visitors: the grid is hidden and the empty-state text shown instead.
	                visitorGrid.setVisibility(View.GONE);
	                tv_noVisitor.setVisibility(View.VISIBLE);
	            }
	        } catch(Exception e)
	        {
	            LogUtil.e("","",e);
	        }
	    }
	    
	};
	private TextView tv_noVisitor;
	private Animation push_out_ans;
	private ImageView iv_story_content;
	private TextView tv_radioTitle;
	private ImageView iv_play;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The content view is set before NewCommonActivity's onCreate receives the bundle and the
	    // inner layout.
	    setContentView(R.layout.common_activity);
		Intent intent = getIntent();
		// The radioId extra must be present and numeric, otherwise Integer.valueOf throws here.
		radioId = Integer.valueOf(intent.getStringExtra("radioId"));
		// A missing creatorId extra counts as 0, which matches no logged-in user id in the check
		// below unless getUserId returns 0.
		creatorId = Integer.valueOf(intent.getStringExtra("creatorId") == null? "0": intent.getStringExtra("creatorId"));
		if(intent.hasExtra("action"))
		{
			// action is static, so a value read here stays for later instances of this activity
			// that have no action extra.
			action = Integer.valueOf(intent.getStringExtra("action"));
		}
		
		// radioId 0 is a channel not yet published, which gets a single publish button.
		if(radioId == 0) //发布新频道
		{
			INT_COMMENDBUTTONCOUNT = 1;
			STRARRAY_COMMENDBUTTONDESCS = new String[]{"发布"};
			STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[]{"onClickPublish",};
		} else 
		{
        	// The creator sees five owner buttons; permission 9 swaps the last one from share to
        	// set-public. Anyone else gets favorite, listen and share.
        	if(iMusicApplication.getInstance().getUserId() == creatorId)
        	{
        		
        		// The permission extra is parsed only when present, because && stops at a false
        		// hasExtra.
        		if(intent.hasExtra("permission") && Integer.valueOf(intent.getStringExtra("permission")) == 9)
    			{
	        		INT_COMMENDBUTTONCOUNT = 5;
	    			STRARRAY_COMMENDBUTTONDESCS = new String[]{"收听", "编辑", "删除", "邀请好友", "设为公开"};
	    			STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[]{"add2Listen", "doEdit", "doDelete", "inviteFriends", "setPersonRadioPublic"};
	    		} else 
	    		{
	    			INT_COMMENDBUTTONCOUNT = 5;
	    			STRARRAY_COMMENDBUTTONDESCS = new String[]{"收听", "编辑", "删除", "邀请好友", "分享"};
	    			STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[]{"add2Listen", "doEdit", "doDelete", "inviteFriends", "onClickShare"};
	    		}
        	} else 
	    	{
        		INT_COMMENDBUTTONCOUNT = 3;
    			STRARRAY_COMMENDBUTTONDESCS = new String[]{"收藏频道", "收听",  "分享"};
    			STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[]{"add2Fav", "add2Listen", "onClickShare"};
	    	}	
		}
		// One ReusableButtonInfo per button, all on the same gray circle background, in the order
		// of the chosen arrays.
		reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
		for (int i=0; i<INT_COMMENDBUTTONCOUNT; i++) {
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
        // If the parent onCreate throws, a garbage collection is requested and it is tried once
        // more; a second failure is swallowed.
        try {
        	super.onCreate(bundle, this,R.layout.private_personalradiodetail_activity);
        } catch(Exception e)
        {
        	System.gc();
        	try {
            	super.onCreate(bundle, this,R.layout.private_personalradiodetail_activity);
        	} catch (Exception e1) {
			}
        }
        
		// setFactory has to run before any setImage call on the switcher, because the switcher
		// gets its child views from makeView.
		radioImgSwitcher = (ImageSwitcher) findViewById(R.id.radioGallery);
		try {
			radioImgSwitcher.setFactory(this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		galleryPage = (LinearLayout) findViewById(R.id.gallery_page);
		visitorGrid = (GridView) findViewById(R.id.visitorGallery);
		songListView = (ListView) findViewById(R.id.lvMusicList);
		rl_follower = (LinearLayout) findViewById(R.id.rl_follower);
		rl_egg = (LinearLayout) findViewById(R.id.rl_egg);
		rl_comment = (LinearLayout) findViewById(R.id.rl_comment);
		
		rl_follower.setOnClickListener(followerListener);
		rl_egg.setOnClickListener(eggListener);
		rl_comment.setOnClickListener(commentListener);
		tv_noVisitor = (TextView) findViewById(R.id.tv_noVisitor);
		iv_story_content = (ImageView) findViewById(R.id.iv_story_content);
		iv_story_content.setOnClickListener(storycontentListener);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		ErrMsgLayout = (TextView) findViewById(R.id.tvErrorMsg);
		// initGalleryParam reads radioImgSwitcher and iv_play, so both must be looked up first; it
		// also looks up the text views filled just below.
		initGalleryParam();
		
		// Placeholder values from the intent fill the header until init's fetch completes; radioId
		// 0 takes the title from the application's temporary RadioInfo.
		if (getIntent().getExtras() != null)
		{
			try{
				radioId = Integer.valueOf(intent.getStringExtra("radioId"));
				if(radioId == 0)
				{
					tv_radioTitle.setText(iMusicApplication.getInstance().getTempRadioInfo().getTitle());
					tv_hotNum.setText("人气(0)");
					tv_follower.setText("0");
					tv_egg.setText("0");
					tv_comment.setText("0");
					tv_storyContent.setText("0");
				} else 
				{
					tv_radioTitle.setText(intent.getStringExtra("raidoTitle"));
					tv_hotNum.setText("人气(0)");
					tv_follower.setText(intent.getStringExtra("follower"));
					tv_egg.setText(intent.getStringExtra("downPopular"));
					tv_comment.setText(intent.getStringExtra("comment"));
					createImage = intent.getStringExtra("creatorImage");
				}
			}catch (Exception e) {
			 }
			
		}
		// Created before init and the receiver registration so an early songname_hightlight
		// broadcast finds a list.
		mData = new ArrayList<HashMap<String, Object>>();
		radioTitle = (TextView) findViewById(R.id.id_RadioTitle);
        // Starts the channel fetch and, through initVisitor, the visitor fetch; both run on worker
        // threads.
        init();
        
        // These actions feed bcReceiver; the receiver is unregistered in onDestroy.
        IntentFilter f = new IntentFilter("refresh_playlist");
        f.addAction("and_music_to_radio");
        f.addAction("refresh_downloadstatus");
        f.addAction("refresh_personalradio_list");
        f.addAction("send_comment");
        f.addAction("refresh_favorite_list");
        f.addAction("startPlayRadioDesc");
        f.addAction("songname_hightlight");
        registerReceiver(bcReceiver, f);
        // Adds this activity to ScreenManager's list once; onKeyDown and init look at that list's
        // size to decide whether to finish.
        if(!ScreenManager.getActivities().contains(this))
        {
        	ScreenManager.getActivities().add(this);
        }

    }
	
	/**
	 * Loads recent visitors on a worker thread and posts showVisitorData, or
	 * showVisitorErrorRunnbale with a message on failure. A visitorList that already holds entries
	 * is reused without a new query.
	 */
	public void initVisitor(){
        pb_loadVisitor = (ProgressBar) findViewById(R.id.pb_loadVisitor);
        pb_loadVisitor.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            public void run() {
                try {
                 // The query results come as User objects; each is wrapped in a Friend so the grid
                 // and its click handler read them the same way as friends.
                 if(visitorList == null || visitorList.size() ==0) {	
                	 // The visitors come as users; the grid shows them as friends.
                	 visitorList = new ArrayList<Friend>();
                	 for (User visitor : iMusicApplication.getInstance().getUserApi().queryResentVisitor(creatorId, 1, 5, 2, radioId)) {
                		 Friend f = new Friend();
                		 f.setUser(visitor);
                		 visitorList.add(f);
                	 }
                 	}
                	 // Posted even when the query returned no users; showVisitorData then shows
                	 // the empty state.
                	 mHandler.post(showVisitorData); 
                } catch (iMusicException e)
                {
                    showVisitorError = e.getDesc();
                    mHandler.post(showVisitorErrorRunnbale);
                } catch (IOException e)
                {
                    showVisitorError = "请求失败，网络不给力！";
                    mHandler.post(showVisitorErrorRunnbale);
                } catch (Exception e) {
                    showVisitorError = "未知错误";
                    mHandler.post(showVisitorErrorRunnbale);
                    LogUtil.e("PrivatePersonalRadioDetailActivity","",e );
                } finally
                {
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
	
	

	private LinearLayout ll_level;
	private TextView tv_level;
	private AlertDialog alertDialog;
	//频道评论
	private TextView tv_showComment;
	private ImageView iv_showComment;
	private ImageView iv_commentPlay;
	private RelativeLayout.LayoutParams comment_layoutParam;
	private ImageView iv_vflag;
	private TextView radioTitle;
	private TextView ErrMsgLayout;
	private LinearLayout rl_follower;
	private LinearLayout rl_egg;
	private LinearLayout rl_comment;
	private LinearLayout ll_creatorImage;
	private int ll_creatorImage_leftMargin;
	private LinearLayout ll_comment_pic;
	private LinearLayout ll_comment;
	
	/**
	 * Sizes the gallery as a square of the screen width and lays the portrait, level badge and
	 * comment bubble over its bottom edge from that width and the views' own heights.
	 */
	private void initGalleryParam(){
		try {
			ViewGroup.LayoutParams galleryParam = radioImgSwitcher.getLayoutParams();
			displayWidth = iMusicApplication.getInstance().getDisplayWidth();
			// On a 720 px wide screen the switcher becomes 720 by 720.
			galleryParam.height = displayWidth;
			galleryParam.width = displayWidth;
			radioImgSwitcher.setLayoutParams(galleryParam);
			
			tv_hotNum = (TextView) findViewById(R.id.lineBar);
			tv_radioTitle = (TextView) findViewById(R.id.id_RadioTitle);
			tv_follower = (TextView) findViewById(R.id.tv_follower);
			tv_egg = (TextView) findViewById(R.id.tv_egg);
			tv_comment = (TextView) findViewById(R.id.tv_comment);
			
			//头像
			iv_creatorImage = (ImageView) findViewById(R.id.iv_creatorImage);
			ll_creatorImage = (LinearLayout) findViewById(R.id.ll_person_pic);
			iv_online = (ImageView) findViewById(R.id.iv_online);
			iv_vflag = (ImageView) findViewById(R.id.iv_vflag);
			tv_level = (TextView) findViewById(R.id.tv_level);
			ll_level = (LinearLayout) findViewById(R.id.ll_level);
			//评论
			ll_comment_pic = (LinearLayout) findViewById(R.id.ll_comment_pic);
			iv_showComment = (ImageView) findViewById(R.id.iv_showComment);
			ll_comment_pic.setOnClickListener(showCommentListener);
			ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
			ll_comment.setOnClickListener(showCommentListener);
			tv_showComment = (TextView) findViewById(R.id.tv_showComment);
			iv_commentPlay = (ImageView) findViewById(R.id.iv_commentPlay);
			RelativeLayout.LayoutParams layoutParam=(RelativeLayout.LayoutParams)ll_creatorImage.getLayoutParams();
			// The portrait straddles the gallery's bottom edge: with a 100 px portrait on a 720 px
			// screen its top margin is 720 - 50 = 670.
			layoutParam.topMargin = displayWidth- iv_creatorImage.getLayoutParams().height/2;
			comment_layoutParam = (RelativeLayout.LayoutParams)ll_comment_pic.getLayoutParams();
			// The bubble sits its own height above the portrait's centre and starts one portrait
			// height from the left; with a 40 px icon that is 720 - 40 - 50 = 630 from the top and
			// 100 from the left.
			comment_layoutParam.topMargin = displayWidth -iv_showComment.getLayoutParams().height - iv_creatorImage.getLayoutParams().height/2;
			comment_layoutParam.leftMargin = iv_creatorImage.getLayoutParams().height;
			RelativeLayout.LayoutParams c_layoutParam=(RelativeLayout.LayoutParams)ll_comment.getLayoutParams();
			c_layoutParam.topMargin = comment_layoutParam.topMargin;
			ll_creatorImage_leftMargin = layoutParam.leftMargin;
			// ll_comment also adds the portrait's own left margin, which resizeShowComment and
			// mRefreshTopDownNum repeat when they move it.
			c_layoutParam.leftMargin = comment_layoutParam.leftMargin + ll_creatorImage_leftMargin;
			ll_comment.setLayoutParams(c_layoutParam);
			ll_creatorImage.setLayoutParams(layoutParam);
			ll_comment_pic.setLayoutParams(comment_layoutParam);
			iv_moveImages = (ImageView) findViewById(R.id.iv_moveImages);
			RelativeLayout.LayoutParams lv_param=(RelativeLayout.LayoutParams)ll_level.getLayoutParams();
			// The level badge sits directly above the portrait.
			lv_param.topMargin = layoutParam.topMargin-ll_level.getLayoutParams().height;
			ll_level.setLayoutParams(lv_param);
			//当前播放的不是本频道 增加一键播放按钮
			if((iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() !=null)&&
				(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId() == radioId ))
			{
				// If the player engine already holds this radio, the one-tap play button is
				// hidden; otherwise clicking it runs add2Listen.
				iv_play.setVisibility(View.GONE);
			} else {
				iv_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						add2Listen(v);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 调整用户评论长度
	 */
	public void resizeShowComment()
	{
		// An intro longer than 40 characters lifts the expanded bubble by one icon height from its
		// usual top margin; shorter text leaves it where it is. Callers check that getInfo is
		// non-null first.
		if(radio.getInfo().length()>40)
		{
			RelativeLayout.LayoutParams c_layoutParam=(RelativeLayout.LayoutParams)ll_comment.getLayoutParams();
			c_layoutParam.topMargin = comment_layoutParam.topMargin-iv_showComment.getLayoutParams().height;
			c_layoutParam.leftMargin = comment_layoutParam.leftMargin + ll_creatorImage_leftMargin;
			ll_comment.setLayoutParams(c_layoutParam);
		}
	}
	
	private void showVoiceComment()
	{
		try{
			// A positive voice length shows play icons on both comment views; otherwise both icons
			// are hidden and the plain tab background is used.
			if(radio.getVoiceLen()>0)
			{
				ll_comment_pic.setBackgroundResource(R.drawable.tab_comment_without_dot);
				iv_showComment.setVisibility(View.VISIBLE);
				iv_showComment.setImageResource(R.drawable.voice_play);
				iv_commentPlay.setImageResource(R.drawable.voice_play);
			} else {
				ll_comment_pic.setBackgroundResource(R.drawable.tab_comment);
				iv_showComment.setVisibility(View.GONE);
				iv_commentPlay.setVisibility(View.GONE);
			}
			
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the creator's default portrait, fills radioImageMap with one placeholder slot per
	 * image, adds page dots and animations when there is more than one, then starts
	 * downloadMVImgThread and the gallery timer.
	 */
	public void initRadioGalleryImages()
	{
		try{
			// A null radio or any gender other than 0 gets the female default.
			if(radio !=null && radio.getCreatorGender() == 0)
			{
				iv_creatorImage.setImageResource(R.drawable.default_portrait_male);
			}else
			{
				iv_creatorImage.setImageResource(R.drawable.default_portrait_female);
			}
			if(radio.getImages()!=null && radio.getImages().size()>0)
			{
				for(int i =0; i < radio.getImages().size(); i++)
				{
					// Every slot starts as the placeholder resource id (an Integer);
					// downloadMVImgThread replaces a slot with a Bitmap when its image arrives.
					radioImageMap.put(i, resourceId[0]);
					if(radio.getImages().size()>1)
					{
						//add page dot
			    		ImageView dotImg = new ImageView(this);
			    		// Dots are added at index i, so changePageDot finds the dot for slot i as
			    		// child i.
			    		dotImg.setId(i);
					    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(20, 20);//创建布局管理
					    dotImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					    dotImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot));
					    galleryPage.addView(dotImg,i,lp);//添加到布局中显示(选择布局添加的方式)
					}
				}
				// With one slot no animations are loaded, which leaves animations empty for
				// selectRadioImageSwitcher.
				if(radioImageMap.size()>1)
				{
					radioImgSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.right_in));
					push_out_ans = AnimationUtils.loadAnimation(this, R.anim.push_out);
					radioImgSwitcher.setOutAnimation(push_out_ans);
					// 将需要使用的动画都放到队列中，随机取出来使用
					animations.add(AnimationUtils.loadAnimation(this,R.anim.right_in));
					animations.add(AnimationUtils.loadAnimation(this,R.anim.left_in));
					animations.add(AnimationUtils.loadAnimation(this,R.anim.bottom_in));
					animations.add(AnimationUtils.loadAnimation(this,R.anim.top_in));
					animations.add(AnimationUtils.loadAnimation(this,R.anim.gallery_img_push_in01));
				}
			} else
			{
				// No images: a single placeholder slot, shown right away.
				radioImageMap.put(0,resourceId[0]);
				radioImgSwitcher.setImageResource(resourceId[0]);
			}
				
		}catch (Exception e) {
    		LogUtil.e("","",e);
		}catch (OutOfMemoryError e) {
    		LogUtil.e("","",e);
		}
		// Off the main thread, the creator's portrait and then each radio image are fetched.
		// Images fill their placeholder slots in radioImageMap; the views are set on mHandler.
		downloadMVImgThread = new Thread() {
			@Override
			public void run() {
				try {
					if(radio !=null && radio.getCreatorImage() !=null && radio.getCreatorImage().contains("http://"))
					{
						// Kept in a field so onDestroy can recycle it.
						creatorBmp = FileUtil.getNetAlbumImg(radio.getCreatorImage(), 1);
						if(creatorBmp !=null)
						{
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									iv_creatorImage.setImageBitmap(creatorBmp);
								}
							});
						}
					}
					if(radio !=null && radio.getImages() !=null)
					{
						for(int i = 0; i < radio.getImages().size(); i++)
						{
							String url = radio.getImages().get(i).getBigImageUrl();
							Bitmap bmp = (url !=null && url.length() > 0) ? FileUtil.getNetAlbumImg(url, 1) : null;
							if(bmp !=null)
							{
								radioImageMap.put(i, bmp);
								// Only the first image is put on screen at once; later ones wait
								// for the timer to reach their slot.
								if(i == 0)
								{
									final Bitmap firstBmp = bmp;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											 try {
												 // 设置第一张图片
												 radioImgSwitcher.setImageDrawable(new BitmapDrawable(firstBmp));
											 } catch (Exception e) {
												 e.printStackTrace();
											 }
										}
									});
								}
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		};
		downloadMVImgThread.start();
		// The timer starts straight away, so it cycles through placeholders until the downloaded
		// bitmaps replace them.
		startMVTimer();
		
	}
	
	/**
	 * Schedules a task that sends MVIMAGE at once and then every MV_PLAYTIME_INTERVAL ms. Each
	 * call adds one more task to the current Timer; onStop cancels and clears it so onRestart
	 * starts from a single task. With an empty radioImageMap nothing is scheduled.
	 */
	public void startMVTimer()
	{
		try {
			if(radioImageMap.size() >0)
			{
				if(raidoImageTimer == null)
				{
					raidoImageTimer = new Timer();
				}
				raidoImageTimer.schedule(new TimerTask() {	
					@Override
					public void run() {
						try {
							mHandler.sendEmptyMessage(MVIMAGE);
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				}, 0, iMusicConstant.MV_PLAYTIME_INTERVAL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View makeView() {
	        // Each child fills the switcher and is cropped to it, so images of any shape cover the
	        // square gallery.
	        ImageView imageView = new ImageView(this);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageView.setLayoutParams(new
	            ImageSwitcher.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.MATCH_PARENT));
	        return imageView;
	}
	private Drawable dot_black = null;
	private Drawable dot= null;
	/**
	 * Gives the dot at index the black background and every other dot the plain one; if no dots
	 * exist, as with a single image, the loop does nothing.
	 */
	public void changePageDot(int index)
	{
		 try {
			if(dot_black == null)
			dot_black = getResources().getDrawable(R.drawable.dot_black);
			if(dot == null)
			dot = getResources().getDrawable(R.drawable.dot);
		    int count = galleryPage.getChildCount();
		    for(int i = 0; i<count;i++)
		    {
		        View v = galleryPage.getChildAt(i);
		        
		        if(i == index)
		        {
		            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot_black));
		        }
		        else
		        {
		            v.setBackgroundDrawable(dot);
		        }
		    }
		} catch (Exception e) {
			LogUtil.e("","",e);
		} catch (OutOfMemoryError e) {
			LogUtil.e("","",e);
		}
	}
	
	/**
	 * Opens the creator's profile. With no network (status 0) only a toast is shown; a creatorId
	 * of 0 from the intent falls back to the loaded radio's creator id, and a toast is shown if
	 * that is 0 too.
	 */
	public void onCreatorImageClick (View v)
	{
		try{
		if(iMusicApplication.getInstance().getNetworkStatus() == 0)
        {
            Toast.makeText(this, "没有网络连接", Toast.LENGTH_SHORT).show();
        }else 
        {
        	Intent intent = new Intent();
    		intent.setClass(this, PersonInfoActivity_new.class);
    		if(creatorId == 0)
			{
				creatorId = radio.getCreatorId();
			}
			if(creatorId == 0)
			{
				Toast.makeText(this, "获取频道创建者信息失败", Toast.LENGTH_SHORT).show();
			} else
			{
	    		intent.putExtra("userId", creatorId+"");
	    		startActivity(intent);
	    		overridePendingTransition(0, 0);
			}
        }
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * 收藏频道
	 */
	public void add2Fav(View v)
	{
		// Registered users, and anyone who ticked the do-not-ask box before, favorite at once.
		// Others get a dialog whose two buttons both store the checkbox choice; one goes to the
		// login screen and the other favorites anyway.
		boolean setting = iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert_add2fav");
        if(LoginCheckUtil.isRegisterUser() || setting)
        {
        	add2Fav();
        } else
        {
        	  try {
        		  LinearLayout layout = new LinearLayout(this);
                  layout.setOrientation(LinearLayout.VERTICAL);
                  final TextView textView=new TextView(this);
                  textView.setText("您还不是注册用户哦，非注册用户的收藏夹信息在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");
                  final CheckBox checkBox=new CheckBox(this);    
                  checkBox.setText("下次不再询问");
                  layout.addView(textView);  
                  layout.addView(checkBox);
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setCancelable(false)
				.setPositiveButton("马上注册", new DialogInterface.OnClickListener() {

					  public void onClick(DialogInterface dialog, int whichButton) 
				  {
					  if(checkBox.isChecked())
					  {
						  iMusicApplication.getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_add2fav", true);
					  }
					  iMusicApplication.getInstance().toLoginActivity(PrivatePersonalRadioDetailActivity.this);
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

				  public void onClick(DialogInterface dialog, int which)
				  {
					  if(checkBox.isChecked())
					  {
						  iMusicApplication.getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_add2fav", true);
					  }
					  add2Fav();
				   }
				}).setView(layout).show();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(getClass().getName(), "", e);
			}
        }
	}
	
	/**
	 * An already favorited radio goes to the cancel dialog. Otherwise a worker thread calls
	 * addRadioFav, and a result of 0 or more marks it favorited, posts the success toast and
	 * broadcasts refresh_favorite_list with the radio id and new flag.
	 */
	public void add2Fav()
	{
		if(radio == null)
		{
			Toast.makeText(this, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
			return;
		}
		if(radio.isFaved())
		{
			showCancelFavDialog();
		} else 
		{
			new Thread()
			{
				public void run() 
				{
					try{
						int result = iMusicApplication.getInstance().getPersonalRadioApi().addRadioFav(iMusicApplication.getInstance().getUserId(), PrivatePersonalRadioDetailActivity.this.radio.getRadioId());
						if(result >= 0)
						{
							radio.setFaved(true);
							setFavTip ="收藏成功";
							mHandler.post(showRadioInfo);
							Intent in = new Intent("refresh_favorite_list");
							in.putExtra("radioId", PrivatePersonalRadioDetailActivity.this.radio.getRadioId());
							in.putExtra("fav", PrivatePersonalRadioDetailActivity.this.radio.isFaved());
							// This activity's own bcReceiver also gets the broadcast and sets the
							// same flag again.
							sendBroadcast(in);
						}
					} catch (iMusicException e){
						// Both failure paths store the text in errMsg before posting
						// mPublishFailed, which reads it.
						errMsg = e.getDesc();
						mHandler.post(mPublishFailed);
					} catch (Exception e) {
						errMsg = "网络不给力，请稍候再试";
						mHandler.post(mPublishFailed);
					}
				};
			}.start();
		}
	}
	
	/**
	 * Confirmation for removing the favorite; on confirm it mirrors add2Fav with removeRadioFav,
	 * clearing the flag and broadcasting the change.
	 */
	private void showCancelFavDialog() {
		try {
			new AlertDialog.Builder(this)
			.setTitle("取消收藏确认")
			.setMessage("你已经收藏了《"+radio.getTitle()+"》,是否要取消收藏?")
			.setCancelable(true)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
			      public void onClick(DialogInterface dialog, int whichButton) {
			    	  new Thread()
			    	  {
			    		  public void run() 
			    		  {
			    			  try{
			    				  int result = iMusicApplication.getInstance().getPersonalRadioApi().removeRadioFav(iMusicApplication.getInstance().getUserId(), PrivatePersonalRadioDetailActivity.this.radio.getRadioId());
			    				  if(result >= 0)
			    				  {
			    					  radio.setFaved(false);
			    					  setFavTip ="取消收藏成功";
			    					  mHandler.post(showRadioInfo);
			    					  Intent in = new Intent("refresh_favorite_list");
			    					  in.putExtra("radioId", PrivatePersonalRadioDetailActivity.this.radio.getRadioId());
			    					  in.putExtra("fav", PrivatePersonalRadioDetailActivity.this.radio.isFaved());
			    					  sendBroadcast(in);
			    				  }
			    			  } catch (iMusicException e){
			    				  errMsg = e.getDesc();
			    				  mHandler.post(mPublishFailed);
			    			  } catch (Exception e) {
			    				  errMsg = "网络不给力，请稍候再试";
			    				  mHandler.post(mPublishFailed);
			    			  }
			    		  };
			    	  }.start();
			      }
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	
			      public void onClick(DialogInterface dialog, int which)
			      {
			      }
			}).show();
		} catch(Exception e)
		{
			
		}
	}
	
	/**
	 * On a worker thread: a radio with a loaded playlist is opened in the voice player on the UI
	 * thread and set as the engine's radio; otherwise the current page (50 items) is fetched and
	 * opened in the voice player. Then the play button is hidden and PlayerActivity is started
	 * with CLEAR_TOP.
	 */
	public void add2Listen(View v)
	{
		new Thread()
		{
			public void run() 
			{
				try {
					if(radio!=null && radio.getPlayList() !=null)
					{
						radio.setType(1);
						PrivatePersonalRadioDetailActivity.this.mHandler.post(new Runnable() {
	    	                public void run() {
	    	                	iMusicApplication.getInstance().getVoicePlayerInterface().pause();
	    	                	iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
	    	                	iMusicApplication.getInstance().getVoicePlayerInterface().play();
	    	                }
	    	            });
						iMusicApplication.getInstance().getPlayerEngineInterface().setRadioInfo(radio);
					}	else 
					{
						final RadioInfo info = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 0, page, 50);
	                	PrivatePersonalRadioDetailActivity.this.mHandler.post(new Runnable() {
	    	                public void run() {
	    	                	iMusicApplication.getInstance().getVoicePlayerInterface().pause();
	    	                	iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(info);
	    	                	iMusicApplication.getInstance().getVoicePlayerInterface().play();
	    	                }
	    	            });
					}
					PrivatePersonalRadioDetailActivity.this.mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            iv_play.setVisibility(View.GONE);
                            
                        }
                    });
					
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    intent.setClass(PrivatePersonalRadioDetailActivity.this,PlayerActivity.class);   		
					PrivatePersonalRadioDetailActivity.this.startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
		  }
		}.start();
		
		
	}
	
	/**
	 * Hands the application a clone of the playlist's items (or an empty list when none is loaded)
	 * and the radio as edit state, opens the edit preview and finishes this screen.
	 */
	public void doEdit(View v)
	{
		try {
			if(radio == null)
			{
				Toast.makeText(PrivatePersonalRadioDetailActivity.this, "获取频道详情信息失败，不能编辑...", Toast.LENGTH_SHORT).show();
			} else 
			{
				PlayList copyList = null;
				if(radio.getPlayList() != null)
				{
					copyList = (PlayList)radio.getPlayList().clone();
					iMusicApplication.getInstance().setEditChannelPlayList(copyList.getItems());
				}else
				{
					iMusicApplication.getInstance().setEditChannelPlayList(new ArrayList<PlayListItem>());
				}
				iMusicApplication.getInstance().setTempRadioInfo(radio);
				Intent in = new Intent(PrivatePersonalRadioDetailActivity.this, NewEditChannelPublishPreviewActivity.class);
				in.putExtra("radioId", radio.getRadioId()+"");
				startActivity(in);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Asks for confirmation, then calls removeRadio on a worker thread. A result of 0 or more
	 * shows success, clears the application's cached personal radio list and finishes; a negative
	 * result or exception puts a failure text in Msg for mShowMessage.
	 */
	public void doDelete(View v)
	{
		if(radio == null)
		{
			Toast.makeText(PrivatePersonalRadioDetailActivity.this, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
		} else 
		{
			 AlertDialog.Builder ad_confirm_cancellaxiu = null;
			 ad_confirm_cancellaxiu = new AlertDialog.Builder(PrivatePersonalRadioDetailActivity.this);
			 ad_confirm_cancellaxiu.setTitle("操作提示").setMessage("是否确认删除频道\""+radio.getTitle()+"\"？");
			 ad_confirm_cancellaxiu.setIcon(android.R.drawable.ic_dialog_info);
			 ad_confirm_cancellaxiu.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   new Thread()
				   {
					   
					   public void run() 
					   {
						   try{
				    			int result =  iMusicApplication.getInstance().getPersonalRadioApi().removeRadio(iMusicApplication.getInstance().getUserId(),radio.getRadioId() );
				    			if(result>=0)
				    			{
				    				PrivatePersonalRadioDetailActivity.this.Msg = "删除成功";
				    				PrivatePersonalRadioDetailActivity.this.mHandler.post(PrivatePersonalRadioDetailActivity.this.mShowMessage);
				    				iMusicApplication.getInstance().setPersonalRadioList(null);
				    				PrivatePersonalRadioDetailActivity.this.finish();
				    			}else
				    			{
				    				PrivatePersonalRadioDetailActivity.this.Msg = "操作失败，请稍候再试";
				    				PrivatePersonalRadioDetailActivity.this.mHandler.post(PrivatePersonalRadioDetailActivity.this.mShowMessage);
				    			}
				    		} catch(iMusicException e)
				    		{
				    			PrivatePersonalRadioDetailActivity.this.Msg = e.getDesc();
				    			PrivatePersonalRadioDetailActivity.this.mHandler.post(PrivatePersonalRadioDetailActivity.this.mShowMessage);
				    		}catch(Exception e)
				    		{
				    			LogUtil.e("", "", e);
				    			PrivatePersonalRadioDetailActivity.this.Msg = "操作失败，请稍候再试";
				    			PrivatePersonalRadioDetailActivity.this.mHandler.post(PrivatePersonalRadioDetailActivity.this.mShowMessage);
				    		}
					   }
					   
				   }.start();
			   }
			 });
			 ad_confirm_cancellaxiu.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				
			   }
			 });
			 ad_confirm_cancellaxiu.show();
		}
		
	}
	
	
	/**
	 * Like doEdit, but sets permission 0 on the radio before handing it over and opens the
	 * edit-detail screen flagged as coming from here.
	 */
	public void setPersonRadioPublic(View v){
		if(radio == null)
		{
			Toast.makeText(PrivatePersonalRadioDetailActivity.this, "获取频道详情信息失败，不能编辑...", Toast.LENGTH_SHORT).show();
		} else 
		{
			PlayList copyList = null;
			if(radio.getPlayList() != null)
			{
				copyList = (PlayList)radio.getPlayList().clone();
				iMusicApplication.getInstance().setEditChannelPlayList(copyList.getItems());
			}else
			{
				iMusicApplication.getInstance().setEditChannelPlayList(new ArrayList<PlayListItem>());
			}
			radio.setPermission(0);
			iMusicApplication.getInstance().setTempRadioInfo(radio);
			Intent intent = new Intent(this, NewEditChannelDetailActivity.class);
			intent.putExtra("radioId", radio.getRadioId() + "");
			intent.putExtra("isFromRadioDetail", true);
			startActivity(intent);
			finish();
		}
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with more than one tracked activity removes this one from the list and finishes
        // without a transition; with one left, the parent handles the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	ScreenManager sm = ScreenManager.getScreenManager();
            if(ScreenManager.getActivities().size()>1)
            {
            	sm.getActivities().remove(this);
            	this.finish();
            	overridePendingTransition(0, 0);
            	return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * The timer is cancelled and cleared so that onRestart builds a new one through startMVTimer.
	 */
	@Override
	public void onStop()
	{
		if (raidoImageTimer != null)
		{
			raidoImageTimer.cancel();
			raidoImageTimer = null;
		}
		super.onStop();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		startMVTimer();
	}
	
	/**
	 * The timer is cancelled first so no further MVIMAGE tick reaches the bitmaps recycled below;
	 * then the download threads are interrupted, visitor and gallery bitmaps recycled, drawable
	 * callbacks cleared and the receiver unregistered.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			if (raidoImageTimer != null)
			{
				raidoImageTimer.cancel();
				raidoImageTimer = null;
			}
			
			if(downLoadVisitorThread!=null && downLoadVisitorThread.isAlive())
			{
				try{
					downLoadVisitorThread.interrupt();
					downLoadVisitorThread = null;
				}catch(Exception e){}
			}
			if(downloadMVImgThread!=null && downloadMVImgThread.isAlive())
			{
				try{
					downloadMVImgThread.interrupt();
					downloadMVImgThread = null;
				}catch(Exception e){}
			}
			
			//回收图片资源
			if(visitorData!=null && visitorData.size()>0)
			{
				for(int i =0; i < visitorData.size();i++)
				{
					Object o = visitorData.get(i).get("ivFriendImg");
					if(o instanceof Bitmap)
					{
						((Bitmap)o).recycle();
					} else if(o instanceof Drawable)
					{
						((Drawable) o).setCallback(null);
					}
				}
				visitorData =  null;
			}
			
			if(radioImageMap!=null && radioImageMap.size()>0)
			{
				// Keys run from 0 to size - 1, matching how initRadioGalleryImages filled the map.
				for(int i =0; i < radioImageMap.size();i++)
				{
					Object o = radioImageMap.get(i);
					if(o instanceof Bitmap)
					{
						((Bitmap)o).recycle();
					} else if(o instanceof Drawable)
					{
						((Drawable) o).setCallback(null);
					}
				}
				radioImageMap =  null;
			}
			
			if(creatorBmp !=null)
			{
				creatorBmp.recycle();
				creatorBmp =  null;
			}
			
			if(animations!=null)
			{
				animations = null;
			}
			if(iv_creatorImage !=null)
			{
				iv_creatorImage.destroyDrawingCache();
			}
			if(radioImgSwitcher !=null)
			{
				radioImgSwitcher.clearAnimation();
			}
			if(iv_showComment !=null)
			{
				iv_showComment.destroyDrawingCache();
			}
			if(iv_story_content !=null)
			{
				iv_story_content.destroyDrawingCache();
			}
			if(iv_play !=null)
			{
				iv_play.destroyDrawingCache();
			}
			if(iv_online !=null)
			{
				iv_online.destroyDrawingCache();
			}
			
			if (followerDrawable != null)
			{
				followerDrawable.setCallback(null);
			}
			if (eggDrawable != null)
			{
				eggDrawable.setCallback(null);
			}

			if (galleryPage != null)
			{
				galleryPage.removeAllViews();
			}
				
			if (visitorDapter != null)
			{
				visitorDapter = null;
			}
			
			// Pairs with registerReceiver in onCreate.
			unregisterReceiver(bcReceiver);
		} catch(Exception e)
		{
			LogUtil.e(getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	
	public void onClickPlayAll(View view)
	{	
		// Mode 0 makes orderPlay play the list in order; any other value plays it shuffled.
		orderPlay(0);
	}
	
	/**
	 * Fetches one page of tracks. A null result, missing playlist or zero items clears isRemain
	 * and posts the last-page footer; known errors set msgException and post failedRunnable; any
	 * failure returns null.
	 */
	private RadioInfo getRadioList(int page, int pageSize)
	{
		try {
			RadioInfo info = null;
			info = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(),radioId, 0, page, pageSize);
			if(info == null || info.getPlayList() == null || info.getPlayList().getSize() == 0)
			{
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else 
			{
				isRemain = true;
			}
			
			return info;
		} catch (iMusicException e) {
			msgException = e.getDesc();
			mHandler.post(failedRunnable);
		} catch (IOException e) {
			msgException = "你的网络不给力，请稍后再试!";
			mHandler.post(failedRunnable);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

    /**
     * Shows the progress bar, then fetches page 1 with 50 tracks on a worker thread. The result
     * either gives an empty list (unpublished, missing or playlist-less radio), closes the screen
     * (deleted channel or zero tracks) or fills playList; the first and last post
     * setAdapterRunnable. initVisitor runs alongside.
     */
    private void init() {
    	try{
    		findViewById(R.id.llRadioInfo).setVisibility(View.GONE);
			findViewById(R.id.loadDataProgressBar).setVisibility(View.VISIBLE);
			findViewById(R.id.tvErrorMsg).setVisibility(View.GONE);
    	} catch(Exception e1)
    	{
    	//不处理
    	}
    	new Thread()
		{
			public void run() 
			{
				// mData is replaced on the worker thread; setAdapterRunnable later clears and
				// refills it on the UI thread.
				mData = new ArrayList<HashMap<String, Object>>();
				msgException = "";
				int size = 50;
				try {
					radio = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(),radioId, 1, 1, size);
					if(radio == null || radioId==0 || radio.getPlayList() == null)
					{
						if(radio ==null)
						{
							// A null result becomes an empty RadioInfo so setAdapterRunnable can
							// still read its fields.
							radio = new RadioInfo();
						}
						playList = new PlayList();
						playItems = playList.getItems();
						isRemain = false;
					} else if(radio.getState() == 0|| radio.getPlayList().getSize() == 0)
					{
						mHandler.post(new Runnable() {
			    			@Override
			    			public void run() {
			    				if(radio.getState() == 0)
			    				{
			    					ToastUtil.showMessage(PrivatePersonalRadioDetailActivity.this, "该频道已经被删除了哦~");
			    				} else 
			    				{
			    					ToastUtil.showMessage(PrivatePersonalRadioDetailActivity.this, "该频道没有歌单哦~");
			    				}
			    				ScreenManager sm = ScreenManager.getScreenManager();
						        if(ScreenManager.getActivities().size()>1)
						        {
						        	finish();
						        }
			    			}
			    		});
						// Returning here skips setAdapterRunnable, so the info panel stays hidden.
						return;
						
					} else 
					{
						playList = radio.getPlayList();
						playItems = playList.getItems();
						isRemain = true;
					}
					mHandler.post(setAdapterRunnable);
					
				} catch (IOException e) {
					LogUtil.e(getClass().getName(), "", e);
					msgException = "网络不给力，请检查您的网络连接";
					mHandler.post(mShowErrMsg);
				} catch (iMusicException e) {
					msgException = e.getDesc();
					mHandler.post(mShowErrMsg);
				} catch (Exception e) {
					msgException = "未知错误";
					mHandler.post(mShowErrMsg);
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		}.start();
		initVisitor();
	}
	
	/**
	 * Hides the panel and progress bar and shows the error view; an empty msgException keeps
	 * whatever text the view already had.
	 */
	Runnable mShowErrMsg = new Runnable()
	{

		@Override
		public void run() {
			try {
				findViewById(R.id.llRadioInfo).setVisibility(View.GONE);
				findViewById(R.id.loadDataProgressBar).setVisibility(View.GONE);
				if(msgException !=null && msgException.length() > 0)
				{
					ErrMsgLayout.setText(msgException);
				}
				ErrMsgLayout.setVisibility(View.VISIBLE); 
			}catch (Exception e) {
				LogUtil.e("", "",  e);
			}
		}
		
	};

	/**
	 * An empty playlist shows a toast. Otherwise a fresh RadioInfo carries this radio's id, type
	 * and display fields into the engine, in order for mode 0 and shuffled for any other, and
	 * PlayerActivity opens.
	 */
	private void orderPlay(int m)
	{
		if (playList.getSize() == 0)
		{
			String tipStr = "";
			tipStr = "没有歌曲可以播放";
			Toast.makeText(this, tipStr,Toast.LENGTH_LONG).show();
		}
		else
		{
			RadioInfo r=new RadioInfo();
			r.setPlayingListId(radioId);
			r.setRadioId(radioId);
			r.setType(radioType);
			if (radio != null)
			{
				r.setTop(radio.getTop());
				r.setDown(radio.getDown());
				r.setComment(radio.getComment());
				r.setCommentUrl(radio.getCommentUrl());
				r.setBigImageUrl(radio.getBigImageUrl());
				r.setSmallImageUrl(radio.getSmallImageUrl());
				r.setPlaymode(radio.getPlaymode());
			}
			if(m == 0)
			{
				iMusicApplication.getInstance().getPlayerEngineInterface().playSpecificList(r, playList);
			}else
			{
				iMusicApplication.getInstance().getPlayerEngineInterface().randomPlay(r, playList);
			}
			r.setTitle(radioTitle.getText().toString());
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.setClass(this,PlayerActivity.class);   		
			this.startActivity(intent);
		}
	}
	

	/**
	 * Stored in each row map under ivMoreImg so the row's more button opens operatorSelectDialog
	 * for that row's item.
	 */
	private class MoreClickListener implements View.OnClickListener
	{
		private PlayListItem mPi;
		public MoreClickListener(PlayListItem pi) {
			mPi = pi;
		}

		@Override
		public void onClick(View v) {
			operatorSelectDialog(mPi);
		}
	};
	/**
	 * Keeps one footer: it is inflated on the first call and removed before being added again on
	 * later calls. Only the NEXT_PAGE label attaches a listener, but a listener attached earlier
	 * stays on the view after relabeling; with isRemain false it just reposts the last-page label.
	 */
	private void initNextPageView(String strDesc) {
		
		try {
			if(nextPageView == null )
			{
				nextPageView = this.getLayoutInflater().inflate(R.layout.nextpage_item, null);
			}
			else
			{
				songListView.removeFooterView(nextPageView);	
			}	
			TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			if(strDesc.compareToIgnoreCase(NEXT_PAGE) == 0)
			{
				nextPageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) 
					{
						if(isLoadingPage)
						{
							return;
						}
						if(isRemain)
						{
							isLoadingPage = true;
							TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
							desc.setText(QUERING_PAGE);
							new Thread()
							{
								public void run() 
								{
									// Both fields are set on the worker thread before the fetch;
									// after 50 rows, page becomes 2 and currentPosition 50, so the
									// list later scrolls to the first new row.
									page ++;
									currentPosition = mData.size();
									RadioInfo newRadio =  getRadioList(page, 50);
									if(newRadio !=null && newRadio.getPlayList() != null && newRadio.getPlayList().getSize() > 0)
									{
										// New items are appended to playItems, the list
										// setAdapterRunnable rebuilds every row from.
										ArrayList<PlayListItem> newItems = newRadio.getPlayList().getItems();
										for(int i=0;i<newItems.size();i++)
								    	{
								    		playItems.add(newItems.get(i));
								    	}
										mHandler.post(setAdapterRunnable);
									}
									// Reset through mHandler even when the fetch failed, so the
									// user can click again.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											isLoadingPage = false;
										}
									});
								};
							}.start();
							
						} 
						else
						{
							mHandler.post(NextPageView_Last);
						}
					}
				});
			}
			songListView.addFooterView(nextPageView);
		} catch (Exception e) {
		}
		
	}

	private String msgException = "";
	/**
	 * Shows msgException with a failure prefix; an empty message shows nothing.
	 */
	private Runnable failedRunnable = new Runnable(){

		@Override
		public void run() {
			if(msgException.length()>0){
				Toast.makeText(PrivatePersonalRadioDetailActivity.this, "失败:"+msgException,Toast.LENGTH_SHORT).show();					
			}
				
		}		
	};

    /**
     * Wrappers so worker threads can relabel the footer through mHandler.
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
    
    @Override
	protected void onResume() {
    	// Hides the play button when the engine now holds this radio; onResume never shows it
    	// again.
    	if((iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() !=null)&&
				(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId() == radioId ))
		{
			iv_play.setVisibility(View.GONE);
		}
    	super.onResume();
	}
    
    /**
     * Re-fetches page 1 with a single item only to read the current comment and egg counts, and
     * writes them to the labels on the UI thread; a null result changes nothing.
     */
    public void refreshCommentCount()
    {
    	new Thread()
		{
    		@Override
    		public void run() {
    			try {
    				final RadioInfo ri = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(),radioId, 1, 1, 1);
    				if(ri == null)
    				{
    					return;
    				}
    				mHandler.post(new Runnable()
    				{
	    				public void run() 
	    				{
	    					tv_comment.setText(ri.getComment() + "");
	    					tv_egg.setText(ri.getDown()+"");
	    				}
    				});
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
		}.start();
    }
    
    //监听频道广播事件
    BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
		  try {
		      if (intent.getAction().equalsIgnoreCase("refresh_downloadstatus"))
		      {
		    	 if(simpleAdapter !=null)
				 {
		    		 simpleAdapter.notifyDataSetChanged();
				 }
			  } else  if(intent.getAction().equalsIgnoreCase("refresh_personalradio_list")
					  || intent.getAction().equalsIgnoreCase("send_comment") 
					  || intent.getAction().equalsIgnoreCase("send_follower"))
			  {
				  refreshCommentCount();
			  }else  if(intent.getAction().equalsIgnoreCase("and_music_to_radio"))
			  {
				  // The radioId extra must be positive and equal this radio's id. The new top and
				  // down counts then go to the labels, and also to the engine's radio when it is
				  // this one.
				  if(intent.getIntExtra("radioId",0)> 0 && intent.getIntExtra("radioId",0) ==  radio.getRadioId())
				  {
					  tv_egg.setText(intent.getIntExtra("down",0)+"");
					  tv_follower.setText(intent.getIntExtra("top",0)+"");
					  if(iMusicApplication.getInstance().getPlayerEngineInterface() != null &&
						iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null &&
						iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId() == radio.getRadioId())
					  {
						  iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setDown(intent.getIntExtra("down",0));
						  iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setTop(intent.getIntExtra("top",0));
					  }
					  
				  }   	  
			  } else  if(intent.getAction().equalsIgnoreCase("refresh_favorite_list"))
			  {
				  if(intent.getIntExtra("radioId",0)> 0 && intent.getIntExtra("radioId",0) ==  radio.getRadioId())
				  {
					  radio.setFaved(intent.getBooleanExtra("fav",false));
				  }
			  }else  if(intent.getAction().equalsIgnoreCase("startPlayRadioDesc"))
			  {
				  // Waits the voice clip's duration, then resets both icons, stops the voice
				  // player and resumes the music engine; onTick does nothing.
				  int voiceLen = iMusicApplication.getInstance().getVoicePlayerInterface().getDuration();
				  cdt =  new CountDownTimer(voiceLen, 1000) {
	                public void onTick(long millisUntilFinished) {
                    }
	
	                public void onFinish() {
	                	try {
	                		iv_showComment.setImageResource(R.drawable.voice_play);
	                		iv_commentPlay.setImageResource(R.drawable.voice_play);
	                		iMusicApplication.getInstance().getVoicePlayerInterface().stop();
	                		iMusicApplication.getInstance().getPlayerEngineInterface().play();
	                	} catch(Exception e)
	                	{
	                		e.printStackTrace();
	                	}
	                }
	             };
	             cdt.start();
			  } else  if(intent.getAction().equalsIgnoreCase("songname_hightlight"))
			  {
				  // Re-marks every row: the row whose track id equals the engine's selected track
				  // gets the playing animation and a colored title, every other row gets a plain
				  // title and no animation.
				  if(mData !=null && mData.size() >0 )
				  {
					  try {
						
						  for(int i = 0; i < mData.size();i++)
						  {
							  PlayListItem item = (PlayListItem) mData.get(i).get("object");
							  if(getCurrentPlayListTrackId() ==  item.getTrackId() )
					    		{
								AnimationDrawable ad = getPlayingStateDrawable();
								if(ad == null)
								{
									mData.get(i).put("ivPlayState", "gone");
								} else 
								{
									mData.get(i).put("ivPlayState", ad);
								}
								  String title = item.getTitle();
								  SpannableStringBuilder ssb = new SpannableStringBuilder(title);
								  ssb.setSpan(font_gray, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								  mData.get(i).put("tvTrackTitle", ssb);
					    		}else 
					    		{
					    			mData.get(i).put("tvTrackTitle", item.getTitle());
					    			mData.get(i).put("ivPlayState", "gone");
					    		}
						  }
						  if(simpleAdapter !=null)
						   {
							   simpleAdapter.notifyDataSetChanged();
						   }	
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
				  }
			  }
		  } catch (Exception e) {
			  LogUtil.e("", "", e);
		  }
		  
		  }
    };
    /**
     * One shared span object, applied to the playing row's title in the receiver and in
     * setAdapterRunnable.
     */
    ForegroundColorSpan font_gray = new ForegroundColorSpan(Color.parseColor("#E47833"));
private Thread downLoadVisitorThread;
private Thread downloadMVImgThread;
public ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String,Object>> ();
private ArrayList<Friend> visitorList;
public ShareDialogAdapter visitorDapter;
private ShareDialogAdapter simpleAdapter;
/**
 * Created up front. startMVTimer builds a new Timer only when this field is null, which happens
 * after onStop or onDestroy.
 */
private Timer raidoImageTimer = new Timer();
/**
 * The placeholder drawable put into every gallery slot before its bitmap arrives.
 */
private int[] resourceId = {R.drawable.cd}; 
/**
 * Slot index to image: an Integer resource id while waiting, a Bitmap once downloaded;
 * selectRadioImageSwitcher and onDestroy handle both types.
 */
HashMap<Integer, Object> radioImageMap = new HashMap<Integer, Object>();
Bitmap creatorBmp = null;
private PlayList playList;
private ArrayList<PlayListItem> playItems;
private ArrayList<HashMap<String, Object>> mData;
RadioInfo radio;
/**
 * Shared by the bubble and the small icon. Tapping the bubble stops a playing voice intro, resumes
 * the music and cancels cdt; tapping the icon plays the voice intro and pauses the music. Both
 * then fill the intro text and toggle between bubble and icon.
 */
private View.OnClickListener showCommentListener = new View.OnClickListener()
{
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.ll_comment)
		{
			try{
				if(radio !=null && radio.getVoiceLen() >0)
				{
					if(iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying())
					{
						iMusicApplication.getInstance().getVoicePlayerInterface().stop();
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
					}
					if(cdt !=null)
					{
						cdt.cancel();
					}
					iv_showComment.setVisibility(View.VISIBLE);
					iv_showComment.setImageResource(R.drawable.voice_play);
					iv_commentPlay.setImageResource(R.drawable.voice_play);
				} else 
				{
					iv_commentPlay.setVisibility(View.GONE);
					iv_showComment.setVisibility(View.GONE);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if(v.getId()==R.id.ll_comment_pic)
		{
			try{
				if(radio !=null && radio.getVoiceLen() >0 )
				{
					iMusicApplication.getInstance().getVoicePlayerInterface().pause();
					iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
					iMusicApplication.getInstance().getVoicePlayerInterface().playVoice();
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
					iv_showComment.setVisibility(View.VISIBLE);
					iv_showComment.setImageResource(R.drawable.voice_pause);
					iv_commentPlay.setImageResource(R.drawable.voice_pause);
					iv_commentPlay.setVisibility(View.VISIBLE);
				} else 
				{
					iv_commentPlay.setVisibility(View.GONE);
					iv_showComment.setVisibility(View.GONE);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(radio != null && radio.getInfo() !=null && radio.getInfo().length() >0)
		{
			tv_showComment.setText(radio.getInfo());
			// resizeShowComment runs only here and in setAdapterRunnable, both after checking the
			// intro is non-empty.
			resizeShowComment();
		}
		else
		{
			tv_showComment.setText("没频道简介...");
		}
		if(ll_comment.getVisibility()==View.VISIBLE)
		{
			ll_comment.setVisibility(View.GONE);
			ll_comment_pic.setVisibility(View.VISIBLE);
		}else{
			ll_comment.setVisibility(View.VISIBLE);
			ll_comment_pic.setVisibility(View.GONE);
			//延迟10秒后隐藏
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ll_comment.setVisibility(View.GONE);
					ll_comment_pic.setVisibility(View.VISIBLE);
				}
			},10000);
		}
		
		
	}
};

private CountDownTimer cdt;
/**
 * Sends a flower. sendType 0 means flowers remain and it is sent at once; 1 means none left but at
 * least 10 points, so a dialog asks to spend 10; 2 means none left and under 10 points, so the
 * dialog offers a help page. With 0 flowers and 15 points the type is 1, which calls
 * sendFollowerToServer(1, true).
 */
private View.OnClickListener followerListener = new View.OnClickListener() {
    public void onClick(View v) {
		if(radioId == 0  || radio == null)
		{
			Toast.makeText(PrivatePersonalRadioDetailActivity.this, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
		} else 
		{
			if(iMusicApplication.getInstance().getNetworkStatus() == 0)
			{
				Toast.makeText(PrivatePersonalRadioDetailActivity.this, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT).show();
			} else 
			{
				// Permission 9 channels reject flowers before the user's flowers or points are
				// checked.
				if(radio !=null && radio.getPermission() == 9) // 9私密频道
				{
					ToastUtil.showMessage(PrivatePersonalRadioDetailActivity.this, "私密频道不能送花!", Toast.LENGTH_SHORT);
				} else {
					String dialogMsg = "";
					sendType = 0;
					if(iMusicApplication.getInstance().getUser_2().getFlowers() ==0 && iMusicApplication.getInstance().getUser_2().getMoney()>=10)
					{
						dialogMsg ="你的鲜花已用完，再送花将花费10积分，确认送出吗？";
						sendType = 1;
					} else if(iMusicApplication.getInstance().getUser_2().getFlowers() ==0 && iMusicApplication.getInstance().getUser_2().getMoney()<10)
					{
						dialogMsg ="你的花花已经送完了，去看看怎么获取花花吗？";
						sendType = 2;
					}
					if(sendType==0){
						try {
							sendFollowerToServer(0, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(PrivatePersonalRadioDetailActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle("送花提示");
						builder.setMessage(dialogMsg);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
							public void onClick(DialogInterface dialog, int which) {
								try {
									if(sendType==2)
									{
										// The help page address is built from the server base with
										// the screen's width and height as query values.
										String url= iMusicApplication.getInstance().getServer() + "../web/m/rosehelp.html?"+
										"width="+iMusicApplication.getInstance().getDisplayWidth()+
										"&height="+iMusicApplication.getInstance().getDisplayHeight();
										Intent intent = new Intent();
										intent.setClass(PrivatePersonalRadioDetailActivity.this, PrivateWebviewActivity.class);
										intent.putExtra("title", "鲜花获取说明");
										intent.putExtra("url",  url);
										startActivity(intent);
										overridePendingTransition(0,0);
									} else if(sendType==1)
									{
										sendFollowerToServer(1, true);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
				
				}
			}
		}
    }
};

/**
 * Set on the worker thread just before showRadioInfo is posted to display it.
 */
private String setFavTip ="";

/**
 * Runs on the UI thread after each successful page load; rebuilds all rows from playItems, binds a
 * new adapter, sizes the list to fit every row and fills the header from radio.
 */
Runnable setAdapterRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	try{
	            //初始化并添加gallery数据
            final boolean firstLoad = currentPosition == 0;
            new Thread(){
                @Override
                public void run() {
                    if(radio != null && firstLoad)
                    {
                        mHandler.post(new Runnable(){
                            @Override
                            public void run()
                            {
                                initRadioGalleryImages();
                            }
                            
                        });
                        
                    }
                }
            }.start();
            
	    	int index = 0;
	    	mData.clear();
	    	trackIdList.clear();
	    	for (PlayListItem pi : playItems) {         
	            HashMap<String, Object> map = null;
	            map = new HashMap<String, Object>();                    
	            // The first nine rows get a leading zero: index 0 shows 01, index 8 shows 09,
	            // index 9 shows 10.
	            if(index<=8)
	            {
	            	map.put("tvTrackNo", "0"+(index+1));
	            } else 
	            {
	            	map.put("tvTrackNo",(index+1)+"");
	            }
	            
	            map.put("tvTrackCreator", pi.getCreator());
	            // The row matching the engine's selected track gets the playing animation and
	            // colored title, as in the songname_hightlight branch.
	            if(getCurrentPlayListTrackId() ==  pi.getTrackId() )
	    		{
	    			AnimationDrawable ad = getPlayingStateDrawable();
	    			if(ad == null)
	    			{
	    				map.put("ivPlayState", "gone");
	    			} else 
	    			{
	    				map.put("ivPlayState", ad);
	    			}
	    			String title = pi.getTitle();
					SpannableStringBuilder ssb = new SpannableStringBuilder(title);
					ssb.setSpan(font_gray, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			map.put("tvTrackTitle", ssb);
	    		}else 
	    		{
	    			map.put("tvTrackTitle", pi.getTitle());
	    			map.put("ivPlayState", "gone");
	    		}
	            map.put("ivMoreImg", new MoreClickListener(pi));
	            // Right type 1 and 2 show their icons; any other value hides the icon.
	            if(pi.getRightType() ==1){
	            	map.put("rightType", R.drawable.rigth_self);
	            }else if(pi.getRightType() ==2){
	            	map.put("rightType", R.drawable.rigth_copy);
	            }else {
	            	map.put("rightType", "gone");
				}
	            map.put("downloadPermission", pi.getDownPermission());
	            trackIdList.add(pi.getTrackId());
	            map.put("object", pi);
	  
	            mData.add(map);
	            index++;
	        }
	        
	        simpleAdapter = new ShareDialogAdapter(PrivatePersonalRadioDetailActivity.this,
	            mData,//数据源   
	            R.layout.private_personalradiodetail_playlistitem,//显示布局
	            new String[] { "ivPlayState","tvTrackNo", "tvTrackTitle", "tvTrackCreator","ivMoreImg","rightType"},  
	            new int[] { R.id.iv_play_states, R.id.tvTrackNo, R.id.tvTrackTitle, R.id.tvTrackCreator,R.id.ivMoreImg,R.id.ivRightType},
	            R.layout.private_personalradiodetail_playlistitem
	        );
	        
	        // The footer goes back to the NEXT_PAGE label before the adapter is set; getRadioList
	        // may later switch it to the last-page label.
	        initNextPageView(NEXT_PAGE);
	        songListView.setAdapter(simpleAdapter);
	        ViewGroup.LayoutParams param = songListView.getLayoutParams();
	        int itemhight = 0;
	        int devideHeight = 0;
	        // The list is made tall enough for all rows plus one: 50 rows measured at 60 px with 1
	        // px dividers give 60 × 51 + 1 × 51 = 3111 px. An empty adapter gives height 0.
	        if(simpleAdapter.getCount()>0)
	        {
	        	View listItem = simpleAdapter.getView(0,null, songListView);
		        listItem.measure(0, 0);
		        itemhight = listItem.getMeasuredHeight();
		        devideHeight = songListView.getDividerHeight()*(simpleAdapter.getCount()+1);
	        }
	        
	        param.height = itemhight*(simpleAdapter.getCount()+1) + devideHeight;
	        // After paging, the list jumps to the first appended row; on the first load the title
	        // view is selected instead.
	        if(currentPosition >0){
            	songListView.setSelection(currentPosition);
            }else {
				radioTitle.setSelected(true);
			}
	        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,
	                    long id) 
	            {
	            	playMusic(position); 
	            }
	
	        });  
	        findViewById(R.id.llRadioInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.loadDataProgressBar).setVisibility(View.GONE);
			findViewById(R.id.tvErrorMsg).setVisibility(View.GONE);
	        // radio is non-null here because init either assigned it or replaced a null with an
	        // empty RadioInfo.
	        tv_hotNum.setText("人气("+radio.getPlaytimes()+")");
	        tv_follower.setText(radio.getTop()+"");
	        tv_egg.setText(radio.getDown()+"");
	        tv_comment.setText(radio.getComment()+"");
	        tv_level.setText("lv"+radio.getCreatorLevel());
	        tv_radioTitle.setText(radio.getTitle());
	        if(radio.isOnline())
			{
				iv_online.setVisibility(View.VISIBLE);
			}else {
				iv_online.setVisibility(View.GONE);
			}
			int vipValue = radio.getVipFlag();
			// Same range rule as the visitor grid: 1 to 5 pick an icon, anything else hides the
			// flag.
			if(vipValue >0 && vipValue <6)
			{
				iv_vflag.setImageResource(2130837968 + vipValue - 1);//vip等级图标资源
			}else {
				iv_vflag.setVisibility(View.GONE);
			}
	        //显示频道评论
	        if(radio !=null){
	        	showVoiceComment();
	        }
	  
	        // A non-empty intro is shown in the expanded bubble for 10 s and then collapses back
	        // to the icon.
	        if(radio != null && radio.getInfo() !=null && radio.getInfo().length() >0)
			{
				resizeShowComment();
				ll_comment_pic.setVisibility(View.VISIBLE);
				tv_showComment.setText( radio.getInfo());
				ll_comment.setVisibility(View.VISIBLE);
				ll_comment_pic.setVisibility(View.GONE);
				//延迟10秒后隐藏
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ll_comment_pic.setVisibility(View.VISIBLE);
						ll_comment.setVisibility(View.GONE);
					}
				},10000);
			}
	        // The story icon is shown only when the annotation is non-empty; nothing here hides it
	        // again.
	        if(radio.getAnnotation() !=null&&radio.getAnnotation().length()>0){
            	iv_story_content.setVisibility(View.VISIBLE);
            }
	        
	       
	    	}catch (Exception e) {
	    		LogUtil.e(getClass().getName(), "",  e);
			}
	    	
	    }
};

/**
 * Selects the clicked position in playList, restarts the engine on this radio and opens
 * PlayerActivity; nothing plays when radio is null.
 */
public void playMusic(int position)
{
	try{
		playList.select(position);
        if(radio !=null ){
        	radio.setType(radioType);
        	iMusicApplication.getInstance().getPlayerEngineInterface().stop();
        	iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
			iMusicApplication.getInstance().getPlayerEngineInterface().play();
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.setClass(PrivatePersonalRadioDetailActivity.this,PlayerActivity.class);   		
			PrivatePersonalRadioDetailActivity.this.startActivity(intent);
        }
	}catch(Exception e){
		LogUtil.e(getClass().getName(), "",  e);
	}

}

Runnable showRadioInfo= new Runnable() {
    
    @Override
    public void run() {
        try{
            Toast.makeText(PrivatePersonalRadioDetailActivity.this, setFavTip, Toast.LENGTH_SHORT).show();
        }catch (Exception e) {
            LogUtil.e("","", e);
        }
    }
};

/**
 * Shows Msg as a toast when it is non-empty.
 */
Runnable mShowMessage = new Runnable() {
    @Override
    public void run() 
    {
        try{
			if(Msg!=null && Msg.length()>0)
				Toast.makeText(PrivatePersonalRadioDetailActivity.this, Msg, Toast.LENGTH_SHORT).show();
		} catch(Exception e){
			LogUtil.e("","", e);
		}
    }
};

String Msg;

/**
 * Throws an egg. The checks run in order: radio loaded, network present, eggs left, channel not
 * private. The worker thread starts the animation at once, then actionFeedback returns fields
 * where index 0 and 1 are the top and down counts, 6 the eggs left and 3 the message shown in the
 * bubble.
 */
private View.OnClickListener eggListener = new View.OnClickListener() {
	public void onClick(View v) {
		if(radioId == 0  || radio == null)
		{
			Toast.makeText(PrivatePersonalRadioDetailActivity.this, "获取频道详情失败...", Toast.LENGTH_SHORT).show();
		} else 
		{
			if(iMusicApplication.getInstance().getNetworkStatus() == 0)
			{
				Toast.makeText(PrivatePersonalRadioDetailActivity.this, "没有检测到网络连接，请稍候再试", Toast.LENGTH_SHORT).show();
			} else if(iMusicApplication.getInstance().getUser_2().getEggs() == 0)
			{
				ToastUtil.showMessage(PrivatePersonalRadioDetailActivity.this, " 你今天已经砸了鸡蛋，请明天再砸!", Toast.LENGTH_SHORT);
			}
			else if(radio !=null && radio.getPermission() == 9) // 9私密频道
			{
				ToastUtil.showMessage(PrivatePersonalRadioDetailActivity.this, "私密频道不能砸蛋!", Toast.LENGTH_SHORT);
			} else 
			{
				errorMsg = "";
				new Thread()
				{
					public void run() 
					{
						try{
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									sendEgg();
								}
							});
							int userId = iMusicApplication.getInstance().getUserId();
							// This local shadows the static action field; the call uses 2.
							int action = 2;
							String[] ret = iMusicApplication.getInstance().getPersonalRadioApi().actionFeedback(userId, radioId, action, 0, 0);
							if(ret !=null && ret.length > 0)
							{
								radio.setTop(Integer.valueOf(ret[0]));
								radio.setDown(Integer.valueOf(ret[1]));
								iMusicApplication.getInstance().getUser_2().setEggs(Integer.valueOf(ret[6]));
							}
							Msg = ret[3];
							mHandler.post(mRefreshTopDownNum);
							// Broadcast so other screens, and this one's receiver, take up the new
							// counts.
							Intent in = new Intent("and_music_to_radio");
							in.putExtra("radioId", radio.getRadioId());
							in.putExtra("top", radio.getTop());
							in.putExtra("down", radio.getDown());
							sendBroadcast(in);
						} catch (iMusicException e){
							errorMsg = e.getDesc();
							mHandler.post(errorRunnable);
						} catch (IOException e) {
							errorMsg = "你的网络不给力";
							mHandler.post(errorRunnable);
						} catch (Exception e) {
							LogUtil.e("","", e);
						}
					};
				}.start();
			}
		}
	}
};

public Runnable errorRunnable = new Runnable(){

    @Override
    public void run() {
        Toast.makeText(PrivatePersonalRadioDetailActivity.this, "失败:"+errorMsg,Toast.LENGTH_SHORT).show();
    }     
};
private String errorMsg;

/**
 * Opens the story view with the radio's fields; the icon becomes visible only in
 * setAdapterRunnable, after radio is set.
 */
private View.OnClickListener storycontentListener = new View.OnClickListener() {
	public void onClick(View v) {
		Intent in = new Intent();
		in.putExtra("radioTitle", radio.getTitle());
		in.putExtra("creator", radio.getCreatorName());
		in.putExtra("creatorImgage", radio.getCreatorImage());
		in.putExtra("anotation", radio.getAnnotation());
		in.putExtra("sex", radio.getCreatorGender());
		in.setClass(PrivatePersonalRadioDetailActivity.this, StoryActivity.class);
		startActivity(in);
	}
};

/**
 * Opens the comment page for a published channel; the appended value names send_comment, an action
 * bcReceiver handles by refreshing the counts.
 */
private View.OnClickListener commentListener = new View.OnClickListener() {
	public void onClick(View v) {
		try {
			if(radioId != 0)
			{
				 Intent intent = new Intent();
				 intent.setClass(PrivatePersonalRadioDetailActivity.this, PrivateWebviewActivity.class);
				 intent.putExtra("title", "频道评论");
				 intent.putExtra("url", radio.getCommentUrl() + "&intent="+ "send_comment");
				 startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.e("","", e);
		}
		
	}
};

/**
 * Set by followerListener and read later in its dialog's confirm callback.
 */
int sendType = 0;
/**
 * Sends a flower on a worker thread; isUseScore goes as the last argument of actionFeedback and
 * animation decides whether sendFollower plays first. In the result, index 0 and 1 are top and
 * down, 4 the points, 5 the flowers and 3 the message.
 */
public void sendFollowerToServer(final int isUseScore, final boolean animation)
{
	new Thread()
	{
		public void run() 
		{
			try{
				if(animation)
				{
					PrivatePersonalRadioDetailActivity.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							sendFollower();
						}
					});
				}
				errorMsg = "";
				int userId = iMusicApplication.getInstance().getUserId();
				int action = 1;
				String[] ret  =  iMusicApplication.getInstance().getPersonalRadioApi().actionFeedback(userId, radioId, action, 0, isUseScore);
				if(ret !=null && ret.length > 0)
				{
					radio.setTop(Integer.valueOf(ret[0]));
					radio.setDown(Integer.valueOf(ret[1]));
					iMusicApplication.getInstance().getUser_2().setMoney(Integer.valueOf(ret[4]));
					iMusicApplication.getInstance().getUser_2().setFlowers(Integer.valueOf(ret[5]));
				}
				Msg = ret[3];
				mHandler.post(mRefreshTopDownNum);
				
				Intent in = new Intent("and_music_to_radio");
				in.putExtra("radioId", radio.getRadioId());
				in.putExtra("top", radio.getTop());
				in.putExtra("down", radio.getDown());
				sendBroadcast(in);
				// Also tells other screens to reload the user's score, since the server may have
				// changed points and flowers.
				sendBroadcast(new Intent("refresh_user_score"));
				
			} catch (iMusicException e){
				errorMsg = e.getDesc();
				mHandler.post(errorRunnable);
			} catch (IOException e) {
				errorMsg = "你的网络不给力";
				mHandler.post(errorRunnable);
				
			} catch (Exception e) {
				LogUtil.e("","", e);
			}
		};
	}.start();
}

/**
 * Shows the server's message in the bubble for 3 s at the base position (dropping any long-intro
 * lift), updates both counts and broadcasts send_follower. An empty Msg changes nothing.
 */
Runnable mRefreshTopDownNum = new Runnable() {
    @Override
    public void run() 
    {
        try{
			if(Msg!=null && Msg.length()>0)
			{
			    RelativeLayout.LayoutParams c_layoutParam=(RelativeLayout.LayoutParams)ll_comment.getLayoutParams();
			    c_layoutParam.topMargin = comment_layoutParam.topMargin ;
				c_layoutParam.leftMargin = comment_layoutParam.leftMargin +ll_creatorImage_leftMargin;
				ll_comment.setLayoutParams(c_layoutParam);
				ll_comment.setVisibility(View.VISIBLE);
				ll_comment_pic.setVisibility(View.GONE);
				tv_showComment.setText( Msg);
				//延迟3秒后隐藏
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ll_comment_pic.setVisibility(View.VISIBLE);
						ll_comment.setVisibility(View.GONE);
					}
				},3000);
				tv_egg.setText(radio.getDown()+"");
				tv_follower.setText(radio.getTop()+"");
				sendBroadcast(new Intent("send_follower"));
			}
    	} catch (Exception e) {
			LogUtil.e("","", e);
		}

    }
    
};

Runnable RemoveSuccess = new Runnable() {
    @Override
    public void run() {
        try{
            Toast.makeText(PrivatePersonalRadioDetailActivity.this, "删除成功", Toast.LENGTH_LONG).show();
            finish();
        } catch(Exception e){
        }
    }
};

/**
 * Clears the application's temporary radio and edit playlist after the success toast.
 */
Runnable mPublicSuccess = new Runnable() {
    @Override
    public void run() {
        try{
            Toast.makeText(PrivatePersonalRadioDetailActivity.this, "发布成功", Toast.LENGTH_LONG).show();
            iMusicApplication.getInstance().setTempRadioInfo(null);
            iMusicApplication.getInstance().setEditChannelPlayList(null);
        } catch(Exception e){
            LogUtil.e("","", e);
        }
    }
};

/**
 * Shows errMsg, set by the favorite threads before posting this.
 */
Runnable mPublishFailed = new Runnable() {
    @Override
    public void run() {
        try{
            Toast.makeText(PrivatePersonalRadioDetailActivity.this, "失败: "+errMsg,Toast.LENGTH_LONG).show();
            
        } catch(Exception e){
            LogUtil.e("","", e);
        }
    }
};


Runnable dataSetChangeRunnable = new Runnable() {
    
    @Override
    public void run() {
        try{
            if(simpleAdapter !=null)
                simpleAdapter.notifyDataSetChanged();
        } catch(Exception e){
            LogUtil.e("","", e);
        }
    }
};

private String errMsg;

/**
 * Row menu with three choices: play the item, download it or add it to a radio. Play finds the
 * item's position in playList and calls playMusic.
 */
private void operatorSelectDialog(final PlayListItem item)
{
    operator = new String[] {"播放", "下载", "收录"};  
    new AlertDialog.Builder(this).setTitle("请选择操作").setItems(operator, new DialogInterface.OnClickListener() 
	{  
	    @Override
		public void onClick(DialogInterface dialog, int which) 
		{
	    	switch (which)
	    	{
	    		case 0:
	    		{
			    	int pos = playList.indexOf(item);
			    	playMusic(pos);
			    	break;
	    		}
	    		case 1: 
	    		{//下载	
	                	try{
	                	if(item !=null){
	                	// A favorite marked downloaded whose file still exists is not downloaded
	                	// again; download permission 1 blocks it; a track already in the instant
	                	// queue, matched by track id, is reported and skipped.
	                	PlayListItem pl = iMusicApplication.getInstance().getDatabaseInterface().queryFromFavorites(item.getTrackId());
	                     if(pl !=null && pl.isDownloaded() && pl.isFileExists())
	                     {
	                         Toast.makeText(PrivatePersonalRadioDetailActivity.this, "《"+item.getTitle()+"》"+"已下载过了,无须下载.",Toast.LENGTH_SHORT).show();
	                     }else if(item.getDownPermission() ==1)
	                     {
	                         Toast.makeText(PrivatePersonalRadioDetailActivity.this, "《"+item.getTitle()+"》"+"被用户设置了不允许下载",Toast.LENGTH_SHORT).show();
	                     }else
	                     {
	                         List<DownloadJob2> downloadList = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
	                         
	                         for (DownloadJob2 dj : downloadList) 
	                         {
	                             if(dj.getPlayListItem().getTrackId() == item.getTrackId())
	                             {
	                                 Toast.makeText(PrivatePersonalRadioDetailActivity.this, "《"+item.getTitle()+"》"+"已在下载队列", Toast.LENGTH_SHORT).show();
	                                 return;
	                             }
	                         }
	
	                         AlertDialog.Builder  builder = new AlertDialog.Builder(PrivatePersonalRadioDetailActivity.this);
	                         builder.setTitle("操作提示").setMessage("是否确认下载歌曲\""+item.getTitle()+"\"？");
	                         builder.setIcon(android.R.drawable.ic_dialog_info);
	                         builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int which) {
	                        	   try {
	                        		   // Permission is checked again at confirm time before the
	                        		   // item is queued and the download status refreshed.
	                        		   if(item.getDownPermission() ==1)
	                        		   {
	                        		    Toast.makeText(PrivatePersonalRadioDetailActivity.this,"该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
	                        		   } else
	                        		   {
	                        			   Toast.makeText(PrivatePersonalRadioDetailActivity.this, "已经加入下载队列",Toast.LENGTH_SHORT).show();
	                        			   iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(item);
	                        			   iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
	                        		   }
	                        	   }catch (Exception e) {
	                        		   e.printStackTrace();
	                        	   }
	                        		   
	                           }
	                         });
	                         builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                           }
	                         });
	                         builder.show();
	                         
	                     }
	
	                	}
	                }catch(Exception e){
	                   
	                }
	               break;
	    		}
	    		case 2: 
	    		{//收录
	                 try {
	                	iMusicApplication.getInstance().addMusic2Radio(PrivatePersonalRadioDetailActivity.this,item);
					} catch (Exception e) {
					}	
	    		}
	    	}
	    }  
	}).show();
}

private Drawable eggDrawable = null;
private Drawable followerDrawable = null;
private AnimationDrawable animationDrawable = null;
/**
 * Puts the egg frame animation on the overlay image, slides it in with the shared push-in
 * animation and, when that ends, comtinueChange plays the frames. The drawable and the animation
 * are loaded once and reused.
 */
public void sendEgg()
{
	try {
		try {
			if(eggDrawable==null)
			eggDrawable = this.getResources().getDrawable(com.fenberen.R.anim.eggs_breaking);
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		if(eggDrawable==null)
		return;
		iv_moveImages.setBackgroundDrawable(eggDrawable);
		iv_moveImages.setVisibility(View.VISIBLE);
		if(iv_push_in_ans == null)
		iv_push_in_ans = AnimationUtils.loadAnimation(this, R.anim.follower_push_in);
		iv_moveImages.setAnimation(iv_push_in_ans);
		iv_moveImages.startAnimation(iv_push_in_ans);
		// The listener on the shared push-in animation is replaced on every call, so only the
		// latest egg or flower call's listener fires.
		iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				comtinueChange();
			}
		});
	}catch (Exception e) {
		e.printStackTrace();
	}catch (OutOfMemoryError e) {
		LogUtil.e("","",e);
	}
}

/**
 * Same as sendEgg with the flower frames, except the listener is set before the animation starts.
 */
public void sendFollower()
{
	try {
		try {
			if(followerDrawable==null)
			followerDrawable = this.getResources().getDrawable(com.fenberen.R.anim.follower_breaking);
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		if(followerDrawable==null)
		return;
		iv_moveImages.setBackgroundDrawable(followerDrawable);
		iv_moveImages.setVisibility(View.VISIBLE);
		if(iv_push_in_ans == null)
		iv_push_in_ans = AnimationUtils.loadAnimation(this, R.anim.follower_push_in);
		iv_moveImages.setAnimation(iv_push_in_ans);
		iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				comtinueChange();
			}
		});
		iv_moveImages.startAnimation(iv_push_in_ans);
	}catch (Exception e) {
		e.printStackTrace();
	}catch (OutOfMemoryError e) {
		LogUtil.e("","",e);
	}
}

/**
 * Plays the overlay's frame animation once and hides the overlay after the sum of its frame
 * durations, e.g. 8 frames of 100 ms give 800 ms. It also stamps beforeClickTime for
 * sendBtnClickable. A background that is not frame-based hides the overlay at once or, through the
 * catch, on cast failure.
 */
public void comtinueChange()
{
	try {
		animationDrawable = null;
		beforeClickTime = System.currentTimeMillis();
		
		animationDrawable = (AnimationDrawable) iv_moveImages.getBackground();  
		if(animationDrawable !=null)
		{
		  animationDrawable.setOneShot(true);
		  //累加各帧时长，动画播完后隐藏
		  int tempDuration = 0;  
		  for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++)  
		  {  
			  tempDuration = tempDuration + animationDrawable.getDuration(i);  
		  }
		  final int tempTime = tempDuration;  
		  mHandler.postDelayed(new Runnable(){  
		    @Override  
		    public void run(){
		    	 if (animationDrawable != null){
		    		 animationDrawable.setCallback(null);
		         }
		         animationDrawable = null; 
		    	 iv_moveImages.clearAnimation();
		    	 iv_moveImages.setVisibility(View.GONE);
		    	 System.gc();
		    }  
		  }, tempTime); 
		  
		  animationDrawable.start();
		}else
		{
			iv_moveImages.setVisibility(View.GONE);
		}
		
	}catch (Exception e) {
		if (animationDrawable != null)
		{
			animationDrawable.stop();
			animationDrawable.setCallback(null);
		}
		iv_moveImages.clearAnimation();
		iv_moveImages.setVisibility(View.GONE);
		e.printStackTrace();
	}
}

// 如果需要换图
public void selectRadioImageSwitcher() {
	try {
		// Shows the current slot: a placeholder id or a downloaded bitmap. A bitmap in a one-slot
		// gallery turns off the animations and cancels the timer, as there is nothing to cycle; a
		// lone placeholder keeps ticking until its bitmap arrives.
		Object obj =radioImageMap.get(imgSwither_index);
		if(obj instanceof Integer)
		{
			try {
				radioImgSwitcher.setImageResource(((Integer)obj).intValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(obj instanceof Bitmap)
		{
			try {
				radioImgSwitcher.setImageDrawable(new BitmapDrawable(((Bitmap)obj)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(radioImageMap.size() == 1)
			{
				radioImgSwitcher.setInAnimation(null);
				radioImgSwitcher.setOutAnimation(null);
				if (raidoImageTimer != null)
				{
					raidoImageTimer.cancel();
				}
				return;
			}
			
		}
		// Slots 1 to 4 use the animation at their own index; slot 0 and slots 5 and above take a
		// random one, when any are loaded.
		if (imgSwither_index < 5 && imgSwither_index > 0) {
			radioImgSwitcher.setInAnimation(animations.get(imgSwither_index));
		} else if(animations.size()>0) {
			Random r = new Random();
			int ans_index = r.nextInt(animations.size());
			radioImgSwitcher.setInAnimation(animations.get(ans_index)); // 随机获取入场时动画
		}
		if(push_out_ans !=null)
		{
			radioImgSwitcher.setOutAnimation(push_out_ans);
		}
		
		changePageDot(imgSwither_index);
		// Wraps after the last slot: with 3 slots the order is 0, 1, 2, 0.
		if (imgSwither_index >= radioImageMap.size()-1) {
			imgSwither_index =0;
		} else {
			imgSwither_index++;
		}
	}catch (Exception e) {
		e.printStackTrace();
	} catch (OutOfMemoryError e)
	{
		e.printStackTrace();
	}
}

private Animation iv_push_in_ans;
private Animation iv_push_out_ans;
/**
 * True once more than 10 s have passed since the last comtinueChange; beforeClickTime starts at 0,
 * so it is true before any animation.
 */
public boolean sendBtnClickable() {
	return ((System.currentTimeMillis() - beforeClickTime) > 10000 )? true : false;
}
private long beforeClickTime;
private String[] operator;
private IWXAPI api;

/**
 * Offers two share targets: the WX API, used only when its app is installed, or a plain-text
 * ACTION_SEND chooser whose text holds the creator name, channel title and a listen link carrying
 * radioId.
 */
public void onClickShare(View target)
{
	try {
		MMAlert.showAlert(PrivatePersonalRadioDetailActivity.this, "分享", new String[]{"分享到微信","分享到其他"}, null, new MMAlert.OnAlertSelectId()
		{
			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				case 0: {
					api = WXAPIFactory.createWXAPI(PrivatePersonalRadioDetailActivity.this, "YOUR_WX_APP_ID");
					api.registerApp("YOUR_WX_APP_ID");
					if(api.isWXAppInstalled())
					{
						ShareUtil.shareToWX(PrivatePersonalRadioDetailActivity.this, api,radio,2); 
					}else
					{
                        Toast.makeText(getApplicationContext(), "亲，您还没安装微信，暂不能分享", Toast.LENGTH_SHORT).show();
                    }
					break;
				}
				case 1: {
					String songurl = "http://www.music.example/ting/?radioid="+radioId;
						String songStr = " 马上试听: " + songurl;
						String shareContent = "正在使用\" @示例电台 \"客户端收听" + radio.getCreatorName() + "创建的频道《" + radio.getTitle()
								+ "》 " + songStr;
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
						startActivity(Intent.createChooser(shareIntent, PrivatePersonalRadioDetailActivity.this.getTitle()));
					break;
				}
				default:
					break;
				}
				}
		});
	}catch (Exception e) {
		LogUtil.e(getClass().getName(), "", e);
	}catch (OutOfMemoryError e) {
		LogUtil.e(getClass().getName(), "", e);
	}
}

private ImageView iv_moveImages;

@Override
public void onClickToPlayerBtn(View view) {
	super.onClickToPlayerBtn(view);
}

/**
 * Walks engine, radio, playlist and selected track, returning 0 when any of them is missing.
 */
public int getCurrentPlayListTrackId()
{
    
    int currentPlayListTrackId = 0;
    if(iMusicApplication.getInstance().getPlayerEngineInterface() !=null && iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo()!=null)
    {
       if(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList() !=null)
       {
           if(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack()!=null)
           {
               currentPlayListTrackId =  iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack().getTrackId();
           }
       }
    }

    return currentPlayListTrackId;
}

/**
 * Loads a new frame animation on every call, so each highlighted row gets its own instance;
 * returns null when loading or the cast fails.
 */
public AnimationDrawable getPlayingStateDrawable()
{
    AnimationDrawable drawable = null;
    try
    {
        drawable = (AnimationDrawable) getResources().getDrawable(R.anim.playing_state);
    } catch (Exception e)
    {
        e.printStackTrace();
    }
    return drawable;
}
}
