package com.fenberen.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

class PrivatePersonalRadioDetailActivity$26$2 implements Runnable {
	final com.fenberen.activity.PrivatePersonalRadioDetailActivity$26 outer;
	private final Bitmap firstBmp;

	PrivatePersonalRadioDetailActivity$26$2(com.fenberen.activity.PrivatePersonalRadioDetailActivity$26 outer, Bitmap bitmap) {
		super();
		this.outer = outer;
		this.firstBmp = bitmap;
	}

	@Override
	public void run() {
		 try {
			 // 设置第一张图片
			 outer.activity.radioImgSwitcher.setImageDrawable(new BitmapDrawable(firstBmp));
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
}
