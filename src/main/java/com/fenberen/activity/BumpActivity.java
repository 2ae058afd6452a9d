/*
 * Turns an accelerometer bump into a lookup of nearby users and shows up to three of them with the
 * track each is listening to. Sensor events pass through sensorChanged. On an accepted bump it
 * vibrates, shows the progress bars, unregisters the listener and hands a request built from the
 * current player state to a ThreadRequestBump worker. The worker stores the reply in mBumpRes,
 * converts it into mBumpResult and posts mBumpSuccess, which fills the result slots and starts an
 * avatar-loading thread; mShowPortrait then applies the avatars and re-arms the sensor. On any
 * failure the worker waits, re-registers the sensor itself and clears the in-progress flag, while
 * mStopped keeps startSensor from registering between onStop and onResume.
 */
package com.fenberen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.BumpConstant;
import com.fenberen.R;
import com.fenberen.api.BumpApiImpl;
import com.fenberen.api.IBumpApi;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ShareItem;
import com.fenberen.model.bump.BumpReq;
import com.fenberen.model.bump.BumpRes;
import com.fenberen.model.bump.Candidate;
import com.fenberen.util.AddressBookUtil;
import com.fenberen.util.BumpDetector;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HardwareInfo;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds both the bump cycle state and the result UI; most UI work is posted to mHandler, which
 * runs posted Runnables on the thread that created it in onCreate.
 */
public class BumpActivity extends NewCommonActivity {

	private ListView						resultListView;
	private RelativeLayout	              rlResult;
	private LinearLayout	               rlPrepare;
	private ShareDialogAdapter	       simpleAdapter;
	private SensorEventListener      mSel;
	private BumpDetector             mBumpDetector;
	private Handler	                 mHandler;
	private IBumpApi                 mBumpApi;
	private ProgressBar              loadProgress;
	private ProgressBar              loadProgress2;
	/**
	 * Static queue of BumpConstant state codes, recreated in each onCreate; setState appends to it
	 * from both the sensor callback and worker threads, and mBumpMessage reads its head without
	 * removing it.
	 */
	public static LinkedBlockingQueue<Integer> listState;
	/**
	 * Sensor event timestamp of the last accepted bump; it starts at 0, so the first detected bump
	 * passes the gap check once its timestamp exceeds 2250000.
	 */
	private Long                     lastBumpActionTime = new Long(0);
	/**
	 * False from an accepted bump until ThreadRequestBump finishes in any outcome; while false,
	 * further bumps are ignored even when the timestamp gap is large enough.
	 */
	boolean 	                             mIsLastBumpEnd = true;
	/**
	 * Set by onStop and cleared by onResume; volatile, since startSensor reads it from worker
	 * threads as well as the UI thread.
	 */
	private volatile boolean         mStopped = false;
	private TextView tv_midTitle;
	
	private BumpRes mBumpRes;                 //算法服务器返回的结果
	private ArrayList<ShareItem> mBumpResult=null; //解析后的碰撞结果信息对象列表
	private String  msg ; //显示到界面上的信息。
	/**
	 * 显示启动页面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {       //启动页
		
		setContentView(R.layout.common_activity);
	    Bundle extras = getIntent().getExtras();
	    // The superclass receives the intent extras, not savedInstanceState, together with the
	    // bump layout; the view lookups below run after this call.
	    super.onCreate(extras, this, R.layout.bump_activity);
		// Created on the UI thread, so every Runnable posted to it by sensor callbacks and worker
		// threads runs there.
		mHandler = new Handler();
		
		//加载界面组件
		rlResult = (RelativeLayout) this.findViewById(R.id.rlResult);
		rlPrepare = (LinearLayout) this.findViewById(R.id.rlPrepare);
		loadProgress =(ProgressBar)this.findViewById(R.id.progressbar);
		loadProgress2 =(ProgressBar)this.findViewById(R.id.progressbar2);
		
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("乐摇摇");

		
		// The API, detector and state queue are created before prepareSensor registers the
		// listener, because the first sensor event calls mBumpDetector and setState writes to
		// listState; failures in this block are only logged.
		try {
			mBumpApi = new BumpApiImpl();
			mBumpDetector = new BumpDetector();
			listState = new LinkedBlockingQueue<Integer>();
			prepareSensor();

		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	@Override
	public void onDestroy() {
		try {
			ScreenManager.getScreenManager().getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopSensor();
		// The listener is unregistered first, then an intent with action start_shake_dect is
		// broadcast through the application instance.
		Intent intent = new Intent("start_shake_dect");
		iMusicApplication.getInstance().sendBroadcast(intent);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here only when ScreenManager tracks more than one activity: this one is
		// removed from that list and finished with no transition animation. With one or none
		// tracked, default handling runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			int count = ScreenManager.getScreenManager().getActivities().size();
			if (count > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * States are BumpConstant.STATE_* codes. They are only queued and logged.
	 */
	private void setState(int state) { // TODO ADD DISPLAY.
		LogUtil.d("BUMP", "BumpProcessor.setState()" + state);
		listState.add(state);
		// Posting mBumpMessage moves the logging onto the handler thread, so setState can be
		// called from the sensor callback and from ThreadRequestBump alike.
		mHandler.post(mBumpMessage);
	}

	public void goBack(View view) {
		finish();
	}

	/**
	 * 准备传感器
	 */
	private void prepareSensor() {
		// The listener is created once and reused, so a later prepareSensor call only registers it
		// again, and stopSensor unregisters this same instance.
		if (mSel == null) {
			mSel = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					sensorChanged(e);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
		}
		startSensor();
	}

	/**
	 * 当传感器值改变时触发的方法
	 * @param e
	 *            传感器对象
	 */
	private synchronized void sensorChanged(SensorEvent e) {
		// Detection state lives in mBumpDetector, which sees every accelerometer event; only
		// events it flags reach the timing and in-progress checks below.
		boolean isBumpEvent = mBumpDetector.isBumpAction(e);

		if (isBumpEvent) {

			synchronized (lastBumpActionTime) {
				// 已经摇动手机，准备结果双震动时不再响应
				boolean isTimeEnough = e.timestamp - lastBumpActionTime > 2250000L;
				LogUtil.d("BUMP", "BumpProcessor.prepareSensor:isTimeEnough=" + isTimeEnough + ",isLastBumpOk=" + mIsLastBumpEnd);
				// Both conditions must hold: the event timestamp must be more than 2250000 past
				// the last accepted bump, and the previous request cycle must have ended. With
				// lastBumpActionTime 5000000, an event at 6000000 is rejected, and one at 7300000
				// passes if mIsLastBumpEnd is true.
				if (isTimeEnough && mIsLastBumpEnd) {
					// Cleared before anything else, so no later bump is accepted until
					// ThreadRequestBump sets it back to true.
					mIsLastBumpEnd = false;
					// VibrateThread is a Thread but is handed to post as a Runnable, so its run
					// method executes on the handler thread and no new thread is started.
					mHandler.post(new VibrateThread(VibrateThread.TYPE_SHORT));
					mHandler.post(visiableProgressbar);
					// The listener stays unregistered during the request; mShowPortrait registers
					// it again on success, or ThreadRequestBump does on failure.
					stopSensor();
					varifyBump();
					// Recorded after varifyBump returns, which only starts the worker thread, so
					// the timestamp is set while the request is still pending.
					lastBumpActionTime = e.timestamp;
				}
			}
		}
	};
	/**
	 * Shows the text that the play thread in onClickPeoplePlay left in msg; the field is read when
	 * this Runnable runs, not when it is posted.
	 */
	Runnable showMessage = new Runnable() {        
		public void run() {
			try { 
				Toast.makeText(BumpActivity.this, "失败: " + msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	
	/**
	 * 将BumpRes返回结果中的候选人转换为
	 * ShareItem对象,并保存到mBumpResult列表中,用于显示.
	 */
	private void setResult(){

		// A fresh list replaces the previous one on every successful reply, so entries from an
		// earlier result never carry over. mBumpRes must hold a non-null candidate array, which
		// analyBumpRes checks before this is called.
		mBumpResult = new ArrayList<ShareItem>();
		Candidate[] cands = this.mBumpRes.getCandidate();
		
		for (int i = 0; i < cands.length; i++) {
			Candidate cand = cands[i];
			
			ShareItem shareItem=new ShareItem();
			PlayListItem item=new PlayListItem();
			item.setTrackId(cand.getMusicId());
			item.setTitle(cand.getMusicName());
			item.setCreator(cand.getSinger());
			// The candidate image URL is stored both as the track's small image and as the user's
			// avatar; the portrait loader reads the avatar copy.
			item.setSmallImageUrl(cand.getImageUrl());
			shareItem.setItem(item);
			
			shareItem.setSharerId(cand.getUserId());
			shareItem.setSharerTel(cand.getPhone());
			shareItem.setDistance(cand.getDistance());
			shareItem.setUserImg(cand.getImageUrl());	
			shareItem.setSharerSex(cand.getSex());
			shareItem.setRadioId(cand.getRadioId());
								
			String dispName=null;
			// The display name falls back in three steps: a non-blank nick, then the address-book
			// name for the candidate's phone, then the user id as text. A nick of "  " with no
			// phone match gives "1024" for user id 1024.
			if(cand.getNick() != null && !cand.getNick().trim().equals(""))
			  dispName=cand.getNick();
			else{
				 // The address-book lookup is skipped on platform versions below ECLAIR_MR1 and
				 // when the candidate has no phone.
				 if(cand.getPhone() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)//android 2.1 以下的版本没有接口查询通讯录
					dispName=AddressBookUtil.queryNameByTel(this,cand.getPhone()); 
				 if(dispName == null || dispName.trim().equals(""))
					dispName=String.valueOf(cand.getUserId());
			}
			shareItem.setSharerName(dispName);
			
			
			LogUtil.d("BUMP", "setResult,phone=" + cand.getPhone());

			
			mBumpResult.add(shareItem);
		}

	}
	
	/**
	 * 返回在碰撞的时候，录制音乐的播放信息（radioid、音乐id、歌名、url等）
	 * @return
	 */
	private BumpReq initBumpReq() {
		// The end time is taken when the request is built, which is directly after a bump is
		// accepted in sensorChanged.
		BumpReq req = new BumpReq();
		req.setEndTime(System.currentTimeMillis());
		req.setCellId(HardwareInfo.getCellId(this));
		req.setClientIP(HardwareInfo.getIPAddress());
	  // Music fields come from the player's selected track only when both the radio info and its
	  // play list exist; otherwise they are sent as empty strings with music id 0.
	  if (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null &&
		    iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList() != null) {
	  	req.setRadioId(iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId());
	  	PlayListItem currentSong = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack();
			String musicName = currentSong.getTitle();
			String singer = currentSong.getCreator();
			String imageUrl = currentSong.getSmallImageUrl();
			int musicId = currentSong.getTrackId();
			req.setImageUrl(imageUrl);
			req.setMusicId(musicId);
			req.setMusicName(musicName);
			req.setSinger(singer);
	  } else {
			req.setImageUrl("");
			req.setMusicId(0);
			req.setMusicName("");
			req.setSinger("");
	  }
		
		req.setWifiAPMac(HardwareInfo.getWifiInfo(this, 1));
		LogUtil.d("BUMP", "BumpProcessor.getBumpReq.req=" + req.getClientIP());
		return req;
	}

	/**
	 * 启动摇动传感器
	 * 
	 * @return 是否注册成功
	 */
	private boolean startSensor() {
		LogUtil.d("BUMP", "start sensor.");
		boolean isOk = false;
		// While stopped, nothing is registered and false is returned, but the progress bars are
		// still hidden so a request that fails after onStop does not leave them showing.
		if (mStopped) {
			mHandler.post(invisiableProgressbar);
			return isOk;
		}
		if (mSel != null) {
			SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// SENSOR_DELAY_GAME sets the event rate that mBumpDetector receives; the state is set
			// to detecting after the registration call.
			isOk = sensorMgr.registerListener(
					mSel,
					sensor,
					SensorManager.SENSOR_DELAY_GAME
			);
			
			setState(BumpConstant.STATE_BUMP_DETECTING);
		} else {
			// Without a listener the state becomes exception; this happens when startSensor runs
			// before prepareSensor has created mSel.
			setState(BumpConstant.STATE_EXCEPTION);
		}
		mHandler.post(invisiableProgressbar);
		return isOk;
	}
	

	/**
	 * 停止摇动传感器
	 */
	public void stopSensor() {
		LogUtil.d("BUMP", "stop sensor.");
		if (mSel != null) {
			SensorManager sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
			sensorMgr.unregisterListener(mSel);
		}
	}
	
	public void onStop() {
		// Set before unregistering, so a worker thread that finishes afterwards sees it and does
		// not register the listener again.
		mStopped = true;
		stopSensor();
		super.onStop();
	}

	public void onResume() {
		// Cleared before startSensor, which would otherwise return without registering.
		mStopped = false;
		startSensor();
		super.onResume();
	}

	/**
	 * One entry per result slot; the avatar thread replaces this array, and mShowPortrait reads
	 * whichever array the field holds when it runs.
	 */
	Bitmap[] portrait = new Bitmap[3];   //所有的头像
	
	Runnable mBumpSuccess = new Runnable() { //碰撞成功
		public void run() {
			try {
				// Runs on the handler thread after setResult has filled mBumpResult; it swaps the
				// prepare panel for the result panel.
				rlPrepare.setVisibility(View.GONE);
				rlResult.setVisibility(View.VISIBLE);
				
				
				TextView name1=(TextView)findViewById(R.id.tvPeople1Name);
				TextView name2=(TextView)findViewById(R.id.tvPeople2Name);
				TextView name3=(TextView)findViewById(R.id.tvPeople3Name);

				TextView title1=(TextView)findViewById(R.id.tvPeople1TrackName);
				TextView title2=(TextView)findViewById(R.id.tvPeople2TrackName);
				TextView title3=(TextView)findViewById(R.id.tvPeople3TrackName);

                TextView distance1=(TextView)findViewById(R.id.tvPeople1Distance);
                TextView distance2=(TextView)findViewById(R.id.tvPeople2Distance);
                TextView distance3=(TextView)findViewById(R.id.tvPeople3Distance);

                //设置点播按钮的显示
				ImageView ivPeople1Play =(ImageView)findViewById(R.id.ivPeople1Play);
				ImageView ivPeople2Play =(ImageView)findViewById(R.id.ivPeople2Play);
				ImageView ivPeople3Play =(ImageView)findViewById(R.id.ivPeople3Play);
				
				ImageView image1 = (ImageView)findViewById(R.id.ivPeople1Image);
				ImageView image2 = (ImageView)findViewById(R.id.ivPeople2Image);
				ImageView image3 = (ImageView)findViewById(R.id.ivPeople3Image);
				
				// Each of the three slots is shown only when mBumpResult has an entry at that
				// index: one candidate shows slot 1 and hides slots 2 and 3. A track id of 0 hides
				// that slot's listening title and play button.
				if(mBumpResult.size()>0 && mBumpResult.get(0) != null){
					findViewById(R.id.rlBtnPeople1).setVisibility(View.VISIBLE);
					name1.setText(mBumpResult.get(0).getSharerName());
					if(mBumpResult.get(0).getItem().getTrackId()==0){
						title1.setVisibility(View.GONE);
						ivPeople1Play.setVisibility(View.GONE);
					}else{
						title1.setVisibility(View.VISIBLE);
						ivPeople1Play.setVisibility(View.VISIBLE);
						title1.setText("正在听: "+mBumpResult.get(0).getItem().getTitle());
					}
					
					// The distance goes through the application's formatter with the flag true
					// before being prefixed with "距离你:".
					String distance=iMusicApplication.getInstance().formatdDistance(mBumpResult.get(0).getDistance(), true);
					
					distance1.setText("距离你:"+ distance);
					if("0".equals(mBumpResult.get(0).getSharerSex())){ //显示性别
						image1.setImageResource(R.drawable.default_avatar_sml);
					}else{
						image1.setImageResource(R.drawable.default_avatar_sml);
					}
				}else{
					findViewById(R.id.rlBtnPeople1).setVisibility(View.GONE);
				}
				if(mBumpResult.size()>1 && mBumpResult.get(1) != null){
					findViewById(R.id.rlBtnPeople2).setVisibility(View.VISIBLE);
					name2.setText(mBumpResult.get(1).getSharerName());
					if(mBumpResult.get(1).getItem().getTrackId()==0){
						title2.setVisibility(View.GONE);
						ivPeople2Play.setVisibility(View.GONE);
					}else{
						title2.setVisibility(View.VISIBLE);
						ivPeople2Play.setVisibility(View.VISIBLE);
						title2.setText("正在听: "+mBumpResult.get(1).getItem().getTitle());
					}
					
					String distance=iMusicApplication.getInstance().formatdDistance(mBumpResult.get(1).getDistance(), true);
					
					distance2.setText("距离你:" + distance);
					if("0".equals(mBumpResult.get(1).getSharerSex())){
						image2.setImageResource(R.drawable.default_avatar_sml);
					}else{
						image2.setImageResource(R.drawable.default_avatar_sml);
					}
				}else{
					findViewById(R.id.rlBtnPeople2).setVisibility(View.GONE);
				}
				if(mBumpResult.size()>2 && mBumpResult.get(2) != null){
					findViewById(R.id.rlBtnPeople3).setVisibility(View.VISIBLE);
					name3.setText(mBumpResult.get(2).getSharerName());
					if(mBumpResult.get(2).getItem().getTrackId()==0){
						title3.setVisibility(View.GONE);
						ivPeople3Play.setVisibility(View.GONE);
					}else{
						title3.setVisibility(View.VISIBLE);
						ivPeople3Play.setVisibility(View.VISIBLE);
						title3.setText("正在听: "+mBumpResult.get(2).getItem().getTitle());
					}
					
					String distance=iMusicApplication.getInstance().formatdDistance(mBumpResult.get(2).getDistance(), true);
					
					distance3.setText("距离你:"+ distance);
					if("0".equals(mBumpResult.get(2).getSharerSex())){
						image3.setImageResource(R.drawable.default_avatar_sml);
					}else{
						image3.setImageResource(R.drawable.default_avatar_sml);
					}
					
				}else{
					findViewById(R.id.rlBtnPeople3).setVisibility(View.GONE);
				}

				// Avatars are fetched on a separate thread because they may need a network
				// download; results go into portrait and are applied by mShowPortrait.
				new Thread() {
					public void run() {
						try {
							// A new array each run means slots without an image stay null, and
							// mShowPortrait then leaves the default avatar in place.
							portrait = new Bitmap[3];
							
							for (int i=0;i<3;i++){
								if(mBumpResult.size()>i && mBumpResult.get(i).getUserImg() != null  &&  mBumpResult.get(i).getUserImg().contains("http://")){

										String imageUrl = mBumpResult.get(i).getUserImg();

										StringBuffer localImagePath = new StringBuffer(iMusicConstant.BASE_PATH);
										localImagePath.append("Face/");
										StringBuffer localImageName = new StringBuffer();
										if(imageUrl==null || imageUrl.length() <= 0)
											continue;
										
										try{
											if(imageUrl.substring(imageUrl.lastIndexOf("/") + 1).indexOf(".") == -1)
											  localImageName.append((imageUrl + iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", ""));
											else
											  localImageName.append(imageUrl.substring(imageUrl.lastIndexOf("/") + 1)).append(iMusicConstant.TEMP_IMAGE_SUFFIX);
											  
											
											File file=new File(localImagePath + localImageName.toString());
											// A cached file that decodes to null is deleted and
											// downloaded again; a failed download removes any file
											// left at that path, so the next load does not reuse a
											// broken entry.
											if (file.exists()) {
												portrait[i]=FileUtil.getLocalAlbumImg(localImagePath.toString() + localImageName.toString(), 0);  //尝试读取以前的文件。
												if (portrait[i] == null) {
													file.delete();
													boolean result = HttpRequest.downloadFile(localImagePath.toString(),localImageName.toString(), imageUrl);
													if (result) {
														try {
															// An OutOfMemoryError while decoding is caught and
															// logged, leaving that portrait slot null.
															portrait[i]=FileUtil.getLocalAlbumImg(localImagePath.toString() + localImageName.toString(), 0);
														} catch(OutOfMemoryError e) {
															LogUtil.e(getClass().getName(), "",e);
														}
													} 
													else {
														try {
															File f = new File(localImagePath.toString() + localImageName.toString());
															if(f.exists())
															  f.delete();
														}  catch (Exception e) {
															LogUtil.e(getClass().getName(), "", e);
														}
													}
												}
											} 
											else {
												boolean result = HttpRequest.downloadFile(localImagePath.toString(),localImageName.toString(), imageUrl);
												if (result) {
													try {
														portrait[i]=FileUtil.getLocalAlbumImg(localImagePath.toString()+ localImageName.toString(), 0);
														 
													} catch(OutOfMemoryError e)	{
														LogUtil.e(getClass().getName(), "",e);
													}
												}  
											    else {
													try {
														File f = new  File(localImagePath.toString() + localImageName.toString());
														if(f.exists())
														 f.delete();
													} 
												    catch (Exception e) {
												    	LogUtil.e(getClass().getName(), "", e);
												    }
												}
											}
										}catch (Exception e) {
											LogUtil.e(getClass().getName(), "", e);
										}catch (OutOfMemoryError e) {
											LogUtil.e(getClass().getName(), "", e);
										} 
									
								}else if(mBumpResult.size()>i && mBumpResult.get(i).getUserImg() != null && mBumpResult.get(i).getUserImg().length() > 0){
									try {
										// A non-URL avatar is read as an integer resource id; a
										// value that is not a number throws NumberFormatException,
										// which is logged and leaves the slot null.
										portrait[i] = BitmapFactory.decodeResource(getResources(),Integer.valueOf(mBumpResult.get(i).getUserImg()).intValue());
									} catch (Exception e) {
										LogUtil.e(getClass().getName(), "", e);
									}
								}
							}
							// Posted once all three slots have been tried, even if every one
							// stayed null, because mShowPortrait is also what re-arms the sensor
							// after a match.
							mHandler.post(mShowPortrait);
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable mShowPortrait = new Runnable() { //头像
		public void run() {
			try {
				ImageView image1 = (ImageView)findViewById(R.id.ivPeople1Image);
				ImageView image2 = (ImageView)findViewById(R.id.ivPeople2Image);
				ImageView image3 = (ImageView)findViewById(R.id.ivPeople3Image);
				if (portrait[0] != null) {
					image1.setImageBitmap(portrait[0]);
				}
				if (portrait[1] != null) {
					image2.setImageBitmap(portrait[1]);
				}
				if (portrait[2] != null) {
					image3.setImageBitmap(portrait[2]);
				}
								
				// On the success path the sensor is registered again only here, after the avatars
				// are applied; prepareSensor keeps the existing listener, and startSensor
				// registers nothing while stopped.
				prepareSensor();

			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	Runnable mBumpFail = new Runnable() {  //碰撞失败
		public void run() {
			try {
				Toast.makeText(BumpActivity.this,"碰撞无法匹配，请重新尝试", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable mBumpMessage = new Runnable() {
		public void run() {
			try {
				// peek returns the head without removing it, or null for an empty queue, which
				// String.valueOf logs as "null".
				Integer state = BumpActivity.listState.peek();
				LogUtil.d("BUMP", "mBumpMessage.run.BumpProcessor.state=:" + String.valueOf(state));
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	/**
	 * 隐藏进度条
	 */
	Runnable invisiableProgressbar = new Runnable() {
		public void run() {
			// Touches views, so it is only posted to mHandler, never run directly from the sensor
			// or worker threads.
			loadProgress.setVisibility(View.GONE);
			loadProgress2.setVisibility(View.GONE);
		}
	};
	/**
	 * 等待结果时显示进度条
	 */
	Runnable visiableProgressbar = new Runnable() { //显示等待条
		public void run() {
			loadProgress.setVisibility(View.VISIBLE);
			loadProgress2.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * 提示网络错误
	 */
	Runnable	errorRunnable	= new Runnable() { 
		@Override
		public void run() {
			// Posted by ThreadRequestBump when the request fails with an IOException.
			ToastUtil.showMessage(BumpActivity.this,"你的网络不给力，请稍后再试");
		}
	};
	/**
	 * 提示请求异常
	 */
	Runnable	exceptionRunnable	= new Runnable() { 
		@Override
		public void run() {
			// Posted for request failures other than IOException and iMusicException.
			ToastUtil.showMessage(BumpActivity.this,"亲，您的RP还不够高哦，请稍后再试一下");
		}
	};

	
	/**
	 * 连接到算法服务器查询结果
	 */
	class ThreadRequestBump extends Thread {
		/**
		 * Built by varifyBump before this thread starts, and only read here.
		 */
		private BumpReq req;

		public ThreadRequestBump(BumpReq req) {
			this.req = req;
		}

		public void run() {
			try {
				// A blocking server call; the reply is kept in mBumpRes because setResult reads
				// that field rather than taking a parameter.
				mBumpRes = mBumpApi.requestBump(req);

				// setResult runs on this worker thread and must finish before mBumpSuccess is
				// posted, since that Runnable reads mBumpResult; the double vibration is queued
				// ahead of it.
				if (analyBumpRes(mBumpRes)) {
                      setState(BumpConstant.STATE_BUMP_VARIFY_SUCCESS);
    				  setResult();               //转换为要显示的对象列表
					  mHandler.post(new VibrateThread(VibrateThread.TYPE_TWICE));
					  mHandler.post(mBumpSuccess);
				
				} else {
					// A rejected reply shows no message; the worker sleeps TIMEOUT_NEXT_BUMP and
					// then registers the listener itself.
					setState(BumpConstant.STATE_BUMP_VARIFY_FAILED);
					try {
						this.sleep(BumpConstant.TIMEOUT_NEXT_BUMP);
					} catch (Exception ex) {
						LogUtil.e(getClass().getName(), "", ex);
					}
					startSensor();
				}
				// Reached for both outcomes above. On success the sensor is still unregistered, so
				// clearing the flag alone lets no bump through until mShowPortrait calls
				// prepareSensor.
				mIsLastBumpEnd = true;
				
			} catch (IOException e) {
				// Every exception path keeps the same order: post a message, record a state, sleep
				// TIMEOUT_NEXT_BUMP, register the listener and clear mIsLastBumpEnd, so the wait
				// happens with the sensor off.
				mHandler.post(errorRunnable);
				setState(BumpConstant.STATE_NETWORK_FAILED);
				try {
					this.sleep(BumpConstant.TIMEOUT_NEXT_BUMP);
				} catch (Exception ex) {
					LogUtil.e(getClass().getName(), "", ex);
				}
				startSensor();
				mIsLastBumpEnd = true;
			} catch (iMusicException e) {
				mHandler.post(new Runnable()
				{
					public void run() 
					{
						// The exception's own description becomes the toast text.
						ToastUtil.showMessage(BumpActivity.this, e.getDesc());
					}
				});
				setState(BumpConstant.STATE_EXCEPTION);
				try {
					this.sleep(BumpConstant.TIMEOUT_NEXT_BUMP);
				} catch (Exception ex) {
					LogUtil.e(getClass().getName(), "", ex);
				}
				startSensor();
				mIsLastBumpEnd = true;
			} 
			catch (Exception e) {
				mHandler.post(exceptionRunnable);
				setState(BumpConstant.STATE_EXCEPTION);
				try {
					this.sleep(BumpConstant.TIMEOUT_NEXT_BUMP);
				} catch (Exception ex) {
					LogUtil.e(getClass().getName(), "", ex);
				}
				startSensor();
				mIsLastBumpEnd = true;
			}
		}
	}

	/**
	 * 摇动手机后做的动作
	 */
	private void varifyBump() {
		try {
			// The state moves from detected to verifying before the worker starts; an exception
			// while building the request is only logged here.
			setState(BumpConstant.STATE_BUMP_DETECTED);
			BumpReq bumpReq = initBumpReq();
			setState(BumpConstant.STATE_BUMP_VARIFYING);
			new ThreadRequestBump(bumpReq).start();
			LogUtil.d("BUMP", "threadRequestBump running.");
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * 解析响应回来的信息
	 * 
	 * @return boolean 是否解析正确
	 */
	private boolean analyBumpRes(BumpRes res) {
		boolean isSucceed = false;
		if (res != null) {
			StringBuilder sb = new StringBuilder();
			// A reply counts as a match only when it exists, has a bump id above 0 and has a
			// non-null candidate array; an empty array still counts, giving a result screen with
			// all three slots hidden.
			if (res.getBumpId() > 0) {
				int miBumpId = res.getBumpId();
				sb.append("bumpId=").append(miBumpId);

				if (res.getCandidate() != null) {
					sb.append(getCandidates(res.getCandidate()));
					isSucceed = true;
				} 
			} else {
				sb.append("handleBumpRes,Exception!bumpid error.bumpid=" + res.getBumpId());
			}

			LogUtil.d("BUMP", "handleBumpRes:" + sb.toString());
		} else {
			isSucceed = false;
			LogUtil.d("BUMP", "handleBumpRes,BumpRes is null.");
		}
		return isSucceed;
	}
	
	/**
	 * 处理碰撞的候选人信息
	 * @param cands
	 * @return
	 */
	private StringBuilder getCandidates(Candidate[] cands) {
		StringBuilder sb = new StringBuilder();

		// Builds a log line only; candidate entries are appended one after another with no
		// separator between them.
		for (int i = 0; i < cands.length; i++) {
			Candidate cand = cands[i];
			sb.append("No.").append(i).append(",bumpId=").append(cand.getBumpId());
			if (cand.getPhone() != null)
				sb.append(", phone=").append(cand.getPhone());
			sb.append(", musicId=").append(cand.getMusicId());
			sb.append(", title=").append(cand.getMusicName());
			sb.append(", singer=").append(cand.getSinger());
			sb.append(", imageUrl=").append(cand.getImageUrl());
		}
		
		return sb;
	}

	/**
	 * 根据人物头像，显示详细资料信息
	 * @param v
	 */
	public void onClickPeople(View v) {
		// Each slot container maps to the mBumpResult index it was filled from; any other id
		// leaves index at -1 and nothing is opened.
		int index=-1;
		
		try {
			if (v.getId() == R.id.rlBtnPeople1)
				index=0;
			else if (v.getId() == R.id.rlBtnPeople2)
				index=1;
			else if (v.getId() == R.id.rlBtnPeople3)
				index=2;
			
			if(index!=-1)
			{	
			Intent intent = new Intent();
			intent.setClass (BumpActivity.this, PersonInfoActivity_new.class);
			// The user id is passed as a string, while onClickPeopleMessage passes it unconverted
			// under "target".
			intent.putExtra("userId", ""+mBumpResult.get(index).getSharerId());	
			
			startActivity(intent);
			overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}
	/**
	 * 根据右上角图标，显示短信窗口
	 * @param v
	 */
	 public void onClickPeopleMessage(View v)
	{
		int index=-1;
		try
		{
			if(v.getId()==R.id.ivPeople1MessageImage)
				index=0;
			else if(v.getId()==R.id.ivPeople2MessageImage)
				index=1;
			else if(v.getId()==R.id.ivPeople3MessageImage)
				index=2;
			
			if(index!=-1)
			{
				Intent intent=new Intent();
				intent.setClass(BumpActivity.this, ChartingActivity.class);
				intent.putExtra("target",mBumpResult.get(index).getSharerId());	
				intent.putExtra("source", iMusicApplication.getInstance().getUserId());
				intent.putExtra("senderName",mBumpResult.get(index).getSharerName());
				intent.putExtra("sex",mBumpResult.get(index).getSharerSex());
				intent.putExtra("userImgUrl",mBumpResult.get(index).getUserImg());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
		catch(Exception e)
		{
			LogUtil.e("", "", e);
		}
	}
     
 /**
  * 节目显示“点播”键的操作event
  */
     public void onClickPeoplePlay(View v) {
        int index=-1;
 		
 		try {
 			if (v.getId() == R.id.ivPeople1Play)
 				index=0;
 			else if (v.getId() == R.id.ivPeople2Play)
 				index=1;
 			else if (v.getId() == R.id.ivPeople3Play)
 				index=2;
 			if(index!=-1)
 			{
 				// Read on the UI thread into final locals because the worker thread below uses
 				// them.
 				final int trackId=mBumpResult.get(index).getItem().getTrackId();
 				final String title=mBumpResult.get(index).getItem().getTitle();
 			    final int radioId=(mBumpResult.get(index).getRadioId());
 			    
 			    new Thread()   //启动线程获取数据
 			    { 
 			    	public void run()
 			    	{
 			    		try
 			    		{
 			    	        iMusicApplication.getInstance().showBuffProgressBar();	
 			    	        // A positive radio id opens that user's radio, selecting the
 			    	        // candidate's track when the returned play list contains it; otherwise
 			    	        // the track is queried alone and wrapped in a one-item play list with
 			    	        // the fixed id, title and type set below.
 			    	        if(radioId>0)
 			    	        {
 			    	        	int	userId = iMusicApplication.getInstance().getUserId();
 			    	        	RadioInfo radioInfo=iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(userId, radioId, 0, 1, 50);  //查找节目列表
 			    	        	radioInfo.setType(1);
 			    	        	PlayListItem selectItem= radioInfo.getPlayList().getPlayListeItemByTrackId(trackId);
 			    	        	if(selectItem != null)
 			    	        	{
 			    	        		int i=radioInfo.getPlayList().indexOf(selectItem);
 			    	        		radioInfo.getPlayList().select(i);
 			    	        	}
 			    	        	// The player is paused before the new radio is opened and then
 			    	        	// started.
 			    	        	iMusicApplication.getInstance().getPlayerEngineInterface().pause();
 			    	        	iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(radioInfo);
 			    	        	iMusicApplication.getInstance().getPlayerEngineInterface().play();
 			    	        }
 			    	        else
 			    	        {
 			    	        	RadioInfo r = new RadioInfo();
 			    	        	PlayListItem item = iMusicApplication.getInstance().getRadioApi().queryTrackInfo(iMusicApplication.getInstance().getUserId(), trackId);           //查找播放信息
 			    	            iMusicApplication.getInstance().showBuffProgressBar();
 			    	            PlayList playList = new PlayList();
 			    	            playList.addItem(item);
 			    	            r.setRadioId(-4);
 			    	            r.setTitle("单曲播放");
 			    	            r.setType(7);
 			    	            r.setPlayList(playList);
 			    	        	iMusicApplication.getInstance().getPlayerEngineInterface().pause();
 			    	        	iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(r);
 			    	        	iMusicApplication.getInstance().getPlayerEngineInterface().play();
 			    	        }
 			    			// Only reached when playback was set up without an exception; the
 			    			// player screen starts with CLEAR_TOP and this activity finishes.
 			    			Intent intent = new Intent(Intent.ACTION_PICK);
 			    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //下面三句是启动新页面
 			    			intent.putExtra("radioId", String.valueOf(radioId));
							intent.setClass(BumpActivity.this,  iMusicPlayerActivity.class);
							startActivity(intent);
							overridePendingTransition(0,0);
							finish();							
 			    		}
 			    		catch(Exception e)
 			    		{
 			    			iMusicApplication.getInstance().hideBuffProgressBar();
 			    			// A negative track id picks the message that the title is the other
 			    			// user's local music; any other id gets the network message, which
 			    			// showMessage then reads from msg on the handler thread.
 			    			if(trackId<0)
 			    				msg="《"+title+"》"+"是对方的本地音乐，不能点播~";
 			    			else
 			    			    msg="网络不给力，请稍候再试~";
 			 			    mHandler.post(showMessage);  //显示音乐信息
 			    		}
 			    	}
 			    }.start();
 			}
 		} catch (Exception e) {
 			LogUtil.e("", "", e);
 		}
     } 
	
	/**
	 * 震动线程
	 */
	class VibrateThread extends Thread {
		
		/**
		 * TYPE_SHORT is used for an accepted bump and TYPE_TWICE for a matched result; any other
		 * value only logs.
		 */
		public static final int TYPE_SHORT = 1;
		public static final int TYPE_TWICE = 2;
		private int mType = -1;

		VibrateThread(int type) {
			mType = type;
		}

		@Override
		public void run() {
			Vibrator vibrator = (Vibrator) BumpActivity.this.getSystemService(Context.VIBRATOR_SERVICE);			
			switch (mType) {
				case TYPE_SHORT:
					vibrator.vibrate(100);
					break;
				case TYPE_TWICE:
					// Android vibration patterns alternate off and on durations in milliseconds,
					// starting with a delay: wait 100, vibrate 100, wait 100, vibrate 350; -1
					// plays the pattern once without repeating.
					long[] pattern = { 100, 100, 100, 350 };
					vibrator.vibrate(pattern, -1);
					break;
				default:
					LogUtil.d("BUMP", "BumpProcessor.mVibrate.error type=" + mType);
					break;
			};
		}
	};
}
