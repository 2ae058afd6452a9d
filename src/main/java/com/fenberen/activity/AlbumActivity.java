/*
 * Shows a paged list of radio albums of one fixed type, fetched from the application's radio API
 * on worker threads and handed to the UI thread through mHandler. init fetches page 1 and posts
 * setAdapterRunnable, which builds the mData rows, the adapter, the footer and click handling,
 * then starts a picture download for the whole list. A footer click fetches the next page, and
 * handleMessage appends it with makeData before starting a download for just those rows.
 * DownloadPicThread loads each small image from a cached file or a download and swaps it into its
 * row through posts. onDestroy interrupts both downloaders and releases row images.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumActivity extends NewCommonActivity 
{
	private static String STRING_NAVIGATIONLABEL = "热门专辑";
	/**
	 * With a count of 0 and empty arrays, the loop in onCreate does not run and an empty button
	 * array goes into the bundle.
	 */
	private static int INT_COMMENDBUTTONCOUNT =0;
	private static String[] STRARRAY_COMMENDBUTTONDESCS = {};
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {};
	private ListView listView;
	private ProgressBar loadDataProgressBar;
	
	/**
	 * Sized from INT_COMMENDBUTTONCOUNT, so that count must equal the length of
	 * STRARRAY_COMMENDBUTTONDESCS or the loop in onCreate writes past the end.
	 */
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];
	/**
	 * Rows backing the adapter, keyed ivAlbumImage, tvAlbumTitle, tvAlbumDesc and object; a row's
	 * index equals its list position, which the click handlers rely on.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	/**
	 * Kept parallel to mData: entry i of radios is the object stored in row i.
	 */
	private ArrayList<RadioInfo> radios;	
	private ShareDialogAdapter simpleAdapter;
	/**
	 * Sent with every list query and forwarded as a string to PlayListActivity.
	 */
	private int radioType = 5;	
	/**
	 * One-based; init resets it to 1, each footer fetch adds 1 first and takes it back on a null
	 * result.
	 */
	private int page = 1;
	
	private View nextPageView = null;
	
	private static String NEXT_PAGE="获取下一页";
	private static String QUERING_PAGE="正在获取下一页";
	private static String LAST_PAGE="已经是最后一页了";
	
	/**
	 * Row count taken just before a next-page fetch; setAdapterRunnable selects this row when it
	 * is positive.
	 */
	private int currentPosition;
	
	/**
	 * Set by getRadioList; once a fetch returns null or empty it stays false, and footer clicks
	 * only show LAST_PAGE.
	 */
	private boolean isRemain;
	
	/**
	 * Created with the activity, so its messages and posts run on the UI thread; msg.obj carries a
	 * non-empty next-page list.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			
			try{
				ArrayList<RadioInfo> radioList = (ArrayList<RadioInfo>)msg.obj;
				
				// Rows must be appended before the downloader below is built, since its
				// constructor takes the last radioList.size() rows of mData.
				makeData(radioList);
				
				simpleAdapter.notifyDataSetChanged();
				
				// Restores the footer text from QUERING_PAGE and binds its click listener again.
				initNextPageView(NEXT_PAGE);
				
				viewAction();
				
				firstDownloader = new DownloadPicThread(radioList);
				firstDownloader.start();			
				
			}catch (Exception e) {
				e.printStackTrace();
			}		
		}		
	};
	
	
	/**
	 * Passes a bundle of navigation settings to the three-argument super.onCreate in place of
	 * savedInstanceState, then finds the views and starts the first load.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.common_activity);
		
		for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++){
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel",STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount",INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo",reusableButtonInfo);
		
		super.onCreate(bundle , this , R.layout.albumactivity);
		
		loadDataProgressBar = (ProgressBar)findViewById(R.id.loadDataProgressBar);
		listView = (ListView)findViewById(R.id.lv_albumlist);
		
		init();
		
		// The contains check keeps this call from adding the activity a second time.
		if(!ScreenManager.getActivities().contains(this))
			ScreenManager.getActivities().add(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled only while more than one activity is listed: this one is removed and
		// finished without animation and the key is consumed; otherwise false reports the key as
		// unhandled.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ScreenManager.getScreenManager().getActivities().size() > 1) {
			ScreenManager.getScreenManager().getActivities().remove(this);
			finish();
			AlbumActivity.this.overridePendingTransition(0, 0);
        	return true;
        }
        return false;
	}
	
	/**
	 * Runs on worker threads and returns null after any exception, showing the error through
	 * posted toasts; the request always asks for 20 items.
	 */
	private ArrayList<RadioInfo> getRadioList(int page , int pageSize){
		try {
			ArrayList<RadioInfo> list = iMusicApplication.getInstance().getRadioApi().queryRadioList(iMusicApplication.getInstance().getUserId(),
																									 radioType,
																									 page,
																									 20);
			// A null or empty page marks the end: isRemain becomes false and the footer changes to
			// LAST_PAGE on the UI thread.
			if (list == null || list.size() == 0){
				isRemain = false;
				mHandler.post(NextPageView_Last);
			} else
				isRemain = true;
																									 
			return list;
		} catch (iMusicException e) {
			// Toasts are posted because this method runs off the UI thread.
			mHandler.post(new Runnable(){
				public void run() {
					ToastUtil.showMessage(AlbumActivity.this ,"失败：" + e.getDesc() ,Toast.LENGTH_SHORT);	
				}
				
			});
		} catch (IOException e) {
			mHandler.post(new Runnable(){
				public void run() {
					ToastUtil.showMessage(AlbumActivity.this ,"你的网络不给力，请稍后再试！" ,Toast.LENGTH_SHORT);	
				}				
			});
			LogUtil.e(getClass().getName(), "", e);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		// After an exception isRemain keeps its previous value.
		return null;
	}

	/**
	 * Shows the progress bar and fetches page 1 on a new thread, then posts adapter setup and
	 * hiding of the bar to the UI thread.
	 */
	private void init(){	
		loadDataProgressBar.setVisibility(View.VISIBLE);
		
		new Thread(){
			public void run() {
				mData = new ArrayList<HashMap<String, Object>>();
				try{
					page = 1;
					// If this is null, the loop in setAdapterRunnable throws and logs, so the list
					// gets no adapter.
					radios = getRadioList(page, 20);				
					mHandler.post(setAdapterRunnable);
					mHandler.post(progBarRunnable);
				}catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}finally
				{
					// Posted again from finally so the bar is hidden even when the posts above
					// were not reached; hiding it twice has no further effect.
					mHandler.post(progBarRunnable);
				}
			};
		}.start();		
	}
	
	/**
	 * Inflates the footer once and reuses it, sets its text, binds the click listener for
	 * NEXT_PAGE only, and adds it if the list has no footer; any exception is swallowed.
	 */
	private void initNextPageView(String strDesc)
	{
		try
		{
			if(nextPageView == null){
				nextPageView = this.getLayoutInflater().inflate(R.layout.nextpage_item, null);
			}else if (listView.getAdapter() == null) {
				// The footer view is reused; before an adapter is set it is removed and added
				// again so the list holds it once, and afterwards it stays in place.
				listView.removeFooterView(nextPageView);
			}
			
			TextView desc = (TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
			desc.setText(strDesc);
			
			// The view is reused, so under QUERING_PAGE or LAST_PAGE the listener bound earlier
			// stays in place.
			if(strDesc.compareToIgnoreCase(NEXT_PAGE) == 0){
				nextPageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// With no more pages the click only posts LAST_PAGE and sends no request.
						if (isRemain){
							
							TextView desc = (TextView)nextPageView.findViewById(R.id.tvNextPageDesc);
							// A request already running is not started again.
							if (QUERING_PAGE.equals(desc.getText().toString()))
								return;
							desc.setText(QUERING_PAGE);
							
							new Thread(){
								public void run() {
									
									page = page + 1;
									// Example: after one page of 20 rows this is 20, the index of
									// the first new row.
									currentPosition = mData.size();
									
									ArrayList<RadioInfo> radioList = getRadioList(page , 20);
									
									// A failed request restores the page number and the footer text.
									if (radioList == null) {
										page = page - 1;
										mHandler.post(NextPageView_Next);
									}
							
									// An empty page is not sent; getRadioList has already posted
									// LAST_PAGE for it, and page keeps its increment.
									if (radioList != null && radioList.size() > 0){
										Message msg = new Message();
										msg.obj = radioList;
										
										mHandler.sendMessage(msg);
									}
																						
								};
							}.start();
						} else
							mHandler.post(NextPageView_Last);
					}
				});
			}
			
			// Adding only when there is no footer keeps repeated calls from stacking footers.
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(nextPageView);
		}catch (Exception e) {			
		}
	}
	
	/*
	 * 
	 * 		Start  Runnable
	 * 
	 * */
	
	Runnable NextPageView_Query = new Runnable()
	{
		@Override
		public void run() {
			
			initNextPageView(QUERING_PAGE);
		}		
	};
	
	/**
	 * These runnables let worker threads change the footer text on the UI thread through
	 * mHandler.post.
	 */
	Runnable NextPageView_Next = new Runnable()
	{
		@Override
		public void run() {

			initNextPageView(NEXT_PAGE);
		}
		
	};
	
	Runnable NextPageView_Last = new Runnable()
	{
		@Override
		public void run() {
			
			initNextPageView(LAST_PAGE);
		}
		
	};
	
	/**
	 * Runs on the UI thread after page 1: rebuilds mData from radios, binds three keys to three
	 * view ids in the adapter, restores the selection and wires item clicks.
	 */
	Runnable setAdapterRunnable = new Runnable()
	{
		@Override
		public void run() {
			try
			{
				mData.clear();
				
				for(RadioInfo ri : radios)
				{
					HashMap<String, Object>map = new HashMap<String, Object>();
					
					// Each row starts with the cd resource id as its picture; the download thread
					// later stores a Bitmap under the same key.
					map.put("ivAlbumImage", R.drawable.cd);
					map.put("tvAlbumTitle", "" + ri.getTitle() + "-" + ri.getSinger());
					map.put("tvAlbumDesc", ri.getAnnotation());
					map.put("object", ri);
					
					mData.add(map);
				}

				simpleAdapter = new ShareDialogAdapter(AlbumActivity.this ,
						mData ,R.layout.albumitem,new String[]{"ivAlbumImage","tvAlbumTitle","tvAlbumDesc"} ,
						new int[]{R.id.ivAlbumImage,R.id.tvAlbumTitle,R.id.tvAlbumDesc} ,R.layout.albumitem);
				
				// Runs before setAdapter so the footer exists when the adapter is set; on older
				// Android versions ListView accepts footers only before setAdapter.
				initNextPageView(NEXT_PAGE);
		
				listView.setAdapter(simpleAdapter);
				
				// On the first load currentPosition is still 0, so row 0 is selected.
				int selectIndex = 0;
				if (currentPosition > 0)
					selectIndex = currentPosition;				
						
				listView.setSelection(selectIndex);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try{
							RadioInfo radio = (RadioInfo)mData.get(position).get("object");
							if(radio != null){
								Intent intent = new Intent();
								// All extras are passed as strings, built with "" + value.
								intent.setClass(AlbumActivity.this, PlayListActivity.class);
								intent.putExtra("title",""+ radio.getTitle());
								intent.putExtra("radioId",""+ radio.getRadioId());
								intent.putExtra("radioType", "" + radioType);
								
								AlbumActivity.this.startActivity(intent);
								AlbumActivity.this.overridePendingTransition(0, 0);
							}
							
						}catch(Exception ex){
							LogUtil.e(getClass().getName(), "", ex);
						}
					}
				});
				
				// Pictures load only after simpleAdapter exists, because the download thread
				// refreshes through it; this pass covers the whole radios list.
				mHandler.post(downLoadPicRunnable);			
				
			}catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}		
	};
	
	/**
	 * Sets the same click handling as setAdapterRunnable; handleMessage calls it after each
	 * appended page.
	 */
	private void viewAction()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					RadioInfo radio = (RadioInfo)mData.get(position).get("object");
					if(radio != null){
						Intent intent = new Intent();
						intent.setClass(AlbumActivity.this, PlayListActivity.class);
						intent.putExtra("title",""+ radio.getTitle());
						intent.putExtra("radioId",""+ radio.getRadioId());
						intent.putExtra("radioType", "" + radioType);
						
						AlbumActivity.this.startActivity(intent);
						AlbumActivity.this.overridePendingTransition(0, 0);
					}
					
				}catch(Exception ex){
					LogUtil.e(getClass().getName(), "", ex);
				}
			}
		});
	
	}
	
	/**
	 * Appends to radios and mData in the same order, keeping their indices aligned; an exception
	 * midway leaves the rows added so far.
	 */
	private void makeData(ArrayList<RadioInfo> radioList){
		try {
			for (RadioInfo ri : radioList) {
				radios.add(ri);

				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("ivAlbumImage", R.drawable.cd);
				map.put("tvAlbumTitle",
						"" + ri.getTitle() + "-" + ri.getSinger());
				map.put("tvAlbumDesc", ri.getAnnotation());
				map.put("object", ri);

				mData.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * firstDownloader serves appended pages and nextDownloader the full first list; onDestroy
	 * interrupts whichever is still alive.
	 */
	private DownloadPicThread firstDownloader;
	private DownloadPicThread nextDownloader;
	Runnable downLoadPicRunnable = new Runnable()
	{
		@Override
		public void run() {
			
			// Given the whole list, the constructor's start index is mData.size() - radios.size()
			// = 0.
			nextDownloader = new DownloadPicThread(radios);
			nextDownloader.start();
		}
		
	};
	
	/**
	 * Works on copies of its radio list and of the matching row maps, so later appends to mData do
	 * not shift its indices; the maps are shared, so updates reach the visible rows.
	 */
	class DownloadPicThread extends Thread {

		private ArrayList<RadioInfo> radios;
		private ArrayList<HashMap<String, Object>> rows;

		public DownloadPicThread(ArrayList<RadioInfo> radios) {
			// Both copies are taken on the constructing thread, which is the UI thread at both
			// call sites.
			this.radios = new ArrayList<RadioInfo>(radios);
			int start = mData.size() - radios.size();
			this.rows = new ArrayList<HashMap<String, Object>>(mData.subList(start, mData.size()));
		}

		/**
		 * The map write is posted so row data is changed only on the UI thread, where the adapter
		 * reads it.
		 */
		private void putImage(final HashMap<String, Object> map, final Bitmap bitMap) {
			mHandler.post(new Runnable() {
				public void run() {
					map.put("ivAlbumImage", bitMap);
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {

			try {
				String fileName = "";

				// Rows for this list were taken as the last radios.size() entries of mData when the
				// thread was created, so the list must already be appended. Example: 40 rows and 20
				// new radios start at row 20; the full list starts at 0.
				for (int i = 0; i < radios.size(); i++) {
					
					HashMap<String, Object> map = rows.get(i);

					String url = radios.get(i).getSmallImageUrl();

					// Images are cached in the Temp folder under iMusicConstant.BASE_PATH.
					String path = iMusicConstant.BASE_PATH + "Temp/";

					if(url != null && url.length() > 0){
						Bitmap bitMap = null;
						try {
							if (url.substring(url.lastIndexOf("/") + 1)
									.indexOf(".") == -1) {
								fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
								fileName = fileName.replaceAll(":|/", "");
							} else {
								fileName = url.substring(url.lastIndexOf("/") + 1)
										+ iMusicConstant.TEMP_IMAGE_SUFFIX;

							}
							
							File f = new File(path + fileName);
							// A cached file that decodes to null is deleted, and the code falls
							// through to a fresh download.
							if (f.exists()) {
								
								bitMap = FileUtil.getLocalAlbumImg(path + fileName, 0);
								bitMap = ImageUtil.createRectImage(bitMap);
								
								if(bitMap == null)
									f.delete();
								else
									putImage(map, bitMap);
							}
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						}
						
						// Reached with no cached file or a failed decode; a failed download
						// deletes any partial file and the row keeps its placeholder.
						if(bitMap == null)
						{
							boolean result = HttpRequest.downloadFile(path, fileName,url);
							if (result){
								
								bitMap = ImageUtil.createRectImage(FileUtil.getLocalAlbumImg(path + fileName, 0));
								putImage(map, bitMap);
							}
							else
							{
								try{
									File f = new File(path + fileName);
									if (f.exists()) {
										f.delete();
									}
								}catch (Exception e) {
									LogUtil.e(getClass().getName(), "", e);
								}
							}
						}						
						
					} else {
						
						// Rows without a URL get the cd resource decoded and passed through
						// createRectImage, so they also end with a Bitmap.
						Bitmap bitMap = BitmapFactory.decodeResource(
								getResources(), R.drawable.cd);
						bitMap = ImageUtil.createRectImage(bitMap);
						putImage(map, bitMap);
						
					}
					
					
					// Rows are changed through posts to the UI thread, and a refresh is posted every
					// third item and after the last: i = 0, 3, ..., 18 and 19 for a page of 20.
					if(i % 3 == 0 || i == radios.size() - 1)
						mHandler.post(dataSetChangeRunnable);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}

		}
	};
	
	/**
	 * Refreshes the list on the UI thread; any failure, such as no adapter yet, is logged.
	 */
	Runnable dataSetChangeRunnable = new Runnable()
	{
		@Override
		public void run() {
			
			try{
				simpleAdapter.notifyDataSetChanged();
			}catch (Exception e) {
				LogUtil.e("", "", e);
			}
			
		}		
	};
	
	 Runnable progBarRunnable = new Runnable()
	 {
		@Override
		public void run() {			

			// INVISIBLE hides the bar but keeps its layout space.
			loadDataProgressBar.setVisibility(View.INVISIBLE);	
			
		}		
	};
	
	@Override
	public void onDestroy() {
		// Recycles each Bitmap row image and clears each Drawable's callback, skipping rows that
		// still hold a resource id; the catch lets super.onDestroy run in all cases.
		try {
			if (firstDownloader != null && firstDownloader.isAlive())
				firstDownloader.interrupt();

			if (nextDownloader != null && nextDownloader.isAlive())
				nextDownloader.interrupt();

			for (int i = 0; i < mData.size(); i++) {
				if (mData.get(i).get("ivAlbumImage") instanceof Bitmap) {
					Bitmap bm = (Bitmap) mData.get(i).get("ivAlbumImage");
					bm.recycle();
				} else if (mData.get(i).get("ivAlbumImage") instanceof Drawable) {
					((Drawable) mData.get(i).get("ivAlbumImage"))
							.setCallback(null);
				}
			}			
		} catch (Exception e) {
		}

		super.onDestroy();
	}
}
