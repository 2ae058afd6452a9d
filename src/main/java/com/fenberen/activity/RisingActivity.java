/*
 * Fragment that shows a paged ranking of radios or users in two grids, with the first two entries
 * of page one in a wide top grid and every other entry in a narrower grid below it. A GetDataTask
 * fetches one page from the application's radio API in the background, and its onPostExecute turns
 * each TopRadio into a map that the CommonAdapter binds to the item views. Pulling down resets the
 * page to one and rebuilds both adapters, while pulling up fetches the next page and appends it.
 * The shared stopExecute flag is set by onStop and cleared by onResume, and the task checks it so
 * that it stops work while the fragment is stopped.
 */
package com.fenberen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.MyGridView;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.TopRadio;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RisingActivity extends Fragment {	
	private MyGridView gv_fst_list,gv_sec_list;
	/**
	 * Holds the most recent task so that onStop can flag it; each refresh replaces it with a new
	 * task.
	 */
	private GetDataTask getDataTast;
	public int layoutId;
	/**
	 * Sent to queryRadioTopList as the ranking kind; targetType chooses what a tapped item opens
	 * (1 opens a person page, 2 opens the player).
	 */
	private int type;
	private int targetType;
	/**
	 * One-based page index for the next fetch, with pageSize items asked for per fetch.
	 */
	public int page = 1;
	private int pageSize = 17;
	private ProgressBar loadDataProgressBar;
	private TextView tvErrorMsg;
	private ArrayList<TopRadio> radioList;
	private ArrayList<HashMap<String,Object>> fstData = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String,Object>> secData = new ArrayList<HashMap<String,Object>>();
	/**
	 * Holds up to two trailing entries left over from the last page so that the lower grid only
	 * ever grows by whole rows of three.
	 */
	private ArrayList<HashMap<String,Object>> tempData = new ArrayList<HashMap<String,Object>>();
	private View view = null;
	private Context mContext;
	/**
	 * Set by onCancelled and cleared in onResume; the background fetch and the mapping loops
	 * return early while it is true.
	 */
	private boolean stopExecute;
	private CommonAdapter fstAdapter;
	private CommonAdapter secAdapter;
	/**
	 * Cell width of the top grid, which is also used to push the lower grid below it.
	 */
	private int fstWidth=0;
	private Handler mHandler = new Handler();
	private ScrollView scrollView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	
	/**
	 * Packs the layout, ranking type and target type into the fragment arguments, so they are read
	 * back in onCreate and survive the fragment being recreated.
	 */
	public static RisingActivity newInstance(int layout_id,int type,int targetType){
		RisingActivity f = new RisingActivity();
		Bundle args = new Bundle();
		args.putInt("layoutId", layout_id);
		args.putInt("type", type);
		args.putInt("targetType", targetType);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without arguments, layoutId and type fall back to 0 and targetType falls back to 1, the
		// person page.
		this.layoutId = (getArguments() != null ? getArguments().getInt("layoutId") : 0);
		this.type = (getArguments() != null ? getArguments().getInt("type") : 0);
		this.targetType = (getArguments() != null ? getArguments().getInt("targetType") : 1);
		mContext = this.getActivity();
		// The display size is cached once in the application, so every later width calculation
		// reads the same stored value.
		if(iMusicApplication.getInstance().getDisplayWidth()==0){
			Display display =getActivity().getWindowManager().getDefaultDisplay(); 
			iMusicApplication.getInstance().setDisplayHeight(display.getHeight());
			iMusicApplication.getInstance().setDisplayWidth(display.getWidth());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try{
			this.view = inflater.inflate(this.layoutId, container, false);
			this.gv_fst_list = (MyGridView)view.findViewById(R.id.gv_fst_list);
			this.gv_sec_list = (MyGridView)view.findViewById(R.id.gv_sec_list);
			this.loadDataProgressBar = (ProgressBar)view.findViewById(R.id.loadDataProgressBar);
			this.tvErrorMsg  = (TextView)view.findViewById(R.id.tvErrorMsg);
			
			// Starts each new view with fresh lists and no adapters, so the first finished task
			// builds the adapters against these list instances.
			this.fstAdapter = null;
			this.secAdapter = null;
			this.fstData = new ArrayList<HashMap<String,Object>>();
			this.secData = new ArrayList<HashMap<String,Object>>();
			this.tempData = new  ArrayList<HashMap<String,Object>>();
			this.loadDataProgressBar.setVisibility(View.VISIBLE);	
			this.mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
			this.scrollView = this.mPullRefreshScrollView.getRefreshableView();
			
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {		
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {				
					// Dropping the adapters makes onPostExecute create and attach new ones for
					// page 1 instead of notifying the old ones.
					fstAdapter = null;
					secAdapter = null;
					fstData = null;
					secData=null;
					tempData = null;
					page = 1;
					tempData = new  ArrayList<HashMap<String,Object>>();
					fstData = new ArrayList<HashMap<String,Object>>();
					secData = new ArrayList<HashMap<String,Object>>();
					
					getDataTast = new GetDataTask();
					getDataTast.execute();
				}
				
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					// If this page comes back null, onPostExecute steps page back down so the same
					// page is asked for again.
					page++;
					getDataTast = new GetDataTask();
					getDataTast.execute();
				}
			});
			
			// The first load starts 200 ms after the view is returned, not inside onCreateView.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					getDataTast = new GetDataTask();
					getDataTast.execute();
				}
			}, 200);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return view;
	}
	
	/**
	 * Reads the clicked map's userId or radioId as a string extra and opens the screen that
	 * matches targetType; for any other value nothing is started.
	 */
	private AdapterView.OnItemClickListener fstOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Intent intent = new  Intent();
				if(targetType==1){
					intent.putExtra("userId",""+ map.get("userId"));
					intent.setClass(mContext, PersonInfoActivity_new.class);
					startActivity(intent);
				}else if(targetType ==2){
					intent.putExtra("radioId",""+ map.get("radioId"));
					intent.setClass(mContext, iMusicPlayerActivity.class);
					startActivity(intent);
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}
	};	
	
	private AdapterView.OnItemClickListener secOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Intent intent  = new Intent();
				if(targetType==1){
					intent.putExtra("userId",""+ map.get("userId"));
					intent.setClass(mContext, PersonInfoActivity_new.class);
				}else if(targetType ==2){
					intent.putExtra("radioId",""+ map.get("radioId"));
					intent.setClass(mContext, iMusicPlayerActivity.class);
					
				}	
				startActivity(intent); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	

	
	/**
	 * Turns a numeric string into a resource id by adding it to close_button's id, for example "3"
	 * gives close_button plus 3. A string that does not parse as an integer, including null, gives
	 * color_icon01.
	 */
	public int getDrawable(String value){
		int x = R.drawable.close_button;
		int y = R.drawable.color_icon01;
		try {
			x = x + Integer.valueOf(value) ;
			return x;			
		} catch (Exception e) {
			return y;
		}		
	}
	
	@Override
	public void onResume() {
		// Lets tasks run again after onStop had set the flag.
		this.stopExecute = false;
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		// Hands both grids and the root view to the application's unbindDrawables before the lists
		// and adapters are dropped.
		iMusicApplication.getInstance().unbindDrawables(this.gv_fst_list);
		iMusicApplication.getInstance().unbindDrawables(this.gv_sec_list);
		iMusicApplication.getInstance().unbindDrawables(this.view);
		this.fstAdapter = null;
		this.secAdapter = null;
		this.fstData = null;
		this.secData = null;
		this.tempData = null;
		System.gc();
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Calls the task's onCancelled directly, which only sets stopExecute; it does not call
		// cancel() on the AsyncTask.
		if(this.getDataTast!=null)this.getDataTast.onCancelled();
		super.onStop();
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Fetches one page off the UI thread, then fills fstData and secData and attaches or refreshes
	 * the adapters on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<TopRadio>> {	
		@Override
		protected ArrayList<TopRadio> doInBackground(Void... params) {
			try {
				// Checked before the network call, so a stopped fragment gets null back and makes
				// no request.
				if(stopExecute)return null;
				int userId = iMusicApplication.getInstance().getUserId();
				return iMusicApplication.getInstance().getRadioApi().queryRadioTopList(userId, type, page, pageSize);
			
			} catch (final iMusicException e) {
				// The error is shown as a toast on the UI thread through mHandler, and the task
				// still returns null.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showMessage(getActivity(), e.getDesc());
					}
				});

			} catch (final IOException e) {
				mHandler.post(new Runnable() {
					public void run() {
						ToastUtil.showMessage(getActivity(), "你的网络不给力，请稍后再试！");
					}
				});
			} catch(Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<TopRadio> radioList) {
			try{
				// A null result and an empty list both count as size 0, and then no entries are
				// added.
				int size = radioList==null?0: radioList.size();
				
				// Page 1 uses the big image, and its first two items fill the top grid. Later
				// pages use the small image and go only to the lower grid.
				if(page == 1 && radioList!=null && size > 0)
				{
					// A return inside this try still runs the finally block, so the refresh
					// indicator is always closed, but super.onPostExecute is skipped.
					if(stopExecute) return;
					for (int i = 0; i < size; i++) {
						
						if(stopExecute) return;
						HashMap<String, Object> map = new HashMap<String, Object>();						
						map.put("protrail", radioList.get(i).getBigImage());
						map.put("val1", radioList.get(i).getValue1());
						map.put("icon1", getDrawable(radioList.get(i).getImage1()));
						map.put("val2", radioList.get(i).getValue2());
						map.put("icon2", getDrawable(radioList.get(i).getImage2()) );
						map.put("title", radioList.get(i).getValue3());
						map.put("radioId", radioList.get(i).getRadioId());
						map.put("userId", radioList.get(i).getUserId());
						int vip = radioList.get(i).getVip();
						if(vip>0 && vip <6){
							// drawable resource of the first VIP level icon, offset by level
							map.put("vip",2130839117+vip-1);	
						}else{
							map.put("vip", "gone");
						}
						
						if(radioList.get(i).getOnline()==1){
							map.put("online",R.drawable.online );
						}else{
							map.put("online", "gone");
						}
						
						// With a 17-item first page, items 0 and 1 go to fstData and items 2 to 16
						// go to secData.
						if(i < 2){
							fstData.add(map);
						}else{
							secData.add(map);
						}
					}
				}else{
					// Entries carried over in tempData are put back first, so they keep their
					// place ahead of the new page.
					if(radioList!=null && size >0){
						try {
							if(tempData!=null && tempData.size()>0){
								for (HashMap<String, Object> item : tempData) {	
									secData.add(item);
								}
							}
							// Empties tempData in place; after a pull-down it is a new empty list.
							tempData.removeAll(tempData);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						for (int i = 0; i < radioList.size(); i++) {
							if(stopExecute) return;
		
							HashMap<String, Object> map = new HashMap<String, Object>();						
							map.put("protrail", radioList.get(i).getSmallImage());
							map.put("val1", radioList.get(i).getValue1());	
							map.put("icon1", getDrawable(radioList.get(i).getImage1()));
							map.put("val2", radioList.get(i).getValue2());	
							map.put("icon2", getDrawable(radioList.get(i).getImage2()));
							map.put("title", radioList.get(i).getValue3());
							map.put("radioId", radioList.get(i).getRadioId());
							map.put("userId", radioList.get(i).getUserId());
							int vip = radioList.get(i).getVip();
							if(vip>0 && vip <6){
								map.put("vip",2130839117+vip-1);	
							}else{
								map.put("vip", "gone");
							}
							
							if(radioList.get(i).getOnline()==1){
								map.put("online",R.drawable.online );
							}else{
								map.put("online", "gone");
							}
							secData.add(map);
						}
					}
				}
				
				if(stopExecute)	return;
				
				// keep secData a multiple of three; the rest waits in tempData for the next page
				try {
					// Worked example: page 1 leaves 15 entries in secData (15 % 3 = 0), so nothing
					// is moved. Page 2 adds 17 to make 32, and 32 % 3 = 2, so two entries move to
					// tempData. Page 3 restores them and adds 17 to make 49, and one entry moves.
					int b = secData==null?0:secData.size() % 3;
					if(b>0){
						// Each entry is taken from the end and inserted at index 0, so tempData
						// keeps the original order.
						for (int i = 1; i <= b; i++) {
							HashMap<String, Object> map = secData.get(secData.size()-1);
							tempData.add(0, map);
							secData.remove(secData.size()-1);
						}	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}					
				
				// The adapter keeps a reference to fstData, so it is built only once per view or
				// pull-down.
				if(fstAdapter == null){
					// Two cells fit across the screen; on a 720 px display fstWidth is 353.
					fstWidth = iMusicApplication.getInstance().getDisplayWidth()/2-7;
					fstAdapter = new CommonAdapter(
							getActivity(),
							gv_fst_list,
							fstData,
							new String[]{"protrail","val1","icon1","val2","icon2","title","online","vip"},
							new int[] { R.id.iv_protrail,R.id.tv_val1 , R.id.icon1 , R.id.tv_val2, R.id.icon2, R.id.tv_radioTitle,R.id.iv_online,R.id.iv_vip },
							R.layout.sentiment_activity_item2,
							true,
							fstWidth);
					gv_fst_list.setAdapter(fstAdapter);
					gv_fst_list.setOnItemClickListener(fstOnItemClickListener);
				}
				
				// Later pages add to the same secData list the adapter already holds, so
				// notifyDataSetChanged is enough to show them.
				if ((page == 1 && secAdapter == null)){
					DisplayMetrics dm =  getResources().getDisplayMetrics();
					int x =iMusicApplication.getInstance().getDisplayWidth()/3-6;	
					secAdapter = new CommonAdapter(
							getActivity(),
							gv_sec_list,
							secData,
							new String[]{"protrail","val1","icon1","val2","icon2","title","online","vip"},
							new int[] { R.id.iv_protrail,R.id.tv_val1 , R.id.icon1 , R.id.tv_val2, R.id.icon2, R.id.tv_radioTitle,R.id.iv_online,R.id.iv_vip },
							R.layout.sentiment_activity_item,
							true,
							x);
					gv_sec_list.setAdapter(secAdapter);
					gv_sec_list.setOnItemClickListener(secOnItemClickListener);
					
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) RisingActivity.this.gv_sec_list.getLayoutParams();
					// Moves the lower grid below one row of the top grid; with fstWidth 353 and
					// density 2 the margin is 357 px.
					lp.topMargin = (int)(fstWidth + (2 * dm.density));
				
				}else if (page > 1 && secAdapter != null){
					secAdapter.notifyDataSetChanged();
				}				
				loadDataProgressBar.setVisibility(View.GONE);
				// An empty top grid means page 1 gave no results, so the error text replaces both
				// grids.
				if (fstData != null && fstData.size() == 0) {
					tvErrorMsg.setVisibility(View.VISIBLE);
					gv_fst_list.setVisibility(View.GONE);
					gv_sec_list.setVisibility(View.GONE);
				} else {
					tvErrorMsg.setVisibility(View.GONE);
					gv_fst_list.setVisibility(View.VISIBLE);
					gv_sec_list.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				loadDataProgressBar.setVisibility(View.GONE);
				e.printStackTrace();
			}finally{
				// A page that did not load is asked for again on the next pull-up.
				if(radioList==null && page>1) page--;
				loadDataProgressBar.setVisibility(View.GONE);
				// Ends the pull-to-refresh animation for both directions, whether the load
				// succeeded or not.
				mPullRefreshScrollView.onRefreshComplete();
			}
			
			super.onPostExecute(radioList);
		}	
		
		@Override
		protected void onCancelled() {
			// Sets only the shared flag, which the loops and doInBackground check between steps.
			stopExecute = true;
			super.onCancelled();
		}		
	}
}
