package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenberen.R;

/**
 * Shows recommended searches. Tapping the search box opens SearchResultActivity on its home tab.
 */
public class RecommendSearchActivity extends NewCommonActivity{

	private RelativeLayout rl_search_box;
	private Activity mActivity;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		super.onCreate( b,this,R.layout.search_recomm_activity);
		// Kept so the click listener can name this activity as the Intent context.
		mActivity = this;
		initView();
		viewAction();
	}
	
	private void initView(){
		rl_search_box=(RelativeLayout) this.findViewById(R.id.rl_search_box);
	}
	private void viewAction(){
		rl_search_box.setOnClickListener(search_listener);
	}
	
	private View.OnClickListener search_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i=new Intent();
			i.putExtra("tabType", "homeTab");
			i.setClass(mActivity, SearchResultActivity.class);
			startActivity(i);
		}
	};
}
