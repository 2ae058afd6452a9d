package com.fenberen.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenberen.util.ScreenManager;

public class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}

	/** Registers the fragment's activity with the screen manager, then creates the fragment. */
	public void onCreate(Bundle savedInstanceState,Fragment fragment) {
		// This is not the framework callback; a subclass must call this overload itself. The
		// activity is registered before super.onCreate.
		ScreenManager.getScreenManager().setCurrentActivity(fragment.getActivity());
		ScreenManager.getActivities().add(fragment.getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
