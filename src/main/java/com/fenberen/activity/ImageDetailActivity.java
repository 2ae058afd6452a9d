package com.fenberen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenberen.R;
import com.fenberen.picture.utils.ImageLoader;

/**
 * A user's life photos in full, one page each (extra "image_urls"), opened at the photo tapped
 * (extra "extra_image").
 */
public class ImageDetailActivity extends Activity {

	private String[] imageUrls;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_activity);
		imageUrls = getIntent().getStringArrayExtra("image_urls");
		imageLoader = new ImageLoader(this);
		ViewPager pager = (ViewPager) findViewById(R.id.imageViewpage);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageUrls == null ? 0 : imageUrls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(ImageDetailActivity.this);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				imageLoader.DisplayImage(imageUrls[position], iv);
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("extra_image", 0));
	}
}
