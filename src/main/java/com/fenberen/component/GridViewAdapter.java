/*
 * Binds a list of maps to grid cells like SimpleAdapter, but with its own rules: key from[i] of
 * each map fills the child whose id is to[i]. The value's type, together with the child's widget
 * class, decides whether the value sets text, an image, a checked state, visibility, a click
 * listener or only the tag. getView inflates mLayoutId, caches the looked-up children as a View[]
 * tag and calls bindView. String image values load through an ImageFetcher and ImageCache created
 * in every constructor, and clearCache and setExitTasksEarly reach that same worker. One
 * constructor makes cells square at a given pixel side; another supplies flags that show or hide
 * the ivNewImg badge.
 */
package com.fenberen.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.image.util.DiskLruCache;
import com.fenberen.image.util.ImageCache;
import com.fenberen.image.util.ImageFetcher;
import com.fenberen.image.util.ImageResizer;
import com.fenberen.image.util.Utils;
import com.fenberen.model.Message;
import com.fenberen.util.LogUtil;

import java.util.List;
import java.util.Map;

public class GridViewAdapter extends SimpleAdapter {
	/**
	 * Parallel to mFrom: entry i is the id of the child that receives the value under mFrom[i].
	 */
	private int[] mTo;//绑定至textview的资源数组
	private String[] mFrom;//从map中检出的相应字段
	/**
	 * bindView prefers this binder and otherwise asks SimpleAdapter.getViewBinder.
	 */
	private SimpleAdapter.ViewBinder mViewBinder;

	/**
	 * One flag per position for the ivNewImg badge; the flags are used only when their count
	 * equals the data size.
	 */
	private Integer[] mNewFlag = null;
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private int mDropDownResource;
	public LayoutInflater mInflater;
	public Context mContext;
	private int mLayoutId;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private int mImageThumbSize;
	private ImageResizer mImageWorker;
	private ImageCache.ImageCacheParams cacheParams;
	
	//图片（封面）尺寸
	private boolean isSquar=false;
	/**
	 * Side in pixels of square cells, and the thumbnail size given to the fetcher; it stays 0 in
	 * the constructors that do not take it.
	 */
	private int mDevide;

	public GridViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layoutId) {
		super(context, data, resource, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 0 is passed as the thumbnail size when no cell size is given.
		initImageCache(0);
	}
	
	public GridViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layoutId,boolean isSquar,int devide) {
		super(context, data, resource, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		this.isSquar=isSquar;
		this.mDevide=devide;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mDevide);
	}
	
	public GridViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layoutId,Integer[] newFlag) {
		super(context, data, resource, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mNewFlag = newFlag;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(0);
	}
	
	public List<? extends Map<String, ?>> getmData() {
		return mData;
	}

	private void initImageCache(int devide) {
		cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		mImageThumbSize = devide;
		// The cache size is a third of Utils.getMemoryClass megabytes, expressed in bytes.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(mContext) / 3;
		mImageWorker = new ImageFetcher(mContext, mImageThumbSize);
		mImageWorker.setAdapter(null);
		mImageWorker.setLoadingImage(R.drawable.cd);
		mImageWorker.setImageFadeIn(false);
		mImageWorker.setImageCache(new ImageCache(mContext, cacheParams));
	}

	/**
	 * Replaces SimpleAdapter's handling of String image values, which would read them as a
	 * resource id or Uri, with an asynchronous load through the fetcher and its cache.
	 */
	@Override
	public void setViewImage(ImageView v, String value) {
		mImageWorker.loadImage(value, v);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			if (convertView == null) {
				// Inflates mLayoutId rather than the resource passed to super, with the parent's
				// layout params so they can be resized below.
				v = mInflater.inflate(mLayoutId, parent, false);
				//如果是图，则调整封面大小
				if (isSquar) {
					// With isSquar the cell is forced to mDevide by mDevide pixels; for example,
					// 300 gives a 300x300 cell.
					v.measure(0,0);
					ViewGroup.LayoutParams param=v.getLayoutParams();
					param.height=mDevide;
					param.width=mDevide;
					v.setLayoutParams(param);
					
				}
				
				
				int[] to = mTo;

				int count = to.length;
				// Children are looked up once per new cell and kept as the tag; bindView indexes
				// this array with the same i as mFrom and mTo.
				View[] holder = new View[count];
				for (int i = 0; i < count; i++) {
					holder[i] = v.findViewById(to[i]);
				}

				v.setTag(holder);
			} else {
				v = convertView;
			}

			bindView(position, v);
		} catch (OutOfMemoryError e) {
			v = new TextView(mContext);
			((TextView) v).setText("数据错误");
		} catch (Exception e) {
			v = new TextView(mContext);
			((TextView) v).setText("数据错误");
		}
		return v;
	}

	public void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = mViewBinder != null ? mViewBinder : getViewBinder();
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;

		final int count = to.length;

		// Nothing is bound when the tag is missing or has fewer slots than mTo.
		if (holder == null || count > holder.length) {
			return;
		}

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				CharSequence cs = null;
				if (data instanceof CharSequence) {
					cs = (CharSequence) data;
				}
				// A null value becomes the empty string, so text is never null in the checks
				// below.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				// These exact keywords set visibility before the type rules run, and those rules
				// can still change it. For example, a TextView given "gone" is then set to that
				// text and made VISIBLE, so text views use the [visibility:] forms instead.
				if ("gone".equals(text)) {
					v.setVisibility(View.GONE);
				} else if ("visible".equals(text)) {
					v.setVisibility(View.VISIBLE);
				} else if ("invisible".equals(text)) {
					v.setVisibility(View.INVISIBLE);
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}
				// A listener value overrides the binder's answer: it is attached, the view is
				// shown, and the type rules below are skipped.
				if (data instanceof View.OnClickListener) {
					v.setClickable(true);
					v.setOnClickListener((View.OnClickListener) data);
					v.setVisibility(View.VISIBLE);
					bound = true;
				}

				if (!bound) {
					// ImageButton is tested before the ImageView branch, and Button before
					// Checkable and TextView. This order matters because a Button is a TextView
					// and a CheckBox is both a Button and Checkable.
					if (v instanceof ImageButton) {
						if (data instanceof Integer) {
							Integer rid = (Integer) data;
							((ImageButton) v).setImageResource(rid);
						} else if (data instanceof Drawable) {
							Drawable draw = (Drawable) data;
							v.setBackgroundDrawable(draw);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener((View.OnClickListener) data);
							v.setVisibility(View.VISIBLE);
						} else {
							v.setTag(data);
						}
					} else if (v instanceof Button) {
						if (data instanceof Boolean && v instanceof Checkable) {
							((Checkable) v).setChecked((Boolean) data);
						}
						// Button-based views always keep the value as their tag, so a Boolean both
						// checks a checkable button and is stored.
						v.setTag(data);
					} else if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else {
							// Any non-Boolean value for another Checkable view throws; getView's
							// catch turns that into the error cell.
							throw new IllegalStateException(v.getClass().getName()
									+ " should be bound to a Boolean, not a "
									+ data.getClass());
						}
					} else if (v instanceof TextView) {
						// Message values are stored on the TextView rather than shown.
						if (data instanceof Message) {
							v.setTag(data);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener((View.OnClickListener) data);
							v.setVisibility(View.VISIBLE);
						} else if (cs != null) {
							// The literal prefixed forms only toggle visibility and leave the
							// current text in place.
							if ("[visibility:]gone".equals(cs)) {
								v.setVisibility(View.GONE);
							} else if ("[visibility:]visible".equals(cs)) {
								v.setVisibility(View.VISIBLE);
							} else {
								setTextViewCharSequence((TextView) v, cs);
								v.setVisibility(View.VISIBLE);
							}
						} else if ("[visibility:]gone".equals(text)) {
							v.setVisibility(View.GONE);
						} else if ("[visibility:]visible".equals(text)) {
							v.setVisibility(View.VISIBLE);
						} else {
							setViewText((TextView) v, text);
							v.setVisibility(View.VISIBLE);
						}
					} else if (v instanceof ImageView) {
						// The badge is shown when mNewFlag[position] is nonzero and hidden when it
						// is zero. With no flags, or a count mismatch, it keeps its current
						// visibility.
						if (v.getId() == R.id.ivNewImg) {
							if (mNewFlag != null && mNewFlag.length == mData.size()) {
								if (mNewFlag[position] != 0)
									v.setVisibility(View.VISIBLE);
								else
									v.setVisibility(View.GONE);
							}
						} else {
							if (data instanceof Integer) {
								setViewImage((ImageView) v, (Integer) data);
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof View.OnClickListener) {
								v.setClickable(true);
								v.setOnClickListener((View.OnClickListener) data);
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof Bitmap) {
								setViewImage((ImageView) v, (Bitmap) data);
							} else if(data instanceof String){
								// This is a substring test: a value containing "gone" hides the
								// view and any other keyword shows it, so "invisible" ends up
								// VISIBLE. Strings without these words are loaded as images.
								if(((String)data).contains("gone")||((String)data).contains("visible")||((String)data).contains("invisible")){
									if(((String)data).contains("gone"))
										v.setVisibility(View.GONE);
									else
										v.setVisibility(View.VISIBLE);
								}else
									setViewImage((ImageView) v, (String) data);
							} else if (data instanceof Drawable) {
								setViewImage((ImageView) v, (Drawable) data);
								v.setVisibility(View.VISIBLE);
							}
							// The value is kept as the tag whichever image branch ran.
							v.setTag(data);
						}
					} else if (v instanceof LinearLayout) {
						v.setTag(data);
					} else if (v instanceof RelativeLayout) {
						v.setTag(data);
					} else if (v instanceof ProgressBar) {
						((ProgressBar) v).setProgress((Integer) data);
					}else {
						throw new IllegalStateException(v.getClass().getName()
								+ " is not a "
								+ " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}

	}

	public void setViewImage(ImageView v, Bitmap bm) {
		v.setImageBitmap(bm);
	}

	public void setViewImage(ImageView v, Drawable drawable) {
		v.setImageDrawable(drawable);
	}

	public void setTextViewCharSequence(TextView v, CharSequence cs) {
		v.setText(cs);
	}

	/**
	 * 删除Item
	 * 
	 * @param position
	 */
	public void removeItem(int position) {
		try {
			// Modifies the list passed in directly. A bad position, or a list that cannot shrink,
			// is logged and no change is notified.
			mData.remove(position);
			notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	// 清空缓存
	public void clearCache() {
		// Clears the worker's memory and disk caches plus the "http" disk cache directory, but
		// only when the worker has a cache.
		ImageCache imageCache = mImageWorker.getImageCache();
		if (imageCache != null) {
			mImageWorker.getImageCache().clearCaches();
			DiskLruCache.clearCache(mContext, "http");
		}
	}
	
	public void setExitTasksEarly(boolean exitTasksEarly) {
		// Forwarded unchanged to the image worker.
		mImageWorker.setExitTasksEarly(exitTasksEarly);
	}
}
