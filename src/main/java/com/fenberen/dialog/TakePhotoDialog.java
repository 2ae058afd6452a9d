/*
 * Small chooser dialog with two rows: one opens the photo picker, the other starts the camera,
 * both through ImageUtil with the owning Activity. Each click first checks the application's
 * network status, shows a message instead when it is 0, and dismisses the dialog either way.
 */
package com.fenberen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.ToastUtil;

/**
 * 获取图片的对话框
 * */

public class TakePhotoDialog extends Dialog {
	
	/**
	 * Kept as an Activity, not a plain Context, because ImageUtil.pickPhoto and takePicture
	 * receive it directly.
	 */
	private Activity context;
	private LinearLayout photofromfolder;
	private LinearLayout photobyphone;
	
	public TakePhotoDialog(Activity context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		 // A window feature has to be requested before content is added, so this comes ahead of
		 // super.onCreate and setContentView.
		 getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.take_photo_dialog);
	     photofromfolder = (LinearLayout)findViewById(R.id.photofromfolder);
	     photobyphone = (LinearLayout)findViewById(R.id.photobyphone);
		 photofromfolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			 public void onClick(View v) {
				
				// A network status of 0 means no connection. Only the message is shown, but the
				// dialog still closes.
				if(iMusicApplication.getInstance().getNetworkStatus()==0){
					 ToastUtil.showMessage(context, "你还没开启网络");
				 }else{
					 ImageUtil.pickPhoto(context);
				 }
				 // Dismissed in both branches, so one tap always closes the chooser.
				 dismiss();
			}
		});
		  photobyphone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if(iMusicApplication.getInstance().getNetworkStatus()==0){
					 ToastUtil.showMessage(context, "你还没开启网络");
				 }else{
					 ImageUtil.takePicture(context);
				 }
				 dismiss();
			}
		});
	}
}
