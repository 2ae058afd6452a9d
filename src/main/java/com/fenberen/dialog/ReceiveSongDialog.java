/*
 * A dialog for a song someone has sent the user. It splits the extended string into a SendMusic
 * record, fills in the sender, song and wish views, and can offer a recorded voice message. Worker
 * threads fetch the sender's profile and portrait, then post UI updates through mHandler, so
 * onCreate must create mHandler before initData starts them. The voice icon switches the voice
 * player on and off while pausing and later resuming the main player. Listening opens the sender's
 * radio or the single track on a worker thread, then opens the player activity.
 */
package com.fenberen.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.SendMusic;
import com.fenberen.model.User;
import com.fenberen.util.ApplicationUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class ReceiveSongDialog extends Dialog {
	private  Context mContext;
	private ImageView img_person;
	private TextView tv_person;
	private TextView tvDesc;
	private TextView tv_song;
	private TextView tv_message;
	private User user;
	private ImageView img_play;
	private TextView tv_voiceLen;
	private String extended;
	private RadioInfo radio;
	private CountDownTimer cdt;
	/**
	 * Odd counts mean the last tap started the voice and even counts mean it stopped it; the
	 * countdown's onFinish resets this to 0.
	 */
	private int clickTimes=0;
	private SendMusic sm;
	private Button btn_listen,btn_next_listen,btn_thanks,btn_cancel,btn_sure;
	private EditText et_thanks;
	private View ll_thanks;
	private RelativeLayout rl_voice,rl_sendto;
	/**
	 * Records whether the main player was playing when the voice started, so each stop path
	 * resumes it only in that case.
	 */
	private boolean isPlaying = false;

	private String voiceUrl;
	/**
	 * Whole seconds, after integer division of the transmitted value by 10.
	 */
	private int voiceLen;

	/**
	 * Written by SetPortraitThread and read on the UI thread by setPersonBmRunnable once the
	 * thread posts it.
	 */
	private Bitmap personImgBm;
	private Handler mHandler;
	/**
	 * Error text set by the listen thread and read by the toast it posts.
	 */
	String msg;
	private boolean isSucceed;

	public ReceiveSongDialog(Context context,String extended) {
		super(context);
		this.mContext = context;
		this.extended = extended ;
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_song_dialog);
		tvDesc=(TextView)findViewById(R.id.tvSendSongDesc);
		btn_listen= ( Button ) findViewById(R.id.btn_listen);
		btn_next_listen= ( Button ) findViewById(R.id.btn_next_listen);
		btn_thanks= ( Button ) findViewById(R.id.btn_thanks);
		btn_cancel= ( Button ) findViewById(R.id.btn_cancel);
		btn_sure= ( Button ) findViewById(R.id.btn_sure);
		ll_thanks= findViewById(R.id.ll_thanks);
		et_thanks = (EditText) findViewById(R.id.et_thanks_content);
		// Created on the UI thread, so runnables that worker threads post to it run where views
		// may be touched.
		mHandler = new Handler();
		btn_listen.setOnClickListener(listeningClickListener);
		btn_next_listen.setOnClickListener(nextListenClickListener);
		btn_thanks.setOnClickListener(ThanksClickListener);
		btn_sure.setOnClickListener(sureClickListener);
		btn_cancel.setOnClickListener(cancelClickListener);
		
		img_person = ( ImageView ) findViewById(R.id.img_person);
		img_play=(ImageView)findViewById(R.id.img_playVoice);
		tv_person = ( TextView ) findViewById(R.id.tv_person);
		tv_song = ( TextView ) findViewById(R.id.tv_song);
		tv_message = ( TextView ) findViewById(R.id.tv_message);
		tv_voiceLen=( TextView ) findViewById(R.id.tv_voiceLen);

		rl_voice=(RelativeLayout)findViewById(R.id.rl_voice);
		rl_sendto=(RelativeLayout)findViewById(R.id.rl_sendto);

		// 扩展信息以"_~-"分隔：歌曲id、歌名、歌手、祝福语、发送者id、发送者名称[、电台id[、语音长度、语音地址]]
		String[] extendedValue=null;
		// A null or empty extended string leaves sm null, and initData then skips every sender
		// field.
		if(extended!=null && extended.length()>0){
			extendedValue=extended.split("_~-");
		}
		// Fewer than six fields, or a non-numeric id, throws inside the try; sm then keeps only
		// the fields set before the failure.
		if(extendedValue!=null && extendedValue.length>0){
			try {
				sm=new SendMusic();
				sm.setTrackId(Integer.parseInt(extendedValue[0]));
				sm.setMusicName(URLDecoder.decode(extendedValue[1]));
				sm.setSinger(URLDecoder.decode(extendedValue[2]));
				sm.setWishes(URLDecoder.decode(extendedValue[3]));
				sm.setSenderId(Integer.parseInt(extendedValue[4]));
				sm.setSenderName(URLDecoder.decode(extendedValue[5]));
				// Seven fields add a radio id. More than seven also carry the voice length and
				// voice URL at indices 7 and 8.
				if(extendedValue.length == 7){
					sm.setRadioId(Integer.parseInt(extendedValue[6]));
				}else if( extendedValue.length > 7 ){
					sm.setRadioId(Integer.parseInt(extendedValue[6]));
					// Integer division, e.g. "125" gives 12 seconds.
					voiceLen=Integer.valueOf(extendedValue[7])/10;
					voiceUrl=extendedValue[8];

					// radio exists only when voice fields arrived; playVoice_listener shows a
					// toast when it is null.
					radio=new RadioInfo();
					radio.setVoiceLen(voiceLen);
					radio.setVoiceUrl(voiceUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(this.getClass().getName(), "parse exception", e);
			}
		}
		// Runs even after a parse failure, so the views show whatever sm holds.
		initData();
		
		img_play.setOnClickListener(playVoice_listener);
	}

	private void initData(){
		if(sm!=null)
		{
			// user stays null until this thread finishes; nextListenClickListener passes whatever
			// user holds at tap time.
			GetUserThread gut=new GetUserThread(sm.getSenderId());
			gut.start();
		}

		if(sm!=null){
			if(sm.getSenderName()!=null){
				tv_person.setText( sm.getSenderName() );
			}
			String desc="点了 "+sm.getSinger()+" 的歌给你听";
			tvDesc.setText(desc);

			tv_song.setText(sm.getMusicName());

			if(sm.getWishes() != null && sm.getWishes().trim().length() > 0 ){
				tv_message.setText(sm.getWishes());
			}
		}

		// The voice row needs both a URL and at least one second. Without it and without wish
		// text, the whole send-to block is hidden.
		if( voiceUrl != null && voiceLen > 0 ){
			tv_voiceLen.setText(voiceLen+"\"");
			rl_voice.setVisibility(View.VISIBLE);
		}else{
			rl_voice.setVisibility(View.GONE);
			if(tv_message.getText().toString().trim().length()<=0){
				rl_sendto.setVisibility(View.GONE);
			}
		}
		
	}

	private View.OnClickListener playVoice_listener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Counts before the radio check, so taps with no voice still change the parity.
			clickTimes=clickTimes+1;
			if(radio!=null && radio.getVoiceLen()>0){
				if(clickTimes%2==0){
					img_play.setImageResource(R.drawable.img_playvoice);
					if(cdt!=null){
						cdt.cancel();
					}
					iMusicApplication.getInstance().getVoicePlayerInterface().stop();
					// Resumes the main player only if the start branch had paused it.
					if(isPlaying){
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
					}
				}else{
					img_play.setImageResource(R.drawable.img_stopplay);
					//停止当前播放的语音
					iMusicApplication.getInstance().getVoicePlayerInterface().pause();
					iMusicApplication.getInstance().getVoicePlayerInterface().openRadio(radio);
					iMusicApplication.getInstance().getVoicePlayerInterface().playVoice();
					
					// Pauses the main track so the two do not overlap, and remembers whether it
					// was playing.
					if( iMusicApplication.getInstance().getPlayerEngineInterface() != null
							&& iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()){
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						isPlaying=true;
					}else{
						isPlaying=false;
					}
					
					// Lasts the voice length with an empty tick, e.g. voiceLen 12 gives 12000 ms.
					// onFinish does what a stop tap does.
					cdt=new CountDownTimer(voiceLen*1000,1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							
						}
						
						@Override
						public void onFinish() {
							try {
								// Reset so the next tap is odd and starts playback again.
								clickTimes=0;
								img_play.setImageResource(R.drawable.img_playvoice);
								iMusicApplication.getInstance().getVoicePlayerInterface().stop();
								if(isPlaying){
									iMusicApplication.getInstance().getPlayerEngineInterface().play();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					cdt.start();
				}
			}else{
				Toast.makeText(mContext, "录音文件不存在", Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	
	private View.OnClickListener listeningClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// When a live channel is playing, listen runs only after the user confirms ending it;
			// cancel does nothing.
			if( iMusicApplication.getInstance().isLiving() ){
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("有直播频道在播放，确定要结束直播吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ApplicationUtil.endCurrentLive();
						listen();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}else{
				listen();
			}
			
			// Runs right after show(), so this dialog closes while the confirmation stays up; its
			// callback still uses mContext.
			dismiss();
		}
	};
	
	private View.OnClickListener nextListenClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				// Exceptions, including those from a null user, are only printed.
				ShareUtil.sendSong(mContext, user, 1, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener ThanksClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			ll_thanks.setVisibility(View.VISIBLE);
		}
	};
	
	private View.OnClickListener sureClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			try {
				String et_content= et_thanks.getText().toString();
				// Rejects text over 30 characters or containing '%' with a toast and keeps the
				// panel open.
				if(et_content.length()>30){
					Toast.makeText(mContext, "答谢语太长了哦", Toast.LENGTH_SHORT).show();
				}
				else if(et_content.toString().contains("%")){
					Toast.makeText(mContext, "答谢语不能包含%", Toast.LENGTH_SHORT).show();
				}
				else{
					//发送答谢语
					iMusicApplication.getInstance().senThanksContent(mContext, et_content, sm.getSenderId());
					// Reached only when the send call returns without throwing; otherwise the
					// panel stays visible.
					ll_thanks.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Dismisses first, then stops the voice only if it is playing.
			dismiss();
			try {
				if( iMusicApplication.getInstance().getVoicePlayerInterface() != null &&  iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying() ){
					iMusicApplication.getInstance().getVoicePlayerInterface().stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on a new thread because both branches query the network. A positive radio id loads the
	 * sender's radio, preselects the sent track if its playlist holds it, and plays it. Otherwise
	 * the single track is fetched and played alone. Any playing voice is then stopped and the
	 * player activity opened. Failures only set msg and post a toast.
	 */
	public void listen(){
		Thread thread = new Thread(){
			public void run() {
				boolean isNormal = true;
				try {
					msg = "";
					
					//执行操作
					if( sm.getRadioId() > 0 ){
						int userId = iMusicApplication.getInstance().getUserId() ;
						RadioInfo info = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(userId,sm.getRadioId(),0 , 1 , 50);
						info.setType(1);
						
						//获取当前音乐是否在电台中，如果有的话就可以选中
						PlayListItem selectItem = info.getPlayList().getPlayListeItemByTrackId( sm.getTrackId() );
						// A missing track leaves the playlist's selection as the query returned
						// it.
						if( selectItem != null ){
							int index = info.getPlayList().indexOf( selectItem );
							info.getPlayList().select(index);
						}
						
						//开始播放对应的电台
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(info);
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
					}else{
						//获取单曲详情
						PlayListItem item = iMusicApplication.getInstance().getRadioApi().queryTrackInfo( iMusicApplication.getInstance().getUserId()  ,  sm.getTrackId() );
						
						//开始播放对应的单曲
					 	iMusicApplication.getInstance().showBuffProgressBar();
					 	if( iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
					 			&& iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == -101 ){
							iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setType( 7 );
						}
						iMusicApplication.getInstance().getPlayerEngineInterface().playSingle( item );
					}

					try {
						if( iMusicApplication.getInstance().getVoicePlayerInterface() != null &&  iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying() ){
							iMusicApplication.getInstance().getVoicePlayerInterface().stop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The activity is named explicitly, so the action only travels with it.
					// CLEAR_TOP removes activities above an existing player instance.
					Intent i = new Intent(  Intent.ACTION_PICK );
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					// The radio id is sent as a string, and only when the engine has a radio
					// loaded.
					if(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null) {
						i.putExtra("radioId", String.valueOf(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId()));
					}
					//默认跳转到播放页面中
					i.setClass(mContext, iMusicPlayerActivity.class);
					mContext.startActivity(i);
				}catch (iMusicException e) {
					isNormal = false ;
					msg = e.getDesc() ;
				} catch (IOException e) {
					isNormal = false ;
					msg = "你的网络不给力，请稍后再试。" ;
				}catch (Exception e) {
					e.printStackTrace();
					isNormal = false ;
					msg = "未知错误" ;
					LogUtil.e( this.getClass().getName() , "play exception", e);
				}finally{
					
					// The toast is posted through mHandler because this worker thread has no
					// looper.
					if( false == isNormal ){
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext , msg , Toast.LENGTH_SHORT).show();		
							}
						});
					}
					
				}
			}
		};
		thread.start();
	}


	/**
	 * Fetches the sender's profile off the UI thread. A null result or any exception posts
	 * interfaceError; otherwise mSetPortrait runs with user already set.
	 */
	class GetUserThread extends Thread {
		private int userId;

		public GetUserThread(int userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			try {
				user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(userId);
				if(user == null) {
					mHandler.post(interfaceError);
				} else {
					mHandler.post(mSetPortrait);
				}
			} catch(Exception e) {
				mHandler.post(interfaceError);
			}
		}
	}

	Runnable interfaceError = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mContext, "接口调用失败，请检查网络连接", Toast.LENGTH_SHORT).show();
			} catch(Exception e) {
				LogUtil.e("" , "" , e) ;
			}
		}
	};

	public Runnable mSendFinish = new Runnable()
	{
		public void run()
		{
		}
	};

	/**
	 * Runs on the UI thread; user was assigned before this was posted.
	 */
	public Runnable mSetPortrait = new Runnable()
	{
		public void run() {
			try {
				setPersonPortrait( user.getImage() , user.getSex() + "" );
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the downloaded bitmap, or the default avatar when download or decode failed. It also
	 * catches OutOfMemoryError from setting a large bitmap.
	 */
	Runnable setPersonBmRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if( personImgBm != null ){
					img_person.setImageBitmap( personImgBm ) ;
				}else{
					setDefaultPortrait( user.getSex() + "" ) ;
				}
			} catch (Exception e) {
				LogUtil.e( this.getClass().getName() , "" , e) ;
			} catch (OutOfMemoryError e) {
				LogUtil.e( this.getClass().getName() , "" , e) ;
			}
		}
	};
	
	private void setPersonPortrait(String imageId , String sex) {
		// 网络地址则下载头像，否则按资源id显示
		if (imageId != null && imageId.length() > 0 && imageId.contains("http://")) {
				SetPortraitThread spt = new SetPortraitThread(imageId, sex);
				spt.start();
		}else if (imageId != null && imageId.length() > 0) {
			try {
				int id = Integer.valueOf(imageId);
				img_person.setImageResource(id);
			} catch (Exception e) {
				setDefaultPortrait(sex);
			}
		} else {
			setDefaultPortrait(sex);
		}
	}

	
	/**
	 * Resolves the portrait through a local file cache under the Face folder, downloading when the
	 * cache is missing or unreadable.
	 */
	class SetPortraitThread extends Thread {
		private String url;
		private String sex;

		public SetPortraitThread(String url, String sex) {
			this.url = url;
			this.sex = sex;
		}
		@Override
		public void run() {
			try {
				String path = iMusicConstant.BASE_PATH + "Face/";
				if (url.length() > 0) {
					String fileName = null ;
					if( url.substring(url.lastIndexOf("/") + 1  ).indexOf(".") == -1  ){
						fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX;
						fileName = fileName.replaceAll(":|/", "") ;
					}else{
						fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
					}
					File file = new File(path + fileName);
					// A cached file that fails to decode is deleted and downloaded again once
					// here.
					if (file.exists()) {
						personImgBm = FileUtil.getLocalAlbumImg(path + fileName , 0 );
						if( personImgBm == null ) {
							file.delete() ;
							boolean result = HttpRequest.downloadFile(path, fileName, url);
							if( result ){
								personImgBm = FileUtil.getLocalAlbumImg(path + fileName , 2 );
							}else {
								try {
									if (file.exists()) file.delete();
								} catch (Exception e1) {
									LogUtil.e(this.getClass().getName(), "", e1);
								}
							}
						}
					}

					// Reached when no file was cached or the retry above failed, so a failed retry
					// means a second download attempt.
					if( personImgBm == null )
					{
						boolean result = false;

						result = HttpRequest.downloadFile(path, fileName, url);
						if( result ){
							personImgBm = FileUtil.getLocalAlbumImg(path + fileName , 2 );
						}
						else {
							try {
								if(file.exists()) {
									file.delete();
								}
							} catch (Exception e) {
								LogUtil.e( this.getClass().getName() , "" , e) ;
							}
						}
					}
				}
			} catch(Exception e){
				personImgBm = null;
				LogUtil.e( this.getClass().getName() , "" , e);
			} finally {
				// Posted in every case, so the UI always ends with either the bitmap or a default.
				mHandler.post(setPersonBmRunnable);
			}
		}
	}
	
	private void setDefaultPortrait(String sex) {
		try {
			// A null or empty sex leaves the image unchanged; any other value sets the small
			// default avatar.
			if (sex != null && sex.length() > 0){
				if(sex.equalsIgnoreCase("0")){
					img_person.setImageResource(R.drawable.default_avatar_sml);
				}else{
					img_person.setImageResource(R.drawable.default_avatar_sml);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog, stops the voice, resumes the main player if the voice paused
		// it, and cancels the timer. Returning true consumes the key.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			dismiss();
			try {
				if( iMusicApplication.getInstance().getVoicePlayerInterface() != null &&  iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying() ){
					iMusicApplication.getInstance().getVoicePlayerInterface().stop();
				}
				if(isPlaying){
					iMusicApplication.getInstance().getPlayerEngineInterface().play();
				}
				if(cdt!=null){
					cdt.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
