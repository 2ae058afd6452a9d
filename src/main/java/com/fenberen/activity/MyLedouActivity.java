/*
 * Shows the user's score detail records as a paged, pull-to-refresh list, and has a button that
 * opens recharge. Pulling down resets to page 1, clears the rows and drops the adapter; pulling up
 * advances the page. Each load runs a GetLedouThread off the UI thread. The thread posts the rows
 * back through mHandler, where they are appended and the adapter is built or notified. A failure
 * or empty result posts a toast instead. The loadGen counter tags each load, so results from a
 * load started before a pull-down reset are ignored.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.ActivityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyLedouActivity extends BaseFragmentActivity {

	private PullToRefreshListView mPullToRefreshListView;
	private ListView lv_gift;
	private TextView  tv_midTitle, tv_rightOperation;
	private CommonAdapter adapter;

	private ArrayList<HashMap<String, Object>> giftData = null;
	private Handler mHandler; 
	private int page = 1;
	private final static int PAGESIZE = 20;
	private String excep = "";
	private Activity mActivity;
	/**
	 * Generation counter, incremented by each pull-down refresh. Each GetLedouThread records it
	 * when constructed and compares it later, so stale loads neither append rows nor roll back the
	 * page. It is volatile so background threads read the latest value.
	 */
	private volatile int loadGen = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_gifts_activity);
		super.onCreate(savedInstanceState, this);
		mActivity = this;
		initView();
		initData();
		viewAction();
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.mPullToRefreshListView);
		lv_gift = mPullToRefreshListView.getRefreshableView();	
		
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("我的乐豆");

		tv_rightOperation = (TextView) findViewById(R.id.tv_rightOperation);
		tv_rightOperation.setVisibility(View.VISIBLE);
		tv_rightOperation.setText("充值");
	}

	private void initData() {
		mHandler = new Handler();
		giftData = new ArrayList<HashMap<String, Object>>();
		loadData(false);
	}

	private void viewAction() {
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新  
				page = 1;
				// The generation is bumped before the list is cleared, so a load still in flight
				// finds gen != loadGen and keeps its old rows out of the fresh list.
				loadGen++;
				giftData.clear();
				// With the adapter null, setAdapterRunnable builds a new adapter and sets it on
				// the list instead of only notifying.
				adapter = null;
				loadData(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉刷新
				loadData(true);
			}
		});
		
		tv_rightOperation.setOnClickListener(chongzhi_listener);
	}

	/**
	 * The page is advanced before the request. GetLedouThread rolls it back when the result is
	 * empty or fails. A load begun before a pull-down refresh neither adds its rows nor rolls the
	 * page back.
	 */
	public void loadData(boolean isNext) {
		try {
			if (isNext) {
				// Example: while on page 2, a pull-up sets page to 3 before the thread starts; if
				// page 3 comes back empty, the thread sets it back to 2.
				page++;
			}
			GetLedouThread ggt = new GetLedouThread();
			ggt.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Runnable setAdapterRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The adapter is null on the first load and after each pull-down; otherwise
				// giftData has grown in place and a notify is enough.
				if (adapter == null) {
					adapter = new CommonAdapter(mActivity, giftData, R.layout.my_ledou_list_item, new String[] { "Title", "Icon", "Desc", "UpdateTime"}, new int[] {R.id.tv_title,  R.id.iv_gift, R.id.tv_desc, R.id.tv_time }, R.layout.my_ledou_list_item);
					lv_gift.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// Ends the pull indicator; exceptionRunnable does the same on the failure path.
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable exceptionRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), excep, Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	class GetLedouThread extends Thread {
		/**
		 * This initializer runs when loadData constructs the thread on the UI thread, so gen is
		 * the generation current at request time.
		 */
		private final int gen = loadGen;
		@Override
		public void run() {
			try {
				int userId = iMusicApplication.getInstance().getUserId();
				// A blocking call made off the UI thread; page is read here, when the thread runs.
				ArrayList<HashMap<String, Object>> mData = iMusicApplication.getInstance().getUserApi().queryUserScoreDetails(userId, page, PAGESIZE);
				if (mData != null && mData.size() > 0) {
					final ArrayList<HashMap<String, Object>> rows = mData;
					// giftData and the adapter are touched only inside this posted runnable, and
					// the generation check happens there too.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (gen == loadGen) {
								giftData.addAll(rows);
								setAdapterRunnable.run();
							}
						}
					});
				} else {
					// An empty page counts as the end of the data. Rolling back means the next
					// pull-up requests the same page again.
					if (gen == loadGen) page = page - 1;
					excep = "没有更多的数据";
					// The message reaches exceptionRunnable through the shared excep field, which
					// is set just before posting.
					mHandler.post(exceptionRunnable);
				}
			} catch (iMusicException e) {
				if (gen == loadGen) page = page - 1;
				excep = e.getDesc();
				e.printStackTrace();
				mHandler.post(exceptionRunnable);
			} catch (IOException e) {
				if (gen == loadGen) page = page - 1;
				excep = "网络不给力，请稍后再试";
				e.printStackTrace();
				mHandler.post(exceptionRunnable);
			} catch (Exception e) {
				if (gen == loadGen) page = page - 1;
				e.printStackTrace();
				excep = "未知错误";
				mHandler.post(exceptionRunnable);
			}
		}
	}

	private View.OnClickListener chongzhi_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActivityUtil.recharge(mActivity);
		}
	};
}
