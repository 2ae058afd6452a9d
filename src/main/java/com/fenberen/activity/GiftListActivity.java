/*
 * Shows a paged grid of gifts fetched on a background thread and lets the user pick one to send,
 * either to the live room or to a chosen friend. Each fetch runs in GetGiftsThread, which posts
 * results to mHandler; the posted code appends rows to giftData and then creates or refreshes the
 * adapter. The current page number and the message to toast are shared between the worker thread
 * and the main thread. A gift click first checks the user's balance; a short balance opens a
 * recharge prompt.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 送礼列表
 */
public class GiftListActivity extends BaseFragmentActivity {
    private PullToRefreshGridView mPullToRefreshGridView;
    private GridView gv_gift;
    private TextView tv_midTitle;
    private TextView tv_rightOperation;
    private CommonAdapter adapter;
    private Activity mActivity;
    private Handler mHandler;
    private static final int PAGESIZE = 20;
    /**
     * The list given to the adapter; later pages are appended to this same list, and the adapter
     * is then only notified of the change.
     */
    private ArrayList<HashMap<String,Object>> giftData = null;
    /**
     * One-based page number; it is advanced before each pull-to-refresh fetch and stepped back
     * when a fetch fails with an IOException or an unexpected error.
     */
    private int page = 1;
    /**
     * Written by the worker thread just before it posts exceptionRunnable, which shows it on the
     * main thread.
     */
    private String excep = "";
    private boolean isFromLive = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.gift_list_activity);
        super.onCreate(savedInstanceState,this);
        mActivity = this;
        // initView must run first, because the listeners in viewAction and the adapter code need
        // the grid and title views it looks up.
        initView();
        initData();
        viewAction();
    }
    private void initView(){
        mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.mPullToRefreshGridView);
        gv_gift = mPullToRefreshGridView.getRefreshableView();
        tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
        tv_midTitle.setText("礼物");
        tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
        tv_rightOperation.setVisibility(View.VISIBLE);
        tv_rightOperation.setText("充值");
    }
    private User user;
    private void initData() {
        Intent intent = getIntent();
        if(intent!=null){
            if(intent.hasExtra("user")){
                user =(User)intent.getSerializableExtra("user");
            }
            //判断是否是从直播过来
            if(intent.hasExtra("sendGiftFromLive")&&intent.getIntExtra("sendGiftFromLive",0)==1){
                // A missing extra reads as the default 0, so only an explicit value of 1 marks the
                // live case.
                isFromLive = true;
            }
        }
        // The Handler is created here on the main thread, so every Runnable the worker thread
        // posts to it runs on the UI thread.
        mHandler = new Handler();
        giftData = new ArrayList<HashMap<String,Object>>();
        loadData(false);
    }

    private void viewAction() {
        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                loadData(true);
            }
        });
        gv_gift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try{
                    HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    //首先检查乐豆是否足够送礼
                    int price = (Integer)map.get("Price");
                    int money = iMusicApplication.getInstance().getUser_2().getMoney();
                    // An equal balance is enough; for example, money 100 and price 100 passes.
                    if(money>=price){//如果乐豆够
                        //判断是否是从直播过来
                        if(isFromLive&&iMusicApplication.getInstance().isLiving()){
                            //从直播过来就要通知直播间刷大屏
                            final short giftId = Short.parseShort(""+(Integer)map.get("GiftId"));
                            String giftName = (String)map.get("GiftName");
                            // The id-to-name entry is stored in the application-wide map before
                            // the broadcast goes out.
                            iMusicApplication.getInstance().getGiftMap().put(giftId+"",giftName);
                            Intent intent = new Intent("sendGiftFromLive");
                            intent.putExtra("giftId", giftId);
                            String url = (String)map.get("SmallImg");//作为"BigImg"传出的其实是小图
                            intent.putExtra("BigImg", url);
                            intent.putExtra("GiftName", giftName);
                            sendBroadcast(intent);
                            // The engine call runs off the UI thread; any failure is only logged,
                            // and the activity finishes without waiting for it.
                            new Thread(){
                                public void run() {
                                    try {
                                        iMusicApplication.getInstance().getLiveEngine().sendLiveGift(giftId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                };
                            }.start();
                            finish();
                        }else//如果是送礼物给好友
                        {
                            Intent intent = new Intent();
                            intent.setClass(mActivity, SendGiftActivity.class);
                            intent.putExtra("map",map);
                            // user stays null when the starting intent had no "user" extra.
                            intent.putExtra("user",user);
                            startActivity(intent);
                        }

                    }else//如果乐豆不够
                    {
                        checkRecharge();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tv_rightOperation.setOnClickListener(chongzhi_listener);
    }
    /**
     * Opens the same recharge screen as the confirm button of checkRecharge's dialog.
     */
    private View.OnClickListener chongzhi_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityUtil.recharge(mActivity);
        }
    };
    public void loadData(boolean isNext) {
        try{
            if(isNext){
                // Pulling to refresh always asks for the next page and appends it; the list is
                // never cleared.
                page++;
            }
            GetGiftsThread ggt = new GetGiftsThread();
            ggt.start();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    Runnable setAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                // The first successful page builds the adapter over giftData; later pages reuse it
                // and only notify it.
                if(adapter==null){
                    adapter = new CommonAdapter(mActivity,giftData,R.layout.gift_list_item,
                            new String[]{"GiftName","ivLedou","SmallImg","Price","AwardScore"},
                            new int[]{R.id.tv_giftName,R.id.iv_ledou,R.id.iv_gift,R.id.tv_value,R.id.tv_desc},
                            R.layout.gift_list_item);
                    gv_gift.setAdapter(adapter);
                }else{
                    adapter.notifyDataSetChanged();
                }
                // The pull indicator is stopped on success here and on failure in
                // exceptionRunnable.
                mPullToRefreshGridView.onRefreshComplete();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    Runnable exceptionRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                Toast.makeText(getApplicationContext(),excep, Toast.LENGTH_SHORT).show();
                mPullToRefreshGridView.onRefreshComplete();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * Asks whether to recharge; the cancel button only closes the dialog.
     */
    private void checkRecharge(){
        AlertDialog.Builder builder =new AlertDialog.Builder(mActivity);
        builder.setMessage("送礼失败，乐豆不足，要去充值吗？");
        // 设置确定按钮
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //前往充值中心
                ActivityUtil.recharge(mActivity);
            }
        });
        // 设置取消按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //获取礼物列表
    class GetGiftsThread extends Thread{
        @Override
        public void run() {
            try {
                // Gifts are queried with type 2 in the live case and with type 1 otherwise.
                int type = 1;
                if(isFromLive){
                    type = 2;
                }
                // Network call on the worker thread, using the current page and a page size of 20;
                // for example, page 3 asks for the third batch of up to 20 gifts.
                final ArrayList<HashMap<String, Object>> mData = iMusicApplication.getInstance().getUserApi().queryGifts(iMusicApplication.getInstance().getUserId(),1,type,page,PAGESIZE);
                // When the result is null or empty, the "no more data" message is shown and page
                // keeps its advanced value.
                if(mData!=null&&mData.size()>0){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The list is changed inside the posted Runnable, so the change
                            // happens on the main thread next to the adapter refresh.
                            giftData.addAll(mData);
                            setAdapterRunnable.run();
                        }
                    });
                }else
                {
                    excep = "没有更多的数据";
                    mHandler.post(exceptionRunnable);
                }
            } catch (iMusicException e) {
                // The server's own description is shown, and page is left unchanged in this
                // branch.
                excep = e.getDesc();
                e.printStackTrace();
                mHandler.post(exceptionRunnable);
            }catch(IOException e){
                // Rolls back the increment from loadData; for example, page 2 becomes 3 on a pull,
                // and a network failure returns it to 2, so the next pull asks for page 3 again.
                page--;
                excep = "网络不给力，请稍后再试";
                e.printStackTrace();
                mHandler.post(exceptionRunnable);
            } catch (Exception e) {
                page--;
                e.printStackTrace();
                excep = "未知错误";
                mHandler.post(exceptionRunnable);
            }
        }
    }
}
