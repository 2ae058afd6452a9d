/*
 * Shows how the signed-in user matches up with one other user. init first rebuilds that user as a
 * Friend from string extras on the launching Intent and hides every per-category summary. A
 * background thread then asks the friend API for the per-category counts and star levels. Results
 * are copied into the shared friend object, and refreshView, posted through mHandler, draws them
 * on the main thread. Click listeners open a chat, send a song, or open either user's profile
 * page.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;

import java.io.IOException;

public class FriendDetailActivity extends NewCommonActivity{
	private TextView tv_title;
	private Handler mHandler;
	private boolean isSucceed;// 点歌是否成功

	private ImageView mSelfImage;				//自己头像
	private ImageView mFriendImage;			//缘分的人头像
	
	private TextView mSelfNickname;				//自己昵称
	private TextView mFriendNickname;			//缘分的人昵称
	
	private ImageView mShareNum;				//分享档位
	private ImageView mFavNum;					//收藏档位
	private ImageView mListenNum;				//收听档位
	private ImageView mTrashNum;				//垃圾桶档位
	
	private TextView mFriendTitle;				//朋友关系称呼
	private ImageView mFriendHeart;			//朋友关系等级
	
	private ImageView mFriendOnline;
	private TextView mOnlineDesc;  //上线提示
	
	private TextView mShareNumDesc;			//分享数量提示
	private TextView mFavNumDesc;				//收藏数量提示
	private TextView mListenNumDesc;		//收听数量提示
	private TextView mTrashNumDesc;			//垃圾桶数量提示
	
	private TextView mShareDesc;			//分享数量提示
	private TextView mFavDesc;				//收藏数量提示
	private TextView mListenDesc;		//收听数量提示
	private TextView mTrashDesc;			//垃圾桶数量提示

	private Button mSendMessage;			//发送消息
	private Button mSendMusic;				//发送歌曲
	
	private LinearLayout mShareGap;			//分享数量提示
	private LinearLayout mFavGap;				//收藏数量提示
	private LinearLayout mListenGap;		//收听数量提示
	private LinearLayout mTrashGap;			//垃圾桶数量提示

	/**
	 * Holds R.drawable.heart00, set in onCreate. refreshView adds a star level to it, so a level
	 * of 3 selects the drawable whose id is three above heart00.
	 */
	private int heartDrawable;					//等级图片的起始资源，按等级偏移
		
	/**
	 * Built by init on the main thread and updated by the query thread, which copies in counts and
	 * stars before posting showData. refreshView reads them only after that post.
	 */
	private Friend friend;
	private ImageLoader loader;
	
	/**
	 * Set only by the query thread when the query fails. failedRunnable reads it afterwards on the
	 * main thread; while it stays empty, no failure toast is shown.
	 */
	private String msgException = "";
	
	/**
	 * The query thread posts this in its finally block after every query, so it must stay silent
	 * when msgException is empty, as it is after a successful query.
	 */
	private Runnable failedRunnable = new Runnable() {
		@Override
		public void run() {
			if (msgException.length() > 0) {
				Toast.makeText(FriendDetailActivity.this, "失败:" + msgException, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Posted by the query thread only when queryFriendDetail returns without throwing, so
	 * refreshView runs on the thread that owns the views.
	 */
	private Runnable showData = new Runnable() {
		
		@Override
		public void run() {
			refreshView();
		}
	};
	
	/**
	 * Opens ChartingActivity with the friend as "target" and the signed-in user as "source". It
	 * also passes the name, image, signing and sex that the chat screen is given.
	 */
	public OnClickListener sendMessageListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			User user = friend.getUser();
			Intent intent = new Intent();
			intent.setClass(FriendDetailActivity.this, ChartingActivity.class);
			
			intent.putExtra("target", user.getUserId());
			intent.putExtra("source",iMusicApplication.getInstance().getUserId());
			intent.putExtra("senderName", user.getNickName());
			intent.putExtra("userImgUrl", user.getImage());
			intent.putExtra("senderSigning", user.getSigning());
			intent.putExtra("sex", user.getSex());
			startActivity(intent);
		}
	};
	
	/**
	 * Hands the friend's User to ShareUtil.sendSong with the constant 1 and a null last argument.
	 */
	public OnClickListener sendMusicListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ShareUtil.sendSong(FriendDetailActivity.this, friend.getUser(), 1, null);
		}
	};
	
	/**
	 * Shows a completion or failure toast depending on isSucceed, then makes mSendMusic clickable
	 * again. Any exception is only logged.
	 */
	public Runnable setBtnClickableRunable = new Runnable() {
		
		@Override
		public void run() {
			try {
				if (isSucceed) {
					Toast.makeText(FriendDetailActivity.this, "点歌完成", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FriendDetailActivity.this, "点歌失败", Toast.LENGTH_SHORT).show();
				}
				mSendMusic.setClickable(true);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The common layout is set before the superclass's three-argument onCreate, which receives
		// the launch extras and the frienddetail layout.
		setContentView(R.layout.common_activity);
		Bundle bundle = getIntent().getExtras();
		super.onCreate(bundle, this, R.layout.frienddetail);
		mHandler = new Handler();
		loader = new ImageLoader(this);
		mSelfImage = (ImageView) findViewById(R.id.ivSelfImg);
		mFriendImage = (ImageView) findViewById(R.id.ivFriendImg);
		mSelfNickname = (TextView) findViewById(R.id.tvSelfNickname);
		mFriendNickname = (TextView) findViewById(R.id.tvFriendNickname);
		mShareNum = (ImageView) findViewById(R.id.ivShareNum);
		mFavNum = (ImageView) findViewById(R.id.ivFavNum);
		mListenNum = (ImageView) findViewById(R.id.ivListenNum);
		mTrashNum = (ImageView) findViewById(R.id.ivTrashNum);
		mFriendTitle = (TextView) findViewById(R.id.tvFriendTitle);
		mFriendHeart = (ImageView) findViewById(R.id.ivFriendHeart);
		mShareNumDesc = (TextView) findViewById(R.id.tvShareNumDesc);
		mFavNumDesc = (TextView) findViewById(R.id.tvFavNumDesc);
		mListenNumDesc = (TextView) findViewById(R.id.tvListenNumDesc);
		mTrashNumDesc = (TextView) findViewById(R.id.tvTrashNumDesc);
		mShareDesc = (TextView) findViewById(R.id.tvShareDesc);
		mFavDesc = (TextView) findViewById(R.id.tvFavDesc);
		mListenDesc = (TextView) findViewById(R.id.tvListenDesc);
		mTrashDesc = (TextView) findViewById(R.id.tvTrashDesc);
		mOnlineDesc = (TextView) findViewById(R.id.tvOnlineDesc);
		// 设置事件
		mSelfImage.setOnClickListener(new ShowSelfInfoListener());
		mFriendImage.setOnClickListener(new ShowFriendInfoListener());
		//设置发送消息按钮
		mSendMessage = (Button) findViewById(R.id.bt_sendMessage);
		mSendMusic = (Button) findViewById(R.id.bt_sendMusic);
		mSendMessage.setOnClickListener(sendMessageListener);
		mSendMusic.setOnClickListener(sendMusicListener);
		mShareGap = (LinearLayout) findViewById(R.id.llShareDesc);
		mFavGap = (LinearLayout) findViewById(R.id.llFavDesc);
		mListenGap = (LinearLayout) findViewById(R.id.llListenDesc);
		mTrashGap = (LinearLayout) findViewById(R.id.llTrashDesc);
		
		mFriendOnline = (ImageView)findViewById(R.id.friendonline);
		
		tv_title = (TextView)findViewById(R.id.tv_midTitle);
		tv_title.setText("缘分解码");
		
		heartDrawable = R.drawable.heart00;
		// init runs 50 ms later as a posted task on this main-thread Handler. All the views it
		// touches are looked up above.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				init();
			}
		}, 50);
	}
	
	/**
	 * If the Intent is null, friend stays null. The hide calls then throw, and that exception is
	 * swallowed by the empty catch. The thread below still starts and reads friend.
	 */
	private void init() {
		try {
			Intent intent = getIntent();
			if (intent != null) {
				// Each field is copied from an extra named "Friend" plus the field name. Missing
				// string extras arrive as null.
				friend = new Friend();
				User user = new User();
				user.setBirthday(intent.getStringExtra("FriendBirthday"));
				user.setCity(intent.getStringExtra("FriendCity"));
				user.setImage(intent.getStringExtra("FriendImage"));
				user.setInterest(intent.getStringExtra("FriendInterest"));
				user.setMobileNumber(intent.getStringExtra("FriendMobileNumber"));
				user.setNickName(intent.getStringExtra("FriendNickName"));
				user.setOtherCountId(intent.getStringExtra("FriendOtherCountId"));
				user.setOtherCountType(intent.getStringExtra("FriendOtherCountType"));
				user.setSex(intent.getByteExtra("FriendSex", (byte)0));
				user.setSigning(intent.getStringExtra("FriendSigning"));
				try {
					// A missing or non-numeric "FriendUserId" makes Integer.valueOf throw. For
					// example, null gives a NumberFormatException, and the id falls back to 0.
					user.setUserId(Integer.valueOf(intent.getStringExtra("FriendUserId")));
				} catch (Exception e) {
					user.setUserId(0);
				}
				friend.setUser(user);
				// 好友是否在线
				try {
					// Boolean.valueOf returns false for null or any text other than "true" in any
					// case, so this catch is only a guard.
					friend.setOnline(Boolean.valueOf(intent.getStringExtra("FriendOnline")));
				} catch (Exception e) {
					friend.setOnline(false);
				}
				try {
					// A missing score makes Double.valueOf(null) throw a NullPointerException, and
					// the score becomes 0.0.
					friend.setScore(Double.valueOf(intent.getStringExtra("FriendScore")));
				} catch (Exception e) {
					friend.setScore(0.0);
				}
				try {
					friend.setStar(Integer.valueOf(intent.getStringExtra("FriendStar")));
				} catch (Exception e) {
					friend.setStar(0);
				}
				friend.setTitle(intent.getStringExtra("FriendTitle"));
			}
			// Every category summary and its gap starts hidden. refreshView shows only those whose
			// count is above zero.
			mShareDesc.setVisibility(View.GONE);
			mShareGap.setVisibility(View.GONE);
			mFavDesc.setVisibility(View.GONE);
			mFavGap.setVisibility(View.GONE);
			mListenDesc.setVisibility(View.GONE);
			mListenGap.setVisibility(View.GONE);
			mTrashDesc.setVisibility(View.GONE);
			mTrashGap.setVisibility(View.GONE);
			mOnlineDesc.setVisibility(View.GONE);
			// The online marker is hidden here and is never shown again by this class. The text
			// hint is shown later by refreshView.
			if(!friend.isOnline()){
				mFriendOnline.setVisibility(View.GONE);				
			}

		} catch (Exception e) {
		}
		// 新建线程取得其他用户的信息
		new Thread() {
			@Override
			public void run() {
				try {
					// This network query runs off the main thread. It uses
					// friend.getUser().getUserId(), so a failed id parse queries user 0.
					Friend newFriend = iMusicApplication.getInstance().getFriendApi().queryFriendDetail(iMusicApplication.getInstance().getUserId(), friend.getUser().getUserId());
					// A null result keeps the default counts and stars already in friend, and
					// showData is still posted.
					if (newFriend != null) {
						friend.setFavNum(newFriend.getFavNum());
						friend.setFavStar(newFriend.getFavStar());
						friend.setListenNum(newFriend.getListenNum());
						friend.setListenStar(newFriend.getListenStar());
						friend.setShareNum(newFriend.getShareNum());
						friend.setShareStar(newFriend.getShareStar());
						friend.setTrashNum(newFriend.getTrashNum());
						friend.setTrashStar(newFriend.getTrashStar());
					}
					// Reached only without an exception. When the query throws, the summaries keep
					// the GONE state set in init.
					mHandler.post(showData);
				} catch (iMusicException e) {
					// Each failure kind leaves a different message for failedRunnable. A generic
					// Exception is only printed and leaves msgException empty, so no toast is
					// shown for it.
					msgException = e.getDesc();
				} catch (IOException e) {
					msgException = "你的网络不给力，请稍后再试!";
				} catch (OutOfMemoryError e){
					msgException = "内存溢出";
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					mHandler.post(failedRunnable);
				}
			}
		}.start();
	}
	
	/**
	 * Decodes the small default avatar from resources and returns null if decoding throws or runs
	 * out of memory. The user argument is not read.
	 */
	private Bitmap getDefaultImg(User user){
		Bitmap bm=null;
		try {
			bm = BitmapFactory.decodeResource(FriendDetailActivity.this.getResources(), R.drawable.default_avatar_sml);
		} catch (Exception e) {
		}catch (OutOfMemoryError e) {
		}
		return bm;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread after the query. Any exception is logged and leaves the remaining
	 * views as they were.
	 */
	private void refreshView() {
		try {
			mSelfNickname.setText(iMusicApplication.getInstance().getNickName());
			mFriendTitle.setText(friend.getTitle());
			mFriendNickname.setText(friend.getUser().getNickName());
			// Each star level is an offset from heartDrawable. A share star of 2 selects heart00
			// plus 2, so levels must stay within the consecutive heart drawables.
			mFriendHeart.setImageResource(heartDrawable + friend.getStar());
			mShareNum.setImageResource(heartDrawable + friend.getShareStar());
			mFavNum.setImageResource(heartDrawable + friend.getFavStar());
			mListenNum.setImageResource(heartDrawable + friend.getListenStar());
			mTrashNum.setImageResource(heartDrawable + friend.getTrashStar());
			
			// These four count texts are always filled. The copies below only appear when their
			// count is positive.
			mShareNumDesc.setText("您和TA分享了" + friend.getShareNum() + "首相同的歌曲");
			mFavNumDesc.setText("您和TA收藏了" + friend.getFavNum() + "首相同的歌曲");
			mListenNumDesc.setText("您和TA收听了" + friend.getListenNum() + "首相同的歌曲");
			mTrashNumDesc.setText("您和TA把" + friend.getTrashNum() + "首相同的歌曲丢进了垃圾桶");
		
			mShareDesc.setText("您和TA分享了" + friend.getShareNum() + "首相同的歌曲");
			mFavDesc.setText("您和TA收藏了" + friend.getFavNum() + "首相同的歌曲");
			mListenDesc.setText("您和TA收听了" + friend.getListenNum() + "首相同的歌曲");
			mTrashDesc.setText("您和TA把" + friend.getTrashNum() + "首相同的歌曲丢进了垃圾桶");
			// Counts of zero or below leave both the text and its gap hidden.
			if (friend.getShareNum() > 0) {
				mShareDesc.setVisibility(View.VISIBLE);
				mShareGap.setVisibility(View.VISIBLE);
			} 
			
			if (friend.getFavNum() > 0) {
				mFavDesc.setVisibility(View.VISIBLE);
				mFavGap.setVisibility(View.VISIBLE);
			}
			
			if (friend.getListenNum() > 0) {
				mListenDesc.setVisibility(View.VISIBLE);
				mListenGap.setVisibility(View.VISIBLE);
			}
			
			if (friend.getTrashNum() > 0) {
				mTrashDesc.setVisibility(View.VISIBLE);
				mTrashGap.setVisibility(View.VISIBLE);
			} 
			
			
			if(friend.isOnline()){
				mOnlineDesc.setVisibility(View.VISIBLE);
			}
			
			// Avatars load only for a non-null, non-empty URL. Otherwise the image views keep what
			// the layout gives them.
			if(iMusicApplication.getInstance().getUser_2().getImage()!=null && iMusicApplication.getInstance().getUser_2().getImage().length()>0){
				loader.DisplayImage(iMusicApplication.getInstance().getUser_2().getImage(), mSelfImage);				
			}
			
			if(friend.getUser().getImage()!=null && friend.getUser().getImage().length()>0){
				loader.DisplayImage(friend.getUser().getImage(), mFriendImage);				
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Referenced by name from a layout rather than from code here. It delegates closing to the
	 * application object.
	 */
	public void onClickHome(View v) {
		iMusicApplication.getInstance().finishActivity();
	}
	
	/**
	 * Opens the friend's profile with the id and image turned into strings. A null image becomes
	 * the text "null".
	 */
	class ShowFriendInfoListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Friend f = friend;
			// Returns early if friend is null, which can happen when init failed before creating
			// it.
			if (f == null || f.getUser() == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(FriendDetailActivity.this, PersonInfoActivity_new.class);
			intent.putExtra("userId", "" + f.getUser().getUserId());
			intent.putExtra("nickName", f.getUser().getNickName());
			intent.putExtra("imageUrl", "" + f.getUser().getImage());
			intent.putExtra("thirdPartyId", "");
			intent.putExtra("hightligt", "youlin");
			startActivity(intent);
		}
	}
	/**
	 * Opens the same profile activity with no user id, marked "private", for the signed-in user's
	 * own page.
	 */
	class ShowSelfInfoListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intentPersonalInfo = new Intent();
			intentPersonalInfo.setClass(FriendDetailActivity.this, PersonInfoActivity_new.class);
			intentPersonalInfo.putExtra("hightligt", "private");
			startActivity(intentPersonalInfo);
		}
	}
}
