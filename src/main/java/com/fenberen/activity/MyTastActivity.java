/*
 * Loads the user's task list on a worker thread, reusing the list cached in the application when
 * it is non-empty, otherwise querying the user API and caching the result. The worker reports
 * through mHandle: what 0 triggers setAdapter, and -1 shows tv_error and hides the list area.
 * setAdapter turns each task into a row map, picks its icon from the finished or unfinished
 * constant array, and puts it in the finished or unfinished list. It then binds a CommonAdapter to
 * each ListView and sets each list's height to hold all its rows. Tapping a row opens a dialog
 * with that task's title and detail.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.MyTast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyTastActivity extends NewCommonActivity {

	public Context mContext;
	private CommonAdapter finish_adapter, unfinish_adapter;
	private ListView lv_finish, lv_unfinish;
	private ArrayList<HashMap<String, Object>> finish_list, unfinish_list;
	private ArrayList<MyTast> tastlist;
	private TextView tv_error, tv_title;
	private String msgTip;
	private ScrollView sv_list;
	private ProgressBar progressbar;

	/**
	 * The activity is constructed on the main thread, so this handler runs its messages there and
	 * can touch views.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// msg.obj carries the error text set by the worker.
			case -1:
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText((String) msg.obj);
				sv_list.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				break;
			case 0:
				setAdapter();
				progressbar.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();
		setContentView(R.layout.common_activity);
		mContext = this;
		super.onCreate(b, this, R.layout.mytast_activity);
		lv_finish = (ListView) this.findViewById(R.id.lv_finish);
		lv_unfinish = (ListView) this.findViewById(R.id.lv_unFinish);
		finish_list = new ArrayList<HashMap<String, Object>>();
		unfinish_list = new ArrayList<HashMap<String, Object>>();
		tv_error = (TextView) this.findViewById(R.id.tv_error);
		sv_list = (ScrollView) this.findViewById(R.id.sv_list);
		tv_title = (TextView) this.findViewById(R.id.tv_midTitle);
		tv_title.setText("晋升");
		progressbar = (ProgressBar) this.findViewById(R.id.progressbar);
		init();
	}

	public void init() {

		progressbar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				int userId = iMusicApplication.getInstance().getUserId();
				Message msg = new Message();
				try {
					// A cached non-empty list skips the network query entirely.
					if (iMusicApplication.getInstance().getMyTastList() != null && iMusicApplication.getInstance().getMyTastList().size() > 0) {
						tastlist = iMusicApplication.getInstance().getMyTastList();
					} else {
						tastlist = iMusicApplication.getInstance().getUserApi().queryMyTast(userId);
						iMusicApplication.getInstance().setMyTastList(tastlist);
					}
					// Set only after the list is obtained; any exception overwrites it with -1.
					msg.what = 0;
				} catch (IOException e) {
					msg.what = -1;
					msg.obj = "您的网络不给力，请稍后再试！";
					e.printStackTrace();
				} catch (iMusicException e) {
					msg.what = -1;
					msg.obj = e.getDesc();
					e.printStackTrace();
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				} finally {
					// The finally block sends exactly one message per load, so the progress bar is
					// hidden on success and on failure.
					mHandle.sendMessage(msg);
				}
			}
		}.start();
	}

	public void setAdapter() {

		try {
			if (tastlist != null && tastlist.size() > 0) {
				for (MyTast mt : tastlist) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", mt.getTitle());
					map.put("desc", mt.getDesc());
					map.put("detail", mt.getDetail());
					try {
						// The image field is parsed as an index. Example: with an array of length
						// 5, "3" selects index 3, while "0" or "7" fall back to index 0. A
						// non-numeric value throws and is caught below.
						int icon = Integer.valueOf(mt.getImage());
						if (mt.isStatus()) {
							if (icon > 0 && icon < iMusicConstant.TASK_FINISHED.length) {
								map.put("pic", iMusicConstant.TASK_FINISHED[icon]);
							} else {
								map.put("pic", iMusicConstant.TASK_FINISHED[0]);
							}
						} else {
							if (icon > 0 && icon < iMusicConstant.TASK_UNFINISHED.length) {
								map.put("pic", iMusicConstant.TASK_UNFINISHED[icon]);
							} else {
								map.put("pic", iMusicConstant.TASK_UNFINISHED[0]);

							}
						}

					} catch (Exception e) {
						// A parse failure uses the unfinished default icon, even for a finished
						// task.
						map.put("pic", iMusicConstant.TASK_UNFINISHED[0]);
						e.printStackTrace();
					}
					if (mt.isStatus()) {
						finish_list.add(map);
					} else {
						unfinish_list.add(map);
					}
				}
			}
			// Adapters are created only when null and wrap the same list objects filled above.
			if (finish_adapter == null)
				finish_adapter = new CommonAdapter(mContext, finish_list, R.layout.mytast_activity_item, new String[] { "title", "desc", "pic" }, new int[] {
						R.id.tv_title, R.id.tv_desc, R.id.iv_tast }, R.layout.mytast_activity_item);
			if (unfinish_adapter == null)
				unfinish_adapter = new CommonAdapter(mContext, unfinish_list, R.layout.mytast_activity_item, new String[] { "title", "desc", "pic" }, new int[] {
						R.id.tv_title, R.id.tv_desc, R.id.iv_tast }, R.layout.mytast_activity_item);

			lv_finish.setAdapter(finish_adapter);
			lv_unfinish.setAdapter(unfinish_adapter);

			// The first row is measured unconstrained, and its height is used for every row.
			// Example: a 60px row, a 2px divider and 5 rows give a height of (2+60)*5 = 310. The
			// click listener is attached only when the list has rows.
			if (finish_adapter.getCount() > 0) {
				View listItem = finish_adapter.getView(0, null, lv_finish);
				listItem.measure(0, 0);
				int listItemHeight = listItem.getMeasuredHeight();
				int listviewHeight = (lv_finish.getDividerHeight() + listItemHeight) * finish_list.size();
				ViewGroup.LayoutParams params = lv_finish.getLayoutParams();
				params.height = listviewHeight;
				lv_finish.setOnItemClickListener(onItemClickListener);
			}
			if (unfinish_adapter.getCount() > 0) {
				View listItem = unfinish_adapter.getView(0, null, lv_unfinish);
				listItem.measure(0, 0);
				int listItemHeight = listItem.getMeasuredHeight();
				int listviewHeight = (lv_unfinish.getDividerHeight() + listItemHeight) * unfinish_list.size();
				ViewGroup.LayoutParams params = lv_unfinish.getLayoutParams();
				params.height = listviewHeight;
				lv_unfinish.setOnItemClickListener(onItemClickListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The cast expects the adapter item to be one of the row maps built in setAdapter;
				// a failed cast is caught below.
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// String concatenation turns a missing key into the text "null" rather than
				// throwing.
				builder.setTitle("" + map.get("title"));
				builder.setMessage("" + map.get("detail"));
				// The listener does nothing; pressing the button only closes the dialog.
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
