/*
 * Base activity that wires a shared back icon to the navigation stack, tracks itself in
 * ScreenManager's activity list and navigation map, and caches the display size in the application
 * object. Subclasses call the two-argument onCreate after setContentView so the iv_back and
 * RootView lookups find the inflated layout; onDestroy undoes the registrations made there and in
 * onResume.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ScreenManager;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * The concrete subclass instance passed to onCreate, used for view lookups, registration and
	 * finish.
	 */
	private Activity mInstance;
	private int mNavigationKey;
	/** Called when the activity is first created. */
	 protected void onCreate(Bundle savedInstanceState,Activity instance) {
		super.onCreate(savedInstanceState);
		mInstance = instance;
		ImageView homeView = (ImageView) instance.findViewById(R.id.iv_back);
		if(homeView != null)
		{
			// Keys 1001 to 1005 pick the back icon; any other key leaves the layout's image but
			// still wires the click and the map entry.
			final int toMainHome = iMusicApplication.getInstance().getNavigationKey();
			if(toMainHome  == 1001){
				 homeView.setImageResource(R.drawable.topbar_navigation_mine_btn);
			}else if(iMusicApplication.getInstance().getNavigationKey() == 1002){
				 homeView.setImageResource(R.drawable.topbar_navigation_rank_btn);
			}else if(toMainHome == 1003){
				 homeView.setImageResource(R.drawable.topbar_navigation_index_btn);
			}else if(toMainHome==1004){
				 homeView.setImageResource(R.drawable.topbar_navigation_friend_btn);
			}else if(toMainHome==1005){
				 homeView.setImageResource(R.drawable.topbar_navigation_more_btn);
			}
			homeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 ScreenManager.finishNavigationActivity(toMainHome);
				}
			});
			
			// onDestroy removes this entry using the key stored here.
			mNavigationKey = toMainHome;
			ScreenManager.addActivityToNavigationMap(toMainHome, mInstance);
		}
		// Display size is read only while the cached width is still 0, so the first activity
		// created through this path fills it in.
		if(iMusicApplication.getInstance().getDisplayWidth() == 0)
		{
			Display display = mInstance.getWindowManager().getDefaultDisplay();
			iMusicApplication.getInstance().setDisplayHeight(display.getHeight());
			iMusicApplication.getInstance().setDisplayWidth(display.getWidth());
		}
	}

	@Override
	protected void onDestroy() {
		// If the layout lacks iv_back, mNavigationKey stays 0 and that value is still passed to
		// removeNavigationMap. Any exception during cleanup is printed so super.onDestroy still
		// runs.
		try {
			ScreenManager.getScreenManager();
			ScreenManager.getActivities().remove(mInstance);
			ScreenManager.removeNavigationMap(mNavigationKey,mInstance);
			View view = mInstance.findViewById(R.id.RootView);
			if (view != null) {
				iMusicApplication.getInstance().unbindDrawables(view);
			}
			mInstance.finish();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean desue = true;
		try {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				ScreenManager.getScreenManager();
				// Back is consumed only when more than one activity is tracked; with one or none,
				// default handling applies.
				if (ScreenManager.getActivities().size() > 1) {
					ScreenManager.getScreenManager();
					ScreenManager.getActivities().remove(BaseFragmentActivity.this);
					
					mInstance.finish();
					mInstance.overridePendingTransition(0, 0);
					System.gc();
					return desue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		desue = super.onKeyDown(keyCode, event);
		return desue;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ScreenManager.getScreenManager().setCurrentActivity(mInstance);
		ScreenManager.getActivities().add(mInstance);
	}
}
