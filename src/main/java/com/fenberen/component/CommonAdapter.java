/*
 * Binds a list of string-keyed maps to list rows, extending SimpleAdapter with its own view cache
 * and a wider, type-driven binding scheme. getView inflates the item layout for each new row and
 * stores the views found for each id in the to-array as a View[] tag. bindView then walks that
 * array, reading each value under the matching from-key. The value's type and the view's type
 * together pick the action: text, image resource, bitmap, URL loaded through ImageLoader, click
 * listener, check state, progress, background color or visibility keyword. An optional square mode
 * gives every row a fixed edge.
 */
package com.fenberen.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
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

import com.fenberen.model.Message;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Map;

public class CommonAdapter extends SimpleAdapter {

	public Context mContext;
	/**
	 * Layout that getView actually inflates; the resource passed to the superclass is kept only
	 * for SimpleAdapter's own use.
	 */
	private int mLayoutId;
	private int mResource;
	private int mDropDownResource;
	/**
	 * Edge in pixels for both width and height of each row when isSquar is set; only the first and
	 * third constructors set these two fields.
	 */
	private int mDevide;
	private String[] mFrom;
	private int[] mTo;
	private List<? extends Map<String, ?>> mData;
	private ViewBinder mViewBinder;
	public LayoutInflater mInflater;
	private Integer[] mNewFlag = null;
	private boolean isSquar = false;
	private Typeface typeFace;
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Container searched by clearCache; only the first constructor sets it.
	 */
	private View view;

	/**
	 * Uses layoutId both as SimpleAdapter's resource and for inflation, and keeps mainView so
	 * clearCache can search it.
	 */
	public CommonAdapter(Context context,
			View mainView, List<? extends Map<String, ?>> data,
			String[] from, int[] to, int layoutId, boolean squar, int devide) {
		super(context, data, layoutId, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mResource = mDropDownResource = layoutId;
		mFrom = from;
		mTo = to;
		isSquar = squar;
		mDevide = devide;
		this.view = mainView;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}

	/**
	 * Passes resource to the superclass while getView inflates layoutId; square mode stays off and
	 * view stays null.
	 */
	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId) {
		super(context, data, resource, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mResource = mDropDownResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}

	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId, boolean squar, int devide) {
		super(context, data, resource, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mResource = mDropDownResource = resource;
		mFrom = from;
		mTo = to;
		isSquar = squar;
		mDevide = devide;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}

	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId, Integer[] newFlag) {
		super(context, data, resource, from, to);
		mLayoutId = layoutId;
		mContext = context;
		mData = data;
		mResource = mDropDownResource = resource;
		mFrom = from;
		mTo = to;
		mNewFlag = newFlag;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(mContext);
	}

	public List<? extends Map<String, ?>> getmData() {
		return mData;
	}

	/**
	 * Loads the fallback font from the app assets into typeFace; on failure the trace is printed
	 * and typeFace keeps its previous value.
	 */
	public void initEmoji() {
		try {
			typeFace = Typeface.createFromAsset(mContext.getResources()
					.getAssets(), "DroidSansFallback.ttf");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initImageCache(Context mContext) {
		imageLoader = new ImageLoader(mContext);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Routes string values bound to an ImageView through ImageLoader instead of SimpleAdapter's
	 * default string handling.
	 */
	@Override
	public void setViewImage(ImageView v, String value) {
		imageLoader.DisplayImage(value, v);
	}

	/**
	 * A recycled row is only rebound; a new row gets its View[] holder tag here, which bindView
	 * requires.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			if (convertView == null) {
				v = mInflater.inflate(mLayoutId, parent, false);
				if (isSquar) {
					// measure(0, 0) asks for an unspecified size. The row is then forced to
					// mDevide by mDevide, so 240 gives a 240x240 cell. getLayoutParams is non-null
					// because inflate was given the parent.
					v.measure(0, 0);
					ViewGroup.LayoutParams param = v.getLayoutParams();
					param.height = mDevide;
					param.width = mDevide;
					v.setLayoutParams(param);
				}

				final int[] to = mTo;
				final int count = to.length;
				final View[] holder = new View[count];

				for (int i = 0; i < count; i++) {
					holder[i] = v.findViewById(to[i]);
				}
				v.setTag(holder);
			} else {
				v = convertView;
			}
			bindView(position, v);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			v = new TextView(mContext);
			((TextView) v).setText("数据有误");
		} catch (Exception e) {
			e.printStackTrace();
			v = new TextView(mContext);
			((TextView) v).setText("数据错误");
		}
		return v;
	}

	/**
	 * Works only on views built by getView: the tag must be a View[] at least as long as mTo,
	 * otherwise nothing is bound.
	 */
	public void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}
		// Falls back to the binder set on SimpleAdapter through setViewBinder.
		final ViewBinder binder = mViewBinder != null ? mViewBinder : getViewBinder();
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;

		final int count = to.length;
		if (holder == null || count > holder.length) {
			return;
		}

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			// Each view has its own try, so an exception from one view, including the
			// IllegalStateExceptions below, is printed and the loop goes on to the next view.
			try {
				if (v == null) {
					continue;
				}

				final Object data = dataSet.get(from[i]);
				String text = data == null ? "" : data.toString();
				CharSequence cs = null;
				if (data != null && data instanceof CharSequence) {
					cs = (CharSequence) data;
				}

				if (text == null) {
					text = "";
				}
				// Plain keywords adjust visibility before any binding, and the type-based binding
				// below still runs afterwards.
				if ("gone".equals(text)) {
					v.setVisibility(View.GONE);
				} else if ("visible".equals(text)) {
					v.setVisibility(View.VISIBLE);
				} else if ("invisible".equals(text)) {
					v.setVisibility(View.INVISIBLE);
				}

				boolean bound = false;
				if (binder != null) {
					// A binder returning true skips the type-based defaults below; a
					// click-listener value counts as bound either way.
					bound = binder.setViewValue(v, data, text);
				}

				if (data instanceof View.OnClickListener) {
					v.setClickable(true);
					v.setOnClickListener(((View.OnClickListener) data));
					v.setVisibility(View.VISIBLE);
					bound = true;
				}

				// Order matters: ImageButton is tested before ImageView, and Button before
				// Checkable and TextView, because they are subclasses; a CheckBox therefore lands
				// in the Button branch.
				if (!bound) {
					if (v instanceof ImageButton) {
						if (data instanceof Integer) {
							final Integer rid = (Integer) data;
							((ImageButton) v).setImageResource(rid);
						} else if (data instanceof Drawable) {
							final Drawable draw = (Drawable) data;
							v.setBackgroundDrawable(draw);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener(((View.OnClickListener) data));
							v.setVisibility(View.VISIBLE);
						} else {
							v.setTag(data);
						}
					} else if (v instanceof Button) {
						try {
							if (data instanceof String) {
								((Button) v).setText((String) data);
							} else if (data instanceof Boolean && v instanceof Checkable) {
								((Checkable) v).setChecked(((Boolean) data)
										.booleanValue());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						v.setTag(data);
					} else if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked(((Boolean) data)
									.booleanValue());
						} else {
							throw new IllegalStateException(v.getClass()
									.getName()
									+ " should be bound to a Boolean, not a "
									+ data.getClass());
						}
					} else if (v instanceof TextView) {
						if (data instanceof Message) {
							v.setTag(data);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener(((View.OnClickListener) data));
							v.setVisibility(View.VISIBLE);
						} else if (cs != null) {
							// Spanned text goes through setTextViewCharSequence to keep its
							// styling. Text containing "@" also gets LinkMovementMethod so its
							// link spans respond to taps.
							if ("[visibility:]gone".equals(cs)) {
								v.setVisibility(View.GONE);
							} else if ("[visibility:]visible".equals(cs)) {
								v.setVisibility(View.VISIBLE);
							} else {
								setTextViewCharSequence((TextView) v, cs);
								v.setVisibility(View.VISIBLE);
								String re_string = cs.toString();
								if (re_string.contains("@")) {
									((TextView) v)
											.setMovementMethod(LinkMovementMethod
													.getInstance());
								}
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
						// An Integer is a drawable resource id, set by SimpleAdapter's
						// setViewImage(ImageView, int).
						if (data instanceof Integer) {
							setViewImage((ImageView) v,
									(Integer) data);
							v.setVisibility(View.VISIBLE);
						} else if (data instanceof View.OnClickListener) {
							v.setClickable(true);
							v.setOnClickListener(((View.OnClickListener) data));
							v.setVisibility(View.VISIBLE);
						} else if (data instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) data);
						} else if (data instanceof String) {
							// Numeric strings load nothing and are only kept as the tag. A string
							// containing "gone" hides the view, one containing "visible" shows it,
							// and any other string is loaded as an image address by ImageLoader.
							if (!StringUtils.isNumeric((String) data)) {
								if (((String) data).contains("gone")
										|| ((String) data).contains("visible")
										|| ((String) data)
												.contains("invisible")) {
									if (((String) data).contains("gone")) {
										v.setVisibility(View.GONE);
									} else {
										v.setVisibility(View.VISIBLE);
									}
								} else {
									setViewImage((ImageView) v, (String) data);
								}
							}
							v.setTag(data);
						} else if (data instanceof Drawable) {
							setViewImage((ImageView) v, (Drawable) data);// 设置图片
							v.setVisibility(View.VISIBLE);
						}
						// Every ImageView ends up tagged with its value; clearCache uses that tag
						// to find it.
						v.setTag(data);
					} else if (v instanceof LinearLayout) {
						v.setTag(data);
					} else if (v instanceof RelativeLayout) {
						if (data instanceof Integer) {
							v.setBackgroundColor(((Integer) data).intValue());
						} else {
							v.setTag(data);
						}
					} else if (v instanceof ProgressBar) {
						// The cast expects a String. A numeric one such as "40" sets progress 40;
						// a non-String throws and is caught per view.
						if (StringUtils.isNumeric((String) data)) {
							((ProgressBar) v).setProgress(Integer
									.parseInt((String) data));
						}
					} else {
						throw new IllegalStateException(v.getClass().getName()
								+ " is not a " + " view that can be bounds by"
								+ " this SimpleAdapter");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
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
	 * Removes from the live data list and refreshes. An out-of-range position or a list that
	 * rejects removal is logged and leaves the list view as it was.
	 */
	public void removeItem(int position) {
		try {
			mData.remove(position);
			notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Finds each bound view inside the main view by a tag equal to its data value, detaches its
	 * drawable's callback and clears its background, then empties the data. This needs the
	 * mainView from the first constructor; without it, the exception is caught before
	 * mData.clear() runs.
	 */
	public void clearCache() {
		try {
			for (int dataIndex = 0; dataIndex < mData.size(); dataIndex++) {
				for (int i = 0; i < mFrom.length; i++) {
					View v = view.findViewWithTag(mData.get(dataIndex).get(
							mFrom[i]));
					if (v instanceof ImageView) {
						Drawable d = ((ImageView) v).getDrawable();
						if (d != null) {
							v.setBackgroundDrawable(null);
							d.setCallback(null);
						}
					}
				}
			}
			mData.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
