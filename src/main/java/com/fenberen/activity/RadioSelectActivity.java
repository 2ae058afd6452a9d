/*
 * Shows a grid of radio stations for the type named by the launching intent and starts playback of
 * the station the user picks. onCreate fetches the list on a worker thread, and its finally block
 * posts progBarRunnable and then mInit to the main-thread handler. init builds one map per
 * station, binds the adapter, then starts a second thread that fills each map with a cover image
 * through putImage. Clicking an item either opens PlayListActivity for type 3 stations or loads
 * the station info and opens PlayerActivity. The image thread, putImage and onDestroy share mData,
 * radio and mDestroyed, and putImage and onDestroy lock on the activity.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RadioSelectActivity extends NewCommonActivity {

    /**
     * With this at zero, the loop in onCreate runs no times and reusableButtonInfo is an empty
     * array.
     */
    private static int INT_COMMENDBUTTONCOUNT = 0;
    // 推荐按钮显示的文本
    private static String[] STRARRAY_COMMENDBUTTONDESCS = {};
    // 推荐按钮点击响应函数
    private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {};
    /**
     * Static, so the title taken from one launching intent stays in place for later instances
     * until a new intent overwrites it.
     */
    private static String STRING_NAVIGATIONLABEL = "电台列表";

    private LinearLayout errMsg;
    private GridView gridView;
    private ProgressBar progressBar;
    private ShareDialogAdapter simpleAdapter;
    private ArrayList<HashMap<String, Object>> mData;
    private ArrayList<RadioInfo> radio;
    private int radioType = 0;
    private Handler mHandler = new Handler();
    /**
     * Read without a lock by the image thread's loop condition; set inside the synchronized block
     * of onDestroy so that putImage, which holds the same lock, sees it before storing any bitmap.
     */
    private volatile boolean mDestroyed = false;
    /**
     * Sized once, when the instance is created, from the static count.
     */
    private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

    private AdapterView.OnItemClickListener itemClickListner = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // A status of 0 is treated as having no connection, and only a toast is posted.
            if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
                mHandler.post(mNoNetworkMessage);
            } else {
                try {
                    HashMap<String, Object> item = (HashMap<String, Object>) simpleAdapter
                            .getItem(position);
                    RadioInfo radio = (RadioInfo) item.get("object");
                    // Type 3 stations open a playlist screen instead of playing. The ids are
                    // appended to an empty string, so they travel as string extras.
                    if (radio != null && radio.getType()==3) {
                    	Intent intent = new Intent();
                        intent.setClass(RadioSelectActivity.this, PlayListActivity.class);
                        intent.putExtra("title", radio.getTitle());
						intent.putExtra("radioId", radio.getRadioId()+"");
						intent.putExtra("radioType", radioType+"");
                        RadioSelectActivity.this.startActivity(intent);
                        RadioSelectActivity.this.overridePendingTransition(0, 0);
                        return;
                    }
                	if (radio != null) {
                		final int radioId = radio.getRadioId();
                		// queryRadioInfo can throw IOException, so it runs on its own thread.
                		// Playback and the switch to the player screen follow only when it returns
                		// info.
                		new Thread()
                		{
                			public void run()
                			{
                				try
                				{
                					RadioInfo mInfo;
                					mInfo = iMusicApplication.getInstance().getRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(),
                							radioId);
                    				if(mInfo!=null)
                    				{

                                        // The current playback is stopped before the new station
                                        // is opened and played, in that order.
                                        iMusicApplication.getInstance().getPlayerEngineInterface().stop();
                                        iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mInfo);
                					    iMusicApplication.getInstance().getPlayerEngineInterface().play();
                    					
                                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                        // PlayerActivity forward and closes the screens above it,
                                        // instead of stacking a second player.
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.setClass(RadioSelectActivity.this, PlayerActivity.class);
                                        startActivity(intent);
                    				}
                    				else
                    				{
                    					iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
                    				}
                				}catch(IOException e){
                        			// Any failure, like a missing radio info, is reported to
                        			// the user as a network failure.
                        			iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
                        		} catch (Exception e) {
                                    // Here this is the anonymous Thread, so its class name is what
                                    // gets logged.
                                    LogUtil.e(this.getClass().getName(), "", e);
                                    iMusicApplication.getInstance().informNetworkFail("network_fail_simple");
                                }
                			}
                		}.start();
                		// Runs on the main thread right after the worker starts, so the buffering
                		// indicator shows while the query is still running.
                		iMusicApplication.getInstance().showBuffProgressBar();
                	}
                   
                }  catch (Exception e) {
                    LogUtil.e(this.getClass().getName(), "", e);
                }
            }
        }
    };

    /**
     * Posted by putImage after each image is stored, so the grid redraws as covers arrive.
     */
    Runnable refresh = new Runnable() {
        public void run() {
            try {
                simpleAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }
    };

    /**
     * Runs init on the main thread once the list fetch has finished, whatever its outcome.
     */
    Runnable mInit = new Runnable() {
        public void run() {
            init();

        }
    };

    Runnable mNoNetworkMessage = new Runnable() {

        public void run() {
            try {
                Toast.makeText(RadioSelectActivity.this, "没有网络连接", Toast.LENGTH_LONG)
                .show();
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
            
        }
    };
    
    Runnable progBarRunnable = new Runnable() {

        public void run() {
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }
    };
    
    Runnable showErrMsg = new Runnable() {

        public void run() {
            try {
                gridView.setVisibility(View.GONE);
                errMsg.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }
    };

    /**
     * super.onCreate receives a bundle built here with the navigation label, button count and
     * button infos, not savedInstanceState.
     */
    public void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.common_activity);
        Intent intent = getIntent();
        if (intent == null) {
            radioType = 0;
        } else {
            try {
                // A missing or non-numeric extra makes valueOf throw, so radioType falls back to
                // 0. In that case the title line is skipped and the previous static label stays.
                // Extra "2" gives type 2.
                radioType = Integer.valueOf(intent.getStringExtra("radioType"));
                STRING_NAVIGATIONLABEL= intent.getStringExtra("radioTitle");
            } catch (Exception e) {
                radioType = 0;
            }
        }

        for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
            ReusableButtonInfo rbi = new ReusableButtonInfo();
            rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
            // 设置推广位文本
            rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
            // 设置推广位点击时响应函数
            rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
            reusableButtonInfo[i] = rbi;
        }

        Bundle bundle = new Bundle();
        bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
        bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
        bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
        super.onCreate(bundle, this, R.layout.radioselectactivity);

        gridView = (GridView) this.findViewById(R.id.radioselectgrid);
        errMsg = (LinearLayout) this.findViewById(R.id.ll_networdError);
        progressBar = (ProgressBar) this.findViewById(R.id.loadDataProgressBar);
        
        errMsg.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        
        // Posts go to mHandler, which was created with the activity, so every UI change from this
        // thread runs on the main thread.
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    radio = iMusicApplication
                            .getInstance()
                            .getRadioApi()
                            .queryRadioList(
                                    iMusicApplication.getInstance().getUserId(),
                                    radioType, 1, 50);

                   
                    // Both a null list and an empty list swap the grid for the error panel.
                    if (radio == null || radio.size() == 0) {
                        mHandler.post(showErrMsg);
                    }
                } catch(iMusicException e){
	               	 mHandler.post(showErrMsg);
                }catch (IOException e) {
                    mHandler.post(showErrMsg);
                } catch (Exception e) {
                    mHandler.post(showErrMsg);
                    LogUtil.e(this.getClass().getName(), "", e);
                } finally {
                    
                    // The progress bar is hidden first and init then runs. init returns at once
                    // when the list is null or empty.
                    mHandler.post(progBarRunnable);
                    mHandler.post(mInit);
                }
            }

        };
        th.start();
        // The activity is added to the shared list only once, which keeps the size check in
        // onKeyDown accurate.
        if (!ScreenManager.getActivities().contains(this)) {
        	ScreenManager.getActivities().add(this);
        }
    }
    
    /**
     * The back key closes this screen without an animation only while more than one activity is
     * tracked. Otherwise the default handling applies. The test reads the key code from the event,
     * not from the parameter.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
        		&& ScreenManager.getScreenManager().getActivities().size() > 1) {
        	ScreenManager.getScreenManager().getActivities().remove(this);
        	finish();
        	overridePendingTransition(0, 0);
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Setting the flag under the putImage lock means that any image delivered after this point is
     * recycled by putImage instead of being stored. Bitmaps already stored are recycled here, and
     * stored Drawables have their callbacks cleared.
     */
    public void onDestroy() {
    	synchronized (this) {
    	mDestroyed = true;
    	try {

            if (mData != null && mData.size() > 0) {
                for (int i = 0; i < mData.size(); i ++) {
                    
                    if (mData.get(i).get("ivRadioImage") instanceof Bitmap) {
                        Bitmap bm = (Bitmap) mData.get(i).get("ivRadioImage");
                        bm.recycle();
                    } else if (mData.get(i).get("ivRadioImage") instanceof Drawable){
                        ((Drawable)mData.get(i).get("ivRadioImage")).setCallback(null);
                    }
                    
                }
            }
        } catch (Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }
    	}
        super.onDestroy();
    }

    /**
     * After destruction the bitmap is recycled and dropped, so nothing new reaches the cleared
     * maps. Otherwise it is stored under the key the adapter binds to the image view, which can be
     * null when decoding failed, and a redraw is posted.
     */
    private synchronized void putImage(HashMap<String, Object> item, Bitmap bm) {
        if (mDestroyed) {
            if (bm != null) {
                bm.recycle();
            }
            return;
        }
        item.put("ivRadioImage", bm);
        mHandler.post(refresh);
    }

    /**
     * Runs on the main thread through mInit. The early return also skips starting the image
     * thread.
     */
    private void init() {
        try {
            if (radio == null||radio.size()==0) {
                return;
            }
            mData = new ArrayList<HashMap<String, Object>>();
            ArrayList<Integer> flags = new ArrayList<Integer>();
            // Maps and new flags are built in list order, so index i names the same station in
            // radio, mData, flags and the adapter.
            for (int i = 0; i < radio.size(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("tvRadioTitle", radio.get(i).getTitle());
                map.put("object", radio.get(i));
                flags.add(radio.get(i).getNewFlag());
                mData.add(map);
            }
            Integer[] newflag = flags.toArray(new Integer[0]);

            // Keys and view ids pair up by position: ivRadioImage to R.id.ivRadioImage,
            // tvRadioTitle to R.id.tvRadioTitle, newFlag to R.id.ivNewImg.
            simpleAdapter = new ShareDialogAdapter(
                    RadioSelectActivity.this,
                    mData, R.layout.radioselectitem, 
                    new String[] { "ivRadioImage",
                            "tvRadioTitle", "newFlag"}, new int[] {
                            R.id.ivRadioImage, R.id.tvRadioTitle,
                            R.id.ivNewImg }, R.layout.radioselectitem,newflag);

            gridView.setAdapter(simpleAdapter);
            // Each column is a quarter of the display width. A 720-pixel screen gives 180.
            gridView.setColumnWidth(iMusicApplication.getInstance().getDisplayWidth() / 4);
            gridView.setOnItemClickListener(itemClickListner);
        } catch(Exception e) {
            LogUtil.e(this.getClass().getName(), "", e);
        }

        // Loads covers one station at a time off the main thread. The loop stops early once
        // onDestroy sets mDestroyed.
        new Thread() {

            @Override
            public void run() {
                try 
                {
                	Bitmap bitMap = null;
                	String fileName;
                	String path;
                	boolean retVal;
                    for (int i = 0; i < radio.size() && !mDestroyed; i ++) {
                    	 // The item at position i belongs to radio.get(i) because init added the
                    	 // maps in the same order.
                    	 HashMap<String, Object> item = (HashMap<String, Object>) simpleAdapter
                                 .getItem(i);
                    	try
                    	{
                    		 if (radio.get(i).getSmallImageUrl()!=null&&radio.get(i).getSmallImageUrl().length() > 0) {
                                 
                                 bitMap = null;
                                 String url = radio.get(i).getSmallImageUrl();
                                 path = iMusicConstant.BASE_PATH + "Temp/";
                                 if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
                                     fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
                                     fileName = fileName.replaceAll(":|/", "");
                                 } else {
                                     fileName = url.substring(
                                             url.lastIndexOf("/") + 1)
                                             + iMusicConstant.TEMP_IMAGE_SUFFIX;
                                 }
                                 try
                                 {
                                	 File f = new File(path + fileName);
                                     // A cached file is used first. If it decodes to null it is
                                     // deleted, and bitMap stays null so that the download below
                                     // replaces it.
                                     if (f.exists()) {
                                         bitMap = ImageUtil.createRectImage(FileUtil.getLocalAlbumImg(path + fileName, 0));
                                         putImage(item, bitMap);
                                         if (bitMap == null) {
                                             f.delete();
                                         }
                                     }
                                 }catch(Exception e)
                                 {
                                	 LogUtil.e(this.getClass().getName(), "", e);
                                 }
                                 if (bitMap == null) {
                                     try
                                     {
                                         // Runs only when no usable cached image was found. A
                                         // false result deletes any file that was left behind.
                                         retVal = HttpRequest.downloadFile(path, fileName, url);
                                         if (retVal) {
                                             bitMap = ImageUtil.createRectImage(FileUtil.getLocalAlbumImg(path + fileName, 0));
                                             putImage(item, bitMap);
                                         }
                                         else
                                         {
                                        	File f = new File(path + fileName);
                                        	if(f.exists())
                                        		f.delete();
                                         }
                                     } catch (Exception e){
                                         // drop the partly downloaded file
                                         try {
                                             File f = new File(path + fileName);
                                             if (f.exists())
                                                 f.delete();
                                         } catch (Exception e2) {
                                             LogUtil.e(this.getClass().getName(), "", e2);
                                         }
                                    	 LogUtil.e(this.getClass().getName(), "", e);
                                     }
                                 }
                             } else {
                             	
                             	// Stations without an image URL get the bundled cd drawable as
                             	// their cover.
                             	bitMap = ImageUtil.createRectImage(BitmapFactory.decodeResource(getResources(), R.drawable.cd));
                             	putImage(item, bitMap);
                             }
                    	}
                    	catch (Exception e) {
                            LogUtil.e(this.getClass().getName(), "", e);
                        }
                    }
                   
                    return;
                }catch (Exception e) {
                    // stop loading images
                }
            }
        }.start();
    }
	
}
