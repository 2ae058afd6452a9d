package com.fenberen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fenberen.service.RemoteService;

/**
 * Starts RemoteService after the device finishes booting.
 */
public class RebootReceiver extends BroadcastReceiver {

    private static final String ACTION = "android.intent.action.BOOT_COMPLETED";

    private Handler mHandler = new Handler();
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the boot-completed broadcast is acted on. Other actions are ignored.
        if (intent.getAction().equals(ACTION)) {
        	// start the service two minutes after boot
        	mHandler.postDelayed(new Runnable() {  
    		    @Override  
    		    public void run() {  
    		    	Intent i = new Intent("android.intent.action.RUN");
    	            // The explicit class routes the custom RUN action to RemoteService.
    	            i.setClass(context, RemoteService.class);
    	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	            context.startService(i);
    		    }  
    		 }, 1000*120);
            
        }
    }
}
