/*
 * Shows the signed-in user's activity feed as a paged list, loading each page on a background
 * thread and building the list rows on the UI thread through mHandler. init resets to page 1 and
 * fetches; getPlayList calls the user API and sets isRemain; setAdapterRunnable turns the fetched
 * Dynamic objects into row maps in mData and refreshes the footer. The footer asks for the next
 * page while isRemain is true. Row buttons open a chat or follow a user, and the follow result is
 * written back into the shared row maps. A "refresh_dynamic_action" broadcast reloads the feed
 * from page 1.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Dynamic;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Hands a navigation label and recommend-button data to NewCommonActivity through a Bundle, then
 * fills its own content layout with the feed list, an empty-state label and a loading spinner.
 */
public class DynamicActionActivity extends NewCommonActivity {
    // 获取下一页
    private static String NEXT_PAGE = "获取下一页";
    // 正在获取下一页
    private static String QUERING_PAGE = "正在获取下一页";
    // 获取最后一页
    private static String LAST_PAGE = "已经是最后一页了";
    // 导航栏标题
    private String STRING_NAVIGATIONLABEL = "动态";
    // 推荐按钮个数
    private int INT_COMMENDBUTTONCOUNT = 0;
    // 推荐按钮描述
    private String[] STRARRAY_COMMENDBUTTONDESCS = new String[] {};

    // 推荐方法
    private String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {};

    /**
     * Sized from INT_COMMENDBUTTONCOUNT, which is 0 here, and STRARRAY_COMMENDBUTTONDESCS is also
     * empty, so the button loop in onCreate runs zero times; the count, both string arrays and
     * this array must grow together, or the loop writes past the end of the array.
     */
    private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

    private ListView lv_dynamic;

    /**
     * Created while the activity is constructed on the main thread, so runnables that worker
     * threads post here run on the UI thread, where views and mData are changed.
     */
    private Handler mHandler = new Handler();

    /**
     * Assigned in the instance initializer below, so it already exists when init's thread posts
     * it.
     */
    private Runnable setAdapterRunnable;

    /**
     * Inflated once by initNextPageView and reused; later calls detach and re-attach it so the
     * list never holds two copies.
     */
    private View nextPageView = null;

    /**
     * One-based page index: init resets it to 1, a footer click increments it before fetching, and
     * a null fetch result decrements it again.
     */
    private int page = 1;

    private SimpleAdapter adapter;

    /**
     * Backing rows for the adapter; each map's keys match the from-array passed to CommonAdapter,
     * and Operation and follow change these maps in place.
     */
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    /**
     * Holds only the most recently fetched page, not the whole feed; setAdapterRunnable appends
     * its rows to mData.
     */
    private ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();

    private ProgressBar loadDataProgressBar;

    private TextView tvNoData;

    /**
     * Converts the HTML in each action description to display text; it must exist before init
     * posts setAdapterRunnable.
     */
    private MessageParser mp = null;

    // 每页默认条数
    private int pageSize = 20;

    /**
     * Written by getPlayList: true when the last fetch returned rows, false when it returned null
     * or an empty list; it is left unchanged when the fetch throws.
     */
    private boolean isRemain = false;

    /**
     * Orange colour applied only to the bracketed action name at the start of each description.
     */
    ForegroundColorSpan span1 = new ForegroundColorSpan(Color
            .parseColor("#FF7F00"));

    ForegroundColorSpan span2 = new ForegroundColorSpan(Color.GRAY);

    /**
     * Formats action times as month-day and 24-hour time; it is used only inside
     * setAdapterRunnable, on the UI thread.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The common layout is set before the parent onCreate receives the bundle and this
        // activity's content layout id.
        setContentView(R.layout.common_activity);

        // 推荐按钮
        for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++) {
            ReusableButtonInfo rbi = new ReusableButtonInfo();
            rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
            rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
            rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);

            reusableButtonInfo[i] = rbi;
        }

        // Bundle keys read by NewCommonActivity: the navigation title, the button count and the
        // button info array.
        Bundle bundle = new Bundle();

        // 给父框架 传递参数
        bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
        bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
        bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);

        super.onCreate(bundle, this, R.layout.dynamic_action_activity);

        // These lookups come after the parent onCreate call, which is given
        // R.layout.dynamic_action_activity.
        lv_dynamic = (ListView) findViewById(R.id.lv_dynamic);
        loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
        tvNoData = (TextView) findViewById(R.id.tvNoData);

        // init is called only after mp and the three views are set, because setAdapterRunnable
        // uses all of them.
        mp = new MessageParser(this);
        init();

        IntentFilter f = new IntentFilter();
        f.addAction("refresh_dynamic_action");

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, f);

        // Checks first so that a repeated onCreate does not add this activity to the ScreenManager
        // list twice.
        if (!ScreenManager.getActivities().contains(this)) {
            ScreenManager.getActivities().add(this);
        }
    }

    /**
     * Loads page 1: shows the spinner, fetches off the UI thread, then posts setAdapterRunnable,
     * which clears mData because page is 1.
     */
    public void init() {
        loadDataProgressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    if (dynamicList != null) {
                        dynamicList.clear();
                    }

                    page = 1;

                    // When getPlayList returns null, setAdapterRunnable skips building rows but
                    // still updates the footer and hides the spinner.
                    dynamicList = getPlayList(page, pageSize);
                    mHandler.post(setAdapterRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    {
        // Runs on the UI thread after each fetch: turns dynamicList into row maps, updates the
        // footer, creates the adapter or refreshes it, and switches between the list and the
        // empty-state label.
        setAdapterRunnable = new Runnable() {
            public void run() {
                try {
                    if (dynamicList != null && dynamicList.size() > 0) {
                        // Only a first-page load replaces the rows; later pages are appended after
                        // the existing ones.
                        if (page == 1 && mData != null) {
                            mData.clear();
                        }

                        for (Dynamic d : dynamicList) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            
                            map.put("ivFriendImg", d.getHeadProtrail());
                            map.put("tvFriendName", d.getUserName());
                            map.put("userId", d.getUserId());
                            
                            // The name is wrapped in brackets so that the span covers exactly that
                            // prefix; a two-character name gives a four-character prefix, coloured
                            // over indexes 0 to 4.
                            String actionName = "【" + d.getActionName() + "】";
                            SpannableStringBuilder ss = new SpannableStringBuilder(
                                    actionName
                                            + mp.parseHtmlMessage(d
                                                    .getActionDesc()));
                            // Exclusive on both ends, so text inserted at either edge of the
                            // prefix does not pick up the orange colour.
                            ss.setSpan(span1, 0, actionName.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                            map.put("tvDynamicDesc", ss);

                            try {
                                // getActionTime is parsed as epoch milliseconds; any text that
                                // does not parse leaves the time cell empty instead of dropping
                                // the row.
                                Date actionTime = new Date(Long.valueOf(d
                                        .getActionTime()));

                                map.put("tvTime", dateFormat.format(actionTime));
                            } catch (Exception e) {
                                map.put("tvTime", "");

                                e.printStackTrace();
                            }

                            // Only the exact string "0" shows the male icon; every other value,
                            // including null, shows the female icon.
                            if ("0".equals(d.getSex())) {
                                map.put("sex", R.drawable.male);
                            } else {
                                map.put("sex", R.drawable.female);
                            }

                            // Exactly one of tvFocus and tvChart holds a click handler, and the
                            // other holds "[visibility:]gone": followed users get the chat handler
                            // (type 0), and others get the follow handler (type 1).
                            if (d.getIsFollowed()) {
                                map
                                        .put("tvFocus",
                                                "[visibility:]gone");
                                map.put("tvChart", new Operation(0, map));
                            } else {
                                map.put("tvFocus", new Operation(1, map));
                                map.put("tvChart",
                                        "[visibility:]gone");
                            }

                            if (d.isOnline()) {
                                map.put("online", "visible");
                            } else {
                                map.put("online", "gone");
                            }

                            // sexValue and headProtrail are not in the adapter's from-array; only
                            // Operation reads them, to fill the chat intent.
                            map.put("sexValue", d.getSex());
                            map.put("headProtrail", d.getHeadProtrail());
                            map.put("ivFriendImgOnClick",
                                    new FriendsOnClick(d));

                            // Bound to rl_root through the "isToMe" key, so rows addressed to the
                            // user get a green background and the rest a fully transparent one.
                            if (d.isToMe()) {
                                map.put("isToMe", Color.parseColor("#d1fca4"));
                            } else {
                                map.put("isToMe", Color.parseColor("#00000000"));
                            }

                            
                            // Levels 1 to 5 map to the base constant plus level minus one; for
                            // example level 3 stores the base plus 2. Zero, negative or larger
                            // values store "gone".
                            int vipValue = d.getVip();
                            if (vipValue > 0 && vipValue < 6) {
                                // VIP 1~5 级的图标资源 ID 依次排列
                                map.put("vipFlag", 2130837968 + vipValue - 1);
                            } else {
                                map.put("vipFlag", "gone");
                            }
                            
                            mData.add(map);
                        }
                    }

                    // The footer is rebuilt after every load, so its text follows isRemain as set
                    // by the fetch that just finished.
                    initNextPageView(isRemain ? NEXT_PAGE : LAST_PAGE);

                    if (adapter == null) {
                        // The key array and the id array are parallel, 11 entries each;
                        // R.id.ivFriendImg appears twice, once for the image URL and once for its
                        // click handler.
                        adapter = new CommonAdapter(
                                DynamicActionActivity.this,
                                mData,// 数据来源
                                R.layout.dynamic_action_item,// ListItem的XML实现
                                // 动态数组与ListItem对应的子项
                                new String[] {
                                        "ivFriendImg",
                                        "online",
                                        "tvFriendName",
                                        "tvDynamicDesc",
                                        "tvTime",
                                        "sex",
                                        "tvFocus",
                                        "tvChart",
                                        "ivFriendImgOnClick",
                                        "isToMe",
                                        "vipFlag"
                                },
                                // 子项对应的控件 ID
                                new int[] {
                                        R.id.ivFriendImg,
                                        R.id.online,
                                        R.id.tvFriendName,
                                        R.id.tvDynamicDesc,
                                        R.id.tvTime,
                                        R.id.sex,
                                        R.id.tvFocus,
                                        R.id.tvChart,
                                        R.id.ivFriendImg, R.id.rl_root,
                                        R.id.iv_vflag }, R.layout.dynamic_action_item);

                        lv_dynamic.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    // Setting the same listener object on every run leaves the behaviour
                    // unchanged.
                    lv_dynamic.setOnItemClickListener(onItemClickListener);

                    loadDataProgressBar.setVisibility(View.GONE);

                    // An empty mData after a load shows the no-data label in place of the list.
                    if (mData != null && mData.size() == 0) {
                        tvNoData.setVisibility(View.VISIBLE);
                        lv_dynamic.setVisibility(View.GONE);
                    } else {
                        tvNoData.setVisibility(View.GONE);
                        lv_dynamic.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any failure while building rows still hides the spinner, so the screen does
                    // not stay in a loading state.
                    loadDataProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Posted by getPlayList when a fetch is empty and by the footer click when isRemain is false;
     * it turns the footer into the last-page label.
     */
    Runnable NextPageView_Last = new Runnable() {

        @Override
        public void run() {

            initNextPageView(LAST_PAGE);
        }

    };

    /**
     * Rebuilds the single footer with the given text; only the next-page text attaches a click
     * listener, so a last-page footer keeps any earlier listener, whose isRemain check then posts
     * NextPageView_Last.
     */
    private void initNextPageView(String strDesc) {
        try {
            if (nextPageView == null) {
                nextPageView = getLayoutInflater().inflate(
                        R.layout.nextpage_item, null);
            } else {
                // The footer is removed before it is added again below, keeping exactly one footer
                // on the list.
                lv_dynamic.removeFooterView(nextPageView);
            }

            TextView desc = (TextView) nextPageView
                    .findViewById(R.id.tvNextPageDesc);
            desc.setText(strDesc);

            if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
                nextPageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // isRemain is read at click time, not when the listener was set, so a
                        // fetch that has since come back empty stops further paging.
                        if (isRemain) {
                            TextView desc = (TextView) nextPageView
                                    .findViewById(R.id.tvNextPageDesc);
                            desc.setText(QUERING_PAGE);

                            new Thread() {
                                public void run() {
                                    // Advances the page before fetching; on a null result it steps
                                    // back, so the next click asks for the same page again. An
                                    // empty result keeps the new page number, and isRemain becomes
                                    // false.
                                    page++;

                                    dynamicList = getPlayList(page, pageSize);
                                    if (dynamicList == null) {
                                        page--;
                                    }
                                    mHandler.post(setAdapterRunnable);

                                }
                            }.start();
                        } else {
                            mHandler.post(NextPageView_Last);

                        }
                    }
                });
            }

            lv_dynamic.addFooterView(nextPageView);
        } catch (Exception e1) {
        }
    }

    /**
     * Fetches one page of the current user's feed on the calling background thread and returns the
     * list, which may be empty, or null on any error. It also sets isRemain and posts footer or
     * error runnables to mHandler.
     */
    private ArrayList<Dynamic> getPlayList(int page, int pageSize) {
        try {
            ArrayList<Dynamic> list = new ArrayList<Dynamic>();

            int userId = iMusicApplication.getInstance().getUserId();

            list = iMusicApplication.getInstance().getUserApi()
                    .queryDynamicByUserId(userId, 0, page, pageSize);

            // With pageSize 20, a final page of 5 rows still sets isRemain to true; only the next
            // fetch, which comes back empty, sets it to false and shows the last-page footer.
            if (list == null || list.size() == 0) {
                isRemain = false;

                mHandler.post(NextPageView_Last);

                return list;
            } else {
                isRemain = true;

                return list;
            }
        } catch (final iMusicException e) {
            // Error toasts are posted to the handler so they are shown on the UI thread, not on
            // the fetch thread.
            mHandler.post(new Runnable() {
                public void run() {
                    ToastUtil
                            .showMessage(DynamicActionActivity.this, e
                                    .getDesc());
                }
            });
        } catch (final IOException e) {
            mHandler.post(new Runnable() {
                public void run() {
                    ToastUtil.showMessage(DynamicActionActivity.this,
                            "你的网络不给力，请稍后再试！");
                }
            });
        } catch (Exception e) {
            // Other exceptions are only logged and also end in a null return.
            LogUtil.e(getClass().getName(), "", e);
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens the web feed page for the tapped row: type 0 for the user's own feed, type 2 with the
     * userid parameter for someone else's, and in both cases the screen width and height appended.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            try {
                // 跳转动态
                HashMap<String, Object> map = (HashMap<String, Object>) parent
                        .getItemAtPosition(position);

                // The row's userId is unboxed; 0 and the signed-in user's own id both count as the
                // user's own feed.
                int userId = (Integer) map.get("userId");

                // 跳转动态
                Intent intent = new Intent();
                intent.setClass(DynamicActionActivity.this,
                        PrivateWebviewActivity.class);

                // 0 自己的动态
                String type = "0";
                String url = iMusicApplication.getInstance().getServer()
                        + "../web/m/dynamic.html?";

                // userId 0 自己的动态
                if (userId == 0 || userId == iMusicApplication.getInstance().getUserId()) {
                    intent.putExtra("title", "我的动态");
                    // Own feed, for example: server +
                    // "../web/m/dynamic.html?type=0&width=W&height=H"; a friend with id 57 gives
                    // "?type=2&userid=57&width=W&height=H".
                    url += "type=" + type;
                } else {
                    intent.putExtra("title", "好友动态");
                    type = "2";
                    url += "type=" + type;
                    url += "&userid=" + userId;
                }

                url += "&width=" + iMusicApplication.getInstance().getDisplayWidth()
                        + "&height="
                        + iMusicApplication.getInstance().getDisplayHeight();

                intent.putExtra("url", url);

                startActivity(intent);

                // Zero animation resources turn off the transition animation.
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Click handler for a row's chat or follow button. Type 0 opens a chat with the row's user;
     * any other type follows the user, and the shared row map is updated before the request is
     * sent.
     */
    class Operation implements View.OnClickListener {

        private int clickType;

        private HashMap<String, Object> map;

        public Operation(int clickType, HashMap<String, Object> map) {
            this.clickType = clickType;
            this.map = map;
        }

        public void onClick(View v) {
            if (clickType == 0) {
                try {
                    // 聊天
                    Intent intent = new Intent();
                    intent.setClass(DynamicActionActivity.this,
                            RingMessageActivity.class);
                    // The chat screen gets the row user as target and the signed-in user as
                    // source, with the name, sex and avatar taken from the row map.
                    intent.putExtra("target", (Integer) map.get("userId"));
                    intent.putExtra("source", iMusicApplication.getInstance()
                            .getUserId());
                    intent.putExtra("senderName", (String) map
                            .get("tvFriendName"));
                    // Concatenating with "" turns a missing sexValue into the string "null" rather
                    // than null.
                    intent.putExtra("sex", map.get("sexValue") + "");
                    intent.putExtra("userImgUrl", (String) map
                            .get("headProtrail"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    boolean showAlert = iMusicApplication.getInstance()
                            .getDatabaseInterface().queryBooleanSetting(
                                    "NotShowLoginAlert");
                    String otherCountId = iMusicApplication.getInstance()
                            .getDatabaseInterface().queryStringSetting(
                                    "otherCountId");
                    // The registration prompt appears only when no "otherCountId" is stored and
                    // the "NotShowLoginAlert" setting is false; otherwise the follow goes ahead at
                    // once.
                    if ("".equals(otherCountId) && !showAlert) {
                        try {
                            LinearLayout layout = new LinearLayout(
                                    DynamicActionActivity.this);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            TextView textView = new TextView(
                                    DynamicActionActivity.this);
                            textView
                                    .setText("您还不是注册用户哦，非注册用户的个人频道在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");

                            CheckBox checkBox = new CheckBox(
                                    DynamicActionActivity.this);
                            checkBox.setText("下次不再询问");

                            layout.addView(textView);
                            layout.addView(checkBox);

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    DynamicActionActivity.this);
                            builder
                                    .setTitle("提示")
                                    .setMessage(
                                            "您还不是注册用户哦，只有注册用户才能创建自己的个人频道，赶紧注册一个帐号吧")
                                    .setIcon(
                                            android.R.drawable.ic_dialog_info);
                            // Choosing to register opens the login screen and sends no follow
                            // request.
                            builder.setPositiveButton("马上注册",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            iMusicApplication.getInstance()
                                                    .toLoginActivity(
                                                            DynamicActionActivity.this);
                                        }
                                    });
                            builder.setNegativeButton("以后再说",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Choosing later follows anyway: the buttons swap to
                                            // the chat state first, and follow puts them back if
                                            // the request fails.
                                            map
                                                    .put(
                                                            "tvFocus",
                                                            "[visibility:]gone");
                                            map.put("tvChart", new Operation(0,
                                                    map));
                                            adapter.notifyDataSetChanged();

                                            follow(map);
                                        }
                                    });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The row shows the followed state before the network call; follow
                        // restores the follow button in its finally block when the call does not
                        // succeed.
                        map.put("tvFocus",
                                "[visibility:]gone");
                        map.put("tvChart", new Operation(0, map));
                        adapter.notifyDataSetChanged();

                        follow(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    Runnable followSuccess = new Runnable() {

        @Override
        public void run() {
            try {
                Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Shows a follow error as a toast on the UI thread; the worker thread in follow calls it.
     */
    private void postFollowError(final String msg) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg,
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });
    }

    // 关注
    private void follow(final HashMap<String, Object> map) {
        // Sends the follow request off the UI thread. On success it switches every row for the
        // same user to the chat state, since one user can appear in many rows; on failure it
        // restores only the clicked row.
        new Thread() {
            public void run() {
                boolean result = false;
                // Each request keeps its own errorMsg, so the toast shows the message from this
                // request's failure.
                String errorMsg = "";

                try {
                    // The target id is read from the map before the request, so the success
                    // runnable compares rows against the id that was actually followed.
                    final int targetUserId = (Integer) map.get("userId");

                    result = iMusicApplication.getInstance().getUserApi()
                            .follow(iMusicApplication.getInstance().getUserId(),
                                    targetUserId);

                    if (result) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "关注成功",
                                        Toast.LENGTH_SHORT).show();

                                if (mData != null && mData.size() > 0) {
                                    // Each row is checked separately, and its own try block means
                                    // a row without a usable userId does not stop the scan.
                                    for (int i = 0; i < mData.size(); i++) {
                                        try {
                                            HashMap<String, Object> mData_map = mData
                                                    .get(i);

                                            int _targetUserId = (Integer) mData_map
                                                    .get("userId");

                                            // 找到同一个人
                                            if (_targetUserId == targetUserId) {
                                                mData_map
                                                        .put(
                                                                "tvFocus",
                                                                "[visibility:]gone");
                                                mData_map
                                                        .put("tvChart",
                                                                new Operation(
                                                                        0,
                                                                        mData_map));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                }
                            }

                        });
                    }
                } catch (iMusicException e) {
                    errorMsg = "关注失败:" + e.getDesc();

                    postFollowError(errorMsg);
                } catch (IOException e) {
                    errorMsg = "你的网络不给力，请稍后再试！";

                    postFollowError(errorMsg);
                } catch (Exception e) {
                    errorMsg = "未知错误！";

                    LogUtil.e("", "", e);
                    postFollowError(errorMsg);
                } finally {
                    // result stays false both when the API returns false and when any exception is
                    // thrown, so both cases restore the follow button on the clicked row.
                    if (!result) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                map.put("tvFocus", new Operation(1, map));
                                map
                                        .put(
                                                "tvChart",
                                                "[visibility:]gone");

                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Opens the profile of a row's user, passing the id as a string extra.
     */
    class FriendsOnClick implements View.OnClickListener {

        private Dynamic d;

        public FriendsOnClick(Dynamic d) {
            this.d = d;
        }

        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.setClass(DynamicActionActivity.this,
                        PersonInfoActivity_new.class);
                // Appending "" converts the user id to the string form that is passed to the
                // profile screen.
                intent.putExtra("userId", d.getUserId() + "");
                startActivity(intent);

                overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A "refresh_dynamic_action" broadcast reloads the feed from page 1 through init.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action comparison ignores case; the filter registered in onCreate lists only
            // this action.
            if (intent.getAction().equalsIgnoreCase(
                    "refresh_dynamic_action")) {
                DynamicActionActivity.this.init();
            }

        }

    };

    @Override
    public void onDestroy() {
        // Unregisters before the parent teardown, matching the registration made in onCreate.
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }
}
