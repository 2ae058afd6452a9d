package com.fenberen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.component.HonourAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Honour;
import com.fenberen.model.HonourList;
import com.fenberen.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user's earned honours (extras tUserId and nickName), read from the server and shown in a grid.
 */
public class PersonHonourActivity extends BaseFragmentActivity {
	private static final int PAGESIZE = 30;

	private Handler mHandler = new Handler();
	private GridView gv_honour;
	private ProgressBar pb_loading;
	private TextView tv_noData;
	private int tUserId;
	private ArrayList<HashMap<String, Object>> honourData = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.person_honour_activity);
		super.onCreate(savedInstanceState, this);
		Intent intent = getIntent();
		tUserId = intent.getIntExtra("tUserId", iMusicApplication.getInstance().getUserId());
		TextView tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		if (tUserId == iMusicApplication.getInstance().getUserId()) {
			tv_midTitle.setText("我的荣誉");
		} else {
			tv_midTitle.setText(intent.getStringExtra("nickName") + "的荣誉");
		}
		gv_honour = (GridView) findViewById(R.id.gv_honour);
		pb_loading = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		tv_noData = (TextView) findViewById(R.id.tvNoData);
		new Thread() {
			public void run() {
				try {
					HonourList list = iMusicApplication.getInstance().getUserApi()
							.queryHonourList(iMusicApplication.getInstance().getUserId(), tUserId, 1, PAGESIZE);
					if (list != null && list.getHonourList() != null) {
						for (Honour honour : list.getHonourList()) {
							// the server lists every honour; state 0 is one not earned
							if (honour.getState() == 0) {
								continue;
							}
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", honour.getHonourTitle());
							map.put("time", honour.getHonourTime());
							map.put("image", honour.getImageUrl());
							honourData.add(map);
						}
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
				mHandler.post(showData);
			}
		}.start();
	}

	private Runnable showData = new Runnable() {
		public void run() {
			pb_loading.setVisibility(View.GONE);
			if (honourData.isEmpty()) {
				tv_noData.setVisibility(View.VISIBLE);
				return;
			}
			int width = iMusicApplication.getInstance().getDisplayWidth() / 3 - 10;
			gv_honour.setAdapter(new HonourAdapter(PersonHonourActivity.this, honourData, width, width,
					R.drawable.icon));
		}
	};
}
