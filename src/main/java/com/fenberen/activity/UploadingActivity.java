/*
 * Lists pending uploads, loading records from the application's cached upload list or, when that
 * is empty, from the database. Each record becomes a row map and is passed to the instant upload
 * queue. Broadcasts keep the rows current: progress and failure rebuild the whole list, completion
 * drops the first row and marks the next one as processing, and pause clears that flag on the
 * first row. The cached list is cleared after every load, so later reloads read from the database.
 * The receiver is registered on the host activity in onCreate and removed in onDestroy.
 */
package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenberen.R;
import com.fenberen.component.UploadingAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadingActivity extends BaseFragment{
    /**
     * The adapter holds this same list, so rows are changed in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private UploadingAdapter adapter;
	private ListView lv_playlist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("upload_adio_progress");
		filter.addAction("upload_adio_failed");
		filter.addAction("upload_adio_complete");
		filter.addAction("upload_adio_pause");
		getActivity().registerReceiver(bReceiver, filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.uploaded_playlist, container, false);//关联布局文件
		lv_playlist = (ListView) view.findViewById(R.id.lv_playlist);
		// Cleared before reloading so rows are not duplicated; an existing adapter is reattached
		// because a new ListView is inflated.
		mData.clear();
		if(adapter != null){
			lv_playlist.setAdapter(adapter);
		}
		getLocalUploadRecord();
		return view;
	}
	
	public void init() {
	}
	
	public void getLocalUploadRecord() {
		          try {
		             // search for possible saved locally upload record
				ArrayList<UploadRecord> ur = null;
				if(iMusicApplication.getInstance().getUploadRecordList() != null && iMusicApplication.getInstance().getUploadRecordList().size() > 0){
					ur = iMusicApplication.getInstance().getUploadRecordList();
				}else{
					ur = iMusicApplication.getInstance().getDatabaseInterface().queryUploadRecord();
				}
		
				if (ur != null && ur.size() > 0) {
					int cc = 0;
					boolean startWorkingThread = false;
					for (UploadRecord u : ur) {
						cc++;
						PlayListItem pi = u.getPlayListItem();
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Track numbers are padded to two digits: row 3 becomes "03" and row 12
						// stays "12".
						if(cc <= 9){
							map.put("tvTrackNo", "0" + cc);
						}else{
							map.put("tvTrackNo", cc+"");
						}
						map.put("tvTrackTitle", pi.getTitle());
						map.put("tvTrackCreator", pi.getCreator());
						map.put("trackId", pi.getTrackId());
						map.put("uId", u.getuId());
						// 100L forces long arithmetic, and a zero total gives 0 instead of
						// dividing by zero; 3000000 of 12000000 bytes gives 25.
						map.put("progress", u.getTotalSize() > 0 ? (int)(u.getUploadedSize()*100L/u.getTotalSize()) : 0);
						// whether it's processing for current upload job
						if (iMusicApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob() != null && iMusicApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob().getPlayListItem().getTrackId() == pi.getTrackId()){
							map.put("processing", 1);
							startWorkingThread = true;
						}else
							map.put("processing", 0);
						map.put("pi", pi);
						mData.add(map);
		
						// Send to upload queue
						iMusicApplication.getInstance().getUploadInterface().addToInstantUploadQueue(pi, u, startWorkingThread);
					}
					// On the first load the broadcast makes the hosting manager screen refresh its
					// in-progress count; later loads only notify the adapter.
					if(adapter == null){
						adapter = new UploadingAdapter(this.getActivity(), mData);
						lv_playlist.setAdapter(adapter);
						this.getActivity().sendBroadcast(new Intent("reset_uploading_number"));
					}else{
						adapter.notifyDataSetChanged();
					}
				}
		          } catch (Exception e) {
		              e.printStackTrace();
		          }finally{
		        	  // Runs even when loading fails, so the next call falls back to the database
		        	  // query.
		        	  if(iMusicApplication.getInstance().getUploadRecordList() != null){
		        		  iMusicApplication.getInstance().getUploadRecordList().clear();
		        	  }
		          }
	}

	public BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	try{
		// Progress and failure both trigger a full rebuild from the records.
		if (intent.getAction().equalsIgnoreCase("upload_adio_progress") || intent.getAction().equalsIgnoreCase("upload_adio_failed")) {
			if(mData != null){
				mData.clear();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
			getLocalUploadRecord();
				} else if (intent.getAction().equalsIgnoreCase("upload_adio_complete")){
					// Assumes the finished upload is the first row; the next row then becomes the
					// one shown as processing.
					if (mData.size() > 0)
						mData.remove(0);
					if (mData.size() > 0)
						mData.get(0).put("processing", 1);
					adapter.notifyDataSetChanged();
				} else if (intent.getAction().equalsIgnoreCase("upload_adio_pause")){
					// set to pause only for the first one in queue
					if (mData.size() > 0)
						mData.get(0).put("processing", 0);
					adapter.notifyDataSetChanged();
	
				}
	}catch(Exception e){e.printStackTrace();}
		}
	};

	@Override
	public void onDestroy() {
		// Unregistered from the activity, because it was registered there in onCreate.
		getActivity().unregisterReceiver(bReceiver);
		super.onDestroy();
		// Stops adapter.mStatusTimer and its timer's thread before the adapter is dropped.
		if(adapter != null && adapter.mStatusTimer != null){
			adapter.mStatusTimer.cancel();
			adapter.mTimer.cancel();
			adapter = null;
		}
	}
}
