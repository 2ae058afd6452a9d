/*
 * Shows the mine_activity layout as a plain Activity, with no further state or behavior.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenberen.R;

/** 我的
 *   */
public class MineActivity extends Activity{
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 
		setContentView(R.layout.mine_activity);
		
		
	}
	
}
