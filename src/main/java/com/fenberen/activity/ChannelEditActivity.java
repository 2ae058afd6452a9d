/*
 * Screen for editing a personal radio channel: it loads the channel on a worker thread, stores it
 * and a copy of its play list items in application-wide temporary edit state, and shows song and
 * image counts plus the channel's first image. Worker threads report back through mHandler with
 * what codes -1 (error text), 0 (data loaded) and 1 (downloaded bitmap ready), so views are only
 * touched on the main thread. Click listeners open the song, image and detail sub-screens with
 * radioId; a "refresh_radio_image" broadcast makes this screen re-read counts and image from the
 * temporary RadioInfo. Leaving either asks for confirmation or clears the temporary data and
 * recycles image bitmaps, and publishing validates the temporary info before opening a confirm
 * screen.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChannelEditActivity extends NewCommonActivity{
	/**
	 * Local cache folder for downloaded channel images; setViewData and the receiver build file
	 * names inside it the same way.
	 */
	private static final String TEMP_PATH = iMusicConstant.BASE_PATH + "PersonalPic/";
	/**
	 * Read from the "radioId" extra with default 0; data is only fetched when it is positive, and
	 * it is forwarded to every sub-screen.
	 */
	private int radioId;
	private View ll_edit, ll_addImage,ll_addSong,ll_publish,ll_image;
	private TextView tv_music, tv_images, tv_midTitle;
	private ImageView iv_radioImage,homeView;
	private Context mContext;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * Overwritten by each image lookup; worker threads copy it into a final local so a later
	 * lookup cannot change the file they write.
	 */
	private String fileName = "";
	/**
	 * Written by download threads and by lookups on the main thread, put into iv_radioImage only
	 * on the main thread, and recycled in onDestroy.
	 */
	private Bitmap channelBitmap = null;
	private String msgTip;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj carries the text to toast; the progress dialog is dismissed only if one exists
			// and is showing.
			case -1:
				Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_SHORT)
				.show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Sent only by getRadioInfo after it created progressDialog, so the cancel here has a
			// dialog to act on.
			case 0:
				if (radioInfo != null) {
					setViewData();
				}
				progressDialog.cancel();
				break;
			// A download thread finished decoding; a null bitmap leaves the current image in
			// place.
			case 1:
				if (channelBitmap != null) {
					iv_radioImage.setImageBitmap(channelBitmap);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup failures are only printed, leaving the screen partly initialised.
		try {
			mContext = this;
			Bundle b = getIntent().getExtras();
			setContentView(R.layout.common_activity);
			// The extras bundle and the content layout id go to the parent activity's own
			// three-argument onCreate.
			super.onCreate(b, this, R.layout.channeledit_activity);
			tv_midTitle = (TextView)findViewById(R.id.tv_midTitle);
			tv_midTitle.setText("频道编辑");
			radioId = getIntent().getIntExtra("radioId", 0);

			tv_music = (TextView) findViewById(R.id.tv_music);
			tv_images = (TextView) findViewById(R.id.tv_images);

			iv_radioImage = (ImageView) findViewById(R.id.iv_radioImage);

			ll_addImage = findViewById(R.id.ll_addImage);
			ll_addSong = findViewById(R.id.ll_addSong);
			ll_edit = findViewById(R.id.ll_edit);
			ll_publish = findViewById(R.id.ll_publish);
			homeView = (ImageView)findViewById(R.id.iv_back);
			homeView.setOnClickListener(homeClick);
			init();
			// One receiver handles both actions; it is unregistered in onDestroy.
			IntentFilter filter=new IntentFilter("refresh_radio_image");
			filter.addAction("refresh_radio_annotation");
			registerReceiver(bcReceiver,filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private RadioInfo radioInfo;

	public void init() {
		// Display width is used for both sides, so the image area is a square as wide as the
		// screen.
		int height = iMusicApplication.getInstance().getDisplayWidth();
		ll_image = findViewById(R.id.ll_image);
		ll_image.getLayoutParams().height = height;
		ll_image.getLayoutParams().width = height;
		ll_publish = findViewById(R.id.ll_publish);
		ll_addImage.setOnClickListener(editImageListener);
		ll_addSong.setOnClickListener(editSongListener);
		ll_edit.setOnClickListener(editContentListener);
		ll_publish.setOnClickListener(publishRadioListener);
		if (radioId > 0) {
			getRadioInfo();
		}
	}

	/**
	 * Shows a progress dialog, then queries the channel for the current user on a new thread so
	 * the network call stays off the main thread.
	 */
	public void getRadioInfo() {		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载数据...");
		progressDialog.show();
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					radioInfo = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioInfo(iMusicApplication.getInstance().getUserId(), radioId,
							1, 1, 50);					
					// Dialogs must be changed on the main thread, so the dismissal is posted;
					// message 0 later cancels the same dialog again.
					mHandler.post(new Runnable() {

						public void run() {
							progressDialog.dismiss();
						}
					});
					// The edit list gets the items of a cloned play list, or an empty list when
					// the channel has none, so the pick-music screen starts from a list either
					// way.
					if(radioInfo!=null&&radioInfo.getPlayList()!=null){
						PlayList copyList = (PlayList) radioInfo.getPlayList().clone();
						iMusicApplication.getInstance().setEditChannelPlayList(copyList.getItems());
					}
					else{
						iMusicApplication.getInstance().setEditChannelPlayList(new ArrayList<>());
					}
					// The temporary info is the same object as radioInfo, which the receiver,
					// publishMyRadio and recycleBitmap read later.
					iMusicApplication.getInstance().setTempRadioInfo(radioInfo);
					message.what = 0;					
					mHandler.sendMessage(message);
				} catch (iMusicException e) {
					message.what = -1;
					message.obj = e.getDesc();
					mHandler.sendMessage(message);
				} catch (IOException e) {
					message.what = -1;
					message.obj = "你的网络不给力，请稍后再试!";
					mHandler.sendMessage(message);
				} catch (Exception e) {
					message.what = -1;
					message.obj = "你的网络不给力，请稍后再试!";
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * Fills the count labels, then shows the first image from memory, from the cache file, or by
	 * downloading it, in that order.
	 */
	public void setViewData() {		
		try {
			if (radioInfo.getPlayList() != null) {
				tv_music.setText("歌单(" + radioInfo.getPlayList().getSize() + ")");
			}
			if (radioInfo.getImages() != null) {
				tv_images.setText("频道图(" + radioInfo.getImages().size() + ")");
			}
			final ImageItem item = radioInfo.getImages().get(0);
			if (item.getImageObject() != null) {
				iv_radioImage.setImageBitmap(item.getImageObject());
			} else {
				try {
					final String url = item.getBigImageUrl();
					fileName = "";
					if (url.length() > 0) {
						if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
							fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX; 
							fileName = fileName.replaceAll(":|/", "");
						}else{
							fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
						}
						File f = new File(TEMP_PATH + fileName);
						final String imageName = fileName;
						if (f.exists()) {
							channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + fileName, 0);
							// A cached file that cannot be decoded is treated as broken, deleted
							// and fetched again.
							if (channelBitmap == null) {
								f.delete();
								new Thread() {
									public void run() {
										// The thread uses the name captured when it was started,
										// so another setViewData or broadcast cannot change the
										// name it uses.
										boolean result = HttpRequest.downloadFile(TEMP_PATH,
												imageName, url);
										// Decoding happens on the worker thread; only the finished
										// bitmap is handed to the main thread through message 1.
										if (result) {
											channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + imageName, 0);
											Message ms = new Message();
											ms.what = 1;
											mHandler.sendMessage(ms);
								
										} else {
											// A failed download may leave a partial file, which is
											// removed so the next lookup does not treat it as
											// cached.
											File file = new File(TEMP_PATH + imageName);
											if (file.exists()) {
												file.delete();
											}											
										}
									}
								}.start();
							} else {
								iv_radioImage.setImageBitmap(channelBitmap);
							}
						} else {
							// No cached copy yet, so the image is downloaded under the captured
							// name.
							new Thread() {
								public void run() {
									boolean result = HttpRequest.downloadFile(TEMP_PATH,
											imageName, url);
									if (result) {
										channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + imageName, 0);
										Message ms = new Message();
										ms.what = 1;
										mHandler.sendMessage(ms);						
									} else {
										File file = new File(TEMP_PATH + imageName);
										if (file.exists()) {
											file.delete();
										}
									}
								}
							}.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each of the three editor listeners opens its sub-screen with radioId and no transition
	 * animation; those screens edit the shared temporary info.
	 */
	public OnClickListener editSongListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChannelPickMusicActivity.class);
			intent.putExtra("radioId", radioId);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	};

	public OnClickListener editImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChannelEditImageActivity.class);
			intent.putExtra("radioId", radioId);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	};

	public OnClickListener editContentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChannelDetailActivity.class);
			intent.putExtra("radioId", radioId);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	};
	
	public OnClickListener publishListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	/**
	 * Sent by the editor sub-screens after they change the temporary info; this re-reads counts
	 * and the first image from it.
	 */
	BroadcastReceiver bcReceiver =new BroadcastReceiver(){		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("refresh_radio_image".equals(intent.getAction())) {					
					int imgSize = 0;
					int songSize = 0;
					if(iMusicApplication.getInstance().getTempRadioInfo().getImages()!=null){
						imgSize  = iMusicApplication.getInstance().getTempRadioInfo().getImages().size();
					}
					tv_images.setText("频道图("+imgSize+")");
					if(iMusicApplication.getInstance().getTempRadioInfo()!=null&&iMusicApplication.getInstance().getTempRadioInfo().getPlayList()!=null){
						songSize = iMusicApplication.getInstance().getTempRadioInfo().getPlayList().getSize();
					}
					// The song count is 0 when there is no temporary info or no play list.
					tv_music.setText("歌曲("+songSize+")");
					if (iMusicApplication.getInstance().getTempRadioInfo() != null) {
						// radioInfo is switched to the temporary object so later reads here see
						// the edits.
						radioInfo = iMusicApplication.getInstance().getTempRadioInfo();					
						ImageItem item = radioInfo.getImages().get(0);					
						if(item!=null){
							try {
								final String url = item.getBigImageUrl();
								fileName = "";
									if(url.length()>0){
										if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
											fileName = url + iMusicConstant.TEMP_IMAGE_SUFFIX; 
											fileName = fileName.replaceAll(":|/", "");
										}else{
											fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
										}
										File f = new File(TEMP_PATH + fileName);
										// Only a cached file is used here, with no download; if
										// decoding fails the file is deleted and
										// setImageBitmap(null) clears the image.
										if (f.exists()) {
											channelBitmap = FileUtil.getLocalAlbumImg(TEMP_PATH + fileName, 0);
											if (channelBitmap == null) {
												f.delete();
											}
											iv_radioImage.setImageBitmap(channelBitmap);										
										}
									}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				else if (intent.getAction().equalsIgnoreCase("refresh_radio_annotation")) {	
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	private OnClickListener publishRadioListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			publishMyRadio();
		}
	};
	/**
	 * On confirmation the temporary edit data is cleared and ScreenManager finishes activities
	 * using the navigation key stored in the application.
	 */
	public OnClickListener homeClick = new OnClickListener() {		
		@Override
		public void onClick(View v) {				
			AlertDialog.Builder	builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("你确定要放弃正在编辑的的频道吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					iMusicApplication.getInstance().clearTempEditRadioData();
					int toMainHome = iMusicApplication.getInstance().getNavigationKey();		
					ScreenManager.finishNavigationActivity(toMainHome);					
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();				
		}
	};
   //发布频道
	public void publishMyRadio() {
		try {
			msgTip = "";
			// Checks run in order: empty play list, reserved title prefix when permission is 0,
			// network status, registered user; only when all pass is the confirm screen opened.
			RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();
			if(ri.getPlayList()==null||ri.getPlayList().getSize()==0){
				Toast.makeText(this, "您的歌单还没有歌曲哦，可以点击'歌单'按钮添加",Toast.LENGTH_LONG).show();
			}
			else if (ri.getTitle().startsWith("默认频道")&&ri.getPermission()==0) {
				// 权限为0的频道名不能以 '默认频道’开头
				Toast.makeText(this, "频道名不能以‘默认频道’开头，请换个名字吧", Toast.LENGTH_SHORT).show();
			}
			else{
				// A network status of 0 is reported as no connection, and nothing is published.
				if(iMusicApplication.getInstance().getNetworkStatus()==0){
					Toast.makeText(this, "没有检测到网络连接", Toast.LENGTH_LONG).show();
				}
				else{				
					if (LoginCheckUtil.isRegisterUser(this)) {
						Intent in = new Intent();
						in.setClass(mContext, ChannelPublishConfirmActivity.class);
						startActivity(in);						
					}
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//点击手机返回键
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
		// Back with edited temporary info asks for confirmation; otherwise the screen leaves
		// directly, but only when ScreenManager tracks more than one activity, and the key is
		// consumed in every case.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(iMusicApplication.getInstance().getTempRadioInfo()!=null&&iMusicApplication.getInstance().getTempRadioInfo().isEdited()){
				onClickReturn();
			}
			else{
				if (ScreenManager.getScreenManager().getActivities().size() > 1) {
					// Removed from ScreenManager's list before finishing so its count stays in
					// step with open screens.
					ScreenManager.getScreenManager().getActivities().remove(this); 	
					iMusicApplication.getInstance().clearTempEditRadioData();
					recycleBitmap();//清理TempRadioInfo中的Images中的imageObject
					finish();
					overridePendingTransition(0, 0);	
				}
			}	
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Confirms discarding; the positive button clears temporary data, recycles image bitmaps and
	 * finishes without animation.
	 */
	private void onClickReturn(){
		AlertDialog.Builder	builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("放弃正在编辑的的频道？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				iMusicApplication.getInstance().clearTempEditRadioData();
				recycleBitmap();//清理TempRadioInfo中的Images中的imageObject
				finish();
				overridePendingTransition(0, 0);						
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
    @Override
	public void onDestroy() {
		// Every failure is caught, so super.onDestroy is reached even if cleanup or unregistering
		// throws.
		try {
			recycleBitmap();
			if(channelBitmap!=null){
				channelBitmap.recycle();
			}
			try {			
				unregisterReceiver(bcReceiver);
				// Marks the temporary info as edited after this screen closes.
				iMusicApplication.getInstance().getTempRadioInfo().setEdited(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
 		}

		super.onDestroy();
	}
  //回收bitmap
	private void recycleBitmap(){
		// Recycles every non-null imageObject in the temporary info's images; those bitmaps must
		// not be drawn afterwards.
		try {
			RadioInfo ri =iMusicApplication.getInstance().getTempRadioInfo();
			if(ri!=null){
				ArrayList<ImageItem> images = ri.getImages();
				if(images!=null&&images.size()>0){
					for(int i=0;i<images.size();i++){
						ImageItem item = images.get(i);
						if(item!=null){
							Bitmap bmp = item.getImageObject();
							if(bmp!=null){
								bmp.recycle();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//查看怎样让频道受欢迎
	public void toSeePopular(View view){
		// Builds the help page URL from the server base plus screen size, e.g. width 720 and
		// height 1280 give "...push.html?width=720&height=1280", and opens it in the web view
		// screen.
		Intent i = new Intent();
		String url = iMusicApplication.getInstance().getServer()+"../web/push.html?"+"width="+iMusicApplication.getInstance().getDisplayWidth()+"&height="+iMusicApplication.getInstance().getDisplayHeight();		
		i.putExtra("title", "怎样让频道受欢迎");
		i.putExtra("url", url);
		i.setClass(mContext, PrivateWebviewActivity.class);
		this.startActivity(i);
		overridePendingTransition(0, 0);
	}
}
