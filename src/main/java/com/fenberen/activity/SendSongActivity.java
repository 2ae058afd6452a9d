/*
 * Lets the user send a song (a PlayListItem read from the intent) to one user or to a group, with
 * an optional text greeting and an optional short voice clip. onCreate finds the views, then reads
 * the intent extras, then attaches the listeners. Holding the record image records through
 * VoiceRecorder while a popup shows the seconds left and the volume. Each recorder state change
 * comes back through onStateChanged to updateUi, which swaps views and pauses or resumes the app's
 * music player, using isPlaying as the shared flag. On send, a clip is first uploaded on a worker
 * thread; the handler then starts SendSongThread with the returned URL, and mSendFinish reports
 * the result on the main thread.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.api.IFileUpdateApi;
import com.fenberen.component.VoiceRecorder;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.Privilege;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * mRecorder calls onStateChanged and onError on this activity because onCreate registers it as the
 * listener.
 */
public class SendSongActivity extends Activity implements VoiceRecorder.OnStateChangedListener {

	private ImageView img_record, img_delete, img_listen, img_person,img_volume;

	private EditText et_message;

	private TextView tv_song, tv_name, tv_voicetime,tv_counter;

	private Button btn_sendSong;

	private RelativeLayout rl_voice;

	private LayoutInflater inflater;

	private PopupWindow popMenu;

	/**
	 * Set once in initView and used by showRecordViews; it stays 0 when the hint is not narrower
	 * than the screen.
	 */
	private int xOffset = 0;

	private ScrollView scrollview;

	private View view;

	private LinearLayout layout_voice_hint;

	private VoiceRecorder mRecorder;

	private PlayListItem item;

	private User user;

	private Bitmap personImgBm;

	private ProgressDialog pd;

	/**
	 * True only after this screen has paused the app's music player. updateUi clears it when it
	 * resumes the player, so only music paused here is restarted.
	 */
	private boolean isPlaying = false;

	private String msgException = "";

	/**
	 * Defaults to 0 and is sent both to the audio upload and in the Extended field.
	 */
	private int radioId = 0;

	/**
	 * Defaults to 1 and is sent as MsgType. Values 7 and 9 switch the header to a group label.
	 */
	private int msgType = 1;

	private TelephonyManager mTelephonyManager;

	/**
	 * Written by SendSongThread on a worker thread and read by mSendFinish on the main thread. An
	 * empty value means there is no text to show.
	 */
	private String errorMsg = "";

	/**
	 * URL of the last uploaded clip, stored by the handler, so a resend after a failure reuses it
	 * without uploading again.
	 */
	private String url;

	private boolean isSucceed = false;

	private IFileUpdateApi updateApi;

	/**
	 * Set by mSendFinish after a failure that has error text, and cleared by each new record
	 * press. While it is true, the send button skips the upload.
	 */
	private boolean sendMessageFail = false;

	/**
	 * Set when a recording starts and cleared by delete. It lets the send button take the voice
	 * branch even when the recorder reports no length.
	 */
	private boolean hasRecord = false;

	/**
	 * Optional. When it is present, a successful send updates the stored send count through
	 * recordSendTime.
	 */
	private Privilege privilege;

	/**
	 * Maximum clip length in seconds. updateVolumeView counts down from it and stops recording at
	 * 0.
	 */
	private static final int VOICELIMIT = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_song_activity);
		mRecorder = new VoiceRecorder();
		mRecorder.setOnStateChangedListener(this);
		// Must run before initData, which writes into tv_name and img_person, and before
		// viewAction, which attaches listeners to these views.
		initView();
		initData();
		viewAction();

		// Registers this screen in the shared activity list; onDestroy removes it again.
		ScreenManager.getActivities().add(this);
	}

	/**
	 * Each extra is read only when it is present, so missing extras keep the field defaults.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("user")) {
				user = (User) intent.getSerializableExtra("user");
			}
			if (intent.hasExtra("PlayListItem")) {
				item = (PlayListItem) intent.getSerializableExtra("PlayListItem");
			}
			if (intent.hasExtra("msgType")) {
				msgType = intent.getIntExtra("msgType", 1);
			}
			if (intent.hasExtra("radioId")) {
				radioId = intent.getIntExtra("radioId", 0);
			}
			if (intent.hasExtra("privilege")) {
				privilege = (Privilege) intent.getSerializableExtra("privilege");
			}
		}
		if (user != null) {
			tv_name.setText(user.getNickName());
			setPersonPortrait(user);
		}
		if (item != null) {
			tv_song.setText(item.getTitle());
		}
		// Runs after the user's nickname is set, so types 7 and 9 replace it with a fixed group
		// label and hide the portrait.
		if (msgType == 7) {
			img_person.setVisibility(View.GONE);
			tv_name.setText("我的粉丝们");
		}

		if (msgType == 9) {
			img_person.setVisibility(View.GONE);
			tv_name.setText("新来的朋友们");
		}

	}

	private void initView() {
		img_record = (ImageView) findViewById(R.id.img_record);
		img_delete = (ImageView) findViewById(R.id.img_delete);
		img_listen = (ImageView) findViewById(R.id.img_listen);
		et_message = (EditText) findViewById(R.id.et_message);
		// Puts the cursor after any text that is already in the field.
		int index = et_message.getText().toString().length();
		et_message.setSelection(index);
		tv_song = (TextView) findViewById(R.id.tv_song);
		tv_name = (TextView) findViewById(R.id.tv_name);
		img_person = (ImageView) findViewById(R.id.img_person);
		btn_sendSong = (Button) findViewById(R.id.btn_send);
		rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
		tv_voicetime = (TextView) findViewById(R.id.tv_voicetime);
		scrollview = (ScrollView) findViewById(R.id.sv_container);

		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.voice_record_hint, null);
		img_volume = (ImageView) view.findViewById(R.id.voice_rcd_hint_anim);
		tv_counter = (TextView) view.findViewById(R.id.tv_counter);
		layout_voice_hint = (LinearLayout) view.findViewById(R.id.voice_rcd_hint_layout);
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams params = layout_voice_hint.getLayoutParams();
		// Example: a hint 300 px wide on a 720 px screen gives xOffset = (720 - 300) / 2 = 210.
		int width = params.width;
		int screenWidth = iMusicApplication.getInstance().getDisplayWidth();
		// centre the recording hint horizontally
		if (width < screenWidth) {
			xOffset = (screenWidth - width) / 2;
		}

		// Shown when sending starts and dismissed either by handler case 0 or by mSendFinish.
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
		pd.setMessage("正在送歌中...");

		// Used by updatePlayView and onDestroy to register and unregister the call-state listener.
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

	}

	private void viewAction() {
		img_record.setOnTouchListener(record_listener);
		img_delete.setOnClickListener(delete_listener);
		img_listen.setOnClickListener(listen_listener);
		btn_sendSong.setOnClickListener(sendSong_listener);

	}
	
	/**
	 * Returns true for every event so the view keeps getting the gesture through ACTION_UP. On
	 * systems older than API level 10, every touch only shows a toast.
	 */
	private View.OnTouchListener record_listener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				Toast.makeText(getApplicationContext(), "您的系统版本过低，暂不支持录音功能", Toast.LENGTH_SHORT).show();
			} else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new recording clears the resend flag, so the next send uploads the new
					// clip instead of reusing the old URL.
					sendMessageFail = false;
					startRecord();
					hasRecord = true;
					// Stops the scroll view from taking over the gesture as a scroll while the
					// finger is held down.
					scrollview.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					try {
						// Releasing the finger stops recording. The resulting state change reaches
						// updateUi through onStateChanged.
						mRecorder.stopRecording();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			return true;
		}
	};
	
	/**
	 * Plays, pauses or resumes the recorded clip depending on the recorder's current state.
	 */
	private View.OnClickListener listen_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRecorder.sampleFile() != null) {
				int s = mRecorder.state();
				// Other states do nothing.
				if ((s == VoiceRecorder.PLAY_STOPPED_STATE) || (s == VoiceRecorder.RECORD_STOPPED_STATE)) {
					mRecorder.startPlayback(mRecorder.sampleFile().getAbsolutePath());
				}
				else if (s == VoiceRecorder.PLAYING_STATE) {
					mRecorder.pausePlayback();
				}
				else if (s == VoiceRecorder.PLAY_PAUSED_STATE) {
					mRecorder.startPlayFromPause();
				}
			}
		}
	};
	
	private View.OnClickListener delete_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing hasRecord means that, once the recorder also has no sample, the send button
			// takes the text-only path.
			mRecorder.delete();
			hasRecord = false;
		}
	};
	
	private void setPersonPortrait(User user) {
		String url = user.getImage();
		if (url != null && url.length() > 0 && url.contains("http://")) {
			SetPortraitThread spt = new SetPortraitThread();
			spt.start();
		}
		else if (url != null && url.length() > 0) {
			// a non-URL image value is a local drawable resource id
			try {
				// Integer.valueOf throws NumberFormatException for text that is not a number, and
				// the catch below falls back to the default image.
				int resId = Integer.valueOf(url);
				img_person.setImageResource(resId);
			} catch (Exception e) {
				setDefaultPortrait(user);
			}
		}
		else {
			setDefaultPortrait(user);
		}
	}

	private void setDefaultPortrait(User user) {
		try {
			if (String.valueOf(user.getSex()).equalsIgnoreCase("0")) {
				img_person.setImageResource(R.drawable.default_avatar_sml);
			}
			else {
				img_person.setImageResource(R.drawable.default_avatar_sml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the main thread from SetPortraitThread's finally block, so the ImageView is
	 * touched only on the UI thread. OutOfMemoryError is caught separately because it is not an
	 * Exception.
	 */
	Runnable setPersonBmRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (personImgBm != null) {
					img_person.setImageBitmap(personImgBm);
				}
				else {
					setDefaultPortrait(user);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * Checks run in order: length, then '%', then clip length. A failed check shows a toast before
	 * the progress dialog appears.
	 */
	private View.OnClickListener sendSong_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String message = et_message.getText().toString();
			try {
				// In GBK a Chinese character takes 2 bytes and ASCII takes 1, so 30 Chinese or 60
				// Latin characters pass. Example: 31 Chinese characters are 62 bytes and are
				// rejected. If GBK is unavailable, a 30-character limit is used instead.
				if (message.getBytes("gbk").length > 60) {
					Toast.makeText(getApplicationContext(), "祝福语太长了哦", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (message.length() > 30) {
					Toast.makeText(getApplicationContext(), "祝福语太长了哦", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if (message.toString().contains("%")) {
				Toast.makeText(getApplicationContext(), "祝福语不能包含%", Toast.LENGTH_SHORT).show();
				return;
			}
			// The voice branch is taken when the recorder holds a sample with a length, or when a
			// recording was started since the last delete.
			if ((mRecorder.sampleFile() != null && mRecorder.sampleLength() != 0) || hasRecord) {
				if (sendMessageFail) {
					// audio was already uploaded, only resend the message
					pd.show();
					SendSongThread sst = new SendSongThread(url);
					sst.start();
				}
				else if (mRecorder.sampleLength() < 2) {
					Toast.makeText(getApplicationContext(), "语音不能少于两秒", Toast.LENGTH_SHORT).show();
				}
				else {
					pd.show();
					UploadAudioThread ut = new UploadAudioThread();
					ut.start();
				}
			}
			else {
				pd.show();
				// A null URL makes SendSongThread leave out all voice fields.
				SendSongThread sst = new SendSongThread(null);
				sst.start();
			}
		}
	};

	/**
	 * Uploads the clip and reports to mHandler: what 1 carries the returned URL, what 0 carries
	 * error text. On success it moves the local file into the Voice folder, named after the URL.
	 */
	class UploadAudioThread extends Thread {
		private Message msg = new Message();
		@Override
		public synchronized void run() {
			try {
				String path = mRecorder.sampleFile().getAbsolutePath();
				updateApi = iMusicApplication.getInstance().getFileUpdateApi();
				// The length is passed as seconds times 10, so a 5-second clip sends 50. Extended
				// uses the same value.
				String url = updateApi.uploadAudio(iMusicApplication.getInstance().getUserId(), path, 12, radioId, (mRecorder.sampleLength() * 10));
				if (url != null) {
					msg.what = 1;
					msg.obj = url;
					String fileName = ImageUtil.getImageName(url);
					if (fileName != null) {
						File file = new File(path);
						// The move happens only when the file exists and is writable; otherwise
						// the clip stays at its recorded path.
						if (file.exists() && file.canWrite()) {
							String targetDir = iMusicConstant.BASE_PATH + "Voice/";
							File newFile = new File(targetDir, fileName);
							file.renameTo(newFile);
						}
					}
				}
				else {
					msg.what = 0;
					msg.obj = "上传录音失败，请稍后再试";
				}
			} catch (iMusicException e) {
				msgException = e.getDesc();
				msg.what = 0;
				msg.obj = msgException;
			} catch (IOException e) {
				msgException = "网络不给力，请稍后再试!";
				msg.what = 0;
				msg.obj = msgException;
			} catch (Exception e) {
				e.printStackTrace();
				msgException = "未知错误，请稍后再试";
				msg.what = 0;
				msg.obj = msgException;
			}
			// Every path above sets what and obj, so the handler always gets a result and can
			// dismiss the dialog on failure.
			mHandler.sendMessage(msg);
		}
	}

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			LogUtil.e(getClass().getName(), "onCallStateChanged");
			// Any state other than idle stops the voice playback and pauses the music player.
			// isPlaying records that pause so updateUi can resume the player later.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				try {
					mRecorder.stopPlayback();
					try {
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
								iMusicApplication.getInstance().getPlayerEngineInterface().pause();
								isPlaying = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds a cache name under Face/. When the URL's last segment has no dot, the whole URL plus
	 * the suffix is used, with ':' and '/' removed. Otherwise the last segment plus the suffix is
	 * used. A cached file is tried first, and a download follows when it is missing or unreadable.
	 */
	class SetPortraitThread extends Thread {
		@Override
		public void run() {
			try {
				String targetDir = iMusicConstant.BASE_PATH + "Face/";
				String image = user.getImage();
				if (image.length() > 0) {
					String fileName = null;
					if (image.substring(image.lastIndexOf("/") + 1).indexOf(".") == -1) {
						fileName = image + iMusicConstant.TEMP_IMAGE_SUFFIX;
						fileName = fileName.replaceAll(":|/", "");
					}
					else {
						fileName = image.substring(image.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
					}
					File file = new File(targetDir + fileName);
					if (file.exists()) {
						personImgBm = FileUtil.getLocalAlbumImg(targetDir + fileName, 0);
						// cached file is unreadable, download it again
						if (personImgBm == null) {
							file.delete();
							boolean flag = HttpRequest.downloadFile(targetDir, fileName, image);
							if (flag) {
								personImgBm = FileUtil.getLocalAlbumImg(targetDir + fileName, 2);
							}
							else {
								try {
									// A failed download removes any partial file so the next
									// attempt does not read it as a cache hit.
									if (file.exists()) {
										file.delete();
									}
								} catch (Exception e2) {
									LogUtil.e(getClass().getName(), "", e2);
								}
							}
						}
					}
					// Reached when there was no cached file, and also after a failed redownload
					// above, which then gets one more try.
					if (personImgBm == null) {
						boolean flag = HttpRequest.downloadFile(targetDir, fileName, image);
						if (flag) {
							personImgBm = FileUtil.getLocalAlbumImg(targetDir + fileName, 2);
						}
						else {
							try {
								if (file.exists()) {
									file.delete();
								}
							} catch (Exception e2) {
								LogUtil.e(getClass().getName(), "", e2);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure leaves the bitmap null, so setPersonBmRunnable shows the default
				// portrait.
				personImgBm = null;
				LogUtil.e(getClass().getName(), "", e);
			} finally {
				mHandler.post(setPersonBmRunnable);
			}
		}
	}

	/**
	 * Sends the song message; a null url means text only. Extended joins these fields with "_~-":
	 * track id, title, creator, greeting, sender id, nickname, radioId, and, with a clip, length
	 * times 10 and the clip URL. Text fields are URL-encoded one by one so they can be placed in
	 * the form body.
	 */
	class SendSongThread extends Thread {
		private String url;
		public SendSongThread(String url) {
			this.url = url;
		}
		@Override
		public void run() {
			try {
				String nickName = iMusicApplication.getInstance().getNickName();
				// A missing nickname becomes a fixed prefix followed by the user id.
				if(nickName == null || nickName.length() == 0){
					nickName = "用户" + iMusicApplication.getInstance().getUserId();
				}
				StringBuffer sb = new StringBuffer();
				sb.append(item.getTrackId());
				sb.append("_~-");
				// The one-argument URLEncoder.encode uses the platform default charset.
				sb.append(URLEncoder.encode(item.getTitle()));
				sb.append("_~-");
				sb.append(URLEncoder.encode(item.getCreator()));
				sb.append("_~-");
				sb.append(URLEncoder.encode(et_message.getText().toString()));
				sb.append("_~-");
				sb.append(iMusicApplication.getInstance().getUserId());
				sb.append("_~-");
				sb.append(URLEncoder.encode(nickName));
				sb.append("_~-");
				sb.append(radioId);
				if (url != null) {
					sb.append("_~-");
					sb.append(mRecorder.sampleLength() * 10);
					sb.append("_~-");
					sb.append(URLEncoder.encode(url));
				}
				// The readable notice uses the raw title and creator; it is encoded once as it
				// goes into content.
				String sendMessage = nickName + "送了一首" + item.getCreator() + "的《" + item.getTitle() + "》给您";
				// Stays 0 when no target user was passed in, as in the group message types.
				int toUserId = 0;
				if (user != null) {
					toUserId = user.getUserId();
				}
				String content = "FromUserId=" + iMusicApplication.getInstance().getUserId() + "&ToUserId=" + toUserId + "&Content=" + URLEncoder.encode(sendMessage) + "&MsgType=" + msgType
						+ "&Extended=" + sb.toString();
				if (url != null) {
					// VoiceLen is in plain seconds, while Extended holds tenths. A 3-second clip
					// sends VoiceLen=3 and 30 in Extended.
					content += "&VoiceUrl=" + url + "&VoiceLen=" + mRecorder.sampleLength();
				}
				// Cleared before the call so text from an earlier failure is not shown after a
				// call that simply returns false.
				errorMsg = "";
				isSucceed = iMusicApplication.getInstance().getUserApi().sendMessage(content);
			} catch (iMusicException e) {
				errorMsg = e.getDesc();
			} catch (IOException e) {
				errorMsg = "你的网络不给力，请稍后再试！";
			} catch (Exception e) {
				errorMsg = "未知错误";
			} finally {
				// Posted from finally, so the dialog is dismissed even when building or sending
				// the message throws.
				mHandler.post(mSendFinish);
			}
		}
	}

	/**
	 * Created as a field on the main thread, so its messages and posted runnables run there. Case
	 * 1 stores the URL in the activity for a later resend and leaves the dialog open until
	 * mSendFinish.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						pd.dismiss();
						String desc = (String) msg.obj;
						Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						url = (String) msg.obj;
						SendSongThread sst = new SendSongThread(url);
						sst.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * On success it shows a toast, counts the send against privilege and closes the screen. A
	 * failure with text marks sendMessageFail so the next press only resends the message.
	 */
	public Runnable mSendFinish = new Runnable() {
		public void run() {
			try {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (isSucceed) {
					Toast.makeText(getApplicationContext(), "点歌完成", Toast.LENGTH_SHORT).show();
					if (privilege != null) {
						recordSendTime(privilege.getSendCount(), privilege.getType(), privilege.getLimitCount());
					}
					finish();
				}
				else {
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(getApplicationContext(), "点歌失败:" + errorMsg, Toast.LENGTH_SHORT).show();
						sendMessageFail = true;
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private void startRecord() {
		try {
			mRecorder.startRecording(1, ".aac", SendSongActivity.this);
			// The popup is shown only when startRecording did not throw.
			showRecordViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showRecordViews() {
		try {
			// Placed from the window's top-left corner: xOffset from the left and 20 px down.
			popMenu.showAtLocation(img_record, Gravity.LEFT | Gravity.TOP, xOffset, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStateChanged(int state) {
		updateUi();
	}

	/**
	 * Maps recorder error codes to toast text; the internal and in-call errors share one string.
	 */
	@Override
	public void onError(int error) {
		Resources res = getResources();
		String message = null;

		// Other codes show nothing.
		switch (error) {
			case VoiceRecorder.SDCARD_ACCESS_ERROR:
				message = res.getString(R.string.error_sdcard_access);
				break;
			case VoiceRecorder.INTERNAL_ERROR:
			case VoiceRecorder.IN_CALL_RECORD_ERROR:
				message = res.getString(R.string.error_app_internal);
				break;
			case VoiceRecorder.UNKNOWN_ERROR:
				message = "未知错误";
				break;
		}
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * -1 is handled like idle. Recording and playing pause the music player and set isPlaying. The
	 * idle, stopped and paused states resume the player only when isPlaying is set and the
	 * player's position is past 0.
	 */
	private void updateUi() {
		switch (mRecorder.state()) {
			case -1:
			case VoiceRecorder.IDLE_STATE:
				try {
					img_record.setVisibility(View.VISIBLE);
					img_delete.setVisibility(View.GONE);
					rl_voice.setVisibility(View.GONE);
					img_listen.setImageResource(R.drawable.voice_play);
					if (popMenu != null && popMenu.isShowing()) {
						popMenu.dismiss();
					}
					try {
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							if (iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0) {
								if (isPlaying) {
									iMusicApplication.getInstance().getPlayerEngineInterface().play();
									isPlaying = false;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VoiceRecorder.RECORDING_STATE:
				// Starts the volume loop, which keeps rescheduling itself while recording
				// continues.
				updateVolumeView();
				try {
					if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
						if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
							iMusicApplication.getInstance().getPlayerEngineInterface().pause();
							isPlaying = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VoiceRecorder.PLAYING_STATE:
				try {
					img_listen.setImageResource(R.drawable.voice_pause);
					// Starts the playback-time loop, which also registers the call-state listener.
					updatePlayView();
					try {
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							if (iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
								iMusicApplication.getInstance().getPlayerEngineInterface().pause();
								isPlaying = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VoiceRecorder.RECORD_STOPPED_STATE:
			case VoiceRecorder.PLAY_STOPPED_STATE:
				try {
					if (popMenu != null && popMenu.isShowing()) {
						popMenu.dismiss();
					}
					img_record.setVisibility(View.GONE);
					img_delete.setVisibility(View.VISIBLE);
					rl_voice.setVisibility(View.VISIBLE);
					img_listen.setImageResource(R.drawable.voice_play);
					// After a stop the label starts at zero, for example 0"/7" for a 7-second
					// clip.
					tv_voicetime.setText("0\"/" + mRecorder.sampleLength() + "\"");
					tv_voicetime.setVisibility(View.VISIBLE);
					try {
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							if (iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0) {
								if (isPlaying) {
									iMusicApplication.getInstance().getPlayerEngineInterface().play();
									isPlaying = false;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VoiceRecorder.PLAY_PAUSED_STATE:
				try {
					if (popMenu != null && popMenu.isShowing()) {
						popMenu.dismiss();
					}
					img_record.setVisibility(View.GONE);
					img_delete.setVisibility(View.VISIBLE);
					rl_voice.setVisibility(View.VISIBLE);
					img_listen.setImageResource(R.drawable.voice_play);
					tv_voicetime.setText(mRecorder.getCurrentTime() + "\"/" + mRecorder.sampleLength() + "\"");
					try {
						if (iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							if (iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0) {
								if (isPlaying) {
									iMusicApplication.getInstance().getPlayerEngineInterface().play();
									isPlaying = false;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	Runnable mUpdateVolumeTimer = new Runnable() {
		public void run() {
			updateVolumeView();
		}
	};

	/**
	 * Counts down from VOICELIMIT. Example: 14 seconds recorded leaves 6. At 0 it stops recording,
	 * and the state change then reaches updateUi.
	 */
	private void updateVolumeView() {
		try {
			boolean ongoing = mRecorder.state() == VoiceRecorder.RECORDING_STATE;
			// When not recording, the finished sample length is used instead of the live progress.
			long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
			long millSeconds = VOICELIMIT - time;
			if (millSeconds > 0) {
				tv_counter.setText("余" + millSeconds + "秒");
				// map amplitude (0..32767) onto the volume image levels
				int voice = 6 * mRecorder.getMaxAmplitude() / 32768;
				img_volume.setBackgroundResource(iMusicConstant.VOLUME[voice]);
				if (ongoing) {
					// The timer reschedules itself every 250 ms only while recording, so the loop
					// ends by itself when recording stops.
					mHandler.postDelayed(mUpdateVolumeTimer, 250);
				}
			} else {
				mRecorder.stopRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Runnable mUpdatePlayTimer = new Runnable() {
		public void run() {
			updatePlayView();
		}
	};

	/**
	 * Shows elapsed/total seconds, for example 3"/7". It registers the call-state listener so a
	 * call stops the playback.
	 */
	private void updatePlayView() {
		try {
			boolean ongoing = mRecorder.state() == VoiceRecorder.PLAYING_STATE;
			long time = mRecorder.getCurrentTime();
			tv_voicetime.setText(time + "\"/" + mRecorder.sampleLength() + "\"");
			tv_voicetime.setVisibility(View.VISIBLE);
			try {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ongoing) {
				// Playback time refreshes every 1000 ms only while playing.
				mHandler.postDelayed(mUpdatePlayTimer, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the counter: once sendCount reaches limitCount it restarts at 1. Example with limit 3:
	 * 2 becomes 3, then 3 becomes 1. The record is saved with the current time.
	 */
	public void recordSendTime(int sendCount, int type, int limitCount) {
		Privilege p = new Privilege();
		long currentTime = System.currentTimeMillis();
		p.setSendTime(currentTime);
		if (sendCount >= limitCount) {
			sendCount = 0;
		}
		sendCount++;
		p.setSendCount(sendCount);
		p.setType(type);
		p.setLimitCount(limitCount);
		iMusicApplication.getInstance().getDatabaseInterface().updatePrivilege(p);
	}

	/**
	 * Unregisters the call listener and stops recording and playback, each step guarded on its
	 * own. It then removes both timers so no queued runnable touches views after the screen is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		try {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mRecorder.stopRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mRecorder.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.removeCallbacks(mUpdateVolumeTimer);
		mHandler.removeCallbacks(mUpdatePlayTimer);
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
