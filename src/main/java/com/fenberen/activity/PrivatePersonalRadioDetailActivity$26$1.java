package com.fenberen.activity;

class PrivatePersonalRadioDetailActivity$26$1 implements Runnable {
	final com.fenberen.activity.PrivatePersonalRadioDetailActivity$26 outer;

	PrivatePersonalRadioDetailActivity$26$1(com.fenberen.activity.PrivatePersonalRadioDetailActivity$26 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.activity.iv_creatorImage.setImageBitmap(outer.activity.creatorBmp);
	}
}
