/*
 * Edits one private channel's name, description, public flag and spoken voice intro, reading and
 * writing the shared temporary RadioInfo held by the application singleton. onCreate fills the
 * form from that object, wires the touch and click handlers, and starts a worker thread that loads
 * the channel playlist. Recording and playback go through VoiceRecorder, while downloads, uploads
 * and playlist loading run on threads that report back to the UI thread through mHandler posts or
 * numbered messages. Saving copies the edits back into the shared RadioInfo and opens the publish
 * preview screen, and the app's music player is paused while a voice clip is recorded or played.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.api.IFileUpdateApi;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.component.VoiceRecorder;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.RecordVoiceTask;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 展示单个私人频道页面
 * */	
public class NewEditChannelDetailActivity extends BaseActivity implements VoiceRecorder.OnStateChangedListener{
	/**
	 * Holds this activity as the Context that inner listeners and runnables use for intents,
	 * toasts and the adapter.
	 */
	private Activity mActivity;
	/**
	 * Parsed from the string extra "radioId" in onCreate and stays 0 if the extra is missing or
	 * not numeric; it is passed on as a string to the next screens.
	 */
	private int radioId = 0;
	/**
	 * Parsed from a constant in onCreate and stays 0 if that constant is not numeric; playlist
	 * rows are built only when radioId equals this value.
	 */
	private int newEditChannelRadioId;
	private IFileUpdateApi updateApi;
	private ShareDialogAdapter selectedMusicListAdapter;
	/**
	 * Row data for the track list adapter; each map's keys match the key array given to
	 * ShareDialogAdapter in setAdapterRunnable.
	 */
	private ArrayList<HashMap<String, Object>> selectedMusicData = new ArrayList<HashMap<String, Object>>();
	private EditText et_channelname, et_channeldesc;
	private CheckBox ch_permiss;
	private Button btn_channelimage,btn_toback;
	/**
	 * isChanged is set by any edit and decides whether the back key asks to save and whether
	 * saveEditContent marks the edit channel as changed; isFromRadioDetail picks where doBack
	 * goes.
	 */
	private boolean isChanged = false, isFromRadioDetail = false;
	private RelativeLayout ll_voice;
	private TextView tv_voicetime, tv_counter;
	private ImageView img_record, img_delete, img_listen, img_volume;
	private LinearLayout layout_voice_hint;
	private ProgressDialog pd;
	private PopupWindow popMenu;
	private View view;
	private LayoutInflater inflater;
	/**
	 * voiceLimit is reread from the application on each record press and is used by
	 * updateVolumeView as the remaining-seconds budget; time is reset whenever the record popup
	 * opens.
	 */
	private int time = 0, voiceLimit = 0;
	private boolean isNewRecord = false;
	private VoiceRecorder mRecorder;
	private RecordVoiceTask task;
	/**
	 * Horizontal offset that centres the recording hint popup, computed once in onCreate.
	 */
	private int xOffset = 0;
	private CountDownTimer recordTimer;
	private CountDownTimer playTimer;
	private TelephonyManager mTelephonyManager;
    /**
     * Registered by updatePlayView while a clip plays and removed in onDestroy; any call state
     * other than idle stops voice playback and pauses the app player.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	LogUtil.e(getClass().getName(), "onCallStateChanged");
	        if (state != TelephonyManager.CALL_STATE_IDLE) {
	        	try {
					mRecorder.stopPlayback();
					// A separate try lets a failure in the app player still be logged after
					// playback has already been stopped.
					try {
				  		if(iMusicApplication.getInstance().getPlayerEngineInterface() != null){
							iMusicApplication.getInstance().getPlayerEngineInterface().pause();
							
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

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.new_editchanneldetail);
		mActivity = this;
		// The recorder is created before any listener is set, so the touch and click handlers
		// never see it null.
		mRecorder = new VoiceRecorder();
		mRecorder.setOnStateChangedListener(this);
		iMusicApplication.getInstance().reportUserAction("StartActivity", this.getClass().getName(), this.getClass().getName());
		try{
			// If the constant is not a number the exception is only logged, and
			// newEditChannelRadioId stays 0.
			newEditChannelRadioId = Integer.valueOf(iMusicConstant.NEWEDITCHANNEL_RADIOID);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}

		Intent intent = getIntent();
		et_channelname = (EditText)findViewById(R.id.et_channelname);		
		et_channeldesc = (EditText)findViewById(R.id.et_channeldesc);
		btn_channelimage = (Button)findViewById(R.id.btn_channelimage);
		btn_toback = (Button)findViewById(R.id.btn_toback);
		ch_permiss = (CheckBox)findViewById(R.id.cb_permiss);
		ll_voice = (RelativeLayout)findViewById(R.id.ll_voice);
		tv_voicetime = (TextView)findViewById(R.id.tv_voicetime);
		img_record = (ImageView)findViewById(R.id.img_record);
		img_delete = (ImageView)findViewById(R.id.img_delete);
		img_listen = (ImageView)findViewById(R.id.img_listen);
		inflater = LayoutInflater.from(this);
		// The hint view is inflated once and reused by the popup each time recording starts.
		view = inflater.inflate(R.layout.voice_record_hint, null);
		img_volume = (ImageView) view.findViewById(R.id.voice_rcd_hint_anim);
		tv_counter = (TextView) view.findViewById(R.id.tv_counter);
		layout_voice_hint = (LinearLayout)view.findViewById(R.id.voice_rcd_hint_layout);

		popMenu = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Centres the popup from the hint layout's declared width; for example, a screen 480 wide
		// and a hint 300 wide give xOffset = (480 - 300) / 2 = 90.
		ViewGroup.LayoutParams params = layout_voice_hint.getLayoutParams();
		int width = params.width;
		int screenWidth = iMusicApplication.getInstance().getDisplayWidth();
		if(width < screenWidth){
			xOffset = (screenWidth - width)/2;
		}

		// Every message handled by mHandler dismisses this dialog first.
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
		pd.setMessage("正在上传中...");
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	
		//获取该频道原来的描述信息
		et_channeldesc.setText(iMusicApplication.getInstance().getTempRadioInfo().getInfo());
		
		//获取该频道原来权限
		if(9 == iMusicApplication.getInstance().getTempRadioInfo().getPermission() ){
			ch_permiss.setChecked(true);
		}else{
			ch_permiss.setChecked(false);
		}

		ch_permiss.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				isChanged = true;
			}
		});
		
		//设置相应频道数据
		RadioInfo tempInfo = iMusicApplication.getInstance().getTempRadioInfo();
		try{
			// When the stored title is empty, the first track's title is used instead; any
			// exception in this block skips the remaining steps, leaving preChannelName and
			// preChannelDesc null.
			if(tempInfo.getTitle() != null && tempInfo.getTitle().length() > 0) {
				et_channelname.setText(tempInfo.getTitle());
			} else {
				if(iMusicApplication.getInstance().getTempRadioInfo().getPlayList() != null) {
					String str = iMusicApplication.getInstance().getTempRadioInfo().getPlayList().getTrack(0).getTitle();
					et_channelname.setText(str);
				}
			}

			if(tempInfo.getInfo() != null && tempInfo.getInfo().length() > 0) {
				et_channeldesc.setText(tempInfo.getInfo());
			}
			
			// An existing voice clip is shown only when it has both a URL and a positive length;
			// the stored length is ten times the seconds (see UploadAudioThread), so 120 shows as
			// 0"/12".
			if((tempInfo.getVoiceUrl() != null && tempInfo.getVoiceUrl().length() > 0)
					&&tempInfo.getVoiceLen() > 0){
				ll_voice.setVisibility(View.VISIBLE);
				img_record.setVisibility(View.GONE);
				img_delete.setVisibility(View.VISIBLE);
				tv_voicetime.setText("0\"/" + (tempInfo.getVoiceLen() / 10) + "\"");
			}
			
			//读取原始数据是否有改变
			preChannelName = tempInfo.getTitle();
			preChannelDesc = tempInfo.getInfo();
		}catch (Exception e) {
			e.printStackTrace();
		}

		btn_channelimage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEditContent();		
			}
		});
		
		btn_toback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});

		// Press and hold records: ACTION_DOWN starts and ACTION_UP stops, and returning true is
		// needed so the view keeps receiving the matching ACTION_UP.
		img_record.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					isChanged = true;
					startRecord();
					// The flag is set even when startRecord refuses for lack of permission.
					isNewRecord = true;
					break;
				case MotionEvent.ACTION_UP:
					try {
						mRecorder.stopRecording();
					}catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				return true;
			}
		});

		img_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isChanged = true;
				mRecorder.delete();
				isNewRecord = false;
			}
		});
		
		img_listen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A local sample takes priority, and taps cycle start, pause and resume by
				// recorder state; otherwise the channel's server clip is played from the local
				// voice cache or downloaded first.
				if(mRecorder.sampleFile() != null){
					int state = mRecorder.state();
					// Any other state ignores the tap.
					if(state == VoiceRecorder.PLAY_STOPPED_STATE || state == VoiceRecorder.RECORD_STOPPED_STATE){
						mRecorder.startPlayback(mRecorder.sampleFile().getAbsolutePath());
					} else if(state == VoiceRecorder.PLAYING_STATE){
						//播放中按下则暂停
						mRecorder.pausePlayback();
					} else if(state == VoiceRecorder.PLAY_PAUSED_STATE){
						//暂停时按下则继续播放
						mRecorder.startPlayFromPause();
					}

				} else{
					String url = iMusicApplication.getInstance().getTempRadioInfo().getVoiceUrl();
					if(url == null || url.equals("")){//url为空则不存在
						Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
					} else {
						// The cache file name comes from the URL through ImageUtil.getImageName,
						// the same way UploadAudioThread names the moved recording, so uploaded
						// clips are found here without a download.
						String fileName = ImageUtil.getImageName(url);
						String dir = iMusicConstant.BASE_PATH + "Voice/";
						File f = new File(dir, fileName);			
						if(f.exists()){
							mRecorder.startPlayback(f.getAbsolutePath());
						} else {
							// Playback of the downloaded file starts later, when mHandler receives
							// message 3 with its path.
							DownloadThread dt = new DownloadThread(dir, fileName, url);
							dt.start();
						}
					}
					
				}
			}
		});

		try{
			// If parsing throws, radioId stays 0 and isFromRadioDetail keeps its false default,
			// because its assignment is skipped.
			radioId = Integer.parseInt(intent.getStringExtra("radioId"));
			isFromRadioDetail = intent.getBooleanExtra("isFromRadioDetail", false);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after radioId is parsed, because the worker thread queries the server with it.
		initPlayList();
		if(!ScreenManager.getActivities().contains(this)){
			ScreenManager.getActivities().add(this);
		}
	}

	/**
	 * 把现有的信息暂存
	 * */
	public void saveEditContent(){
		// Name and description are capped at 30 and 80 units by StringUtils.getStrLen; the toast
		// text says a Chinese character counts as two units. Over either limit, nothing is saved
		// and the screen stays open.
		int channelNameLength = StringUtils.getStrLen(et_channelname.getText().toString());
		int channelDescLength = StringUtils.getStrLen(et_channeldesc.getText().toString());
		if(channelNameLength > 30){
			Toast.makeText(mActivity, "频道名称请不要超过15个汉字或30个字符", Toast.LENGTH_LONG).show();
		} else if(channelDescLength > 80){
			Toast.makeText(mActivity, "频道介绍请不要超过40个汉字或80个字符", Toast.LENGTH_LONG).show();
		} else{
			// The edits go into the shared temporary RadioInfo, which the preview screen reads.
			iMusicApplication.getInstance().getTempRadioInfo().setTitle(et_channelname.getText().toString());
			iMusicApplication.getInstance().getTempRadioInfo().setInfo(et_channeldesc.getText().toString());
	        // Even without checkbox or voice edits, any text differing from the baseline marks the
	        // channel as changed.
	        if(!et_channelname.getText().toString().equals(preChannelName) ||
	        		!et_channeldesc.getText().toString().equals(preChannelDesc)){
				isChanged = true;
			}
			if(ch_permiss.isChecked()){
				iMusicApplication.getInstance().getTempRadioInfo().setPermission(9);
			} else{
				iMusicApplication.getInstance().getTempRadioInfo().setPermission(0);
			}
			Intent intent = new Intent(mActivity, NewEditChannelPublishPreviewActivity.class);
			intent.putExtra("radioId", radioId + "");
			startActivity(intent);
			overridePendingTransition(0, 0);
			// finish() does not end this method, so the changed flag is still pushed to the
			// application afterwards.
			finish();
			if(isChanged)
				iMusicApplication.getInstance().setEditChannelChanged(true);
		}
	}
	
	/**
	 * Leaves without saving the form: it simply closes when opened from the radio detail, and
	 * otherwise returns to the preview screen with the same radioId.
	 */
	private void doBack(){
		if(isFromRadioDetail){
			overridePendingTransition(0, 0);
			finish();
		} else{
			Intent intent = new Intent(mActivity, NewEditChannelPublishPreviewActivity.class);
			intent.putExtra("radioId", radioId + "");
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	private String preChannelName;
	private String preChannelDesc;
	/**
	 * 开始录音
	 * */
	private void startRecord(){
		try {
			// voiceLimit is read on each press, so a value of zero or less shows a no-permission
			// toast and nothing is recorded.
			voiceLimit = iMusicApplication.getInstance().getVoiceLimit();
			if(voiceLimit <= 0){
				Toast.makeText(getApplicationContext(), "亲，您目前没有录音权限，赶紧去增加您的等级吧", Toast.LENGTH_SHORT).show();
			} else{
				// Records AMR narrowband into a ".amr" file, with this activity as the recorder's
				// context.
				mRecorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, ".amr", this);
				
				showRecordViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 展示语音相关view
	 * */
    private void showRecordViews(){
    	try {
			// Resets the counter, shows the hint popup at the top left with the centring offset
			// and a top offset of 50, then pauses the app's music player.
			time = 0;
			popMenu.showAtLocation(img_record, Gravity.TOP|Gravity.LEFT, xOffset, 50);
			try {
	    		if(iMusicApplication.getInstance().getPlayerEngineInterface() != null){
					iMusicApplication.getInstance().getPlayerEngineInterface().pause();
				}
     		} catch (Exception e) {
     			e.printStackTrace();
     		} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
  //截获手机返回按钮 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// isChanged is recomputed from the text fields on every key press before the back key is
    	// handled.
    	if(!et_channelname.getText().toString().equals(preChannelName) ||
    			!et_channeldesc.getText().toString().equals(preChannelDesc)){
    		isChanged = true;
    	}
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isChanged) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("操作提示").setMessage("是否保存已做的修改？");
        	builder.setIcon(android.R.drawable.ic_dialog_info);
        	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isChanged = true;
					saveEditContent();
				}
			});
        	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NewEditChannelDetailActivity.this.finish();
					NewEditChannelDetailActivity.this.overridePendingTransition(0, 0);
				}
			});
        	// The save prompt's positive button runs saveEditContent, which may still refuse
        	// over-long text; the negative button closes without saving.
        	builder.show();
            
            // Not passing the back key on to super keeps the activity open while the dialog
            // decides.
            return false; 
        } else { 
            return super.onKeyDown(keyCode, event); 
        } 
    } 
    
    /**
     * Shared between worker threads and the UI-thread runnables that show it.
     */
    private String msgException = "";
	private ArrayList<PlayListItem> playlist = new ArrayList<PlayListItem>();
	/**
	 * Built as a field, so it is tied to the thread that creates the activity and handles messages
	 * there. Codes: 1 means the upload succeeded and opens the preview, 0 is an upload failure
	 * toast, 3 plays a downloaded file path, and 4 is a download failure toast.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
			switch (msg.what) {
			case 1://成功
				Intent intent =  new Intent(mActivity, NewEditChannelPublishPreviewActivity.class);
				intent.putExtra("radioId", radioId + "");
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				break;
			case 0:
				try{
					String desc = (String) msg.obj;
					Toast.makeText(getApplicationContext(), desc,
							Toast.LENGTH_SHORT).show();
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try{
					String path = (String) msg.obj;
					mRecorder.startPlayback(path);
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try{
					String desc = (String) msg.obj;
					Toast.makeText(getApplicationContext(), desc,
							Toast.LENGTH_SHORT).show();
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on the UI thread after initPlayList fetches from the server. Rows are rebuilt only for
	 * a non-empty list when radioId matches the constant, numbered from one (the third track shows
	 * "3."), and a new adapter is always created.
	 */
	public Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {

			if (playlist != null && playlist.size() > 0 &&(radioId==newEditChannelRadioId)) {
				selectedMusicData.clear();
				int index = 0;
				for (PlayListItem playListItem : playlist) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvTrackNum", "" + (index + 1) + ".");
					map.put("tvTrackTitle", playListItem.getTitle());
					map.put("tvSingerName", playListItem.getCreator());
					map.put("ibDeleteMusic", new OnDeleteMusicListener(index));
					map.put("ibToSearchAddMusic", new toMusicPickListener(index));

					selectedMusicData.add(map);
					index++;
				}
			}
		
			selectedMusicListAdapter = new ShareDialogAdapter(mActivity,
						selectedMusicData,
						R.layout.editchannel_list_item_quick, new String[] {
								"tvTrackNum", "tvTrackTitle", "tvSingerName",
								"ibDeleteMusic", "ibToSearchAddMusic" }, new int[] {
								R.id.tvTrackNum, R.id.tvTrackTitle,
								R.id.tvSingerName, R.id.ibDeleteMusic,
								R.id.ibToSearchAddMusic },
								R.layout.editchannel_list_item_quick
								); 
		
		}
		};
		
		/**
		 * Shows a toast only when a worker thread has stored a non-empty error message.
		 */
		private Runnable failedRunnable = new Runnable(){
			@Override
			public void run() {
				if(msgException.length() > 0){
					Toast.makeText(NewEditChannelDetailActivity.this, "失败:" + msgException, Toast.LENGTH_SHORT).show();
				}
			}		
		};
		
		public void initPlayList() {
			Thread t = new Thread() {
				@Override
				public void run() {
					// Uses the application's edit playlist when present; only a null list triggers
					// a server query, and the playlist field is written here on the worker thread.
					playlist= iMusicApplication.getInstance().getEditChannelPlayList();
					if (playlist == null) {
						try {
							// Queries the channel for the current user; the three numeric
							// arguments are passed through as they stand.
							RadioInfo info =  iMusicApplication.getInstance()
									.getPersonalRadioApi()
									.queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId, 0, 1, 50);
								playlist = info.getPlayList().getItems();
							mHandler.post(setAdapterRunnable);
						}catch (iMusicException e) {
							// An iMusicException shows its own text and an IOException shows a
							// fixed network message; any other exception is only logged, and no
							// toast appears.
							msgException = e.getDesc();
							mHandler.post(failedRunnable);
						} catch(IOException e)
						{
							msgException = "你的网络不给力，请稍后再试!";
							mHandler.post(failedRunnable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			t.start();
		}

		private int itemHeight;
		/**
		 * Reads the fixed height declared in the header layout's parameters into itemHeight,
		 * without measuring a view.
		 */
		private void getItemHeight() {// 获取Item Layout的高度
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup randomPlay = (ViewGroup) inflater.inflate(
					R.layout.randomplayheader, null);
			LinearLayout ll = (LinearLayout) randomPlay.findViewById(R.id.ll_play);
			LayoutParams layoutParams = ll.getLayoutParams();
			itemHeight = layoutParams.height;

		}

		private void toSearchAddMusic() {
			// Unlike saveEditContent, only non-empty fields are copied and no length limit
			// applies, and this activity is not finished, so the user returns here after picking
			// music.
			if(et_channelname.getText().toString().length() > 0){
				iMusicApplication.getInstance().getTempRadioInfo().setTitle(et_channelname.getText().toString());
			}
			if(et_channeldesc.getText().toString().length() > 0){
				iMusicApplication.getInstance().getTempRadioInfo().setInfo(et_channeldesc.getText().toString());
			}
			if(ch_permiss.isChecked()){
				iMusicApplication.getInstance().getTempRadioInfo().setPermission(9);
			} else{
				iMusicApplication.getInstance().getTempRadioInfo().setPermission(0);
			}
			Intent intent = new Intent(mActivity, NewEditChannelPickMusicActivity.class);
			intent.putExtra("radioId", radioId + "");
			startActivity(intent);
		}
		
		// 为编辑私人电台列表项的删除按钮设置监听器
		class OnDeleteMusicListener implements OnClickListener {
			/**
			 * Index of the row at the time its rows were built; rebuilding the rows after a delete
			 * replaces these listeners with new indices.
			 */
			private int pos;

			public OnDeleteMusicListener(int position) {
				this.pos = position;
			}

			@Override
			public void onClick(View v) {
				try {
					// Removes the track from the application's list, then rebuilds every row so
					// numbers and captured indices shift; deleting index 1 of three leaves rows
					// numbered "1." and "2." with indices 0 and 1.
					iMusicApplication.getInstance().removeFromEditChannelPlayList(pos);
					
					ArrayList<PlayListItem> tempplaylist = iMusicApplication.getInstance().getEditChannelPlayList();
					if (tempplaylist != null &&(radioId==newEditChannelRadioId)) {
						selectedMusicData.clear();
						int index = 0;
						for (PlayListItem playListItem : tempplaylist) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("tvTrackNum", "" + (index + 1) + ".");
							map.put("tvTrackTitle", playListItem.getTitle());
							map.put("tvSingerName", playListItem.getCreator());
							map.put("ibDeleteMusic", new OnDeleteMusicListener(index));
							map.put("ibToSearchAddMusic", new toMusicPickListener(index));
							selectedMusicData.add(map);
							index++;
						}
					}
					// Needs the adapter created by setAdapterRunnable; if it is missing, the
					// exception is caught and only logged.
					selectedMusicListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// 为编辑私人电台列表项的搜索按钮设置监听器
		class toMusicPickListener implements OnClickListener {
			private int pos;
			

			public toMusicPickListener(int position) {
				this.pos = position;
			}

			@Override
			public void onClick(View v) {
				try {			
					// Every row opens the same music pick screen, whatever its position.
					toSearchAddMusic();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Uploads the current sample for this channel, moves the local file into the voice cache
		 * under the server's file name, and stores the URL and length in the temporary RadioInfo.
		 * It then sends message 1, or message 0 with an error text.
		 */
		class UploadAudioThread extends Thread{
			//语音文件上传和成功后添加缓存
			private Message msg;
			public UploadAudioThread(){
				// A single Message is made per thread instance and sent once at the end of run.
				msg = new Message();
			}
			
			@Override
			public synchronized void run() {
				try {
					String filePath = mRecorder.sampleFile().getAbsolutePath();
					updateApi = iMusicApplication.getInstance()
							.getFileUpdateApi();
					// Sends the user id, the sample path, radioId and the sample length with the
					// other arguments as they stand; a null result counts as failure.
					String result = updateApi.uploadAudio(iMusicApplication
							.getInstance().getUserId(), filePath, 10,
							radioId, mRecorder.sampleLength());
					if (result != null) {
						msg.what = 1;
						msg.obj = result;
						//语音文件添加到缓存
						String imageName = ImageUtil.getImageName(result);
						Log.i("iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiimageName", imageName);
						if (imageName != null) {
							// 缓存文件名不为null的话，在本地保存一份文件原始数据

							File file = new File(filePath);
					         // Moving the recording makes the cache lookup in the listen handler
					         // find it under the same name later; the File object still holds the
					         // old path afterwards.
					         if (file.exists() && file.canWrite()){  
					             String dir = iMusicConstant.BASE_PATH + "Voice/";
					             File newfile = new File(dir, imageName);
					             Log.i("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnewfile", newfile.getAbsolutePath());
					             file.renameTo(newfile);  
					             Log.i("ffffffffffffffffffffffffffffffffffilename", file.getAbsolutePath());
					         }  
						}
						if (iMusicApplication.getInstance().getTempRadioInfo() != null) {
							iMusicApplication.getInstance()
									.getTempRadioInfo().setVoiceUrl(result);
							Log.i("rrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrresult", result);
							// The length is stored times ten, so a 12 second clip is saved as 120,
							// and onCreate divides it back to 12.
							iMusicApplication.getInstance().getTempRadioInfo().setVoiceLen(mRecorder.sampleLength()*10);
						}
					} else {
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
				}catch (Exception e) {
					e.printStackTrace();
					msgException = "未知错误，请稍后再试";
					msg.what = 0;
					msg.obj = msgException;
				}
				// Exactly one message is sent whatever the outcome, so the handler always
				// dismisses the progress dialog.
				mHandler.sendMessage(msg);
			}
		}

		@Override
		protected void onDestroy() {
			// Each cleanup step has its own try, so a failing recorder call never skips the others
			// or super.onDestroy.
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
			try {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onDestroy();
		}

		@Override
		public void onStateChanged(int state) {
		}

		@Override
		public void onError(int error) {
			// Any other code shows nothing.
			Resources res = getResources();
			String message = null;
			// Internal and in-call errors share one message, and codes not listed leave the
			// message null, so no toast is shown.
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
		 * Maps recorder states to the UI: idle shows the record button, and a stopped recording or
		 * playback shows the finished sample. The app player is resumed only if its
		 * position is above 0, meaning something had been playing before.
		 */
		private void updateUi() {
			int state = mRecorder.state();
			switch (state) {
				case VoiceRecorder.IDLE_STATE:
					try {
						img_record.setVisibility(View.VISIBLE);
						img_delete.setVisibility(View.GONE);
						ll_voice.setVisibility(View.GONE);
						img_listen.setImageResource(R.drawable.voice_play);
						if(popMenu != null && popMenu.isShowing()){
							popMenu.dismiss();
						}
						try {
								// The app player is resumed only if its position is above 0.
								if(iMusicApplication.getInstance().getPlayerEngineInterface() != null 
									&& iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0){
									iMusicApplication.getInstance().getPlayerEngineInterface().play();
								}
		 				} catch (Exception e) {
		 					e.printStackTrace();
		 				} 
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case VoiceRecorder.RECORDING_STATE:
					updateVolumeView();
					try {
						if(iMusicApplication.getInstance().getPlayerEngineInterface() != null) {
							iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				case VoiceRecorder.PLAYING_STATE:
					try {
						img_listen.setImageResource(R.drawable.voice_pause);
						updatePlayView();
						try {
							if(iMusicApplication.getInstance().getPlayerEngineInterface() != null ) {
								iMusicApplication.getInstance().getPlayerEngineInterface().pause();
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
						if(popMenu != null && popMenu.isShowing()){
							popMenu.dismiss();
						}
						
						img_record.setVisibility(View.GONE);
						img_delete.setVisibility(View.VISIBLE);
						ll_voice.setVisibility(View.VISIBLE);
						img_listen.setImageResource(R.drawable.voice_play);
						// A stopped clip shows its full length on both sides, for example 12"/12".
						tv_voicetime.setText(mRecorder.sampleLength() + "\"" + "/" + mRecorder.sampleLength() + "\"");
						try {
							if(iMusicApplication.getInstance().getPlayerEngineInterface() != null
								&& iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0){
								iMusicApplication.getInstance().getPlayerEngineInterface().play();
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
						if(popMenu != null && popMenu.isShowing()){
							popMenu.dismiss();
						}
						img_record.setVisibility(View.GONE);
						img_delete.setVisibility(View.VISIBLE);
						ll_voice.setVisibility(View.VISIBLE);
						img_listen.setImageResource(R.drawable.voice_play);
						Log.i("ppppppppppppppppppppppppppppppppppprogress", mRecorder.getCurrentTime() + "");
						// A paused clip shows the elapsed time over the total, for example 5"/12".
						tv_voicetime.setText(mRecorder.getCurrentTime() + "\"" + "/" + mRecorder.sampleLength() + "\"");
						try {
							if(iMusicApplication.getInstance().getPlayerEngineInterface() != null
								&& iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() > 0){
								iMusicApplication.getInstance().getPlayerEngineInterface().play();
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

		/**
		 * Posted by updateVolumeView to repeat the volume and countdown refresh.
		 */
		Runnable mUpdateVolumeTimer = new Runnable() {
			@Override
			public void run() {
				updateVolumeView();
			}
		};

		/**
		 * Posted by updatePlayView to repeat the playback time refresh.
		 */
		Runnable mUpdatePlayTimer = new Runnable() {
			@Override
			public void run() {
				updatePlayView();
			}
		};

		private void updateVolumeView() {
			try {
				int state = mRecorder.state();
				boolean ongoing = state == VoiceRecorder.RECORDING_STATE;
				// Elapsed time comes from live progress while recording and from the sample length
				// otherwise; with voiceLimit 60 and 45 elapsed, the counter shows 15 seconds left,
				// and at 60 recording is stopped.
				long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
				long remaining = (long)voiceLimit - time;
				if (remaining > 0) {
					tv_counter.setText("余" + remaining + "秒");
					// Scales the amplitude into six levels: 0 to 32767 gives 0 to 5, for example
					// 16384 gives 3, so VOLUME needs at least six entries.
					int i = 6 * mRecorder.getMaxAmplitude() / 32768;
					img_volume.setBackgroundResource(iMusicConstant.VOLUME[i]);
					if (ongoing) {
						// Redraws every 250 ms, but only while still recording, so the loop
						// ends on its own once recording stops.
						mHandler.postDelayed(mUpdateVolumeTimer, 250);
					}
				} else {
					mRecorder.stopRecording();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void updatePlayView() {
			try {
				long currentTime;
				// The state is read before the time, so the last tick after playback ends still
				// draws once without reposting.
				boolean ongoing = mRecorder.state() == VoiceRecorder.PLAYING_STATE;
				currentTime = mRecorder.getCurrentTime();
				tv_voicetime.setText(currentTime + "\"" + "/" + mRecorder.sampleLength() + "\"");
				Log.i("vvvvvvvvvvvvvvvvvvvoiceTime", currentTime + "\"" + "/" + mRecorder.sampleLength() + "\"");

				//监听来电 
				try {
					// The call-state listener is registered again on every tick, so an incoming
					// call during playback stops it.
					mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}catch (Exception e) {
					e.printStackTrace();
				}

				if (ongoing) {
					// Ticks once a second while playback continues.
					mHandler.postDelayed(mUpdatePlayTimer, 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 下载文件
		 * */
		class DownloadThread extends Thread{
			private String dir;
			private String fileName;
			private String url;
			private Message msg;
			
			public DownloadThread(String dir, String fileName, String url){
				this.dir = dir;
				this.fileName = fileName;
				this.url = url;
				msg = new Message();
			}
			
			@Override
			public void run() {
				try{
					// dir ends in "/" (BASE_PATH plus "Voice/"), so dir + fileName is the full
					// path of the saved file.
					boolean flag = HttpRequest.downloadFile(dir, fileName, url);
					if(flag){
						msg.what = 3;
						msg.obj = dir + fileName;
					} else {
						// A failed download deletes any partial file, so the cache check in the
						// listen handler does not later play a broken file.
						File f = new File(dir + fileName);
						if(f.exists()){
							f.delete();
						}
						msg.what = 4;
						msg.obj = "文件播放失败，请稍后再试";
					}
				}catch (Exception e) {
					e.printStackTrace();
					msg.what = 4;
					msg.obj = "文件播放出错，请稍后再试";
				}
				// One message is always sent, whether the download succeeded, failed or threw an
				// exception.
				mHandler.sendMessage(msg);
			}
			
		}
}
