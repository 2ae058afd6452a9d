/*
 * Shows a feed of activity rows, each a map of values, in a fixed row layout, and lets the user
 * open a chat with the poster or follow them. getView fills a ViewHolder from the map and gives
 * the focus button a ToChart listener for that position. ToChart opens ChartingActivity for a
 * followed user and otherwise calls follow. follow runs the network call on a new thread and posts
 * results back through mHandler. followTip then dismisses the dialog, shows errorMsg and refreshes
 * the list.
 */
package com.fenberen.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.ChartingActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DynamicAdapter extends BaseAdapter {
	private Activity mContext;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;
	/**
	 * Scratch reference reassigned on every getView call; it is meaningful only within one call.
	 */
	private ViewHolder holder;
	private int width;
	private int height;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Keeps the appList reference itself, so later changes to that list appear after
	 * notifyDataSetChanged.
	 */
	public DynamicAdapter(Activity context,
			ArrayList<HashMap<String, Object>> appList, int height, int width) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.mData = appList;
		this.height = height;
		this.width = width;
		initImageCache(context);
	}

	private void initImageCache(Context mContext) {
		imageLoader = new ImageLoader(mContext);
	}

	public void setViewImage(ImageView v, String value) {
		imageLoader.DisplayImage(value, v);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			HashMap<String, Object> appInfo = mData.get(position);
			// A fresh holder is made each time but is replaced by the row's tag when convertView
			// is recycled.
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dynamic_action_item2,
						null);
				holder.iv_radio = (ImageView) convertView
						.findViewById(R.id.iv_radio);
				holder.iv_sex = (ImageView) convertView
						.findViewById(R.id.iv_sex);
				holder.iv_online = (ImageView) convertView
						.findViewById(R.id.iv_online);
				holder.iv_vip = (ImageView) convertView
						.findViewById(R.id.iv_vip);
				holder.iv_radio_right = (ImageView) convertView
						.findViewById(R.id.iv_cd);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_subTitle = (TextView) convertView
						.findViewById(R.id.tv_subtitle);
				holder.tv_typeName = (TextView) convertView
						.findViewById(R.id.tv_typeName);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_user_name = (TextView) convertView
						.findViewById(R.id.tv_user_name);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.rl_a = convertView
						.findViewById(R.id.rl_b);
				holder.tv_focus = (TextView) convertView
						.findViewById(R.id.tv_focus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (appInfo != null) {

				try {
					// Concatenating with "" turns a missing key into the text "null"; with no
					// "distance", for example, the name line ends in "(null)".
					holder.tv_title.setText(appInfo.get("title") + "");
					holder.tv_subTitle.setText(appInfo.get("subTitle") + "");
					holder.tv_typeName
							.setText("【" + appInfo.get("typeName") + "】");
					holder.tv_content.setText(appInfo.get("content") + "");
					holder.tv_user_name.setText("by " + appInfo.get("nickName")
							+ "(" + appInfo.get("distance") + ")");
					holder.tv_time.setText(appInfo.get("time") + "");
					// Unboxing needs targetType to be present; a null throws, and the catch below
					// leaves the rest of the row as the recycled view last showed it. Type 1 shows
					// the sex icon, where "1" picks female; any other type shows the right-side
					// icon.
					if ((Integer) appInfo.get("targetType") == 1) {
						holder.iv_sex.setVisibility(View.VISIBLE);
						holder.iv_radio_right.setVisibility(View.GONE);
						if ("1".equals(appInfo.get("sex"))) {
							holder.iv_sex
									.setImageResource(R.drawable.female);
						} else {
							holder.iv_sex
									.setImageResource(R.drawable.male);
						}
					} else {
						holder.iv_sex.setVisibility(View.GONE);
						holder.iv_radio_right.setVisibility(View.VISIBLE);

					}

					// image may be a Bitmap, a URL string loaded through ImageLoader, or otherwise
					// a resource id. Null clears the picture so a recycled row does not keep an
					// old one.
					if (appInfo.get("image") != null
							&& appInfo.get("image") instanceof Bitmap) {
						holder.iv_radio.setImageBitmap((Bitmap) appInfo
								.get("image"));
					} else if (appInfo.get("image") != null
							&& appInfo.get("image") instanceof String) {
						setViewImage(holder.iv_radio,
								(String) appInfo.get("image"));
					} else if (appInfo.get("image") != null) {
						holder.iv_radio.setImageResource((Integer) appInfo
								.get("image"));
					} else {
						holder.iv_radio.setImageDrawable(null);
					}

					if (appInfo.get("online") != null
							&& (Integer) appInfo.get("online") == 1) {
						holder.iv_online.setVisibility(View.VISIBLE);
					} else {
						holder.iv_online.setVisibility(View.GONE);
					}
					if (appInfo.get("isFollowed") != null
							&& (Integer) appInfo.get("isFollowed") == 1) {
						holder.tv_focus.setText("聊天");
					} else {
						holder.tv_focus.setText("关注");
					}

					// A new listener on every bind, since a recycled row may now show a different
					// position.
					holder.tv_focus.setOnClickListener(new ToChart(position));
					// toType 2 and 3 pick their own bottom backgrounds; 1, any other value or a
					// missing value use the first.
					if (appInfo.get("toType") != null
							&& (Integer) appInfo.get("toType") == 1) {
						holder.rl_a
								.setBackgroundResource(R.drawable.dynamic_list_bottom_bg);
					} else if (appInfo.get("toType") != null
							&& (Integer) appInfo.get("toType") == 2) {
						holder.rl_a
								.setBackgroundResource(R.drawable.dynamic_list_bottom_bg2);
					} else if (appInfo.get("toType") != null
							&& (Integer) appInfo.get("toType") == 3) {
						holder.rl_a
								.setBackgroundResource(R.drawable.dynamic_list_bottom_bg3);
					} else {
						holder.rl_a
								.setBackgroundResource(R.drawable.dynamic_list_bottom_bg);
					}
					// vip 1 to 5 maps to small_vip1 plus an offset, so vip 3 gives small_vip1 + 2;
					// this expects the five drawables to have consecutive ids. 0, negatives and 6
					// or more hide the badge.
					int vip = (Integer) appInfo.get("vip");
					if (vip <= 0 || vip >= 6) {
						holder.iv_vip.setVisibility(View.GONE);
					} else {
						holder.iv_vip
								.setImageResource(R.drawable.small_vip1 + vip
										- 1);
						holder.iv_vip.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ToChart implements View.OnClickListener {

		private int position;

		public ToChart(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			// Reads the map at click time, so a follow recorded after binding is already seen.
			HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
			if (map.get("isFollowed") != null
					&& (Integer) map.get("isFollowed") == 1) {
				try {
					Intent intent = new Intent();
					intent.setClass(mContext, ChartingActivity.class);
					intent.putExtra("target", (Integer) map.get("userId"));
					intent.putExtra("source", iMusicApplication.getInstance()
							.getUserId());
					intent.putExtra("senderName", (String) map.get("nickName"));
					intent.putExtra("userImgUrl",
							(String) map.get("headProtrail"));
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				follow(map);
			}
		}

	}

	private ProgressDialog progressDialog;
	/**
	 * Created in a field initializer, so it posts to the looper of the thread that constructs the
	 * adapter.
	 */
	private Handler mHandler = new Handler();
	private String errorMsg;

	/**
	 * The progress dialog is created once and reused for later follows.
	 */
	private void follow(final HashMap<String, Object> map) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
		}
		progressDialog.setMessage("正在执行...");
		progressDialog.show();
		new Thread() {

			public void run() {
				// errorMsg is shared with followTip: it is written here on the worker thread and
				// read after the post hands control back.
				errorMsg = "";
				try {
					final int targetUserId = (Integer) map.get("userId");
					// 关注
					iMusicApplication
							.getInstance()
							.getUserApi()
							.follow(iMusicApplication.getInstance().getUserId(),
									targetUserId);
					errorMsg = "关注成功";
					// Posted before followTip in finally, so on the same handler the map already
					// says followed when followTip refreshes the list and the button turns to
					// chat.
					mHandler.post(new Runnable() {
						public void run() {
							map.put("isFollowed", 1);
						}
					});
				} catch (iMusicException e) {
					errorMsg = "关注失败:" + e.getDesc();
				} catch (IOException e) {
					errorMsg = "你的网络不给力，请稍后再试！";
				} catch (Exception e) {
					errorMsg = "未知错误！";
					LogUtil.e("", "", e);
				} finally {
					mHandler.post(followTip);
				}
			};
		}.start();
	}

	/**
	 * Runs on the handler's thread after every follow attempt, whether it succeeded or failed.
	 */
	Runnable followTip = new Runnable() {
		public void run() {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Views looked up once per inflated row; rl_a holds the view with id rl_b.
	 */
	public final class ViewHolder {

		public ImageView iv_radio;
		public ImageView iv_sex;
		public ImageView iv_radio_right;
		public TextView tv_title;
		public TextView tv_subTitle;
		public TextView tv_typeName;
		public TextView tv_content;
		public TextView tv_user_name;
		public TextView tv_time;
		public TextView tv_focus;
		public ImageView iv_online;
		public ImageView iv_vip;
		public View rl_a;
	}
}
