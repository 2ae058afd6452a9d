/*
 * Shows the current user's music in a two-group expandable list. Group 0 holds uploads still in
 * progress, built from local upload records. Group 1 holds finished uploads, fetched page by page
 * from the server. onCreate builds group 0, wires both groups into childs, then init() loads page
 * one on a background thread and posts setAdapterRunnable to the main thread to create or refresh
 * the adapter. Upload broadcasts move rows between the groups and update counts, and getTipDesc
 * recomputes the remaining quota that the upload button checks, while the footer view fetches
 * further pages on demand.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.UploadedListAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadListMode;
import com.fenberen.model.UploadRecord;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadedMusicActivity extends NewCommonActivity {
    private static int uploadLimit = 10;
    private static int uploadlevel = 11;// 玩家上传等级

    private String STRING_NAVIGATIONLABEL = "已上传音乐";
    private int INT_COMMENDBUTTONCOUNT = 0;
    private String[] STRARRAY_COMMENDBUTTONDESCS = {};
    private String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {};

    private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

    private Handler mHandler = new Handler();
    private View nextPageView = null;
    private static String NEXT_PAGE = "获取下一页";
    private static String QUERING_PAGE = "正在获取下一页";
    private static String LAST_PAGE = "已经是最后一页了";

    /**
     * Last page number that was added to mData1. It advances only after the next page returns a
     * non-null list.
     */
    private int page = 1;
    /**
     * Rows of the finished group (group 1). init replaces this list object, so every refresh puts
     * the current reference back into childs.
     */
    private ArrayList<HashMap<String, Object>> mData1 = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows of the in-progress group (group 0), in queue order. The complete handler takes index 0
     * as the upload that just finished.
     */
    private ArrayList<HashMap<String, Object>> mData2 = new ArrayList<HashMap<String, Object>>();
    /**
     * Latest page from getPlayList, whose items setAdapterRunnable appends to mData1. It can be
     * null after a failed request.
     */
    private PlayList playListItems = new PlayList();
    private int pageSize = 20;
    /**
     * True when the last fetch returned at least one item. Failed requests leave it unchanged, so
     * the footer can be tapped again.
     */
    private boolean isRemain = false;
    /**
     * Set while a next-page request is running, so repeated taps on the footer start only one
     * fetch.
     */
    private boolean isLoadingPage = false;

    /**
     * groups and childs are index-aligned: index 0 is the in-progress group and index 1 the
     * finished group, as set up by initGroup.
     */
    List<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
    List<List<HashMap<String, Object>>> childs = new ArrayList<List<HashMap<String, Object>>>();
    List<HashMap<String, Object>> child1 = new ArrayList<HashMap<String, Object>>();
    List<HashMap<String, Object>> child2 = new ArrayList<HashMap<String, Object>>();

    HashMap<String, Object> group1 = new HashMap<String, Object>();
    HashMap<String, Object> group2 = new HashMap<String, Object>();
    /**
     * Runs on the main thread. It appends playListItems to mData1, numbering them after the rows
     * already there. It then creates the adapter on first use (expanding both groups) or refreshes
     * it, and updates the header, quota tip and visibility.
     */
    Runnable setAdapterRunnable = new Runnable() {
        public void run() {
            try {
                int startIndex = 0;
                // Numbering continues from the current row count: with 20 rows loaded, the first
                // item of page two becomes "21".
                if(mData1.size()!=0)
                startIndex = mData1.size();
                if (playListItems != null && playListItems.getItems() != null && playListItems.getItems().size() > 0) {
                    for (PlayListItem pi : playListItems.getItems()) {
                        startIndex++;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ivTrackImg", "gone");
                        // Numbers one to nine get a leading zero, so row 7 shows "07" and row 12
                        // shows "12".
                        if (startIndex <= 9)
                            map.put("tvTrackNo", "0" + startIndex);
                        else
                            map.put("tvTrackNo", startIndex + "");
                        map.put("tvTrackTitle", pi.getTitle());
                        map.put("tvTrackCreator", pi.getCreator());
                        map.put("progress", 0);
                        map.put("rigthType", pi.getRightType());
                        map.put("downloadPermission", pi.getDownPermission());
                        map.put("pi", pi);
                        mData1.add(map);
                    }
                    child1 = mData1;
                    // Puts the current mData1 back into childs as the finished group's list, since
                    // init may have swapped in a new list object that the adapter would otherwise
                    // not see.
                    childs.remove(1);
                    childs.add(1, mData1);
                    // Resets the footer to the next-page label only when this page had items. An
                    // empty or failed page keeps whatever label getPlayList or the caller set.
                    initNextPageView(NEXT_PAGE);
                }
                if (adapter == null) {
                    adapter = new UploadedListAdapter(UploadedMusicActivity.this, groups, childs);
                    songListView.setAdapter(adapter);
                    songListView.expandGroup(0);
                    songListView.expandGroup(1);
                } else
                    adapter.notifyDataSetChanged();
                group2.put("group", "已经上传(" + totalNum + ")");
                songListView.setOnChildClickListener(onChildClickListener);
                // getTipDesc also recomputes left, which the upload button reads.
                tv_tip.setText(getTipDesc());
                ll_tip.setVisibility(View.VISIBLE);
                loadDataProgressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                loadDataProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    };
    /**
     * Used after broadcasts insert rows into or remove rows from mData1. It renumbers every row
     * from 1 in list order, puts the list back into childs, refreshes both group headers with
     * their counts and redraws. It expects the adapter to exist; if it does not, the exception is
     * caught and only the progress bar is hidden.
     */
    Runnable setAdapterRunnable2 = new Runnable() {
        public void run() {
            try {
                if (mData1 != null) {
                    int startIndex = 0;
                    for (int i = 0; i < mData1.size(); i++) {
                        startIndex++;
                        HashMap<String, Object> map = mData1.get(i);
                        if (startIndex <= 9)
                            map.put("tvTrackNo", "0" + startIndex);
                        else
                            map.put("tvTrackNo", startIndex + "");
                    }
                    child1 = mData1;
                    childs.remove(1);
                    childs.add(1, mData1);
                    initNextPageView(NEXT_PAGE);
                    tv_tip.setText(getTipDesc());
                    group1.put("group", "正在上传(" + mData2.size() + ")");
                    group2.put("group", "已经上传(" + totalNum + ")");
                    adapter.notifyDataSetChanged();
                    songListView.setOnChildClickListener(onChildClickListener);
                    loadDataProgressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                loadDataProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    };
    /**
     * Remaining uploads allowed, written only by getTipDesc. It stays 0 until the first tip is
     * computed, so the upload button refuses until data has loaded.
     */
    int left = 0;
    /**
     * Count of finished uploads on the server. It is set from page one and adjusted by complete
     * and delete broadcasts.
     */
    int totalNum = 0;
    /**
     * Posted from background threads so the footer switches to the last-page label on the main
     * thread.
     */
    Runnable NextPageView_Last = new Runnable() {
        public void run() {
            initNextPageView(LAST_PAGE);
        }
    };
    private ExpandableListView songListView;
    private TextView tv_upload;
    private TextView tv_tip;
    private TextView tv_edit;
    private UploadedListAdapter adapter;
    private ProgressBar loadDataProgressBar;
    private RelativeLayout ll_tip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.common_activity);
        // With the button count at zero and both arrays empty, this loop runs no times and an
        // empty button array goes to the superclass.
        for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++) {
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
        super.onCreate(bundle, this, R.layout.uploadedmusic_activity);

        songListView = (ExpandableListView) findViewById(R.id.lv_songList);
        loadDataProgressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
        tv_upload = ((TextView) findViewById(R.id.tv_upload));
        tv_upload.setOnClickListener(uploadListener);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(editClickListener);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        ll_tip = (RelativeLayout) findViewById(R.id.ll_tip);
        ll_tip.setVisibility(View.GONE);
        // Order matters here. getLocalUploadRecord points child2 at mData2 before initGroup puts
        // child2 into childs, and initGroup must fill childs before setAdapterRunnable replaces
        // index 1.
        getLocalUploadRecord();
        initGroup();
        init();

        // Registered after init, so the handlers find both groups in place. onDestroy unregisters
        // it.
        IntentFilter f = new IntentFilter();
        f.addAction("upload_adio_complete");
        f.addAction("upload_adio_progress");
        f.addAction("upload_adio_failed");
        f.addAction("upload_adio_pause");
        f.addAction("upload_adio_delete");
        f.addAction("upload_finish_upload_activity");
        registerReceiver(mReceiver, f);
        // Adds the activity to ScreenManager's list only once, so back-key handling and onDestroy
        // can remove it.
        if (!ScreenManager.getActivities().contains(this)) {
            ScreenManager.getActivities().add(this);
        }
    }

    /**
     * Reloads the finished group from page one. It resets the count, clears the previous items,
     * starts a new mData1 and fetches on a background thread, then hands the result to
     * setAdapterRunnable through mHandler so that views are touched only on the main thread.
     */
    public void init() {
        loadDataProgressBar.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    totalNum = 0;
                    if (playListItems != null)
                        playListItems.getItems().clear();
                    mData1 = new ArrayList<HashMap<String, Object>>();
                    page = 1;
                    // For page one, getPlayList also refreshes totalNum, limit, sizeLimit and
                    // dJSec.
                    playListItems = getPlayList(page, pageSize);
                    mHandler.post(setAdapterRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Checks run in order: quota first, then registration, then PrivateAllLocalMusicActivity is
     * opened with the quota values. left comes from the last getTipDesc call; for example, limit
     * 10 with 7 uploaded and 3 queued gives 0 and the quota message.
     */
    private View.OnClickListener uploadListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (left <= 0){
            	ToastUtil.showMessage(UploadedMusicActivity.this,"根据您的权限，您已到达可上传文件的上限!");

            }
            else if (!LoginCheckUtil.isRegisterUser()) {
                AlertDialog dialog = iMusicApplication.getInstance().showRegistDialog(UploadedMusicActivity.this, "非注册用户，不能使用上传功能，马上注册一个账号吧？");
                if (dialog != null)
                    dialog.show();
            } else {
                Intent in = new Intent();
                in.setClass(UploadedMusicActivity.this, PrivateAllLocalMusicActivity.class);
                in.putExtra("toActivity", 1);//1:上传
                // Passes the per-file and total limits, the current count and dJSec, all as last
                // read from page one.
                in.putExtra("sizeLimit", sizeLimit);
                in.putExtra("limit", limit);
                in.putExtra("totalNum", totalNum);
                in.putExtra("djSec", dJSec);
                startActivity(in);
                overridePendingTransition(0, 0);
            }

        }
    };

    /**
     * Toggles adapter.editMode between 0 and 1 and redraws. Edit mode is entered only when
     * finished rows exist and the adapter is built. Every other tap, including one with no rows,
     * resets the label, colour and mode to 0.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mData1 != null && mData1.size() > 0 && adapter != null && adapter.editMode == 0) {
                tv_edit.setBackgroundResource(R.drawable.backgroud_orange);
                tv_edit.setText("完成");
                adapter.editMode = 1;
                adapter.notifyDataSetChanged();
            } else {
                tv_edit.setBackgroundResource(R.drawable.backgroud_green);
                tv_edit.setText("编辑");
                if (adapter != null) {
                    adapter.editMode = 0;
                    adapter.notifyDataSetChanged();
                }
            }

        }
    };
    /**
     * 上传限制
     */
    private int limit;
    /**
     * 单个文件最大限制
     */
    private int sizeLimit;
    /**
     * Value from the page-one response. It is also stored in the application and passed to the
     * upload screen.
     */
    private String dJSec;


    /**
     * A tap on a finished row outside edit mode passes that row's PlayListItem ("pi") to the
     * application's addMusic2Radio. Taps in group 0 or in edit mode do nothing here. Returning
     * false leaves the click to the list's default handling.
     */
    public ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (groupPosition == 1 && (adapter != null && adapter.editMode == 0))
                try {
                    PlayListItem playListItem = (PlayListItem) ((HashMap<String, Object>) adapter.getChild(groupPosition, childPosition)).get("pi");
                    iMusicApplication.getInstance().addMusic2Radio(UploadedMusicActivity.this, playListItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return false;
        }
    };

    /**
     * Keeps a single footer view: it is inflated on first use and otherwise removed before being
     * added again, so the list never shows it twice. Only the next-page label attaches a click
     * handler, and any exception is swallowed.
     */
    private void initNextPageView(String strDesc) {
        try {
            if (nextPageView == null)
                nextPageView = getLayoutInflater().inflate(R.layout.nextpage_item, null);
            else
                songListView.removeFooterView(nextPageView);
            TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
            desc.setText(strDesc);
            if (strDesc.compareToIgnoreCase(NEXT_PAGE) == 0) {
                nextPageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // When the last fetch had items, loads the next page; otherwise the footer
                        // switches to the last-page label.
                        if (isRemain) {
                            if (isLoadingPage)
                                return;
                            // Set on the main thread and cleared in the posted runnable, so a
                            // second tap while a request is pending returns at once.
                            isLoadingPage = true;
                            TextView desc = (TextView) nextPageView.findViewById(R.id.tvNextPageDesc);
                            desc.setText(QUERING_PAGE);

                            new Thread() {
                                public void run() {
                                    // page is advanced only after a page arrives, and getPlayList
                                    // only refreshes totals and limits for page 1.
                                    final PlayList result = getPlayList(page + 1, pageSize);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            // Runs on the main thread. setAdapterRunnable is
                                            // called directly so the new items are appended before
                                            // page changes.
                                            playListItems = result;
                                            setAdapterRunnable.run();
                                            // A null result means the request failed or nothing
                                            // came back, and page stays put. If the failure came
                                            // from an exception, getPlayList left isRemain true,
                                            // so the footer returns to the next-page label and the
                                            // same page can be retried.
                                            if (result != null)
                                                page++;
                                            else if (isRemain)
                                                initNextPageView(NEXT_PAGE);
                                            isLoadingPage = false;
                                        }
                                    });
                                }
                            }.start();
                        } else {
                            mHandler.post(NextPageView_Last);
                        }
                    }
                });
            }

            songListView.addFooterView(nextPageView);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the upload broadcasts on the main thread. Every branch is wrapped, so a failure in
     * one broadcast only logs the stack trace.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Handles a finished upload. The head of mData2 is taken as the finished job and
                // the next queued row is marked processing. The old row, carrying the broadcast's
                // PlayListItem (source type set to 5) and its right type, goes to the top of
                // mData1. totalNum rises by one and setAdapterRunnable2 renumbers the rows. With
                // no rows in progress, the broadcast is ignored.
                if (intent.getAction().equalsIgnoreCase("upload_adio_complete")) {
                    PlayListItem item = (PlayListItem) intent.getSerializableExtra("pi");
                    if (mData2 != null && mData2.size() > 0) {
                        // childs index 0 is removed and re-added around the change so that it
                        // again holds mData2.
                        childs.remove(0);
                        HashMap<String, Object> map = mData2.get(0);
                        mData2.remove(0);
                        if (mData2.size() > 0) {
                            (mData2.get(0)).put("processing", 1);
                        }
                        childs.add(0, mData2);
                        songListView.expandGroup(0);
                        totalNum++;
                        item.setSourceType(5);
                        map.put("pi", item);
                        map.put("rigthType", item.getRightType());
                        mData1.add(0, map);
                        mHandler.post(setAdapterRunnable2);
                    }


                } else if (intent.getAction().equalsIgnoreCase("upload_adio_progress") || intent.getAction().equalsIgnoreCase("upload_adio_failed")) {
                    try {
                        mData2.clear();
                        getLocalUploadRecord();
                        childs.remove(0);
                        childs.add(0, mData2);
                        songListView.expandGroup(0);
                        adapter.notifyDataSetChanged();
                        tv_tip.setText(getTipDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase("upload_adio_pause")) {
                    if(childs.get(0).get(0) != null)  {
                    	childs.get(0).get(0).put("processing", 0);
                    	adapter.notifyDataSetChanged();
                    }
                
                } else if (intent.getAction().equalsIgnoreCase("upload_adio_delete")) {
                    // Only a delete flag of 1 lowers totalNum and renumbers the rows. The tip is
                    // refreshed in either case.
                    if (intent.getIntExtra("delete", 0) == 1) {
                        totalNum--;
                        mHandler.post(setAdapterRunnable2);
                    }
                    tv_tip.setText(getTipDesc());
                } else if (intent.getAction().equalsIgnoreCase("upload_finish_upload_activity")) {
                    // Clears the shared record list so the next read comes from the database, then
                    // closes this screen.
                    iMusicApplication.getInstance().setUploadRecordList(null);
                    UploadedMusicActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the two headers and their lists in a fixed order. Group 0 uses child2, which
     * getLocalUploadRecord has already pointed at mData2. Group 1 uses child1, which is later
     * replaced by mData1.
     */
    public void initGroup() {
        group1.put("group", "正在上传");
        group2.put("group", "已经上传");
        groups.add(group1);
        childs.add(child2);
        groups.add(group2);
        childs.add(child1);
    }

    /**
     * Rebuilds mData2 from upload records, taken from the application's in-memory list when it has
     * entries and from the database otherwise. Each record becomes a numbered row with title,
     * creator, ids, percentage and processing flag, and is queued again in the upload interface.
     * The finally block empties the in-memory list, so later calls read the database.
     */
    public void getLocalUploadRecord() {
        try {
            ArrayList<UploadRecord> ur;
            if (iMusicApplication.getInstance().getUploadRecordList() != null && iMusicApplication.getInstance().getUploadRecordList().size() > 0)
                ur = iMusicApplication.getInstance().getUploadRecordList();
            else
                ur = iMusicApplication.getInstance().getDatabaseInterface().queryUploadRecord();
            if (ur != null && ur.size() > 0) {
                int startIndex = 0;
                mData2.clear();
                boolean startService = false;
                for (UploadRecord u : ur) {
                    startIndex++;
                    PlayListItem pi = u.getPlayListItem();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ivTrackImg", "gone");
                    if (startIndex <= 9)
                        map.put("tvTrackNo", "0" + startIndex);
                    else
                        map.put("tvTrackNo", startIndex + "");
                    map.put("tvTrackTitle", pi.getTitle());
                    map.put("tvTrackCreator", pi.getCreator());
                    map.put("trackId", pi.getTrackId());
                    map.put("uId", u.getuId());
                    // Percentage of bytes sent, with the multiplication done in long before
                    // dividing: 3,000,000 of 12,000,000 gives 25. A total of zero gives 0.
                    map.put("progress", u.getTotalSize() > 0 ? (int) (u.getUploadedSize() * 100L / u.getTotalSize()) : 0);
                    // A row is marked processing when its track id matches the job currently
                    // uploading. Once a match is found, startService stays true for that record
                    // and for every later one passed to addToInstantUploadQueue.
                    if (iMusicApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob() != null &&
                            iMusicApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob().getPlayListItem().getTrackId() == pi.getTrackId()) {
                        map.put("processing", 1);
                        startService = true;
                    } else {
                        map.put("processing", 0);
                    }

                    map.put("pi", pi);
                    mData2.add(map);
                    iMusicApplication.getInstance().getUploadInterface().addToInstantUploadQueue(pi, u, startService);
                }
                // The header count is updated only when records exist, but child2 is pointed at
                // mData2 in every case.
                group1.put("group", "正在上传(" + mData2.size() + ")");
            }
            child2 = mData2;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iMusicApplication.getInstance().getUploadRecordList() != null)
                iMusicApplication.getInstance().getUploadRecordList().clear();
        }
    }

    /**
     * Fetches one page of the user's uploads, and only page one updates totalNum, the limits and
     * dJSec. A null or empty playlist sets isRemain false and posts the last-page footer;
     * otherwise isRemain becomes true. Errors either show a toast (the service's message or a
     * network message) or are logged. Null is then returned with isRemain unchanged.
     */
    private PlayList getPlayList(int page, int pageSize) {
        PlayList newRadio = null;
        try {
            int userId = iMusicApplication.getInstance().getUserId();
            UploadListMode uploadListMode = iMusicApplication.getInstance().getFileUpdateApi().queryUploadList(userId, page, pageSize);
            if (uploadListMode != null) {
                if (page == 1) {
                    totalNum = uploadListMode.getTotalNum();
                    limit = uploadListMode.getLimit();
                    sizeLimit = uploadListMode.getSizeLimit();
                    dJSec = uploadListMode.getdJSec();
                    iMusicApplication.getInstance().setUpload_djSec(dJSec);
                }
                newRadio = uploadListMode.getPlaylist();

            }
            if (newRadio == null || newRadio.getSize() == 0) {
                isRemain = false;
                mHandler.post(NextPageView_Last);
            } else
                isRemain = true;
            return newRadio;
        } catch (iMusicException e) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(UploadedMusicActivity.this, e.getDesc(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(UploadedMusicActivity.this, "你的网络不给力，请稍后在试.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
        return null;
    }

    /**
     * Besides building the count/limit text, recomputes left as limit minus finished uploads minus
     * queued jobs, floored at 0. For example, limit 10 with 7 finished and 2 queued gives 1; with
     * 4 queued the result -1 becomes 0.
     */
    public String getTipDesc() {
        int n = 0;
        if (iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue() != null)
            n = iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size();

        left = limit - totalNum - n;
        if (left < 0) left = 0;
        return "已上传" + totalNum + "/" + limit;
    }

    /**
     * Handles the back key. If the first queued job has status 1, its uploaded size is copied to
     * its record and saved for the user. Then "uploaded_adio_delete" is broadcast with totalNum,
     * and the activity finishes only when ScreenManager holds more than one activity. The method
     * always returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null && iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().getProcessingStatus() == 1) {
                    UploadJob job = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();
                    UploadRecord ur = job.getmUploadRecord();
                    ur.setUploadedSize(job.getUploadedSize());
                    iMusicApplication.getInstance().getDatabaseInterface().saveUploadedSize(ur, iMusicApplication.getInstance().getUserId());
                }

                Intent in = new Intent(
                        "uploaded_adio_delete");
                in.putExtra("uploadedCount", totalNum);
                sendBroadcast(in);
                // 退出
                if (ScreenManager.getScreenManager().getActivities().size() > 1) {
                    ScreenManager.getScreenManager().getActivities().remove(this);
                    this.finish();
                    overridePendingTransition(0, 0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    @Override
    protected void onResume() {
        try {
            // Runs the adapter's mStatusTimer task again each time the screen comes back to the
            // foreground.
            if (adapter != null && adapter.mStatusTimer != null) {
                adapter.mStatusTimer.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Unregisters the receiver registered in onCreate and removes the activity from ScreenManager.
     * The adapter's timer is cancelled after super.onDestroy, and the adapter is set to null only
     * when it has a timer.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        ScreenManager.getActivities().remove(this);
        super.onDestroy();
        if (adapter != null && adapter.mStatusTimer != null) {
            adapter.mStatusTimer.cancel();
            adapter = null;
        }
    }

}
