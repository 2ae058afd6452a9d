/*
 * Feeds a banner or gallery widget from a list of maps, where each map's "ResourId" entry decides
 * how its row is drawn. A Bitmap, an Integer drawable id or a String image address goes into a
 * single ImageView. A View entry gets a container that is filled with an inflated profile card;
 * the card's texts, portrait and button listeners come from other keys of the same map. String
 * addresses load through an ImageFetcher backed by an ImageCache, both built once in the
 * constructor. getView first builds or reuses the row and then binds it, and each of the two
 * phases catches its own failures.
 */
package com.fenberen.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.image.util.ImageCache;
import com.fenberen.image.util.ImageFetcher;
import com.fenberen.image.util.ImageResizer;
import com.fenberen.image.util.Utils;
import com.fenberen.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {
	/**
	 * Shared across getView calls: each call overwrites it, first with a fresh holder and then,
	 * when a row is recycled, with that row's tag.
	 */
	private ViewHolder holder = null;
	/**
	 * The constructor stores the caller's list itself, so each position maps straight to an entry
	 * of that list.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private Activity mContext;
	private int height;
	private int width;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private int mImageThumbSize;
	private ImageResizer mImageWorker;
	private LayoutInflater mInflater;
	private ImageCache.ImageCacheParams cacheParams;

	public GalleryAdapter(Activity context, ArrayList<HashMap<String, Object>> appList, int height, int width,
			int defaultPicRes) {
		mContext = context;
		this.mData = appList;
		this.height = height;
		this.width = width;
		// The target width doubles as the fetcher's thumbnail size.
		initImageCache(width);
	}

	private void initImageCache(int size){
		cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		mImageThumbSize = size;
		// The memory cache gets a third of Utils.getMemoryClass times one megabyte; for a value of
		// 48 that is 1024*1024*48/3 = 16,777,216 bytes.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(mContext) / 3;
		mImageWorker=new ImageFetcher(mContext,mImageThumbSize);
		mImageWorker.setAdapter(null);
		mImageWorker.setLoadingImage(R.drawable.default_life_photo);
		mImageWorker.setImageFadeIn(false);
		mImageWorker.setImageCache(new ImageCache(mContext, cacheParams));
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> appInfo = null;
		try {
			appInfo = mData.get(position);
			holder = new ViewHolder();// 实例化一个封装控件的类
			// Reuses convertView only when the recycled holder's kind matches this item. A row
			// built for an image has holder.view null, so for an item whose ResourId is a View the
			// two sides differ (false != true) and a new row is built.
			if (convertView == null || (((ViewHolder) convertView.getTag()).view != null) != (appInfo.get("ResourId") instanceof View)) {
				convertView = new LinearLayout(mContext);
				// The ImageView is created for every new row but attached only in the image branch
				// below.
				holder.adv_img = new ImageView(mContext);

				if (appInfo.get("ResourId") != null && (appInfo.get("ResourId") instanceof Bitmap || appInfo.get("ResourId") instanceof Integer || appInfo.get("ResourId") instanceof String)) {
					((LinearLayout) convertView).addView(holder.adv_img);
					holder.adv_img.setPadding(0, 0, 0, 0);
					// addView has already given the ImageView default LinearLayout params, so this
					// is non-null and can be edited in place.
					ViewGroup.LayoutParams advParam = holder.adv_img.getLayoutParams();
					if(height>0&&width>0){
						advParam.height = height;
						advParam.width = width;
						holder.adv_img.setLayoutParams(advParam);
					}else{
						// Unless both sizes are positive, the image takes the display width and a
						// third of it as height; for example, 1080 wide gives 1080x360.
						advParam.height = iMusicApplication.getInstance().getDisplayWidth() / 3;
						advParam.width = iMusicApplication.getInstance().getDisplayWidth();
						holder.adv_img.setLayoutParams(advParam);
					}
					holder.adv_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else if (appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof View) {
					// View items get an empty container here; its content is inflated anew on
					// every bind below.
					holder.view = new LinearLayout(mContext);
					((LinearLayout) convertView).addView(holder.view);
					holder.view.setPadding(0, 0, 0, 0);
					ViewGroup.LayoutParams advParam = holder.view.getLayoutParams();
					advParam.height = iMusicApplication.getInstance().getDisplayWidth() / 3;
					advParam.width = iMusicApplication.getInstance().getDisplayWidth();
					holder.view.setLayoutParams(advParam);
				}

				// The tag is what the else branch and the reuse check read back when the row is
				// recycled.
				convertView.setTag(holder);// 为view设置标签
			} else {
				holder = (ViewHolder) convertView.getTag();// 取出holder
			}
		} catch (Exception e) {
			// Any failure while building yields a bare LinearLayout with no tag, and binding is
			// skipped.
			e.printStackTrace();
			convertView = new LinearLayout(mContext);
			return convertView;
		}
		if (appInfo == null) {
			return convertView;
		}
		try {
			if (appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof Bitmap) {
				holder.adv_img.setImageBitmap((Bitmap) appInfo.get("ResourId"));
			} else if (appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof View) {
				// A fresh card is inflated on each bind; removeAllViews below keeps this card as
				// the container's single child.
				LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View userAdvView = mInflater.inflate(R.layout.advertise_youlin, null);
				TextView name = (TextView) userAdvView.findViewById(R.id.tvPeople1Name);
				TextView title = (TextView) userAdvView.findViewById(R.id.tvPeople1TrackName);
				TextView distance = (TextView) userAdvView.findViewById(R.id.tvPeople1Distance);
				ImageView portrait = (ImageView) userAdvView.findViewById(R.id.ivPeople1Image);
				LinearLayout.LayoutParams userAdvViewParam = new LinearLayout.LayoutParams(iMusicApplication.getInstance().getDisplayWidth(),iMusicApplication.getInstance().getDisplayWidth() / 3);
				userAdvView.setLayoutParams(userAdvViewParam);
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				// Converts 20dp and 4dp to pixels, rounded up. At density 2.0 on a 1080-wide
				// display the portrait box is 360 - 40 = 320 px square, and its bitmap is resized
				// to 320 - 8 = 312.
				int paddingHtight = (int) Math.ceil(20 * metrics.density);
				int space = (int) Math.ceil(4 * metrics.density);
				
				ViewGroup.LayoutParams imgParams = portrait.getLayoutParams();
				imgParams.height = iMusicApplication.getInstance().getDisplayWidth() / 3 - paddingHtight;
				imgParams.width = iMusicApplication.getInstance().getDisplayWidth() / 3 - paddingHtight;
				portrait.setLayoutParams(imgParams);
				// The "bm" key supplies the portrait source, scaled to the portrait box minus the
				// spacing.
				Bitmap bm = ImageUtil.resizeImage((Bitmap) appInfo.get("bm"), imgParams.height - space,
						imgParams.height - space);
				portrait.setImageBitmap(bm);
				// Each control takes its listener from its own map key; an absent key sets a null
				// listener.
				portrait.setOnClickListener((View.OnClickListener) appInfo.get("infoListener"));

				name.setText((String) appInfo.get("name"));
				title.setText((String) appInfo.get("title"));
				distance.setText((String) appInfo.get("distance"));

				ImageView shakeBtn = (ImageView) userAdvView.findViewById(R.id.ivPeople1MessageImage);
				shakeBtn.setOnClickListener((View.OnClickListener) appInfo.get("shakeListener"));

				ImageView chatBtn = (ImageView) userAdvView.findViewById(R.id.ivPeople1Chat);

				chatBtn.setOnClickListener((View.OnClickListener) appInfo.get("messageListener"));

				ImageView playBtn = (ImageView) userAdvView.findViewById(R.id.ivPeople1Play);
				playBtn.setOnClickListener((View.OnClickListener) appInfo.get("playListener"));

				holder.view.removeAllViews();
				holder.view.addView(userAdvView);
			} else if (appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof String) {
				// Loads asynchronously through the fetcher and its cache, showing the loading
				// drawable meanwhile.
				mImageWorker.loadImage((String) appInfo.get("ResourId"), holder.adv_img);
			} else {
				// Any other ResourId is taken as a drawable resource id; a null or another type
				// fails the cast and lands in the catch below.
				holder.adv_img.setImageResource((Integer) appInfo.get("ResourId"));
			}
		} catch(OutOfMemoryError e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Per-row widgets kept in the row's tag: adv_img for Bitmap, Integer and String items, and
	 * view as the container for View items.
	 */
	public final class ViewHolder {
		ImageView adv_img;
		LinearLayout view;
	}

}
