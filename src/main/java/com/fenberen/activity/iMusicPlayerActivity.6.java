package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.ResizeLayout;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class iMusicPlayerActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {
	private ResizeLayout rl_player_root;
	private RelativeLayout ll_player_bottom;
	private RelativeLayout rl_comment_bar;
	private EditText et_comment;
	private ImageButton ib_face;
	private GridView emotion_view;
	private ImageView iv_commentPlay;
	private RelativeLayout rl_flower;
	private RelativeLayout rl_joinLive;
	private Button btn_sendComment;
	private SatelliteMenu menu;
	private ImageView iv_moveImages;
	private ImageView iv_handleIcon;
	private RelativeLayout rl_giftAnim;
	private ImageView iv_giftAnim;
	private ImageView iv_portrait;
	private ImageView iv_play;

	private SeekBar seekbar;
	private ProgressDialog pd;
	private ImageView iv_player_comment;
	private Animation iv_push_in_ans;
	private Activity mActivity;
	private TextView tv_rightOperation;
	/**
	 * Static, so the flag is shared by every instance of this activity.
	 */
	private static boolean isCommentToUser = false; //判断发评论时是否发给某人（包括直播间）
	private String toUserId;
	private String toNickName;

	private User user;
	RadioInfo radio;
	int radioId;
	String Msg;
	private ImageView iv_playing_more;
	/**
	 * Synchronized wrapper, so single calls on the list are safe from several threads.
	 */
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	private CommonAdapter simpleAdapter;
	private InputMethodManager imm;

	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onClickInsertFace(position);
		}
	};
	/**
	 * Tapping the editor closes the emotion grid and restores the face button icon.
	 */
	private View.OnClickListener editor_listener  = new View.OnClickListener() {  //点评论编辑框事件
		//关闭表情框
		@Override
		public void onClick(View v) {
			emotion_view.setVisibility(View.GONE);
			ib_face.setImageResource(R.drawable.btn_insert_face);
			isEmotionShowing = false;
		}
	};
	private View.OnClickListener comment_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCommentViews(); // 显示评论栏
		}

	};

	private String msgException = "";
	Runnable mShowFlowerErrMsg = new Runnable() {  //提示送花失败信息
		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), msgException, Toast.LENGTH_SHORT).show();			
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};

	private Drawable followerDrawable = null;

	private AnimationDrawable giftAnimDrawable = null;

	private long counter = 0L;

	private String tips = "";

	class CommentThread extends Thread{

		private String baseUrl;
		private String param;
		private Message msg;

		public CommentThread(String baseUrl,String param) {
			this.baseUrl = baseUrl;
			this.param = param;
			msg = new Message();
		}

		/**
		 * Retries once after an IOException; any other exception leaves result null. A what=5
		 * message is always sent, and a null obj is reported as a send failure.
		 */
		@Override
		public void run() {
			String result = null;
			try {
				result =  HttpRequest.HttpRequest4String(baseUrl, param, false);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result =  HttpRequest.HttpRequest4String(baseUrl, param, false);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}

			msg.what = 5;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

	private void viewAction() {
		iv_play.setOnClickListener(play_listener);
		iv_player_comment.setOnClickListener(comment_listener);
		rl_player_root.setOnResizeListener(resizeListener);
		ib_face.setOnClickListener(emotion_listener);
		iv_playing_more.setOnClickListener(playing_more_listener);
		seekbar.setOnSeekBarChangeListener(seekbar_listener);
		btn_sendComment.setOnClickListener(send_listener); // 提交内容到服务器
		rl_flower.setOnClickListener(flowerListener); // 送电瓶
		iv_portrait.setOnClickListener(person_listener);
		emotion_view.setOnItemClickListener(itemclicklistener);
		tv_rightOperation.setOnClickListener(dynamic_listener);
		iv_handleIcon.setOnClickListener(handle_listener);
		et_comment.setOnClickListener(editor_listener);
		iv_commentPlay.setOnClickListener(voice_listener);
		menu.setOnItemClickedListener(menu_listener);
		rl_joinLive.setOnClickListener(joinLiveListener);
		et_comment.addTextChangedListener(watcher); // 键盘监听
	}

	/**
	 * Factory for the ViewSwitcher: each child is a center-cropped ImageView that fills its
	 * parent.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	/**
	 * Limit for live comments, counted in Chinese characters; Latin text gets twice as many.
	 */
	private int msgLengthLimit = 30;
		
	/**
	 * The bottom bar comes back only for a non-live radio with a positive radioId. The @ flag is
	 * reset here as well.
	 */
	private void hideCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			if(isLivingRadio()){
				ll_player_bottom.setVisibility(View.GONE);
			}else if(radioId <= 0 ){
				ll_player_bottom.setVisibility(View.GONE);
			}else{
				ll_player_bottom.setVisibility(View.VISIBLE);
			}
			emotion_view.setVisibility(View.GONE);
			isCommentToUser = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	
	/**
	 *直播间评论隐藏输入框
	 * */
	private void hideLiveCommentBar() {
		try {
			et_comment.setText("");
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			rl_comment_bar.setVisibility(View.GONE);
			ll_player_bottom.setVisibility(View.GONE);
			emotion_view.setVisibility(View.GONE);
			isCommentToUser = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * position indexes EMOTION_TEXT directly; after the append the cursor is moved to the end of
	 * the text.
	 */
	private void onClickInsertFace(int position) {
		try {

			String faceStr = iMusicConstant.EMOTION_TEXT[position];
			et_comment.append(faceStr);// 将表情添加到content中
			int lastIndex = et_comment.getSelectionStart();
			et_comment.setSelection(lastIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doComment(String toUserId,String toNickName) {
		try {
			String msg = et_comment.getText().toString().trim();
			if(msg != null && msg.length() > 0){
				// GBK stores a Chinese character in 2 bytes and ASCII in 1, so this caps the text
				// at 140 Chinese or 280 Latin characters; "你好ab" counts as 6 bytes.
				if (msg.getBytes("gbk").length > 280) {
					Toast.makeText(getApplicationContext(), "输入文字不能超过140个，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				if(isEmotionOverFlow(msg)){
					Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				try {
					pd.show();
					JSONObject commentJSON = new JSONObject();
					commentJSON.put("msg", msg);
					// toUserId must be a decimal integer string; "0" or null sends without an "at"
					// entry, and a non-numeric value throws into the catch below, so nothing is
					// sent.
					if(toUserId != null && Integer.valueOf(toUserId)!=0){
						JSONObject nickNameJSON = new JSONObject();
						nickNameJSON.put("userid", Integer.valueOf(toUserId));
						nickNameJSON.put("nickname", toNickName);
						JSONArray jary = new JSONArray();
						jary.put(nickNameJSON);
						commentJSON.put("at", jary);
					}

					String baseUrl = "share.do?cmd=Comment&";
					String param = "Type=1&Id="+radioId+"&Content="+URLEncoder.encode(commentJSON.toString());
					CommentThread ct = new CommentThread(baseUrl,param);
					ct.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *直播间评论发至服务器
	 * */
	private void doLiveComment(){
		try {
			final String content = et_comment.getText().toString().trim();
			if(content == null || content.length() <= 0){
				Toast.makeText(getApplicationContext(), "评论的内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(isEmotionOverFlow(content)){
				Toast.makeText(getApplicationContext(), "亲，表情不能多于5个哦!", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Same GBK byte rule with msgLengthLimit 30: at most 60 bytes, i.e. 30 Chinese or 60
			// Latin characters.
			if (content.getBytes("gbk").length > (msgLengthLimit * 2)) {
				Toast.makeText(
						getApplicationContext(),
						"文字不能超过" + msgLengthLimit + "个汉字或" + (msgLengthLimit * 2)
								+ "个英文字符，请重新输入", Toast.LENGTH_SHORT).show();
				return;
			}

			// Validation comes first; the bar is hidden and its text cleared only once the content
			// is accepted, and content was captured before that.
			hideLiveCommentBar();
			iMusicApplication.getInstance().setSendingContent(null);
			new Thread(){
				@Override
				public void run() {
					// Text goes to the live engine only while living, but the comment is added to
					// the local live comment data in both cases.
					if(iMusicApplication.getInstance().isLiving()){
						try {
							iMusicApplication.getInstance().getLiveEngine().sendText(content);
						} catch (Exception e) {
							e.printStackTrace();
						}
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("lastLiveComentTime", System.currentTimeMillis());
					}
					LiveUser liveUser = new LiveUser ();
					User user = iMusicApplication.getInstance().getUser_2();
					liveUser.setNick(user.getNickName());
					liveUser.setUserId(user.getUserId());
					liveUser.setPortraitUrl(user.getImage());
					liveUser.setSex(user.getSex());
					iMusicApplication.getInstance().addLiveCommentData(System.currentTimeMillis(), content, liveUser,true, (short) 0);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *表情是否超过5个
	 * */
	private boolean isEmotionOverFlow(String msg){
		try {
			// 集合分隔
			Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
			Matcher matcher = pattern.matcher(msg);
			int emotionCount = 0;
			while (matcher.find()) {
				String text = matcher.group();// 获取表情
				// Only bracketed tokens found in the emotion map count; with no map, nothing
				// counts.
				if (iMusicApplication.getInstance().getEmotionMap() != null && msg.contains(text) && iMusicApplication.getInstance().getEmotionMap().containsKey(text)) {// 如果是表情
					emotionCount++;
				}
			}
			// Five emotions pass, six are rejected. Any exception falls through to false, which
			// lets the message through.
			return emotionCount > 5;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void handleSendComment(Message msg) {  //处理发评论的结果
		try {
			pd.dismiss();
			String result = (String) msg.obj;
			if (result == null) {
				Toast.makeText(getApplicationContext(), "发送失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}else{
				JSONObject json = new JSONObject(result);
				// A non-null exId marks a server-side error, with exDesc as the text to show; only
				// when it is absent is "result" read, and 0 means success.
				if(!json.isNull("exId")){
					String exDesc = json.getString("exDesc");
					Toast.makeText(getApplicationContext(), exDesc, Toast.LENGTH_SHORT).show();
				}else{
					int temp = json.getInt("result");
					if (temp == 0) {
						// Clears the @ target so the next comment is not addressed to the same
						// user.
						toUserId = null;
						toNickName = null;
						Toast.makeText(getApplicationContext(), "发送成功",
								Toast.LENGTH_SHORT).show();
						if(!json.isNull("extDesc")){ 
							String tips = json.getString("extDesc");
							Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
						}
						// Adapter and list are reset before initComments so the reloaded comments
						// are not appended to the old ones.
						simpleAdapter = null;
						commentData.clear();
						initComments();  //刷新评论
						hideCommentBar(); // 隐藏评论框
					}else{
						String exDesc = "发送失败，请稍后再试";
						if(!json.isNull("exDesc")){
							exDesc = json.getString("exDesc");
						}
						Toast.makeText(getApplicationContext(), exDesc, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *直播间评论
	 * */
	private void showLiveCommentView(String toNickName,String toUserId){
		showCommentViews();
		isCommentToUser = true;
		if(toNickName != null && !"".equals(toNickName)){
			// Prefills "@nick " and puts the cursor after the trailing space.
			String at = "@"+ toNickName+ " ";
			et_comment.setText(at);
			et_comment.setSelection(at.length());
			iMusicPlayerActivity.this.toNickName = toNickName;
		}
		if(toUserId != null && !"".equals(toUserId)){
			iMusicPlayerActivity.this.toUserId =  toUserId;
		}
	}

	public void sendFlowerToServer(final int isUseScore, final boolean isReset) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The animation is posted to the UI thread and starts before the network call,
					// without waiting for its result.
					if(isReset){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								sendFlower();
							}
						});
					}
					String[] feedback = iMusicApplication.getInstance().getPersonalRadioApi().actionFeedback(iMusicApplication.getInstance().getUserId(), radioId, 1, 0, isUseScore);
					// A non-empty reply is read as: 0 top, 1 down, 3 message, 4 money, 5 flowers,
					// so it needs at least six entries.
					if(feedback != null && feedback.length > 0){
						radio.setTop(Integer.valueOf(feedback[0]));
						radio.setDown(Integer.valueOf(feedback[1]));
						iMusicApplication.getInstance().getUser_2().setMoney(Integer.valueOf(feedback[4]));
						iMusicApplication.getInstance().getUser_2().setFlowers(Integer.valueOf(feedback[5]));
						radio.setComment(radio.getComment() + 1);
					}
					if(feedback != null){
						try {
							Msg = feedback[3];
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The refresh and both broadcasts run whether or not feedback came back.
					mHandler.post(mRefreshTopDownNum);
					Intent inGuang = new Intent("and_music_to_radio");
					inGuang.putExtra("radioId", radio.getRadioId());
					inGuang.putExtra("top", radio.getTop());
					inGuang.putExtra("down", radio.getDown());
					inGuang.putExtra("actionCount", radio.getComment());
					sendBroadcast(inGuang); // 送花广播通知
					sendBroadcast(new Intent("refresh_user_score"));
				} catch (iMusicException e) {
					// msgException is a single field shared with mShowFlowerErrMsg; it is set here
					// on the worker thread and read on the UI thread.
					msgException = e.getDesc();
					mHandler.post(mShowFlowerErrMsg);
				} catch (IOException e) {
					msgException = "你的网络不给力";
					mHandler.post(mShowFlowerErrMsg);
				} catch (Exception e) {
					LogUtil.e("","",e);
				}
			}
		}.start();
	}

	// 电瓶的图动画
	public void sendFlower() {
		try {
			// The drawable is loaded once and cached; an OutOfMemoryError while loading leaves it
			// null, and the step below then skips the animation.
			if(followerDrawable == null)
				followerDrawable = getResources().getDrawable(R.anim.follower_breaking);
		} catch (OutOfMemoryError e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			} catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
		} catch(Exception e){
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
		}
		try {
			if(followerDrawable == null)
				return;
			iv_moveImages.setBackgroundDrawable(followerDrawable);
			iv_moveImages.setVisibility(View.VISIBLE);
			// The push-in animation is loaded once and reused; each call replaces its listener, so
			// only one comtinueChange runs per end.
			if(iv_push_in_ans == null){
				iv_push_in_ans= AnimationUtils.loadAnimation(mActivity,
						R.anim.follower_push_in);
			}
			iv_moveImages.setAnimation(iv_push_in_ans);
			iv_push_in_ans.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					comtinueChange();
				}
			});
			iv_moveImages.startAnimation(iv_push_in_ans);
		} catch (Exception e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e){
			LogUtil.e("","",e);
		}
	}

	private void showGiftAnim(final Bitmap bmp){
		try {
			if(giftAnimDrawable == null)
				giftAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.live_gift_anim);
		} catch (OutOfMemoryError e) {
			try {
				e.printStackTrace();
				if(giftAnimDrawable != null){
					giftAnimDrawable.setCallback(null);
					giftAnimDrawable = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			} catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
		} catch(Exception e){
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}catch(OutOfMemoryError e1){
				LogUtil.e("","",e1);
				return;
			}
			
		}
		try {
			if(giftAnimDrawable == null)
				return;
			// Box is 5/6 of the display width and 7/10 of that high; a 720 px display gives 600 ×
			// 420.
			int width = iMusicApplication.getInstance().getDisplayWidth() * 5 / 6;
			int heigt = width * 7 / 10;
			rl_giftAnim.getLayoutParams().width  = width;
			rl_giftAnim.getLayoutParams().height = heigt;
			rl_giftAnim.setBackgroundDrawable(giftAnimDrawable);
			rl_giftAnim.setVisibility(View.VISIBLE);
			// One-shot, so the frame durations summed below give the time until the animation
			// stops.
			giftAnimDrawable.setOneShot(true);
			int duration = 0;
			for (int i = 0; i < giftAnimDrawable.getNumberOfFrames(); i++) {
				duration+=giftAnimDrawable.getDuration(i);
			}
			// The gift bitmap is shown 1000 ms after the animation starts.
			mHandler.postDelayed(new Runnable() {  //显示礼物图片

				@Override
				public void run() {
					iv_giftAnim.setImageBitmap(bmp);
				}
			}, 1000);

			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideAndReleaseGiftAnim();
				}
			}, duration);
		
		} catch (Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			LogUtil.e("","",e);
		}
	}

	/**
	 * Clearing the callbacks detaches the drawables from their views. Setting the field to null
	 * makes the next showGiftAnim load a new AnimationDrawable.
	 */
	private void hideAndReleaseGiftAnim(){
		try {
			rl_giftAnim.setVisibility(View.GONE);
			if(giftAnimDrawable != null){
				giftAnimDrawable.setCallback(null);
				giftAnimDrawable = null;
			}
			if(iv_giftAnim.getDrawable() != null){
				iv_giftAnim.getDrawable().setCallback(null);
				iv_giftAnim.setImageDrawable(null);
			}
			rl_giftAnim.clearAnimation();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
		}
	}

}
