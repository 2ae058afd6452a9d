/*
 * Shows a list of shared tracks from a bump exchange; tapping a row closes the dialog, shows the
 * application's progress bar and, on a background thread, looks up and plays the chosen track.
 * After playback starts, it marks the candidate in the bump response whose bump id matches the
 * row's "shareId" as agreed, then posts runFeedback through mHandler, which sends the whole
 * response through a new BumpApiImpl. The response given to the constructor is the state shared by
 * the click path and the feedback step.
 */
package com.fenberen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenberen.api.BumpApiImpl;
import com.fenberen.api.IBumpApi;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.ShareItem;
import com.fenberen.model.bump.BumpRes;
import com.fenberen.model.bump.Candidate;
import com.fenberen.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BumpShareDialog extends Dialog {
	
	private Activity mContext;
	
	private ListView listView;
	
	private Handler mHandler;
	
	/**
	 * Tells the adapter to redraw the list from its current data; any exception is logged rather
	 * than rethrown.
	 */
	Runnable refresh=new Runnable(){
		public void run() {
			try{
			   listItemAdapter.notifyDataSetChanged();
			}catch(Exception ex){
				LogUtil.e("", "", ex);
			}
		}
	};
	
	 @SuppressWarnings("unchecked")
	private AdapterView.OnItemClickListener itemClickListner=new AdapterView.OnItemClickListener(){

        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        	// Each row is a map whose "tvShareTrackId" and "shareId" entries must hold Integer
        	// values, or the unboxing casts throw.
        	HashMap<String, Object> shareMap=(HashMap<String, Object>)listItemAdapter.getItem(position);
        	
        	final int trackId=(Integer)shareMap.get("tvShareTrackId");

            dismiss();
            
            iMusicApplication.getInstance().showBuffProgressBar();
            
            // The track lookup and playback run off the UI thread.
            new Thread(){
            	
            	public void run() {
            		try {
            			
            			PlayListItem item =  iMusicApplication.getInstance().getRadioApi().queryTrackInfo(iMusicApplication.getInstance().getUserId(),trackId);
            			
            			iMusicApplication.getInstance().getPlayerEngineInterface().playSingle(item);
            			//mark the selected candidate as agreed and send feedback
            			if(response!=null){
            				int selectedBumpId=(Integer)shareMap.get("shareId");
            			    Candidate[] cands=response.getCandidate();
            			    if(cands!=null){
            			    	// Only the first candidate with a matching bump id is agreed;
            			    	// later matches keep their state.
            			    	for(int i=0;i<cands.length;i++){
            			    		if(cands[i].getBumpId()==selectedBumpId){
            			    		   cands[i].agree();
            			    		   break;
            			    		}
            			    	}
            			    }
            			    // Feedback is posted after agree() so the response it sends carries
            			    // the choice.
            			    mHandler.post(runFeedback);
            			}
            			
            		}catch(Exception e) {
            			
            		}
            	};
            	
            }.start();
        }
	};
	
	private Runnable runFeedback=new Runnable(){
		
		public void run(){
			try{
				IBumpApi bumpApi=new BumpApiImpl();
				bumpApi.feedback(response);
			}catch(Exception e){
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	private ShareDialogAdapter listItemAdapter;
	
	private ArrayList<ShareItem> itemList;
	
	private BumpRes response;
	
	/**
	 * itemList and response are kept by reference; a null response turns off the feedback step.
	 */
	public BumpShareDialog(final Activity context,
			final ArrayList<ShareItem> itemList,BumpRes response) {
		super(context);
		this.itemList=itemList;
		this.response=response;
		init(context);
	}
	
	private void init(final Activity context){
	}

}
