/*
 * Builds a channel home screen with an advertisement gallery at the top, two featured radio slots
 * and a grid of the remaining radios. onCreate builds five reusable buttons for the parent class,
 * binds views, loads stored advertisement items and calls init, which fetches the radio list on a
 * worker thread or reuses the application's cached first page. Worker threads pass results back
 * through mHandler, either by posting runnables (showData, showError, mShowAdvs, showMessage) or
 * by sending messages (MAKE_DATA and gallery positions). advList, imgList, radioList and mData are
 * shared by these threads and by the click listeners. A broadcast receiver reloads advertisements
 * on request, and onDestroy stops the gallery timer and recycles the bitmaps held in mData and
 * advList.
 */
package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ssp.DomobAdView;

import com.fenberen.R;
import com.fenberen.component.AdvertiseAdapter;
import com.fenberen.component.DetailGallery;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.AdvItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class NewPersonalChannelActivity extends NewCommonActivity {
  /**
   * Message code for the grid rows that showData's worker thread builds; mHandler stores the list
   * in mData and calls displayData.
   */
  private static final int MAKE_DATA = 10;
  private static String STRING_NAVIGATIONLABEL = "推荐频道";
  /**
   * Sets both the size of reusableButtonInfo and the loop bound in onCreate, so each of the two
   * arrays below needs at least this many entries or onCreate throws
   * ArrayIndexOutOfBoundsException.
   */
  private static int INT_COMMENDBUTTONCOUNT = 5;
  private static String[] STRARRAY_COMMENDBUTTONDESCS = { "我的频道", "我的收藏", "最新", "人气", "热炒" };
  /**
   * Method names passed as strings to setOnClickInvokeMethod; entry i pairs with description i in
   * the array above, so both arrays must keep the same order.
   */
  private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = { "onClickSelfCreate", "onClickFavorites",
      "onClickLatests", "onClickPopularity", "onClickHot" };
  /**
   * Filled in onCreate and handed to the parent onCreate as a parcelable array under the key
   * "reusableButtonInfo".
   */
  private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
  private LinearLayout advLayout;
  private ArrayList<AdvItem> advList;
  private AdvertiseAdapter adv_sAdapter;
  private LinearLayout advsView;
  private DetailGallery gl_adver;
  private LinearLayout ll_page;
  /**
   * Set by refreshAdv just before initAdv, then read and reset by mShowAdvs, so only one rebuild
   * per refresh plays the out/in animation.
   */
  private boolean isRefresh = false;
  /**
   * Created as an instance field, so it binds to the thread that constructs the activity; what 1
   * carries a gallery position under "pos" from the auto-scroll timer, MAKE_DATA carries the grid
   * row list.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          int i = msg.getData().getInt("pos");
          gl_adver.setSelection(i);
          break;
        case MAKE_DATA:
          try {
            // Unchecked cast that relies on the sender in showData putting an ArrayList of maps in
            // obj; a failure here is only printed, leaving the grid empty.
            mData = (ArrayList<HashMap<String, Object>>) msg.obj;
            displayData();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        default:

          break;
      }
    }

  };

  /**
   * Reads the msg field when it runs, not when it is posted, so callers set msg first, as
   * OnPlayClickListenner does.
   */
  Runnable showMessage = new Runnable() {

    @Override
    public void run() {
      try {
        Toast.makeText(mContext, "失败: " + msg, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
        LogUtil.e("", "", e);
      }
    }
  };
  private ProgressBar progressBar;
  private GridView gridView;

  private RelativeLayout rlPic1, rlPic2;
  private ImageView ivPic1, ivPic2;
  private ImageView ivGender1, ivGender2;
  private ImageView ivOnline1, ivOnline2;
  private ImageView ivVflag1, ivVflag2;
  Context mContext;
  private TextView tvDistance1, tvDistance2, line11, line12, line13, line21, line22, line23;
  /**
   * Entries 0 and 1 fill the two featured slots and entries from index 2 onward feed the grid, so
   * grid position p maps to radioList index p + 2.
   */
  ArrayList<RadioInfo> radioList;

  /**
   * Created at most once by mShowAdvs and cancelled in onDestroy; activityDestroyed stops a later
   * rebuild from creating a new timer.
   */
  private Timer autoGallery = null;
  private boolean activityDestroyed = false;
  /**
   * Rows handed to AdvertiseAdapter, cleared and rebuilt on every mShowAdvs run; refreshAdv checks
   * whether the first row's "ResourId" is a View to tell if the gallery starts with a person card.
   */
  private ArrayList<HashMap<String, Object>> imgList = new ArrayList<HashMap<String, Object>>();

  /**
   * Rebuilds the gallery from advList on the main thread: action type 5 items become person cards
   * with four click listeners, others become image rows plus one page dot each. A null or empty
   * advList only clears advsView.
   */
  Runnable mShowAdvs = new Runnable() {

    public void run() {

      try {
        if (advList == null || advList.size() == 0) {
          advsView.removeAllViews();
          return;
        }

        int index = 0;
        imgList.clear();
        ll_page.removeAllViews();
        for (int i = 0; i < advList.size(); i++) {
          HashMap<String, Object> map = new HashMap<String, Object>();

          // Type 5 items carry fields that initAdv parsed from the pipe-separated target; a bare
          // View as "ResourId" marks the row as a person card for refreshAdv.
          if (advList.get(i).getActionType() == 5) {
            map.put("ResourId", new View(mContext));
            map.put("title", "在听:" + advList.get(i).getTitle());
            map.put("name", advList.get(i).getNickname());
            // Integer division by 1000: 2500 gives "2", 800 gives 0 and so "<1", 15,000,000 gives
            // 15000 and so ">9999", 1,000,000,000 or more gives "?". The "?" test has to come
            // before ">9999" or it would never match.
            String km = String.valueOf(advList.get(i).getDistance() / 1000);
            if (advList.get(i).getDistance() / 1000 < 1) {
              km = "<1";
            } else if (advList.get(i).getDistance() / 1000 >= 1000000) {
              km = "?";
            } else if (advList.get(i).getDistance() / 1000 > 9999) {
              km = ">9999";
            }
            map.put("distance", "距离你:" + km + "km");
            map.put("bm", advList.get(i).getBm());
            map.put("infoListener", new OnShowInfoClickListenner(advList.get(i)));
            map.put("shakeListener", new OnShakeClickListenner());
            map.put("playListener", new OnPlayClickListenner(advList.get(i).getTrackId(), advList.get(i).getTitle()));
            map.put("messageListener", new OnMessageClickListenner(advList.get(i)));
            map.put("userId", advList.get(i).getUserId());
            imgList.add(map);
          } else {
            map.put("ResourId", advList.get(i).getBm());
            imgList.add(map);
            ImageView img = new ImageView(mContext);
            img.setId(i);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(200, 200);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot));

            ll_page.addView(img, index, lp);
            index++;
          }

        }
        // Passes a third of the display width, the full display width and a drawable resource;
        // with a 720-pixel display that is 240 and 720.
        adv_sAdapter = new AdvertiseAdapter(mContext, imgList, iMusicApplication.getInstance().getDisplayWidth() / 3,
            iMusicApplication.getInstance().getDisplayWidth(), R.drawable.adv1);

        // On a refresh with an adapter already in place, the gallery plays the out animation and
        // the new adapter is set 500 ms later with the in animation; the first load sets the
        // adapter at once.
        if (gl_adver.getAdapter() != null && isRefresh) {
          isRefresh = false;
          LogUtil.s("Load Animation");
          gl_adver.startAnimation(AnimationUtils.loadAnimation(NewPersonalChannelActivity.this.mContext,
              R.anim.youlin_adv_out));
          mHandler.postDelayed(new Runnable() {
            public void run() {
              gl_adver.startAnimation(AnimationUtils.loadAnimation(NewPersonalChannelActivity.this.mContext,
                  R.anim.youlin_adv_in));
              gl_adver.setAdapter(adv_sAdapter);
            }
          }, 500);
        } else {
          gl_adver.setAdapter(adv_sAdapter);
        }
        gl_adver.setBackgroundColor(0x00f5fee7);

        gl_adver.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Looks up advList by gallery position, which works because each advList item adds
            // exactly one imgList row in the same order.
            AdvItem item = advList.get(position);
            ActivityUtil.processAdvClick(item, NewPersonalChannelActivity.this);
            iMusicApplication.getInstance().reportUserAction("onClickAdv", String.valueOf(position),
                mContext.getClass().getName());

          }

        });
        gl_adver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            changePageDot(position);
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {

          }
        });

        // Starts the first run at once and then every 5000 ms. The task runs on the timer thread,
        // so it only computes the next position and sends it; mHandler calls setSelection on the
        // main thread.
        if (autoGallery == null && !activityDestroyed) {
          autoGallery = new Timer();
          autoGallery.schedule(new TimerTask() {
            int gallerypisition = 0;

            @Override
            public void run() {
              try {
                // Advances from the last visible position and wraps at the end: with 4 rows, last
                // visible 1 gives 2 and last visible 3 gives 0.
                gallerypisition = gl_adver.getLastVisiblePosition();
                if (gallerypisition < imgList.size() - 1) {
                  gallerypisition++;
                } else {
                  gallerypisition = 0;
                }
                Message msg = new Message();
                Bundle date = new Bundle();
                date.putInt("pos", gallerypisition);
                msg.setData(date);
                msg.what = 1;
                mHandler.sendMessage(msg);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

          }, 0, 5000);
        }

      } catch (Exception e) {
        LogUtil.e("", "", e);
      }
    }
  };

  private Drawable dot_black = null;
  private Drawable dot = null;

  /**
   * Notifies the grid adapter and shows bm1 or bm2 in the featured slots only when they are
   * non-null.
   */
  Runnable refresh = new Runnable() {

    @Override
    public void run() {
      try {
        simpleAdapter.notifyDataSetChanged();
        if (bm1 != null) {
          ivPic1.setImageBitmap(bm1);
        }
        if (bm2 != null) {
          ivPic2.setImageBitmap(bm2);
        }

      } catch (Exception e) {
        LogUtil.e("", "", e);
      }
    }
  };
  private String msg;
  private ArrayList<HashMap<String, Object>> mData;
  private String excMsg;

  /**
   * Hides the progress bar, the content and the advertisements, then shows the error text. excMsg
   * replaces the layout's text only when it is non-empty. Tapping the text opens the local music
   * screen.
   */
  Runnable showError = new Runnable() {

    @Override
    public void run() {
      try {
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.svContent).setVisibility(View.GONE);
        advsView.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.tvErrorMsg);
        if (excMsg != null && excMsg.length() > 0) {
          tv.setText(excMsg);
        }
        tv.setVisibility(View.VISIBLE);
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent in = new Intent();
            in.setClass(mContext, PrivateLocalMusicActivity.class);
            startActivity(in);
            overridePendingTransition(0, 0);
          }
        });
        findViewById(R.id.ll_networdError).setVisibility(View.VISIBLE);

      } catch (Exception e) {
        LogUtil.e("", "", e);
      }
    }
  };
  Bitmap bm1, bm2;
  /**
   * Posted by init once radioList is set; the application's refresh timer starts only after
   * showData returns, and an exception from it only hides the progress bar.
   */
  Runnable showData = new Runnable() {

    @Override
    public void run() {
      try {
        showData();
        iMusicApplication.getInstance().startDataRefreshTimer();
      } catch (Exception e) {
        progressBar.setVisibility(View.GONE);
        LogUtil.e("", "", e);
      }
    }
  };
  /**
   * Registered in onCreate for four actions, but only two are handled here. "refresh_advs"
   * rebuilds in place, while "weibo_count" runs the application's initAdvList on a new thread.
   */
  BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase("refresh_advs")) {
        try {
          refreshAdv();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (intent.getAction().equalsIgnoreCase("weibo_count")) {
        new Thread() {
          public void run() {
            try {
              iMusicApplication.getInstance().initAdvList();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }.start();
      }
    }

  };
  ShareDialogAdapter simpleAdapter;

  /**
   * Sets the content view before the parent's three-argument onCreate, which receives the page
   * layout id; an OutOfMemoryError gets one retry after a gc, and any other exception is ignored.
   */
  protected void onCreate(android.os.Bundle savedInstanceState) {

    setContentView(R.layout.common_activity);

    mContext = getApplicationContext();
    ReusableButtonInfo rbi;
    // Each button gets the same gray circle background, the title at index i and the click method
    // name at index i.
    for (int i = 0; i < INT_COMMENDBUTTONCOUNT; i++) {
      rbi = new ReusableButtonInfo();
      rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
      rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
      rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
      reusableButtonInfo[i] = rbi;
    }

    // Both branches pass the same four keys; with saved state they are written into the saved
    // bundle, overwriting any earlier values under those keys.
    if (savedInstanceState == null) {
      Bundle bundle = new Bundle();
      bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
      bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
      bundle.putInt("disableMenu", R.id.llMenuHomeBtn);
      bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
      try {
        super.onCreate(bundle, this, R.layout.new_personalchannel);
      } catch (OutOfMemoryError e) {
        Runtime.getRuntime().gc();
        System.gc();
        super.onCreate(bundle, this, R.layout.new_personalchannel);
      } catch (Exception e) {

      }
    } else {
      savedInstanceState.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
      savedInstanceState.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
      savedInstanceState.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
      savedInstanceState.putInt("disableMenu", R.id.llMenuHomeBtn);
      try {
        super.onCreate(savedInstanceState, this, R.layout.new_personalchannel);
      } catch (OutOfMemoryError e) {
        Runtime.getRuntime().gc();
        System.gc();
        super.onCreate(savedInstanceState, this, R.layout.new_personalchannel);
      } catch (Exception e) {

      }
    }

    // These lookups come after the parent onCreate that receives the page layout; the progress bar
    // stays visible until displayData or showError hides it.
    progressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
    progressBar.setVisibility(View.VISIBLE);
    gridView = (GridView) findViewById(R.id.gv_maincontent);
    rlPic1 = (RelativeLayout) findViewById(R.id.rlPic1);
    rlPic2 = (RelativeLayout) findViewById(R.id.rlPic2);
    ivPic1 = (ImageView) findViewById(R.id.ivPic1);
    ivPic2 = (ImageView) findViewById(R.id.ivPic2);
    advsView = (LinearLayout) findViewById(R.id.advsView);
    line11 = (TextView) findViewById(R.id.line11);
    line12 = (TextView) findViewById(R.id.line12);
    line13 = (TextView) findViewById(R.id.line13);
    line21 = (TextView) findViewById(R.id.line21);
    line22 = (TextView) findViewById(R.id.line22);
    line23 = (TextView) findViewById(R.id.line23);
    ivGender1 = (ImageView) findViewById(R.id.ivGender1);
    ivGender2 = (ImageView) findViewById(R.id.ivGender2);
    tvDistance1 = (TextView) findViewById(R.id.tvDistance1);
    tvDistance2 = (TextView) findViewById(R.id.tvDistance2);
    ivOnline1 = (ImageView) findViewById(R.id.iv_online1);
    ivOnline2 = (ImageView) findViewById(R.id.iv_online2);
    ivVflag1 = (ImageView) findViewById(R.id.iv_vflag1);
    ivVflag2 = (ImageView) findViewById(R.id.iv_vflag2);
    advList = new ArrayList<AdvItem>();

    // Fills advList before init, so showData sees the stored advertisements when it decides
    // whether to build the gallery header.
    getAdvFromSetting();
    IntentFilter filter = new IntentFilter("refresh_advs");
    filter.addAction("refresh_personalradio_list");
    filter.addAction("start_query_message_thread");
    filter.addAction("weibo_count");
    // Receiver is unregistered first thing in onDestroy.
    registerReceiver(mRefreshReceiver, filter);

    init();
    // Adds this activity to ScreenManager's list only if it is not already there, so a repeated
    // create adds no duplicate.
    if (!ScreenManager.getActivities().contains(this)) {
      ScreenManager.getActivities().add(this);
    }

  }

  /**
   * Reads the "prevAdv" setting as a JSON array of advertisement objects. A missing or empty value
   * gives one built-in item with image url "0", action type 4 and target PersonalMusicActivity. A
   * parse error keeps the items parsed before it, because the list was cleared first.
   */
  public void getAdvFromSetting() {
    try {
      advList.clear();
      String prevAdvs = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("prevAdv");
      if (prevAdvs == null || prevAdvs.length() == 0) {
        AdvItem[] advs = new AdvItem[3];
        advs[0] = new AdvItem();
        advs[0].setImageUrl("0");
        advs[0].setActionType(4);
        advs[0].setTarget("PersonalMusicActivity");
        advList.add(advs[0]);

      } else {
        JSONArray array = new JSONArray(prevAdvs);

        for (int i = 0; i < array.length(); i++) {
          AdvItem item = new AdvItem(array.getJSONObject(i));
          advList.add(item);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts the application's message thread only when it exists and is not alive.
   */
  public void onResume() {
    super.onResume();

    if (iMusicApplication.getInstance().getMessageThread() != null
        && !iMusicApplication.getInstance().getMessageThread().isAlive()) {
      System.out.println("-----------启动查询消息线程----------");
      iMusicApplication.getInstance().getMessageThread().start();
    }
  }

  /**
   * Unregisters the receiver and stops the timer first. The grid adapter is then detached before
   * the bitmaps are recycled. Only "itemImage" values that are Bitmaps and non-null advertisement
   * bitmaps are recycled.
   */
  public void onDestroy() {

    try {
      unregisterReceiver(mRefreshReceiver);
      activityDestroyed = true;
      if (autoGallery != null) {
        autoGallery.cancel();
        // Cleared; activityDestroyed keeps a later mShowAdvs run from creating a new timer.
        autoGallery = null;
      }
      if (gridView != null) {
        gridView.setAdapter(null);
      }
      if (mData != null && mData.size() > 0) {
        for (int i = 0; i < mData.size(); i++) {

          if (mData.get(i).get("itemImage") instanceof Bitmap) {
            Bitmap bm = (Bitmap) mData.get(i).get("itemImage");
            bm.recycle();
          }
        }
      }
      if (advList != null && advList.size() > 0) {
        for (int i = 0; i < advList.size(); i++) {
          if (advList.get(i).getBm() != null)
            advList.get(i).getBm().recycle();
        }

      }

    } catch (Exception e) {
      LogUtil.e(mContext.getClass().getName(), "", e);
    }

    super.onDestroy();
  };

  /**
   * Edits the existing layout params of both featured slots and their images to a square of half
   * the display width, so a 720-pixel display gives 360 by 360.
   */
  private void init() {

    try {
      int width = iMusicApplication.getInstance().getDisplayWidth() / 2;

      ViewGroup.LayoutParams pic1Param = ivPic1.getLayoutParams();
      ViewGroup.LayoutParams pic2Param = ivPic2.getLayoutParams();
      ViewGroup.LayoutParams rlPic1Param = rlPic1.getLayoutParams();
      ViewGroup.LayoutParams rlPic2Param = rlPic2.getLayoutParams();
      rlPic1Param.width = width;
      rlPic1Param.height = width;
      rlPic2Param.width = width;
      rlPic2Param.height = width;
      pic1Param.width = width;
      pic1Param.height = width;
      pic2Param.width = width;
      pic2Param.height = width;
      // Without a cached first page, the query runs on a worker thread and its result is stored in
      // the application, so a later creation of this screen skips the network.
      if (iMusicApplication.getInstance().getFistPageData() == null) {
        new Thread() {
          public void run() {
            try {
              // Cleared first so that a generic exception leaves excMsg empty and showError keeps
              // the layout's own error text; an iMusicException uses its description and an
              // IOException a fixed network message.
              excMsg = "";

              radioList = iMusicApplication.getInstance().getPersonalRadioApi()
                  .queryRadioList(iMusicApplication.getInstance().getUserId(), 2, 1, 20);
              iMusicApplication.getInstance().setFistPageData(radioList);
              mHandler.post(showData);
            } catch (iMusicException e) {
              excMsg = e.getDesc() + " 先听本地音乐";
              mHandler.post(showError);
              LogUtil.e("", "", e);
            } catch (IOException e) {
              excMsg = "网络连接不上,先听本地音乐";
              mHandler.post(showError);
              LogUtil.e("", "", e);
            } catch (Exception e) {
              mHandler.post(showError);
              LogUtil.e("", "", e);
            }
          }
        }.start();

      } else {
        radioList = iMusicApplication.getInstance().getFistPageData();
        mHandler.post(showData);
      }

    } catch (Exception e) {
      progressBar.setVisibility(View.GONE);
      LogUtil.e("", "", e);
    }
  }

  private Bitmap defaultBm;

  /**
   * Works in two passes. The first runs on the calling thread and gives each item a placeholder
   * bitmap: gender portraits for person cards, a cached Temp file or a downsampled cd image for
   * http urls, and bundled drawables for numeric urls. A worker thread then parses again,
   * downloads the images and triggers a final rebuild.
   */
  private void initAdv() {
    for (int i = 0; i < advList.size(); i++) {
      if (advList.get(i).getActionType() == 5) {
        try {
          // Target fields in order: user id, nickname, sex, head portrait, track id, title,
          // distance. With fewer than seven fields the item is left unparsed, and a non-numeric id
          // throws NumberFormatException, which is logged.
          String[] params = advList.get(i).getTarget().split("\\|");
          if (params != null && params.length >= 7) {
            advList.get(i).setUserId(Integer.valueOf(params[0]));
            advList.get(i).setNickname(params[1]);
            advList.get(i).setSex(params[2]);
            advList.get(i).setHeadPortrait(params[3]);
            advList.get(i).setTrackId(Integer.valueOf(params[4]));
            advList.get(i).setTitle(params[5]);
            advList.get(i).setDistance(Integer.valueOf(params[6]));

            // Sex "1" gets the female default portrait and any other value the male one.
            if (params[2].equalsIgnoreCase("1")) {
              advList.get(i).setBm(BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female));
            } else {
              advList.get(i).setBm(BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male));
            }
          }

        } catch (Exception e) {
          LogUtil.e(mContext.getClass().getName(), "", e);
        } catch (OutOfMemoryError e) {
          LogUtil.e(mContext.getClass().getName(), "", e);
        }
      } else {
        String url = advList.get(i).getImageUrl();
        String path = iMusicConstant.BASE_PATH + "Temp/";
        String fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
        if (url.contains("http://")) {
          try {
            File f = new File(path + fileName);
            if (f.exists()) {
              advList.get(i).setLocalImageUrl(path + fileName);
              advList.get(i).setBm(FileUtil.getLocalAlbumImg(path + fileName, 0));
              continue;
            } else {
              BitmapFactory.Options opts = new BitmapFactory.Options();
              // Sample size 2 decodes at half width and half height, a quarter of the pixels,
              // which keeps the placeholder small.
              opts.inSampleSize = 2;
              advList.get(i).setBm(BitmapFactory.decodeResource(getResources(), R.drawable.cd, opts));
              continue;
            }
          } catch (Exception e) {
            LogUtil.e(mContext.getClass().getName(), "", e);
          } catch (OutOfMemoryError e) {
            LogUtil.e(mContext.getClass().getName(), "", e);
          }
        } else {
          try {
            // a numeric image url is an offset into the bundled advertisement drawables
            int id = 2130837617 + Integer.parseInt(url);
            advList.get(i).setBm(BitmapFactory.decodeResource(getResources(), id));
          } catch (Exception | OutOfMemoryError e) {
          }

        }
      }
      // Posted after each item, so the gallery is rebuilt once per advertisement during this pass.
      mHandler.post(mShowAdvs);

    }
    // Runs off the main thread, so it only mutates advList items and leaves every view change to
    // mShowAdvs posted through mHandler.
    new Thread() {
      public void run() {
        try {
          for (int i = 0; i < advList.size(); i++) {
            if (advList.get(i).getActionType() == 5) {
              String[] params = advList.get(i).getTarget().split("\\|");
              if (params != null && params.length >= 7) {
                advList.get(i).setUserId(Integer.valueOf(params[0]));
                advList.get(i).setNickname(params[1]);
                advList.get(i).setSex(params[2]);
                advList.get(i).setHeadPortrait(params[3]);
                advList.get(i).setTrackId(Integer.valueOf(params[4]));
                advList.get(i).setTitle(params[5]);
                advList.get(i).setDistance(Integer.valueOf(params[6]));

                // An http head portrait is cached under Face/. An existing file that fails to
                // decode is deleted and downloaded again, and a failed download deletes any
                // partial file.
                if (advList.get(i).getHeadPortrait().contains("http://")) {
                  String url = advList.get(i).getHeadPortrait();
                  String path = iMusicConstant.BASE_PATH + "Face/";
                  String fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
                  if (url != null && url.length() > 0) {
                    try {
                      Bitmap bm = null;
                      File f = new File(path + fileName);
                      if (f.exists()) {
                        bm = FileUtil.getLocalAlbumImg(path + fileName, 0);
                        if (bm == null)
                          f.delete();
                        advList.get(i).setBm(bm);
                        advList.get(i).setLocalHeadPortrait(path + fileName);
                      }

                      if (bm == null) {
                        boolean result = HttpRequest.downloadFile(path, fileName, url);
                        if (result) {
                          bm = FileUtil.getLocalAlbumImg(path + fileName, 0);
                          advList.get(i).setBm(bm);
                          advList.get(i).setLocalHeadPortrait(path + fileName);
                        } else {
                          try {
                            File file = new File(path + fileName);
                            if (file.exists()) {
                              file.delete();
                            }
                          } catch (Exception e) {
                            LogUtil.e(mContext.getClass().getName(), "", e);
                          }
                        }
                      }
                    } catch (Exception e) {
                      LogUtil.e(mContext.getClass().getName(), "", e);
                    } catch (OutOfMemoryError e) {
                      LogUtil.e(mContext.getClass().getName(), "", e);
                    }
                  }
                } else if (advList.get(i).getHeadPortrait().length() > 0) {
                  Bitmap bm = null;
                  bm = BitmapFactory.decodeResource(getResources(), Integer.valueOf(advList.get(i).getHeadPortrait()));
                  advList.get(i).setBm(bm);
                } else {
                  Bitmap bm = null;
                  // Here sex "0" picks the male portrait and any other value the female one.
                  if (advList.get(i).getSex().equalsIgnoreCase("0")) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male);
                  } else {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female);
                  }
                  advList.get(i).setBm(bm);
                }

              }

            } else {
              String url = advList.get(i).getImageUrl();
              String path = iMusicConstant.BASE_PATH + "Temp/";
              String fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
              // A cached http image ends this item via continue; otherwise the item reaches the
              // download below, and a failed download deletes any partial file.
              if (url.contains("http://")) {
                try {
                  File f = new File(path + fileName);
                  if (f.exists()) {
                    advList.get(i).setLocalImageUrl(path + fileName);
                    advList.get(i).setBm(FileUtil.getLocalAlbumImg(path + fileName, 0));
                    continue;
                  }
                } catch (Exception e) {
                  LogUtil.e(mContext.getClass().getName(), "", e);
                }
              } else {
                try {
                  int id = 2130837617 + Integer.parseInt(url);
                  advList.get(i).setBm(BitmapFactory.decodeResource(getResources(), id));
                } catch (Exception | OutOfMemoryError e) {
                }
              }

              boolean result = HttpRequest.downloadFile(path, fileName, url);
              if (result) {
                advList.get(i).setBm(FileUtil.getLocalAlbumImg(path + fileName, 0));
              } else {
                try {
                  File f = new File(path + fileName);
                  if (f.exists()) {
                    f.delete();
                  }
                } catch (Exception e) {
                  LogUtil.e(mContext.getClass().getName(), "", e);
                }
              }
            }
          }
          // One rebuild after every item is processed, so the downloaded images replace the
          // placeholders from the first pass.
          mHandler.post(mShowAdvs);

        } catch (Exception e) {

          // Any failure drops the whole list on the main thread, where the gallery reads it.
          // mShowAdvs then sees null and clears the advertisement area.
          mHandler.post(new Runnable() {
            public void run() {
              advList = null;
              mShowAdvs.run();
            }
          });

        }
      };
    }.start();

  }

  /**
   * Runs on the main thread through the showData runnable. createAdvertiseHead must run before
   * initAdv, because mShowAdvs uses the gl_adver and ll_page fields it sets. radioList needs at
   * least two entries; fewer makes get(1) throw, and the catch posts showError.
   */
  private void showData() {

    try {
      if (advList != null && advList.size() > 0) {
        advsView.addView(createAdvertiseHead());
        initAdv();
      }

      defaultBm = ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.cd, 2);
      ivPic1.setImageBitmap(defaultBm);
      ivPic2.setImageBitmap(defaultBm);

      line13.setText(radioList.get(0).getTitle());
      line12.setText(ActivityUtil.calcPopularity(radioList.get(0).getPopularity()));
      line11.setText(radioList.get(0).getCreatorName());
      RadioInfo radioInfo01 = radioList.get(0);
      // Thresholds apply to the raw value: 800 gives "<1km", 23500 gives "23km", 10,000,000 gives
      // ">9999km", and 1,000,000,000 or more gives "?km".
      if (radioInfo01.getDistance() < 1000) {
        tvDistance1.setText("<1km");
      } else if (radioInfo01.getDistance() >= 1000000000) {
        tvDistance1.setText("?km");
      } else if (radioInfo01.getDistance() >= 10000000) {
        tvDistance1.setText(">9999km");
      } else {
        tvDistance1.setText(radioInfo01.getDistance() / 1000 + "km");
      }

      if (radioInfo01.isOnline()) {
        ivOnline1.setVisibility(View.VISIBLE);
      } else {
        ivOnline1.setVisibility(View.GONE);
      }

      // Only gender 0 changes the icon; any other value keeps the image the layout already shows.
      if (radioInfo01.getCreatorGender() == 0) {
        ivGender1.setImageResource(R.drawable.male);
      }
      int vipValue01 = radioInfo01.getVipFlag();
      // Only flags 1 to 5 show an image, taken from consecutive resource ids after the fixed base;
      // flag 3 uses base plus 2.
      if (vipValue01 > 0 && vipValue01 < 6) {
        ivVflag1.setVisibility(View.VISIBLE);
        ivVflag1.setImageResource(2130837968 + vipValue01 - 1);
      } else {
        ivVflag1.setVisibility(View.GONE);
      }

      RadioInfo radioInfo02 = radioList.get(1);

      if (radioInfo02.getDistance() < 1000) {
        tvDistance2.setText("<1km");
      } else if (radioInfo02.getDistance() >= 1000000000) {
        tvDistance2.setText("?km");
      } else if (radioInfo02.getDistance() >= 10000000) {
        tvDistance2.setText(">9999km");
      } else {
        tvDistance2.setText(radioInfo02.getDistance() / 1000 + "km");
      }
      if (radioInfo02.isOnline()) {
        ivOnline2.setVisibility(View.VISIBLE);
      } else {
        ivOnline2.setVisibility(View.GONE);
      }

      if (radioInfo02.getCreatorGender() == 0) {
        ivGender2.setImageResource(R.drawable.male);
      }
      int vipValue02 = radioInfo02.getVipFlag();
      if (vipValue02 > 0 && vipValue02 < 6) {
        ivVflag2.setVisibility(View.VISIBLE);
        ivVflag2.setImageResource(2130837968 + vipValue02 - 1);
      } else {
        ivVflag2.setVisibility(View.GONE);
      }
      line23.setText(radioInfo02.getTitle());
      line22.setText(ActivityUtil.calcPopularity(radioInfo02.getPopularity()));
      line21.setText(radioInfo02.getCreatorName());

      mData = new ArrayList<HashMap<String, Object>>();

      // Builds the grid rows on a worker thread starting at radioList index 2, each row with its
      // own downsampled cd bitmap, and sends them as MAKE_DATA. "visible" and "gone" are string
      // markers passed to the adapter in place of images.
      new Thread() {
        @Override
        public void run() {

          ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
          for (int i = 2; i < radioList.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.cd, 2));
            map.put("line2", radioList.get(i).getTitle());
            map.put("line1", radioList.get(i).getCreatorName());
            map.put("radioId", radioList.get(i).getRadioId());
            map.put("creatorId", radioList.get(i).getCreatorId());
            if (radioList.get(i).getCreatorGender() == 0) {
              map.put("ivGender", R.drawable.male);
            } else {
              map.put("ivGender", R.drawable.female);
            }

            if (radioList.get(i).getDistance() < 1000) {
              map.put("tvDistance", "<1km");
            } else if (radioList.get(i).getDistance() >= 1000000000) {
              map.put("tvDistance", "?km");
            } else if (radioList.get(i).getDistance() >= 10000000) {
              map.put("tvDistance", ">9999km");
            } else {
              map.put("tvDistance", radioList.get(i).getDistance() / 1000 + "km");
            }

            if (radioList.get(i).isOnline()) {
              map.put("ivOnline", "visible");
            } else {
              map.put("ivOnline", "gone");
            }
            // A crown image appears only when grid index 2, 3 or 4 carries special flag 3, 2 or 1
            // respectively, giving king_01, king_02 or king_03.
            if (i == 2 && radioList.get(i).getSpecialFlag() == 3) {
              map.put("ivKing", R.drawable.king_01);
            } else if (i == 3 && radioList.get(i).getSpecialFlag() == 2) {
              map.put("ivKing", R.drawable.king_02);
            } else if (i == 4 && radioList.get(i).getSpecialFlag() == 1) {
              map.put("ivKing", R.drawable.king_03);
            } else {
              map.put("ivKing", "gone");
            }

            int vipValue = radioList.get(i).getVipFlag();
            if (vipValue > 0 && vipValue < 6) {
              map.put("ivVflag", 2130837968 + vipValue - 1);
            } else {
              map.put("ivVflag", "gone");
            }
            data.add(map);
          }
          Message msg = new Message();
          msg.obj = data;
          msg.what = MAKE_DATA;
          mHandler.sendMessage(msg);
        };
      }.start();

    } catch (Exception e) {
      mHandler.post(showError);
      LogUtil.e("", "", e);
    } catch (OutOfMemoryError e) {
      mHandler.post(showError);
      LogUtil.e("", "", e);
    }
  }

  /**
   * Binds the six row keys to the six view ids by position, with square cells a third of the
   * display width. A grid click adds 2 to the position to skip the two featured entries.
   */
  private void displayData() {

    int width = iMusicApplication.getInstance().getDisplayWidth() / 3;
    simpleAdapter = new ShareDialogAdapter(this, mData, R.layout.homegridview_item, new String[] { "itemImage",
        "line2", "tvDistance", "ivOnline", "ivKing", "ivVflag" }, new int[] { R.id.itemImage, R.id.line2,
        R.id.tvDistance, R.id.iv_online, R.id.iv_king, R.id.iv_vflag }, R.layout.homegridview_item, true, width, width);

    gridView.setAdapter(simpleAdapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        playRadio(position + 2);
      }
    });

    ViewGroup.LayoutParams params = gridView.getLayoutParams();

    // Rounds up so a partial last row counts. With 20 radios: (18 + 2) / 3 = 6 rows; with 19
    // radios: (17 + 2) / 3 = 6.
    int lineCount = (radioList.size() - 2 + 2) / 3;

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Adds ceil(2 × density) spacing for each gap, and there is one more gap than rows: 6 rows of
    // 240 at density 2 give 1440 + 4 × 7 = 1468.
    params.height = lineCount * width + (int) Math.ceil(2 * metrics.density) * (lineCount + 1);
    // Reveals the content only after the grid is bound, then gives the advertisement area focus
    // and loads the banner.
    progressBar.setVisibility(View.GONE);
    findViewById(R.id.svContent).setVisibility(View.VISIBLE);
    advsView.setVisibility(View.VISIBLE);
    advsView.setFocusable(true);
    advsView.setFocusableInTouchMode(true);
    advsView.requestFocus();
    initDomAdv();
  }

  public void onClickPic1(View v) {
    playRadio(0);
  }

  public void onClickPic2(View v) {
    playRadio(1);
  }

  /**
   * Reports the click before the position check, so a negative position is still reported. With
   * network status 0 it shows a toast; otherwise it opens the radio detail screen from a new
   * thread, with radioId and creatorId passed as strings.
   */
  private void playRadio(final int position) {

    try {
      iMusicApplication.getInstance().reportUserAction("onClickItem", String.valueOf(position),
          mContext.getClass().getName());

      if (position < 0) {
        return;
      }
      if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
        Toast.makeText(mContext, "没有检测到网络连接，请稍候再试！", Toast.LENGTH_SHORT).show();
      } else {
        RadioInfo radio = radioList.get(position);
        final int radioId = radio.getRadioId();
        final int creatorId = radio.getCreatorId();
        new Thread() {
          public void run() {
            try {
              Intent intent = new Intent();
              intent.putExtra("radioId", radioId + "");
              intent.putExtra("creatorId", creatorId + "");
              intent.setClass(mContext, PrivatePersonalRadioDetailActivity.class);
              startActivity(intent);

            } catch (Exception e) {
              iMusicApplication.getInstance().hideBuffProgressBar();
              LogUtil.e("", "", e);
            }
          };
        }.start();

      }
    } catch (Exception e) {

      LogUtil.e("", "", e);
    }

  }

  /**
   * Inflates the header with no parent and wraps it in a new LinearLayout; after addView the
   * header has layout params to edit. The header and gallery are sized to the full display width
   * and a third of it in height, so 720 gives 720 by 240. The method also sets gl_adver and
   * ll_page.
   */
  public View createAdvertiseHead() {

    Display display = getWindowManager().getDefaultDisplay();

    View advHeadView = getLayoutInflater().inflate(R.layout.advertisehead, null);
    advLayout = new LinearLayout(mContext);
    advLayout.addView(advHeadView);

    advLayout.setBackgroundColor(0x00f5fee7);
    ViewGroup.LayoutParams headParam = advHeadView.getLayoutParams();
    headParam.height = display.getWidth() / 3;
    headParam.width = display.getWidth();
    gl_adver = (DetailGallery) advHeadView.findViewById(R.id.gallery);
    ViewGroup.LayoutParams advParam = gl_adver.getLayoutParams();
    advParam.height = display.getWidth() / 3;
    advParam.width = display.getWidth();

    gl_adver.setLayoutParams(advParam);
    gl_adver.setBackgroundColor(0x00f5fee7);
    ll_page = (LinearLayout) advHeadView.findViewById(R.id.ll_page);

    return advLayout;
  }

  /**
   * Highlights the dot at the gallery position and resets the others. Dots exist only for
   * non-person items, so a position past the last dot leaves all dots plain.
   */
  public void changePageDot(int index) {
    try {
      if (dot_black == null)
        dot_black = getResources().getDrawable(R.drawable.dot_black);
      if (dot == null)
        dot = getResources().getDrawable(R.drawable.dot);
      int count = ll_page.getChildCount();
      for (int i = 0; i < count; i++) {
        View v = ll_page.getChildAt(i);

        if (i == index) {
          v.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot_black));
        } else {
          v.setBackgroundDrawable(dot);
        }

      }
    } catch (Exception e) {
      LogUtil.e("", "", e);
    } catch (OutOfMemoryError e) {
      LogUtil.e("", "", e);
    }

  }

  /**
   * Opens the people search screen with "canReturn" set to "1", after reporting the click.
   */
  class OnShakeClickListenner implements View.OnClickListener {

    public void onClick(View v) {
      try {
        iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvMore", "",
            mContext.getClass().getName());
        Intent intent = new Intent();
        intent.putExtra("canReturn", "1");
        intent.setClass(mContext, SearchPeopleActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
      } catch (Exception e) {
        LogUtil.e("", "", e);
      }

    }
  }

  /**
   * Opens the message screen addressed to the card's user, with the current user as source plus
   * the card's nickname and sex.
   */
  class OnMessageClickListenner implements View.OnClickListener {

    private AdvItem item;

    OnMessageClickListenner(AdvItem item) {
      this.item = item;
    }

    public void onClick(View v) {
      try {

        iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvMore",
            String.valueOf(item.getUserId()), mContext.getClass().getName());

        Intent intent = new Intent();
        intent.setClass(mContext, RingMessageActivity.class);
        intent.putExtra("target", item.getUserId());
        intent.putExtra("source", iMusicApplication.getInstance().getUserId());
        intent.putExtra("senderName", item.getNickname());
        intent.putExtra("sex", item.getSex());

        startActivity(intent);
        overridePendingTransition(0, 0);
      } catch (Exception e) {
        LogUtil.e("", "", e);
      }
    }
  }

  /**
   * Holds the track id given by mShowAdvs for each person card.
   */
  class OnPlayClickListenner implements View.OnClickListener {

    private int trackId;
    private String trackTitle;

    OnPlayClickListenner(int trackId, String trackTitle) {
      this.trackId = trackId;

    }

    public void onClick(View v) {
      try {
        // Network work runs on a worker thread. A missing current radio is replaced by an empty
        // one with a new playlist, and type -101 is rewritten to 7. The track is then queried,
        // played as a single item and the player screen is opened with CLEAR_TOP. Any failure
        // hides the buffering bar and posts showMessage after setting msg.
        new Thread() {

          @Override
          public void run() {
            try {
              iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvListen",
                  String.valueOf(trackId), mContext.getClass().getName());
              iMusicApplication.getInstance().showBuffProgressBar();
              RadioInfo r = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
              if (r == null) {
                r = new RadioInfo();
                PlayList p = new PlayList();
                r.setPlayList(p);
              }

              if (r.getType() == -101) {
                r.setType(7);
              }
              PlayListItem item = iMusicApplication.getInstance().getRadioApi()
                  .queryTrackInfo(iMusicApplication.getInstance().getUserId(), trackId);

              iMusicApplication.getInstance().showBuffProgressBar();
              iMusicApplication.getInstance().getPlayerEngineInterface().playSingle(item);

              Intent intent = new Intent("android.intent.action.PICK");
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.setClass(mContext, PlayerActivity.class);
              startActivity(intent);
              overridePendingTransition(0, 0);
            } catch (Exception e) {
              iMusicApplication.getInstance().hideBuffProgressBar();
              msg = "网络不给力，请稍候再试";
              mHandler.post(showMessage);
            }

          }

        }.start();

      } catch (Exception e) {
        LogUtil.e("", "", e);
      }

    }
  }

  /**
   * Opens the person info screen with the card's user id as a string.
   */
  class OnShowInfoClickListenner implements View.OnClickListener {

    private AdvItem item;

    OnShowInfoClickListenner(AdvItem item) {
      this.item = item;
    }

    public void onClick(View v) {
      try {
        iMusicApplication.getInstance().reportUserAction("onClickYoulinAdvImage",
            String.valueOf(item.getUserId()), mContext.getClass().getName());
        Intent intent = new Intent();
        intent.setClass(mContext, PersonInfoActivity_new.class);
        intent.putExtra("userId", "" + item.getUserId());
        startActivity(intent);
        overridePendingTransition(0, 0);
      } catch (Exception e) {
        LogUtil.e("", "", e);
      }
    }
  }

  /**
   * Re-reads "prevAdv" and keeps the current gallery when the setting is empty. It also skips the
   * rebuild when the gallery starts with a person card whose user id matches the new first item.
   * An empty JSON array makes getJSONObject(0) throw JSONException, which is caught here.
   */
  public void refreshAdv() {
    String prevAdvs;
    try {
      prevAdvs = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("prevAdv");
      if (prevAdvs == null || prevAdvs.length() <= 0) {
        return;
      }

      JSONArray array = new JSONArray(prevAdvs);
      int userId = (advList != null && advList.size() > 0) ? advList.get(0).getUserId() : -1;
      AdvItem tmpItem = new AdvItem(array.getJSONObject(0));

      if (imgList != null && imgList.size() > 0 && imgList.get(0).get("ResourId") instanceof View && advList != null
          && advList.size() > 0 && userId == tmpItem.getUserId()) {
        return;
      }

      if (advList == null) {
        advList = new ArrayList<AdvItem>();
      }
      // advList is refilled even when the gallery does not start with a person card, but in that
      // case initAdv does not run, so the gallery keeps its old rows until another rebuild.
      advList.clear();

      for (int i = 0; i < array.length(); i++) {
        AdvItem item = new AdvItem(array.getJSONObject(i));
        advList.add(item);
      }


      if (imgList != null && imgList.size() > 0 && imgList.get(0).get("ResourId") instanceof View && advList != null
          && advList.size() > 0) {
        isRefresh = true;
        initAdv();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns early when properties are missing or the placement id is null or empty. Otherwise it
   * configures the banner view with the placement id and fixed keyword, gender and age values,
   * then requests an ad.
   */
  private void initDomAdv() {
    try {
      if (iMusicApplication.getInstance().getProperties() == null
          || iMusicApplication.getInstance().getProperties().getDomobId() == null
          || iMusicApplication.getInstance().getProperties().getDomobId().length() == 0) {
        return;
      }
      String domoKey = iMusicApplication.getInstance().getProperties().getDomobId();
      DomobAdView mAdview320x50 = (DomobAdView) findViewById(R.id.domoView);
      mAdview320x50.setPlacementID(domoKey);
      mAdview320x50.setKeyword("game");
      mAdview320x50.setUserGender("male");
      mAdview320x50.setUserAge(23);
      mAdview320x50.loadAd();
    } catch (Exception e) {
      LogUtil.e(mContext.getClass().getName(), "", e);
    }
  }

}
