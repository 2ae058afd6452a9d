/*
 * Binds a list of maps to list rows through its own getView and bindView instead of
 * SimpleAdapter's binding. getView inflates the constructor's layoutId and collects the views
 * named by the "to" ids into a View[] stored as the row's tag. bindView then applies each "from"
 * value according to the target view's class and the value's type. Image strings go to an
 * ImageLoader created per adapter, and binding failures turn the row into a plain error TextView.
 */
package com.fenberen.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenberen.model.Message;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Map;

public class ShareDialogAdapter extends SimpleAdapter{
	public Context mContext;
	private List<? extends Map<String, ?>> mData;
	private SimpleAdapter.ViewBinder mViewBinder;
	private DisplayImageOptions options;
	private int mResource;
	private int mDropDownResource;
	public LayoutInflater mInflater;
	private Integer[] mNewFlag = null;

	private String[] mFrom;
	private int[] mTo;
	private int mLayoutId;
	private boolean isSquar = false;
	private int mWidth;
	private int mHeight;
	
	protected ImageLoader imageLoader;

	/**
	 * getView inflates only layoutId. The resource argument is forwarded to SimpleAdapter and
	 * stored, but rows built here come from layoutId.
	 */
	public ShareDialogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layoutId) {
		super(context, data, resource, from, to);
		this.mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}
	
	public ShareDialogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layoutId, boolean isSquar, int width,int height) {
		super(context, data, resource, from, to);
		this.mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		this.isSquar = isSquar;
		this.mWidth = width;
		this.mHeight = height;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}
	
	public ShareDialogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layoutId, Integer[] newFlag) {
		super(context, data, resource, from, to);
		this.mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mNewFlag = newFlag;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}
	
	public List<? extends Map<String, ?>> getmData(){
		return mData;
	}
	
	private void initImageCache(Context mContext) {
		this.imageLoader = new ImageLoader(mContext);
	}
	
    @Override
    public void setViewImage(ImageView v, String value) {
    	this.imageLoader.DisplayImage(value, v);
    }
    
    
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			// Negative positions become 0 and positions greater than getCount() become getCount()
			// - 1, e.g. 7 with 5 rows becomes 4.
			if (position < 0) {
				position = 0;
			}
			if (position > getCount()) {
				position = getCount() - 1;
			}
			if (v == null) {
				v = mInflater.inflate(mLayoutId, parent, false);
				if(isSquar){
					// The params exist because inflate was given a non-null parent with
					// attachToRoot false. With a null parent, getLayoutParams returns null and the
					// assignment below throws, which the catch handles.
					v.measure(0, 0);
					ViewGroup.LayoutParams param = v.getLayoutParams();  
					param.height = mHeight;
					param.width  = mWidth;
					v.setLayoutParams(param);  
				}
				// Holder slot i matches mTo[i]. The array lives in the row's tag, so recycled rows
				// skip the findViewById calls, and a slot is null when the layout lacks that id.
				final int[] to = mTo;
				final int count = to.length;
				final View[] holder = new View[count];
				for (int i = 0; i < count; i++) {
					holder[i] = v.findViewById(to[i]);
				}
				v.setTag(holder);
			}
			bindView(position, v);
		} catch (OutOfMemoryError oom) {
			TextView tv = new TextView(mContext);
			v = tv;
			tv.setText("数据错误");
		} catch (Exception e) {
			TextView tv = new TextView(mContext);
			v = tv;
			tv.setText("数据错误");
		}
		return v;
	}

	@SuppressWarnings("deprecation")
	public void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		final SimpleAdapter.ViewBinder binder = mViewBinder != null ? mViewBinder : getViewBinder();
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;
		// A missing tag, or a holder shorter than mTo, means the view was not built by getView, so
		// nothing is bound.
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
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}
				// Plain "gone", "visible" or "invisible" set visibility first, but the type
				// branches below can reset it. A TextView given "gone" ends up showing that word
				// and VISIBLE.
				if ("gone".equals(text)) {
					v.setVisibility(View.GONE);
				} else if ("visible".equals(text)) {
					v.setVisibility(View.VISIBLE);
				} else if ("invisible".equals(text)) {
					v.setVisibility(View.INVISIBLE);
				}
				boolean bound = false;
				// The binder is whatever setViewBinder installed, if anything. When it returns
				// true, the type handling below is skipped.
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}
				// A click listener value makes the view clickable and visible and counts as bound,
				// whatever the binder returned.
				if (data instanceof View.OnClickListener) {
					v.setClickable(true);
					v.setOnClickListener((View.OnClickListener) data);
					v.setVisibility(View.VISIBLE);
					bound = true;
				}

				if (!bound) {
					// Branch order follows class inheritance: ImageButton is tested before
					// ImageView, Button before Checkable and Checkable before TextView. So a
					// CheckBox takes the Button path and a CheckedTextView the Checkable path.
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
						v.setTag(data);
					} else if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else {
							// When bindView runs from getView, this exception, or a
							// NullPointerException when data is null, is caught there and the row
							// becomes the error TextView.
							throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " + data.getClass());
						}
					} else if (v instanceof TextView) {
						if (data instanceof Message) {
							v.setTag(data);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener((View.OnClickListener) data);
							v.setVisibility(View.VISIBLE);
						} else {
							if (cs != null) {
								if ("[visibility:]gone".equals(cs)) {
									v.setVisibility(View.GONE);
								} else if ("[visibility:]visible".equals(cs)) {
									v.setVisibility(View.VISIBLE);
								} else {
									setTextViewCharSequence(((TextView) v), cs);
									v.setVisibility(View.VISIBLE);
								}
							} else {
								if ("[visibility:]gone".equals(text)) {
									v.setVisibility(View.GONE);
								} else if ("[visibility:]visible".equals(text)) {
									v.setVisibility(View.VISIBLE);
								} else {
									setViewText((TextView) v, text);
									v.setVisibility(View.VISIBLE);
								}
							}
						}
					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
							v.setVisibility(View.VISIBLE);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener((View.OnClickListener) data);
							v.setVisibility(View.VISIBLE);
						} else if (data instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) data);
						} else if (data instanceof String) {
							// Digit-only strings, as judged by StringUtils.isNumeric, are parsed
							// as a drawable resource id. For keyword strings, "invisible" contains
							// "visible", so unless it also contains "gone" it yields VISIBLE.
							if (StringUtils.isNumeric(((String) data))) {
								setViewImage((ImageView) v, Integer.valueOf((String) data));
							} else if (((String) data).contains("gone") || ((String) data).contains("visible") || ((String) data).contains("invisible")) {
								if (((String) data).contains("gone")) {
									v.setVisibility(View.GONE);
								} else {
									v.setVisibility(View.VISIBLE);
								}
							} else {
								// Any other string goes to setViewImage(ImageView, String), which
								// is overridden above to hand it to the ImageLoader.
								setViewImage((ImageView) v, (String) data);
							}
						} else if (data instanceof AnimationDrawable) {
							setViewImage((ImageView) v, (AnimationDrawable) data);
							v.setVisibility(View.VISIBLE);
						} else if (data instanceof Drawable) {
							setViewImage((ImageView) v, (Drawable) data);
							v.setVisibility(View.VISIBLE);
						}
						v.setTag(data);
					} else if (v instanceof LinearLayout) {
						if (data instanceof Integer) {
							v.setBackgroundColor((Integer) data);
						} else if (data instanceof Drawable) {
							v.setBackgroundDrawable((Drawable) data);
						} else if(data instanceof NinePatchDrawable){
							v.setBackgroundDrawable((NinePatchDrawable) data);
						}else{
							v.setTag(data);
						}
					}else if(v instanceof RelativeLayout){
						if(data instanceof Integer){
							v.setBackgroundColor((Integer) data);
						}else{
							v.setTag(data);
						}
					}	

					else if (v instanceof ProgressBar) {	
						((ProgressBar) v).setProgress((Integer) data);
					}else {
						throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	public void setViewImage(ImageView v, Bitmap bm) {
		v.setImageBitmap(bm);
	}

	@SuppressWarnings("deprecation")
	public void setViewImage(ImageView v, Drawable drawable) {
		// The drawable becomes the background, so an image set with setImageResource still draws
		// on top of it.
		v.setBackgroundDrawable(drawable);
	}

	@SuppressWarnings("deprecation")
	public void setViewImage(ImageView v, AnimationDrawable drawable) {
		v.setBackgroundDrawable(drawable);
		drawable.start();
	}

	public void setTextViewCharSequence(TextView v, CharSequence cs) {
		v.setText(cs);
	}

	public void setViewImage(ImageView v, Animation animation) {
		v.setAnimation(animation);
		v.startAnimation(animation);
	}
	

	public void removeItem(int position){
		try {
			// If the removal fails, e.g. on an out-of-range index, the error is logged and no
			// change is announced. On success notifyDataSetChanged refreshes the list.
			mData.remove(position);
			notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

}
