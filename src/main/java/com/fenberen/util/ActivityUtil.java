/*
 * Static helpers used by activities: they route clicks on advertisement and web-view items to
 * browser intents, in-app activities, radio or single-track playback and login or update prompts.
 * They also show confirmation dialogs for quitting and for opening network settings, shut the
 * whole app down, and size list views. processAdvClick stores the calling activity in msgActivity
 * before anything else. The playRadio and playTrack worker threads later use that activity to open
 * the player. On an iMusicException those threads store the error text in msg and post showMessage
 * to mHandler, so the toast appears on the handler's thread. Because msg and msgActivity are
 * single static fields, a later click overwrites what an earlier, still running thread will read.
 */
package com.fenberen.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.f;
import com.fenberen.R;
import com.fenberen.activity.PrivateWebviewActivity;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.AdvItem;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.WebviewItem;
import com.fenberen.service.DownloadService2;
import com.fenberen.service.PlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

public class ActivityUtil
{
    /**
     * Created when the class is initialized, so it posts to the looper of whichever thread first
     * loads ActivityUtil; playRadio and playTrack post showMessage through it from their worker
     * threads.
     */
    public static Handler mHandler = new Handler();

    public static boolean isProcessTabClick = false;

    public static boolean isProcessTopTabClick = false;

    /**
     * 这个方法用来返回activity需要显示内容的高度
     * 
     * @param context
     * @return int
     */
    public static int getContentHeight(Activity context)
    {
        // The activity argument is not consulted; every caller gets the same application-wide
        // display height.
        return iMusicApplication.getInstance().getDisplayHeight();
    }

    /**
     * 这个方法用来返回activity Container的高度，目前固定为0
     * 
     * @param context
     * @return int
     */
    public static int getContainerHeight(Activity context)
    {
        return 0;
    }

    public static void processWebViewForward(WebviewItem item, Activity a)
    {
        if (item != null)
        {
            try
            {
                String target = item.getTarget();

                String title = item.getTitle();
                String url = item.getUrl();
                // A null item, or one with an empty target, does nothing; the target becomes the
                // data URI of an ACTION_VIEW intent, and a non-empty url is sent as an extra
                // prefixed with the application's server address.
                if (target != null && target.length() > 0)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(target));
                    if (title != null && title.length() > 0)
                    {
                        intent.putExtra("title", "邀请好友");
                    }
                    if (url != null && url.length() > 0)
                    {
                        intent.putExtra("url", iMusicApplication.getInstance()
                                .getServer()
                                + url);
                    }
                    a.startActivity(intent);
                }

            }
            catch (Exception e)
            {
                // Any failure, such as no activity able to handle the URI, is only printed, so the
                // caller sees no error.
                e.printStackTrace();
            }

        }
    }

    /**
     * 处理广告事件 1.open browser item.target = url 2.play radio item.target = radio id 3.play track
     * item.target = track id 4.跳转 6.通知客户端更新 7.提示登录
     * 
     * @param item
     */
    public static void processAdvClick(AdvItem item, final Activity mActivity)
    {
        if (item != null)
        {
            // Must be set before the playback paths start, because their worker threads open the
            // player and show error toasts through msgActivity.
            msgActivity = mActivity;
            try
            {
                // Action types 1, 2, 3, 4, 6 and 7 are handled; any other value falls through
                // without effect.
                switch (item.getActionType())
                {
                case 1:
                    try
                    {
                        // Type 1: the target is parsed as a URI and viewed by whatever app handles
                        // it; the click is reported only when startActivity returns without
                        // throwing.
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(item.getTarget()));
                        mActivity.startActivity(viewIntent);

                        // Every reporting branch uses the label "RelativeLayout" together with the
                        // raw target string.
                        iMusicApplication.getInstance().report("RelativeLayout",
                                item.getTarget());
                    }
                    catch (Exception e)
                    {
                        LogUtil.e("", "", e);
                    }
                    break;
                case 2:
                    // Types 2 and 3: during a live session the user first confirms ending it in a
                    // dialog, and playback starts only from that dialog's confirm button, so the
                    // method returns here without playing.
                    if (iMusicApplication.getInstance().isLiving()) {
                        EndLiveAndPlayRadio(mActivity, item);
                        return;
                    }
                    
                    playRadio(item);

                    break;
                case 3:
                    if (iMusicApplication.getInstance().isLiving()) {
                        EndLiveAndPlayTrack(mActivity, item);
                        return;
                    }
                    
                    playTrack(item);

                    break;
                case 4:
                    try
                    {
                        // Target format is "ClassName|key=value;key=value". For example
                        // "iMusicPlayerActivity|radioId=12" opens
                        // com.fenberen.activity.iMusicPlayerActivity with extras radioId="12" and
                        // isLiveFromIndex=true.
                        String[] target = item.getTarget().split("\\|");
                        // Stays null when the target has no '|' part, in which case the activity
                        // is started without extras.
                        String[] params = null;
                        if (target.length > 1)
                        {
                            params = target[1].split(";");
                        }

                        // Only the part before '|' is used, and it is always resolved inside the
                        // com.fenberen.activity package.
                        String module = "com.fenberen.activity." + target[0];
                        Intent intent = new Intent();
                        intent.setClassName(mActivity.getApplicationContext(),
                                module);

                        if (params != null && params.length > 0)
                        {
                            for (int i = 0; i < params.length; i++)
                            {
                                // Pairs without '=' are skipped; for "a=b=c" only "b" is used as
                                // the value.
                                String[] p = params[i].split("=");

                                if (p.length > 1)
                                {
                                    // radioId is typed by destination: a String plus the
                                    // isLiveFromIndex flag for iMusicPlayerActivity (name matched
                                    // ignoring case), an Integer for any other activity. So
                                    // "SomeActivity|radioId=7;from=ad" puts Integer 7 and String
                                    // "ad"; a non-numeric radioId there throws
                                    // NumberFormatException, which the inner catch logs, and no
                                    // activity is started.
                                    if ("radioId".equals(p[0]))
                                    {
                                        if (target[0]
                                                .equalsIgnoreCase("iMusicPlayerActivity"))
                                        {
                                            intent.putExtra(p[0], p[1]);
                                            intent.putExtra("isLiveFromIndex",
                                                    true);
                                        }
                                        else
                                        {
                                            intent.putExtra(p[0],
                                                    Integer.valueOf(p[1]));
                                        }

                                    }
                                    else
                                    {
                                        intent.putExtra(p[0], p[1]);
                                    }
                                }

                            }
                        }
                        // All extras are added before the start, and the click is reported only
                        // after startActivity and the transition override succeed.
                        mActivity.startActivity(intent);
                        // Passing 0 for both animations starts the new activity with no
                        // transition.
                        mActivity.overridePendingTransition(0, 0);

                        iMusicApplication.getInstance().report("RelativeLayout",
                                item.getTarget());
                    }
                    catch (Exception e)
                    {
                        LogUtil.e("", "", e);
                    }

                    break;
                case 6:
                    // Type 6 hands over to the application's update process.
                    iMusicApplication.getInstance().processUpdate();
                    break;
                case 7:
                	// Type 7 shows the login prompt unless the user passes both LoginCheckUtil
                	// checks; with both true nothing is shown.
                	if(!LoginCheckUtil.isRegisterUser() || !LoginCheckUtil.isOtherCountLoginUser()){

            			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            			builder.setTitle("要先登录哦").setMessage("登录之后才能创建频道");
            			builder.setIcon(android.R.drawable.ic_dialog_info);
            			// The negative button carries the login action: it calls toLoginActivity
            			// and also opens PrivateWebviewActivity on the application's login URL.
            			builder.setNegativeButton("马上登录", new DialogInterface.OnClickListener(){

            				public void onClick(DialogInterface dialog, int which)
            				{
            					iMusicApplication.getInstance().toLoginActivity(mActivity);
        						Intent intent = new Intent();
        						intent.setClass(mActivity, PrivateWebviewActivity.class);
        						intent.putExtra("title", "注册登录");
        						intent.putExtra("url", iMusicApplication.getInstance().getLoginUrl());
        						mActivity.startActivity(intent);
        						mActivity.overridePendingTransition(0, 0);
            				}
            			});
            			builder.setPositiveButton("以后再说", new DialogInterface.OnClickListener(){

            				public void onClick(DialogInterface dialog, int which)
            				{
            					dialog.dismiss();
            				}
            			});
            			builder.show();
                	}
                default:
                    break;
                }
            }
            catch (Exception e)
            {
                LogUtil.e("", "", e);
            }
        } // end if
    }

    /**
     * Both buttons dismiss the dialog; only the confirm button ends the live session and then
     * starts the radio, in that order, so the live engine is stopped before the radio is opened.
     */
    private static void EndLiveAndPlayRadio(Context mActivity, final AdvItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("有直播频道在播放，确定要结束直播吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ApplicationUtil.endCurrentLive();
                playRadio(item);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }
    
    /**
     * Shows the buffering indicator and reports the click on the calling thread, then does the
     * network query and player calls on a new thread so the caller is not blocked.
     */
    private static void playRadio(final AdvItem item) {
        iMusicApplication.getInstance().showBuffProgressBar();
        iMusicApplication.getInstance().report("RelativeLayout",
                item.getTarget());
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // queryRadioInfo
                    int userId = iMusicApplication.getInstance().getUserId();
                    // A non-numeric target throws NumberFormatException, which falls to the
                    // generic catch and is only logged, without a toast.
                    int radioId = Integer.parseInt(item.getTarget());
                    RadioInfo info = null;

                    // Ids below 1000000000 are looked up through the radio API; larger ids go to
                    // the personal radio API with the arguments 0, 1 and 50, and the result is
                    // marked type 1 before it is opened.
                    if (radioId < 1000000000)
                    {
                        info = iMusicApplication
                                .getInstance()
                                .getRadioApi()
                                .queryRadioInfo(userId, radioId);

                        // The current playback is paused before the new radio info is opened and
                        // played.
                        iMusicApplication.getInstance()
                                .getPlayerEngineInterface().pause();
                        iMusicApplication.getInstance()
                                .getPlayerEngineInterface().openRadio(info);
                        iMusicApplication.getInstance()
                                .getPlayerEngineInterface().play();
                    }
                    else
                    {
                        info = iMusicApplication
                                .getInstance()
                                .getPersonalRadioApi()
                                .queryRadioInfo(userId, radioId, 0,
                                        1,
                                        50);
                        info.setType(1);
                        iMusicApplication.getInstance()
                                .getPlayerEngineInterface().pause();
                        iMusicApplication.getInstance()
                                .getPlayerEngineInterface().openRadio(info);
                        iMusicApplication.getInstance()
                                .getPlayerEngineInterface().play();
                    }

                    // The player activity is started from this worker thread using the activity
                    // saved by processAdvClick.
                    Intent intent = new Intent();
                    intent.setClass(msgActivity, iMusicPlayerActivity.class);

                    msgActivity.startActivity(intent);
                    msgActivity.overridePendingTransition(0, 0);
                }
                catch (iMusicException e)
                {
                    // The message is stored in the shared static field, and the toast is shown by
                    // showMessage on mHandler's thread.
                    msg = e.getDesc();
                    mHandler.post(showMessage);
                }
                catch (Exception e)
                {
                    LogUtil.e("", "", e);
                }

            }
        }.start();
    }
    
    /**
     * Same confirm flow as EndLiveAndPlayRadio, but the confirm button ends the live session and
     * then plays the track.
     */
    private static void EndLiveAndPlayTrack(Context mActivity, final AdvItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("有直播频道在播放，确定要结束直播吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ApplicationUtil.endCurrentLive();
                playTrack(item);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }
    
    private static void playTrack(final AdvItem item) {
        iMusicApplication.getInstance().showBuffProgressBar();

        iMusicApplication.getInstance().report("RelativeLayout",
                item.getTarget());

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // queryTrackInfo
                    int userId = iMusicApplication.getInstance().getUserId();
                    // The target is the track id; non-numeric values end in the generic catch and
                    // are only logged.
                    int trackId = Integer.parseInt(item.getTarget());
                    PlayListItem info = iMusicApplication
                            .getInstance()
                            .getRadioApi()
                            .queryTrackInfo(userId, trackId);

                    // Plays the single track, then sets the type of the engine's current radio
                    // info to 0.
                    iMusicApplication.getInstance()
                            .getPlayerEngineInterface().playSingle(info);

                    iMusicApplication.getInstance()
                            .getPlayerEngineInterface().getRadioInfo()
                            .setType(0);

                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing iMusicPlayerActivity in the task
                    // to the front and finishes the activities above it instead of stacking
                    // another one.
                    Intent intent = new Intent(
                            "android.intent.action.PICK");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(msgActivity, iMusicPlayerActivity.class);

                    msgActivity.startActivity(intent);
                    msgActivity.overridePendingTransition(0, 0);
                }
                catch (iMusicException e)
                {
                    msg = e.getDesc();
                    mHandler.post(showMessage);
                }
                catch (Exception e)
                {
                    LogUtil.e("", "", e);
                }
            }
        }.start();
    }

    /**
     * Last error text from a worker thread; showMessage reads it when it runs, so a later error
     * replaces an earlier one not yet shown.
     */
    static private String msg;

    /**
     * Activity of the latest processAdvClick call; used as the context for the player intent and
     * the toast.
     */
    static private Activity msgActivity;

    /**
     * Exceptions from Toast, for example when msgActivity is still null, are logged rather than
     * thrown onto the handler's thread.
     */
    static Runnable showMessage = new Runnable()
    {
        public void run()
        {
            try
            {
                Toast.makeText(msgActivity, msg, Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                LogUtil.e("", "", e);
            }
        }
    };

    /**
     * Three choices: exit runs safeQuit, the neutral button starts the home screen so the app goes
     * to the background without stopping anything, and cancel only closes the dialog.
     */
    public static void showQuitDialog(final Activity a)
    {
        try
        {
            new AlertDialog.Builder(a)
                    .setTitle("警告")
                    .setMessage("您是否确定退出？")
                    .setPositiveButton("退出",
                            new android.content.DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int whichButton)
                                {
                                    ActivityUtil.safeQuit(a);
                                }

                            })
                    .setNeutralButton("后台播放",
                            new android.content.DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    Intent MyIntent = new Intent(
                                            Intent.ACTION_MAIN);
                                    MyIntent.addCategory(Intent.CATEGORY_HOME);
                                    a.startActivity(MyIntent);

                                }
                            })
                    .setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                }
                            }).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized on the class so two quit requests do not run the shutdown at the same time.
     * Each path, including the fallbacks in the catch blocks, ends with killProcess and
     * System.exit, so callers should not expect control back.
     */
    public synchronized static void safeQuit(Activity a)
    {
        try
        {
            // 标记应用正在退出
            iMusicApplication.getInstance().setToExit(true);
            // Writes 0 under lastProcessorId and saves the favorite cache before anything is
            // stopped.
            iMusicApplication
                    .getInstance()
                    .getDatabaseInterface()
                    .addSetting(
                            "lastProcessorId",
                            0);
            LogUtil.s("write lastPid=0");

            FileUtil.writeFavoriteCache();

            try
            {
                // Playback stops and download cancellation share one inner try, so a failure there
                // is printed and the shutdown still goes on to notifications and services.
                if (iMusicApplication.getInstance().getVoicePlayerInterface()
                        .isPlaying())
                {
                    iMusicApplication.getInstance().getVoicePlayerInterface()
                            .stop();
                }
                if (iMusicApplication.getInstance().getPlayerEngineInterface()
                        .isPlaying())
                {
                    iMusicApplication.getInstance().getPlayerEngineInterface()
                            .stop();
                }
                iMusicApplication.getInstance().getDownloadInterface()
                        .cancelAll();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (iMusicApplication.getInstance().getNotificationManager() != null)
            {
                iMusicApplication.getInstance().getNotificationManager()
                        .cancelAll();
            }

            // The player and download services are stopped explicitly before the process is
            // killed.
            Intent pi = new Intent();
            pi.setClass(a, PlayerService.class);
            a.stopService(pi);

            Intent di = new Intent();
            di.setClass(a, DownloadService2.class);
            a.stopService(di);

            // The uploading service is stopped for the current user only when an instant upload
            // job exists, and before setUser(null) clears that user.
            if (iMusicApplication.getInstance().getUploadInterface()
                    .getFirstInstantUploadJob() != null)
            {
                iMusicApplication.getInstance().stopUploadingService(
                        iMusicApplication.getInstance().getUserId());
            }
            iMusicApplication.getInstance().setUser(null);

            // Location and live shutdown get their own try so a failure there still lets the
            // screens be finished.
            try
            {
                iMusicApplication.getInstance().stopLocation();
                Intent fi = new Intent();
                fi.setClass(a, f.class);
                a.stopService(fi);

                if (iMusicApplication.getInstance().isLiving())
                {
                    ApplicationUtil.endCurrentLive();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Finishes all activities tracked by ScreenManager, then asks the system to kill
            // background processes of the com.fenberen package before killing this process.
            ScreenManager.getScreenManager().finishAll();

            ActivityManager am = (ActivityManager) a
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.fenberen");

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Fallback after any failure above: finish the screens and kill the process; if even
            // that throws, kill the process directly.
            try
            {
                ScreenManager.getScreenManager().finishAll();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    /**
     * Writes a file named activities-<date>-<time>.txt under the Temp folder of
     * iMusicConstant.BASE_PATH with the contents of its StringBuilder.
     */
    static class DetectThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // The timestamp is taken in the GMT+8 zone, not the device zone.
                Time t = new Time("GMT+8");
                t.setToNow();

                // Fields are packed as decimal digits with no padding of the leading field;
                // Time.month counts from 0, so month index 4 and monthDay 7 end the date in 0407.
                // The time for 9:05:03 is 90503, a five-digit value before ten o'clock.
                int date = t.year * 10000 + t.month * 100 + t.monthDay;
                int time = t.hour * 10000 + t.minute * 100 + t.second;

                String dateStr = date + "-" + time;

                String fileName = "activities-" + dateStr + ".txt";

                StringBuilder sb = new StringBuilder();

                File file = new File(
                        iMusicConstant.BASE_PATH
                                + "Temp/", fileName);
                // A missing Temp folder makes FileOutputStream throw; the exception is printed and
                // nothing is written.
                FileOutputStream trace = new FileOutputStream(file);

                trace.write(sb.toString().getBytes());
                trace.flush();
                trace.close();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Any exception while building or showing the dialog is swallowed without logging.
     */
    public static void showCheckNetworkDialog(final Activity a)
    {

        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setTitle("提示");
            builder.setMessage("要创建频道要先打开网络哦");

            builder.setPositiveButton("打开网络",
                    new android.content.DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                int whichButton)
                        {
                            // Opens the system wireless settings screen by its action string.
                            a.startActivity(new Intent(
                                    "android.settings.WIRELESS_SETTINGS"));

                        }

                    });

            builder.setNegativeButton("取消",
                    new android.content.DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Only pages of the first page's host get the page's bridge; it takes effect with the next load.
     */
    public static void setBridge(WebView view, Object bridge, String firstUrl, String target)
    {
        // The target is parsed as-is, while firstUrl is URL-decoded first, so an encoded first URL
        // still yields its host. A target without a host, or with a different one, removes the
        // interface registered as partner4java.
        String host = Uri.parse(target).getHost();
        if (host != null && host.equalsIgnoreCase(Uri.parse(URLDecoder.decode(firstUrl)).getHost()))
        {
            view.addJavascriptInterface(bridge, "partner4java");
        }
        else
        {
            view.removeJavascriptInterface("partner4java");
        }
    }
    
    /**
     * Values above 100000 are shown in units of 万 (ten thousand), truncated: 123456 gives "12万",
     * while 100000 itself stays "100000".
     */
    public static String calcPopularity(int popularity)
    {
        String retStr = String.valueOf(popularity);
        if (popularity > 100000)
        {
            try
            {
                retStr = String.valueOf(popularity / 10000) + "万";
            }
            catch (Exception e)
            {

            }
        }
        return retStr;
    }

    /**
     * 动态的设置listview的高度，以让scrollview生效
     * 
     * @param listView
     *            需要重置高度的listview
     * @param additionalPlus
     *            额外增加的高度
     */
    public static void fixListViewHeight(ListView listView,
            int additionalPlus)
    {
        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
        {
            return;
        }
        // Each row is inflated as a fresh view and measured with unspecified size, so the sum is
        // the rows' natural heights; 3 rows of 50 px with a 2 px divider and additionalPlus 10
        // give 150 + 4 + 10 = 164.
        int totalHeight = 0;
        // adapter.getCount()返回数据项的数目
        int len = adapter.getCount();
        for (int i = 0; i < len; i++)
        {
            View listItem = adapter.getView(i, null, listView);
            // 计算子项的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        int lvHeight = totalHeight
                + (listView.getDividerHeight() * (listView.getCount() - 1))
                + additionalPlus;
        // With no rows the divider term is negative (a 2 px divider gives -2), so a negative
        // result is clamped to 0.
        if (lvHeight < 0)
        {
            params.height = 0;
        }
        else
        {
            params.height = lvHeight;
        }

        listView.setLayoutParams(params);
    }

    /**
     * 聊天页消息列表的高度：内容高度减去状态栏(25dp)、对方资料栏(detailUserInfo)、
     * 输入栏(ll_inputSection)以及 additionalHeight；不小于0
     */
    public static int getMessageListviewHeight(Activity context, int additionalHeight)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The status bar allowance is 25 dp rounded up to pixels: at density 1.5 that is
        // ceil(37.5) = 38 px.
        int height = getContentHeight(context) - (int) Math.ceil(dm.density * 25) - additionalHeight;
        View userInfo = context.findViewById(R.id.detailUserInfo);
        if (userInfo != null)
        {
            // getHeight is 0 for views not laid out yet, so calling this before layout subtracts
            // nothing for them.
            height -= userInfo.getHeight();
        }
        View inputSection = context.findViewById(R.id.ll_inputSection);
        if (inputSection != null)
        {
            height -= inputSection.getHeight();
        }
        return height < 0 ? 0 : height;
    }

    private static class updateNowPlayingImage implements Runnable
    {
        Activity mContext;

        Bitmap bm;

        public updateNowPlayingImage(Activity context, Bitmap bm)
        {
            mContext = context;
            this.bm = bm;
        }

        public void run()
        {
        }
    }

    /**
     * Opens the recharge page from the application's properties in an external viewer, passing the
     * user id and nickname as query parameters.
     */
    public static void recharge(final Context context)
    {
        try
        {
            String url = iMusicApplication.getInstance().getProperties()
                    .getRechargeScoreUrl();

            // The literal string "null" is treated like a missing URL.
            if (url == null || "".equals(url) || "null".equals(url))
            {
                Toast.makeText(context, "请求充值配置错误，请稍后再试", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Only registered users get the page; others see a toast asking them to log in first.
            if (LoginCheckUtil.isRegisterUser())
            {
                url += "?UserId="
                        + iMusicApplication.getInstance().getUserId()
                        + "&nickName="
                        + iMusicApplication.getInstance().getUser_2()
                                .getNickName();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                context.startActivity(intent);
            }
            else
            {
                Toast.makeText(context, "请先登录再充值", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            // Any exception in the steps above is printed and reported to the user with a generic
            // error toast.
            e.printStackTrace();
            Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
        }

    }
}
