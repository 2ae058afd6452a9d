/*
 * Binds a list of hash maps, one per feed entry, to list rows, showing parsed title and content
 * text, a target image and an avatar (each from a Bitmap, URL string or resource id), online and
 * sex markers, and a follow-or-chat button. Each row's click listeners keep the row position and
 * read that entry's map back through getItem to start the detail, profile or chat screens. An
 * unfollowed entry's button instead starts a background follow request. The handler then marks the
 * map as followed, dismisses the dialog, shows the result in a toast and refreshes the list. The
 * result text is passed from the worker thread to the handler through the shared errorMsg field.
 */
package com.fenberen.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.ChartingActivity;
import com.fenberen.activity.PersonInfoActivity_new;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 身边适配器
 */
public class YoulinDynamicAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this list with the caller's own list object, so the caller's later
	 * edits appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private ViewHolder holder;
	private ImageLoader imageLoader;
	private int width;
	private int height;
	private Activity mContext;
	/**
	 * Row background colors, picked in getView by the entry's toType value.
	 */
	private int colorValue1;
	private int colorValue2;
	public MessageParser mParser;
	private DisplayImageOptions options;
	 
	
	/**
	 * Bound to the looper of the thread that builds the adapter, so runnables posted from the
	 * follow thread run there rather than on the worker.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Created lazily on the first follow and reused for later ones.
	 */
	private ProgressDialog progressDialog;

	public YoulinDynamicAdapter(Activity context, ArrayList<HashMap<String, Object>> appList, int height, int width) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = appList;
		this.height = height;
		this.width = width;
		initImageCache(context);
		colorValue1 = Color.parseColor("#d4f1ff");
		colorValue2 = Color.parseColor("#eaeaea");
		mParser =  MessageParser.getInstance(mContext);
	}

	/**
	 * init image cache
	 * 
	 * @param context
	 */
	private void initImageCache(Context context) {
		imageLoader =  new ImageLoader(context);
	}

	/**
	 * @param v
	 * @param value
	 */
	public void setViewImage(ImageView v, String value) {
		// Delegates to ImageLoader with the value treated as an image address.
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
		// The id is just the position, so it changes when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			final HashMap<String, Object> appInfo = mData.get(position);

			// A fresh holder is built each call, but for a recycled row it is immediately replaced
			// by the one stored in the view's tag.
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dynamic_action_item, null);
				holder.iv_radio = (ImageView) convertView.findViewById(R.id.iv_radio);
				holder.iv_person = (ImageView) convertView.findViewById(R.id.iv_person);
				holder.iv_person_online = (ImageView) convertView.findViewById(R.id.iv_person_online);
				holder.iv_touser_online = (ImageView) convertView.findViewById(R.id.iv_online);
				holder.iv_toUsersex = (ImageView) convertView.findViewById(R.id.iv_toUserSex);
				holder.iv_person_Sex = (ImageView) convertView.findViewById(R.id.iv_person_sex);
				holder.iv_radio_right = (ImageView) convertView.findViewById(R.id.iv_cd);
				holder.tv_toTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_toSubTitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				holder.tv_typeName = (TextView) convertView.findViewById(R.id.tv_typeName);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_person_name);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.rl_a = (RelativeLayout) convertView.findViewById(R.id.rl_a);
				holder.tv_focus = (TextView) convertView.findViewById(R.id.tv_focus);
				convertView.setTag(holder); 
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (appInfo != null) {
				try{
				// The "" + concatenation turns a missing key into the text "null" rather than
				// throwing.
				holder.tv_toTitle.setText(mParser.parseHtmlMessage(""+appInfo.get("title"))); 
				holder.tv_toSubTitle.setText(mParser.parseHtmlMessage(""+appInfo.get("subTitle")));
				holder.tv_typeName.setText("【"+appInfo.get("typeName")+"】");
				holder.tv_content.setText(mParser.parseHtmlMessage(""+appInfo.get("content")));
				// For example, nickName "abc" and distance "2km" display as "abc(2km)".
				holder.tv_user_name.setText(appInfo.get("nickName")+"("+appInfo.get("distance")+")");
				holder.tv_time.setText(""+appInfo.get("time"));
				
				// A targetType of 1 means the entry points at a user, which shows the target's sex
				// icon; any other value shows the right-hand disc icon. A missing targetType fails
				// unboxing, and the inner catch then leaves the row only partly bound.
				if(((Integer)appInfo.get("targetType")) == 1){
					holder.iv_toUsersex.setVisibility(View.VISIBLE);
					holder.iv_radio_right.setVisibility(View.GONE);
					// The comparison is against the string "1", so an Integer 1 stored here falls
					// through to the male icon.
					if(("1").equals(appInfo.get("toUserSex"))){
						holder.iv_toUsersex.setImageResource(R.drawable.female);
					}else{
						holder.iv_toUsersex.setImageResource(R.drawable.male);
					}
				}else{
					holder.iv_toUsersex.setVisibility(View.GONE);
					holder.iv_radio_right.setVisibility(View.VISIBLE);
				}
				
				
				// The image may be a ready Bitmap, a URL string for the loader, or an Integer
				// resource id. A null clears the view so a recycled row does not keep the previous
				// entry's picture.
				if (appInfo.get("image") != null && appInfo.get("image") instanceof Bitmap) {
					holder.iv_radio.setImageBitmap((Bitmap) appInfo.get("image"));
				}
				else if (appInfo.get("image") != null && appInfo.get("image") instanceof String) {
						setViewImage(holder.iv_radio, (String) appInfo.get("image")); 
				}
				else
					if(appInfo.get("image") != null ){
						holder.iv_radio.setImageResource((Integer) appInfo.get("image"));
					} else {
						holder.iv_radio.setImageDrawable(null);
					}
				
	
				
				if (appInfo.get("userImage") != null && appInfo.get("userImage") instanceof Bitmap) {
					holder.iv_person.setImageBitmap((Bitmap) appInfo.get("userImage"));
				}
				else if (appInfo.get("userImage") != null && appInfo.get("userImage") instanceof String) {
						setViewImage(holder.iv_person, (String) appInfo.get("userImage"));
				}
				else
					if(appInfo.get("userImage") != null ){
						holder.iv_person.setImageResource((Integer) appInfo.get("userImage"));
					} else {
						holder.iv_person.setImageDrawable(null);
					}
				
				// Online markers show only for an Integer value of exactly 1; null or any other
				// value hides them.
				if (appInfo.get("online") != null && ((Integer) appInfo.get("online")) == 1) {
					holder.iv_person_online.setVisibility(View.VISIBLE);
				}else{
					holder.iv_person_online.setVisibility(View.GONE);
				}
				
				if (appInfo.get("toOnline") != null && ((Integer) appInfo.get("toOnline")) == 1) {
					holder.iv_touser_online.setVisibility(View.VISIBLE);
				}else{
					holder.iv_touser_online.setVisibility(View.GONE);
				}
				
				// Entries posted by the signed-in user get no follow or chat button.
				if (((Integer) appInfo.get("userId")) == iMusicApplication.getInstance().getUserId()) {
					holder.tv_focus.setVisibility(View.GONE);
				} else {
					holder.tv_focus.setVisibility(View.VISIBLE);
					// The label follows the same isFollowed test that ToChart uses to decide
					// between opening chat and following.
					if (appInfo.get("isFollowed") != null && ((Integer) appInfo.get("isFollowed")) == 1) {
						holder.tv_focus.setText("聊天");
					} else {
						holder.tv_focus.setText("关注");
					}
				}

				if(("1").equals(appInfo.get("sex"))){
					holder.iv_person_Sex.setImageResource(R.drawable.female);
				}else{
					holder.iv_person_Sex.setImageResource(R.drawable.male);
				}
				
				if (appInfo.get("toType") != null && (Integer) appInfo.get("toType") == 1) {
					convertView.setBackgroundColor(colorValue1);
				}else{
					convertView.setBackgroundColor(colorValue2);
				}
			
				
				// Listeners are recreated on every bind with the current position, so a recycled
				// row acts on its new entry rather than the old one.
				holder.rl_a.setOnClickListener(new ToDetail(position));
				
				holder.iv_person.setOnClickListener(new ToPersonInfo(position));
				
				holder.tv_focus.setOnClickListener(new ToChart(position));
				}catch(Exception e){
					e.printStackTrace();
				}catch(OutOfMemoryError e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Written on the follow worker thread and read by followTip on the handler thread.
	 */
	private String errorMsg;

	/**
	 * 关注
	 * @param map
	 */
	private void follow(final HashMap<String, Object> map) {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
		}
		// The dialog stays up until followTip dismisses it.
		progressDialog.setMessage("正在执行...");
		progressDialog.show();
		new Thread() {

			@Override
			public void run() {
				// Cleared at the start of each request so an earlier result is not shown again.
				errorMsg = "";
				try {
					final int targetUserId = (Integer) map.get("userId");
					iMusicApplication.getInstance().getUserApi().follow(iMusicApplication.getInstance().getUserId(), targetUserId);
					errorMsg = "关注成功";
					// The map update is posted to the handler so it runs on the same thread that
					// reads the map in getView.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							map.put("isFollowed", 1);
						}
					});
				}
				catch (iMusicException e) {
					errorMsg = "关注失败:" + e.getDesc();
					// These returns still run the finally block, so followTip is posted on every
					// outcome.
					return;
				}
				catch (IOException e) {
					errorMsg = "你的网络不给力，请稍后再试！";
					return;
				}
				catch (Exception e) {
					errorMsg = "未知错误！";
					LogUtil.e("", "", e);
					return;
				}
				finally{
					// Posted after the isFollowed update, and a Handler runs posts in order. The
					// refresh therefore sees isFollowed = 1 and relabels the button to chat.
					mHandler.post(followTip);
				}
			}
		}.start();
	}

	Runnable followTip = new Runnable() {

		@Override
		public void run() {
			// Exceptions here, for example a toast after the activity is gone, are swallowed
			// silently.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
				// Rebinds the rows so the changed isFollowed value shows.
				YoulinDynamicAdapter.this.notifyDataSetChanged();
			}
			catch (Exception e) {
			}
		}
	};

	/**
	 * Caches a row's child views and is stored as the row view's tag so findViewById runs only
	 * when a row is first inflated.
	 */
	public final class ViewHolder {
		ImageView iv_radio;
		ImageView iv_person;
		ImageView iv_person_online;
		ImageView iv_radio_right;
		ImageView iv_person_Sex;
		ImageView iv_touser_online;
		ImageView iv_toUsersex;
		TextView tv_toTitle;
		TextView tv_toSubTitle;
		TextView tv_typeName;
		TextView tv_content;
		TextView tv_user_name;
		TextView tv_time;
		RelativeLayout rl_a;
		TextView tv_focus;
	}
	
	/**
	 * 已关注时进入私聊页面，否则先关注
	 */
	class ToChart implements View.OnClickListener{

		/**
		 * Fixed when the listener is created; getView replaces the listener on each bind.
		 */
		private int position;

		public ToChart(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			// getItem returns the map held in mData itself, so follow's isFollowed update changes
			// the entry the list displays.
			final HashMap<String, Object> map = (HashMap<String, Object>) YoulinDynamicAdapter.this.getItem(position);
			if (map.get("isFollowed") != null && ((Integer) map.get("isFollowed")) == 1) {
				try{
							Intent intent = new Intent();
							intent.setClass(mContext, ChartingActivity.class);
							intent.putExtra("target", (Integer) map.get("userId"));
							intent.putExtra("source", iMusicApplication.getInstance().getUserId());
							intent.putExtra("senderName", (String) map.get("nickName"));
							// The avatar is forwarded only when it is a URL string; Bitmap or
							// resource avatars pass null.
							intent.putExtra("userImgUrl", map.get("userImage") instanceof String ? (String) map.get("userImage") : null);
							mContext.startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {
				// After a successful follow, the next click on this row opens chat.
				follow(map);
			}
		}
	}

	/**
	 * 进入个人资料页面
	 */
	class ToPersonInfo implements View.OnClickListener{
		private int position;

		public ToPersonInfo(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			try{	
				final HashMap<String, Object> map = (HashMap<String, Object>) YoulinDynamicAdapter.this.getItem(position);
				Intent intent = new Intent();
				// The id is sent as a String, so a missing userId arrives as "null".
				intent.putExtra("userId", ""+map.get("userId"));
				intent.setClass(mContext, PersonInfoActivity_new.class);
				mContext.startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * item跳转详情：用户资料或电台播放页
	 */
	class ToDetail implements View.OnClickListener{

		private int position;

		public ToDetail(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			final HashMap<String, Object> map = (HashMap<String, Object>) YoulinDynamicAdapter.this.getItem(position);
			try{
				Intent intent = new Intent();
				// A targetType of 1 opens the profile of the user in toId; any other value opens
				// the player for the radio in toId, both ids passed as strings.
				if(((Integer)map.get("targetType")) == 1){
					intent.putExtra("userId", ""+map.get("toId"));
					intent.setClass(mContext, PersonInfoActivity_new.class);
				}else{
					intent.putExtra("radioId", ""+map.get("toId"));
					intent.setClass(mContext, iMusicPlayerActivity.class);
				}
				mContext.startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	}
}
