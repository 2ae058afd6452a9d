package com.fenberen.component;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager made of ready views (the pages of the photo wall), in list order.
 */
public class MyViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> mListViews;

	/**
	 * context and type (the caller passes 0) do not change the pages, which are shown as given.
	 */
	public MyViewPagerAdapter(Context context, ArrayList<View> listViews, int type) {
		this.mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mListViews.get(position);
		container.addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
