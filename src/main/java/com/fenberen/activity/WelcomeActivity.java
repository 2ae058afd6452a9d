/*
 * Runs the app's startup screen. It shows a splash image picked from properties saved on an
 * earlier run, then hands slow work to a background RadioInitThread. That thread checks storage,
 * starts the player service, fetches system properties, logs in, loads message counts and upload
 * records, and may offer a client update. It then opens the first screen and downloads splash
 * images for the next launch. The worker reaches the UI only by posting Runnables to mHandler. It
 * shares the updating flag, ver, and the download counters with the main thread.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CrashHandler;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.PlayList;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.SystemProperties;
import com.fenberen.model.UploadRecord;
import com.fenberen.model.User;
import com.fenberen.model.WelcomeImage;
import com.fenberen.service.DownloadService2;
import com.fenberen.service.PlayerService;
import com.fenberen.service.UploadService;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * @description 第一个activity，包含信息初始化，服务启动
 */
public class WelcomeActivity extends Activity {
	/**
	 * Static, so other code can reach the "setting" preferences once onCreate has filled it; it is
	 * null before that.
	 */
	public static SharedPreferences sp;
	/**
	 * Editor for sp, shared in the same way; the first-run flag in onCreate is committed through
	 * it.
	 */
	public static SharedPreferences.Editor spEditor;
	private Handler mHandler;
	private boolean btn1Click = false;
	private boolean btn2Click = false;
	private boolean wait = false;
	private ImageView ivLogoView;
	private int progressPosition = 0;
	private ProgressBar loadingBar;
	private TextView mLoadingView;
	private View RootView;
	private ClientVersion ver;
	/**
	 * Volatile because the init thread spins on it while the main thread sets and clears it from
	 * the update dialogs and download callbacks.
	 */
	private volatile boolean updating;
	private ProgressDialog progress;
	/**
	 * Written by the download thread and read inside Runnables posted to the main thread, so the
	 * progress text uses whatever values are current when each Runnable runs.
	 */
	int total = 0;
	int downloaded = 0;
	private PowerManager.WakeLock wakeLock;
	private boolean isPromptMusicSource = true;
	private int musicSourceCode = 1;
	private String text;

	private int dialogTextSize;
	private Thread syncThread;
	private Thread radioInitThread;

	private TextView tvDJSignature;

	/**
	 * Filled from whichever welcome image has a time window covering the current time, then read
	 * by setWelcomeImage.
	 */
	private String mBackGroundColor = null;
	private String mForeGroundImage = null;
	
	/**
	 * Only the "error_quit" action is registered for in onCreate, and it leads to the same
	 * first-screen choice as a normal start.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("error_quit")) {
				mHandler.post(mStartPlayerActivityNotPlay);
			}
		}

	};
	private int mCount = 0;
	/**
	 * Copies progressPosition and text into the views. It must run on the main thread, because
	 * both are view updates.
	 */
	Runnable mUpdateView = new Runnable() {
		public void run() {
			loadingBar.setProgress(progressPosition);
			mLoadingView.setText(text);
		}
	};

	/**
	 * Opens the radio screen after marking the application as initialised; any failure is
	 * swallowed.
	 */
	Runnable mStartPlayerActivity = new Runnable() {
		public void run() {
			try {
				LogUtil.d(getClass().getName(), "Starting PlayerActivity!");
				iMusicApplication.getInstance().setInited(true);
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, TopRadioActivity.class);
				startActivity(intent);
				WelcomeActivity.this.finish();
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Chooses the first screen. On a first run it opens the guide with no transition animation.
	 * Without fetched properties it opens the tab screen on the "更多" tab with a toast. Otherwise
	 * it opens the home tab with playback disabled. It does nothing once the screen is finishing,
	 * so the start thread's repeated posts open the next screen only once.
	 */
	Runnable mStartPlayerActivityNotPlay = new Runnable() {
		public void run() {
			if (WelcomeActivity.this.isFinishing()) {
				return;
			}
			try {
				boolean isNotFirst = iMusicApplication
						.getInstance()
						.getDatabaseInterface()
						.queryBooleanSetting("isNotFirstTime");
				if (!isNotFirst) {
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, GuideActivity.class);
					startActivity(intent);

					WelcomeActivity.this.finish();

					WelcomeActivity.this.overridePendingTransition(0, 0);
				} else {
					iMusicApplication.getInstance().setInited(true);
					
					if(iMusicApplication.getInstance().getProperties() == null){
						Toast.makeText(WelcomeActivity.this, "没有检测到网络连接，先听本地音乐吧", Toast.LENGTH_SHORT).show();
						
						Intent in = new Intent();
						
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						in.putExtra("tag", "更多");

						in.setClass(WelcomeActivity.this,iMusicTabActivity.class);

						startActivity(in);
						
						WelcomeActivity.this.finish();
						
					} else {
						Intent intent = new Intent();
						intent.setClass(WelcomeActivity.this,
								iMusicTabActivity.class);
						intent.putExtra("canPlay", false);
						intent.putExtra("tabType", "homeTab");
						intent.putExtra("isClickable", false);
						intent.putExtra("hasPlayerBar", true);
						startActivity(intent);
						WelcomeActivity.this.finish();
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Both error-dialog Runnables exist so the worker thread can show dialogs by posting them to
	 * mHandler, since dialogs must be built on the main thread.
	 */
	Runnable mShowErrorQuitDialog = new Runnable() {
		public void run() {
			LogUtil.d(getClass().getName(), "Show Error Quit Dialog!");
			showNetworkErrorDialog("客户端将会退出",
					"没有检测到网络连接，收藏夹中也未找到已下载音乐");
		}
	};

	/**
	 * Posted when external storage is not writable; its dialog's only button stops the services
	 * and ends the process.
	 */
	Runnable mShowNoSDQuitDialog = new Runnable() {
		public void run() {
			LogUtil.d(getClass().getName(), "Show Error Quit Dialog!");
			showErrorQuitDialog("无法检测到SD卡",
					"请插入SD卡");
		}
	};

	/**
	 * Toasts like this one need the main thread, so they are wrapped as Runnables for mHandler.
	 */
	Runnable mShowForceOnlineMessage = new Runnable() {
		public void run() {
			Toast.makeText(WelcomeActivity.this,
					"没有找到本地音乐，开始播放在线音乐",
					Toast.LENGTH_LONG).show();
		}
	};

	Runnable mShowNeworkFailMessage = new Runnable() {
		public void run() {
			Toast.makeText(WelcomeActivity.this,
					"您的网络不给力，先听本地音乐吧",
					Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Reads ver when it runs, so the init thread must assign ver before posting this.
	 */
	Runnable mShowUpdateDialog = new Runnable() {
		public void run() {
			showUpdateDialog(ver);
		}
	};
	/**
	 * Uses the same retry/settings/quit dialog as mShowErrorQuitDialog, with a shorter message.
	 */
	Runnable mNoNetworkDialog = new Runnable() {
		public void run() {
			try {
				LogUtil.d(getClass().getName(), "Show Error Quit Dialog!");
				showNetworkErrorDialog("客户端将会退出",
						"无法连接网络");
			} catch (Exception e) {

			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		// The logo view is stretched to the full display height, so the splash image covers the
		// screen vertically.
		this.RootView = findViewById(R.id.RootView);
		this.ivLogoView = (ImageView) findViewById(R.id.ivLogoView);

		int displayHeight = this.getWindowManager().getDefaultDisplay()
				.getHeight();

		this.ivLogoView.getLayoutParams().height = displayHeight;

		this.mLoadingView = (TextView) findViewById(R.id.tvLoadingText);
		this.loadingBar = (ProgressBar) this.findViewById(R.id.loadingbar);
		// The splash image is chosen before the exit check below, so it is set even when the
		// process is about to be killed.
		this.setProgressBarVisibility(true);

		initWelcomeImage();

		// Reads at most the first three characters of the release string. For example, "2.3.4"
		// gives 2.3 and "4.0.3" gives 4.0. StrictMode only exists from 2.3 onwards.
		String release = Build.VERSION.RELEASE;
		float fv = Float.valueOf(release.substring(0, Math.min(3, release.length())).trim());

		if (fv >= 2.3) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		// Records the current process id in both branches. When the application is flagged to
		// exit, every tracked screen is closed and the process is killed, so nothing below runs.
		if (iMusicApplication.getInstance().isToExit()) {
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("lastProcessorId", android.os.Process.myPid());
			ScreenManager.getScreenManager().finishAll();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		} else {
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("lastProcessorId", android.os.Process.myPid());
			LogUtil.s("Welcome Create");
			LogUtil.s("write lastPid=" + android.os.Process.myPid());
			LogUtil.s("isToExit="
					+ iMusicApplication.getInstance().isToExit());
		}

		// The Handler is created on the main thread before the receiver and the init thread that
		// post to it, so their Runnables run on the UI thread.
		mHandler = new Handler();
		IntentFilter f = new IntentFilter("error_quit");
		registerReceiver(mReceiver, f);

		// Uses the private "setting" file; the screen-light choice defaults to off when never
		// stored.
		sp = WelcomeActivity.this
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		spEditor = sp.edit();
		boolean isKeepScreenLight = sp.getBoolean("screen_light_setting",
				false);

		// On model "D530" keep-screen-light is forced off whatever the stored preference says.
		if ("D530".equals(Build.MODEL)) {
			iMusicApplication.getInstance().setKeepScreenLight(false);
		} else {
			iMusicApplication.getInstance()
					.setKeepScreenLight(isKeepScreenLight);
		}

		// The preference defaults to true, so on the first launch the database setting is switched
		// on and the preference is set to false; later launches skip this block.
		boolean dynamicSetting = sp.getBoolean("dynamicReceviedSetting", true);
		if (dynamicSetting) {
			// 仅首次执行：开启动态通知设置
			spEditor.putBoolean("dynamicReceviedSetting", false);
			spEditor.commit();
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("dynamic_notice_setting", true);
		}

		// Runs on the main thread and may query the launcher provider; see addShortCut for when a
		// shortcut is really created.
		addShortCut();

		try {
			Display display = getWindowManager().getDefaultDisplay();
			iMusicApplication.getInstance().setDisplayHeight(display.getHeight());
			iMusicApplication.getInstance().setDisplayWidth(display.getWidth());
		} catch (Exception e) {

		}
		// The crash handler is set up before old reports are sent. The sending runs on its own
		// thread only when the network status is non-zero.
		final CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		
		if(iMusicApplication.getInstance().getNetworkStatus() != 0){
			// 发送以前没发送的错误报告
			new Thread() {
				public void run() {
					crashHandler.sendPreviousReportsToServer();
				}
			}.start();
		}
			
		// Started last, after mHandler and the receiver exist, because the thread posts to
		// mHandler from its first steps.
		radioInitThread = new Thread(new RadioInitThread());
		radioInitThread.start();
	}

	/**
	 * @description 初始化闪存画面,与D.J的签名
	 */
	private void initWelcomeImage() {
		// Reads the properties saved by an earlier run. If none are stored, or parsing fails, the
		// catch falls back to the default background.
		try {
			this.tvDJSignature = (TextView) this.findViewById(R.id.tvDJSignature);
			String strProperties = iMusicApplication.getInstance()
					.getDatabaseInterface()
					.queryStringSetting("prevProperties");
			JSONObject obj = new JSONObject(strProperties);
			SystemProperties properties = JsonPaser
					.parseSystemProperties(obj);

			WelcomeImage image1 = properties.getWelcomeImageA();
			WelcomeImage image2 = properties.getWelcomeImageB();

			String DJSignature = properties.getSignature();

			if (DJSignature != null && DJSignature.length() > 0) {
				tvDJSignature.setText(properties.getSignature());
			}

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date currentDate = new Date(System.currentTimeMillis());

			boolean isSet = false;

			// A missing start time becomes the epoch and a missing end time becomes the largest
			// date, so a null bound leaves that side of the window open.
			if (image1 != null) {
				Date sDate;
				Date date;
				if (image1.getStartTime() == null) {
					sDate = new Date(0);
				} else {
					sDate = df.parse(image1.getStartTime());
				}

				if (image1.getEndTime() == null) {
					date = new Date(Long.MAX_VALUE);
				} else {
					date = df.parse(image1.getEndTime());
				}

				// Both bounds are exclusive. For example, with start "2000-01-01 00:00:00" and no
				// end, any later moment passes. A moment exactly equal to the start fails after()
				// and skips this image.
				if (currentDate.after(sDate) && currentDate.before(date)) {
					isSet = true;
					this.mBackGroundColor = image1.getBackGroundColor();
					this.mForeGroundImage = image1.getForeGroundImage();
					setWelcomeImage();
				}
			}

			// Image B is tried only when image A was missing or out of its window, so A wins when
			// both windows cover now.
			if (!isSet) {
				if (image2 != null) {
					Date sDate;
					Date date;
					if (image2.getStartTime() == null) {
						sDate = new Date(0);
					} else {
						sDate = df.parse(image2.getStartTime());
					}

					if (image2.getEndTime() == null) {
						date = new Date(Long.MAX_VALUE);
					} else {
						date = df.parse(image2.getEndTime());
					}

					if (currentDate.after(sDate) && currentDate.before(date)) {
						isSet = true;
						this.mBackGroundColor = image2.getBackGroundColor();
						this.mForeGroundImage = image2.getForeGroundImage();
						setWelcomeImage();
					}
				}
			}
			
			// Reached when neither image applied; an OutOfMemoryError while decoding also ends in
			// the default.
			if (!isSet) {
				setDefaultLogoImage();
			}

		} catch (Exception e) {
			e.printStackTrace();
			setDefaultLogoImage();
		} catch (OutOfMemoryError e){
			setDefaultLogoImage();
		}
	}

	/**
	 * Both errors are only logged, so a failure here leaves the root view's previous background in
	 * place.
	 */
	private void setDefaultLogoImage(){
		try {
			this.RootView.setBackgroundResource(R.drawable.default_welcome);
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the background colour, then loads the foreground bitmap cached under BASE_PATH +
	 * "Face/". A null colour or image URL throws inside the try and ends in the default image.
	 */
	public void setWelcomeImage() {
		 try {
			this.RootView.setBackgroundColor(Color
					.parseColor(mBackGroundColor));
			String path = iMusicConstant.BASE_PATH + "Face/";
			// Keeps only the last path segment of the URL plus the temp suffix. For example,
			// ".../img/a.png" gives "a.png" + TEMP_IMAGE_SUFFIX, the same name RadioInitThread
			// uses when it downloads the file.
			String fileName = new StringBuilder(mForeGroundImage.substring(mForeGroundImage.lastIndexOf("/") + 1))
					.append(iMusicConstant.TEMP_IMAGE_SUFFIX).toString();

			
			if (mForeGroundImage != null && mForeGroundImage.length() > 0) {
				File f = new File(new StringBuilder(path).append(fileName).toString());
				if (f.exists()) {
					Bitmap bm = FileUtil.getLocalAlbumImg(new StringBuilder(path).append(fileName).toString(), 0);
					// A cached file that cannot be decoded is deleted, so the next launch's
					// download can replace it.
					if (bm == null) {
						f.delete();
						setDefaultLogoImage();
					} else {
						this.ivLogoView.setImageBitmap(bm);
					}
				} else {
					setDefaultLogoImage();
				}
			}
		} catch (Exception e) {
			setDefaultLogoImage();
		} 
	}

	/**
	 * Any return to this screen after it was stopped marks the application for exit, clears the
	 * user and kills the process, instead of showing the splash again.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		iMusicApplication.getInstance().setToExit(true);
		iMusicApplication.getInstance().setUser(null);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * A wake lock is taken only when keep-screen-light is on; onPause releases whatever lock is
	 * held.
	 */
	public void onResume() {
		super.onResume();
		LogUtil.s("Welcome Resume");
		// 是否持亮屏幕
		if (iMusicApplication.getInstance().isKeepScreenLight()) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = ScreenManager.acquireWakeLock(pm,
					WelcomeActivity.this, wakeLock);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);

	}

	/**
	 * Unregisters the receiver first, then frees view drawables and recycles the logo bitmap. The
	 * steps share one try, so an exception skips the rest of them, but super.onDestroy still runs.
	 */
	public void onDestroy() {
		try {
			//关掉广播接收
			unregisterReceiver(mReceiver);

			//取消绑定，回收相应的图片资源
			iMusicApplication.getInstance().unbindDrawables(
					this.findViewById(R.id.RootView));

			System.gc();
			
			this.findViewById(R.id.RootView).setBackgroundDrawable(null);
			
			Drawable source = null;
			
			// Only a BitmapDrawable's bitmap is recycled; other drawables just lose their callback
			// so they no longer hold this view.
			if(this.ivLogoView != null){
				source = this.ivLogoView.getDrawable();
			}
			
			if (source != null) {
				if (source instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) source;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				} else {
					source.setCallback(null);
				}
			}
			
			// Interrupting the worker while it sleeps in the update wait raises an
			// InterruptedException. The update catch logs it, and the thread then continues with
			// the later steps.
			if (radioInitThread != null) {
				radioInitThread.interrupt();
				radioInitThread = null;
			}
		} catch (Exception e) {
			LogUtil.e("","",e);
		}
		super.onDestroy();
	}

	/**
	 * The back key is not consumed here; after safeQuit and stopping the worker, the event still
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			try {
				ActivityUtil.safeQuit(this);
				
				if (radioInitThread != null) {
					radioInitThread.interrupt();
					radioInitThread = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Skipped entirely on model "MI-ONE C1". Otherwise a shortcut is created only when the
	 * launcher's favorites have no entry titled with the app name and the database has no
	 * "shortcut_created" flag.
	 */
	private void addShortCut() {
		if ("MI-ONE C1".equals(Build.MODEL))
			return;
		try {
			boolean isInstallShortcut = false;
			ContentResolver cr = getContentResolver();
			String AUTHORITY = "com.android.launcher.settings";
			Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
					+ "/favorites?notify=true");
			// The query targets the launcher settings provider. If it returns null the check falls
			// through to the database flag, and an exception skips shortcut creation for this
			// launch.
			Cursor c = cr.query(CONTENT_URI, new String[] { "title",
					"iconResource" }, "title=?",
					new String[] { getResources()
							.getString(R.string.app_name) }, null);
			// 检查数据库中是否已存在
			if (c != null && c.getCount() > 0) {
				isInstallShortcut = true;
			}
			if (c != null) {
				c.close();
			}
			if (!isInstallShortcut) {
				isInstallShortcut = iMusicApplication.getInstance()
						.getDatabaseInterface()
						.queryBooleanSetting("shortcut_created");
			}
			// Any old shortcut is removed before a new one is broadcast.
			if (!isInstallShortcut) {
				uninstallShortCut();
				installShortCut();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 为程序创建桌面快捷方式
	 */
	private void installShortCut() {
		try {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 快捷方式的名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					getString(R.string.app_name));
			shortcut.putExtra("duplicate", false); // 不允许重复创建
			Intent intent2 = new Intent(this, WelcomeActivity.class);
			intent2.setAction(Intent.ACTION_MAIN);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);

			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
			// 快捷方式的图标
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.icon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			// The flag is stored right after the broadcast, so later launches skip creation even
			// if the launcher ignored it.
			sendBroadcast(shortcut);
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("shortcut_created", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 卸载当前程序的快捷方式
	 */
	private void uninstallShortCut() {
		try {
			// Removal matches by the fixed name shown here and by a launch intent for this
			// activity's component.
			Intent intent = new Intent(
					"com.android.launcher.action.UNINSTALL_SHORTCUT");

			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "哎姆DJ");// 传递的是快捷方式的name字段

			// getLocalClassName drops the package prefix. For example, "activity.WelcomeActivity"
			// under package "com.fenberen" becomes "com.fenberen.activity.WelcomeActivity".
			String AppClass = getPackageName() + "." + getLocalClassName();
			ComponentName comp = new ComponentName(getPackageName(), AppClass);

			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setComponent(comp);

			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i); // 传递的是快捷方式的intent字段

			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers only a confirm button. It stops the player, download and upload services, flags the
	 * application to exit, clears the user and kills the process.
	 */
	public void showErrorQuitDialog(final String title, final String message) {
		try {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent pi = new Intent();
									pi.setClass(WelcomeActivity.this,
											PlayerService.class);
									WelcomeActivity.this.stopService(pi);

									Intent di = new Intent();
									di.setClass(WelcomeActivity.this,
											DownloadService2.class);
									WelcomeActivity.this.stopService(di);

									Intent us = new Intent();
									us.setClass(WelcomeActivity.this,
											UploadService.class);
									WelcomeActivity.this.stopService(us);

									iMusicApplication.getInstance().setToExit(
											true);

									iMusicApplication.getInstance()
											.setUser(null);
									android.os.Process.killProcess(android.os.Process
											.myPid());
									System.exit(0);
								}
							}).show();
		} catch (Exception e) {

		}

	}

	/**
	 * 显示网络连接失败对话框
	 */
	public void showNetworkErrorDialog(final String title,
			final String message) {
		try {
			// Three choices: open wireless settings, retry by finishing and relaunching this
			// activity, or quit the same way as showErrorQuitDialog.
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("设置网络",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									WelcomeActivity.this
											.startActivity(new Intent(
													"android.settings.WIRELESS_SETTINGS"));
								}
							})
					.setNeutralButton("重试",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Finishing before starting the new instance leaves the new
									// WelcomeActivity to redo the whole startup.
									WelcomeActivity.this.finish();
									Intent intent = new Intent();
									intent.setClass(WelcomeActivity.this,
											WelcomeActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent pi = new Intent();

									pi
											.setClass(WelcomeActivity.this,
													PlayerService.class);
									WelcomeActivity.this.stopService(pi);

									Intent di = new Intent();
									di.setClass(WelcomeActivity.this,
											DownloadService2.class);
									WelcomeActivity.this.stopService(di);

									Intent us = new Intent();
									us.setClass(WelcomeActivity.this,
											UploadService.class);
									WelcomeActivity.this.stopService(us);

									iMusicApplication.getInstance().setToExit(
											true);

									iMusicApplication.getInstance()
											.setUser(null);

									android.os.Process.killProcess(android.os.Process
											.myPid());
									System.exit(0);

								}
							}).show();
		} catch (Exception e) {

		}

	}

	/**
	 * Returns the application's player engine.
	 */
	private IPlayerEngine getPlayerEngine() {
		return iMusicApplication.getInstance().getPlayerEngineInterface();
	}

	/**
	 * Tries the downloaded playlist with id -2 first and falls back to the local music list when
	 * that is empty. Any exception, or an empty result, gives null.
	 */
	private RadioInfo getLocalMusic() {
		RadioInfo info = null;
		try {
			info = new RadioInfo();
			PlayList playList = iMusicApplication.getInstance().getDatabaseInterface().loadDownloadedPlaylist((short)-2);
			if(playList.getSize() == 0){
				playList = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false);
			}
			
			if (playList == null || playList.getSize() == 0) {
				info = null;
			} else {
				info.setTitle("本地音乐");
				// Tags the result with type -101 under the title "本地音乐".
				info.setType(-101);
				info.setPlayList(playList);
			}
		} catch (Exception e) {
			info = null;
		}
		return info;
	}

	/**
	 * The dialog cannot be dismissed by touch, so it stays up until the download finishes or fails
	 * and cancels it.
	 */
	private void update(final ClientVersion ver) {
		updating = true;

		progress = new ProgressDialog(WelcomeActivity.this);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setCancelable(false); // disable dismiss by tapping outside of
										// the dialog
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The APK is written to BASE_PATH + "Update/update.apk", the same path update() checks
		// later.
		donwloadUpdate(ver.getDownloadUrl(), iMusicConstant.BASE_PATH
				+ "Update/");
	}

	/**
	 * Shows the dialog on the calling thread, then downloads on a new thread. Progress is posted
	 * back through mHandler, and success goes through onDownloadFinish.
	 */
	private void donwloadUpdate(final String url, final String path) {
		progress.show();
		new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					File f = new File(path);
					if (!f.exists()) {
						boolean success = (new File(path)).mkdirs();
						if (success) {
							LogUtil.i(getClass().getName(), "Directory: " + path
									+ " created");
						}
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(),
							"Error creating folder", e);
				}

				// An old update.apk is deleted first, so a failed download never leaves the
				// previous file to be installed.
				try {
					File f = new File(path, "update.apk");
					if (f.exists()) {
						f.delete();
					}
				} catch (Exception e) {

				}

				HttpURLConnection c = null;
				FileOutputStream f = null;
				InputStream in = null;
				try {
					// Counters are reset before connecting, so progress from an earlier attempt
					// does not carry over.
					total = 0;
					downloaded = 0;

					int lenght;
					URL u = new URL(url);
					c = (HttpURLConnection) u
							.openConnection();
					c.setRequestProperty("User-Agent",
							"Mozilla/5.0 ( compatible ) ");
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0);
					c.connect();
					f = new FileOutputStream(new File(path,
							"update.apk"));
					in = c.getInputStream();
					// getContentLength returns -1 when the server sends no length, and then the
					// percentage below is meaningless.
					total = c.getContentLength();
					while ((lenght = in.read(buffer)) > 0) {
						f.write(buffer, 0, lenght);
						downloaded += lenght;
						// One Runnable is posted per 1 KB chunk read.
						mHandler.post(new Runnable() {
							public void run() {
								// Example: 512 of 2048 bytes gives 25.0, shown as "已下载25%,请稍候...".
								float process = (float) downloaded / total
										* 100;
								progress.setMessage("已下载" + (int) process
										+ "%,请稍候...");
							}
						});
					}
					// The stream is closed before install is scheduled, so the installer sees a
					// complete file; closeQuietly in finally handles the other resources.
					f.close();
					onDownloadFinish();
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
					// Any failure, including a bad URL or a write error, cancels the dialog and
					// clears updating, which releases the init thread's wait.
					mHandler.post(new Runnable() {
						public void run() {
							progress.cancel();
							updating = false;
						}
					});
				} finally {
					HttpRequest.closeQuietly(c, in, f);
				}
			}

		}.start();
	}

	/**
	 * Moves completion onto the main thread, because the dialog and startActivity need it.
	 */
	private void onDownloadFinish() {
		mHandler.post(new Runnable() {
			public void run() {
				progress.cancel();
				update();
			}
		});

	}

	/**
	 * Deletes the file and clears updating when the signature check fails. On success it opens the
	 * system installer and leaves updating set.
	 */
	private void update() {
		File apk = new File(iMusicConstant.BASE_PATH + "Update/" + "update.apk");
		if (!isSignedLikeThisApp(apk)) {
			LogUtil.i(getClass().getName(),
					"Update package signature does not match the installed app");
			apk.delete();
			updating = false;
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Accepts the archive only when it parses, has at least one signature, has this app's package
	 * name and has signatures equal to the installed ones. Arrays.equals compares element by
	 * element, so order counts. Any exception counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Not cancelable, so one of the two buttons must settle the updating flag.
	 */
	private void showUpdateDialog(final ClientVersion newVer) {
		try {
			// A failure to build or show the dialog clears updating in the catch, so the init
			// thread does not wait forever.
			new AlertDialog.Builder(this).setTitle("发现新版本客户端").setMessage(
					"是否现在升级？升级内容为：\n" + newVer.getDesc()).setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									update(newVer);
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									updating = false;
								}
							}).show();
		} catch (Exception e) {
			updating = false;
		}

	}

	/**
	 * @description 如果当前网络可用的话，进行反馈
	 */
	private void report(String content) {
		try {
			if (iMusicApplication.getInstance().getNetworkStatus() != 0) {
				iMusicApplication.getInstance().getSystemApi()
						.report("StartupReport", content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background startup sequence run once per launch. Each stage has its own try so most failures
	 * do not stop the later stages, and anything that escapes lands in the outer catch.
	 */
	class RadioInitThread implements Runnable {
		long sleeptime = 100;

		public void run() {
			try {
				User user = null;
				SystemProperties p = null;
				
				// Without writable external storage only the quit dialog is posted; none of the
				// other steps run.
				if (!Environment.getExternalStorageDirectory().canWrite()) {
					mHandler.post(mShowNoSDQuitDialog);
				} else {

					// 判断是否连接网络
					if (iMusicApplication.getInstance().getNetworkStatus() != 0
							&& !btn2Click) {

						if (!Environment.getExternalStorageDirectory()
								.canWrite()) {
							mHandler.post(mShowNoSDQuitDialog);
							return;
						}

						// The player service is started with the "init" action before properties
						// or login, and only when the network status is non-zero.
						Intent intent = new Intent(WelcomeActivity.this,
								PlayerService.class);

						intent.setAction("init");

						WelcomeActivity.this.startService(intent);

						try {
							// On failure p stays null and nothing is saved; a success caches the
							// radio list string under "prevRadios".
							p = iMusicApplication
									.getInstance()
									.getSystemApi()
									.querySystemProperties();
							iMusicApplication.getInstance().setProperties(p);
							
							iMusicApplication
									.getInstance()
									.getDatabaseInterface()
									.addSetting("prevRadios",
											p.getStrRadios());
						} catch (Exception e) {
							
						}

						// With no properties the first screen is opened now. Later steps that read
						// p then fail into their catches, and the outer catch posts the same
						// Runnable again, which the finishing guard ignores.
						if (p == null) {
							mHandler.post(mStartPlayerActivityNotPlay);
						}
						
						try {
							/** 登录服务器 */
							report("login");
														
							// A stored third-party account id is tried first with login2, passing
							// the stored account type and the IMSI.
							String otherCountId = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
							
							if(!"".equals(otherCountId)){
								user = iMusicApplication
								.getInstance()
								.getUserApi()
								.login2(
										otherCountId, 
										iMusicApplication.getInstance().getDatabaseInterface()
												.queryStringSetting("otherCountType"),
										iMusicApplication.getInstance().getImsi());
							}

							// A missing user or a non-positive user id falls back to IMSI login
							// and clears the stored third-party account.
							if (user == null || user.getUserId() <= 0) {
								user = iMusicApplication
										.getInstance()
										.getUserApi()
										.login(iMusicApplication.getInstance().getImsi());

								iMusicApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountId", "");

								iMusicApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountType", "");
							}
						} catch (Exception e) {
							// An exception anywhere in the login block gets the same fallback and
							// clearing; if that also fails, user stays null.
							try {
								user = iMusicApplication
								.getInstance()
								.getUserApi()
								.login(iMusicApplication.getInstance().getImsi());

								iMusicApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountId", "");

								iMusicApplication.getInstance().getDatabaseInterface()
								.addSetting("otherCountType", "");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							LogUtil.e(getClass().getName(), "", e);
						}

						// Only a positive user id counts as logged in; its location flag is saved
						// as "location_setting".
						if (user != null && user.getUserId() > 0) {
							iMusicApplication.getInstance().setUser(user);
							iMusicApplication
									.getInstance()
									.getDatabaseInterface()
									.addSetting("location_setting",
											user.isLF());
						} else {
							report("login failed");
						}
						
						// 取未读反馈数目
						
						try {
							// The count is loaded before the upload records, so a count failure
							// skips them both.
							int unReadMessageCount = iMusicApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
							iMusicApplication.getInstance().setUnReadMessageCount(unReadMessageCount);
							// 取上传记录
							ArrayList<UploadRecord> ur = iMusicApplication.getInstance().getDatabaseInterface().queryUploadRecord();
							if(ur != null){
								iMusicApplication.getInstance().setUploadRecordList(ur);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						
						// Version strings containing "S" skip the update check. Those containing
						// "_t" are checked only when the current server is the lab server.
						if (!iMusicApplication.getInstance().getVersion()
								.contains("S")) {
							try {
								// 升级，要求T版除外
								if (!iMusicApplication.getInstance()
										.getVersion().contains("_t")
										|| (iMusicApplication.getInstance()
												.getServer()
												.equalsIgnoreCase(
														iMusicApplication.getLabServer()) && iMusicApplication
												.getInstance().getVersion()
												.contains("_t"))) {

									// The version offered by the fetched properties, also read by
									// mShowUpdateDialog.
									ver = p.getCurrentVersion();
									if (ver != null) {
										// An exact case-insensitive match with any ignored version
										// suppresses the prompt.
										boolean ignored = false;
										// 判定是否为忽略的版本，若是，则不弹出对话框
										for (int i = 0; i < ver
												.getIgnoreVersion().length; i++) {
											if (iMusicApplication
													.getInstance()
													.getVersion()
													.compareToIgnoreCase(
															ver.getIgnoreVersion()[i]) == 0) {
												ignored = true;
											}
										}

										// The comparison is lexicographic on the strings. For
										// example, server "V2.4" against installed "V2.3" gives
										// '4' > '3', a positive result, so an update is offered.
										if (!ignored
												&& ver
														.getVersion()
														.compareToIgnoreCase(
																iMusicApplication
																		.getInstance()
																		.getVersion()) > 0) {

											// 只有是正式版本，才进行升级
											if (iMusicApplication.getInstance()
													.getVersion().contains("V")) {
												iMusicApplication
														.getInstance()
														.report(
																"ShowUpdateDialog",
																"currentVersion="
																		+ iMusicApplication
																				.getInstance()
																				.getVersion()
																		+ " targetVersion="
																		+ ver.getVersion());

												// Set before posting the dialog, so the wait loop
												// below blocks until a dialog or download path
												// clears it.
												updating = true;
												mHandler.post(mShowUpdateDialog);
											}
										}

										// Blocks this init thread until the update flow settles.
										// The flag is cleared by the dialog's cancel button, by a
										// failure to show the dialog, by a failed download and by a
										// rejected package in update(). While it stays set, the
										// steps below never run.
										while (updating) {
											Thread.sleep(500);
										}
									}
								}
							}

							catch (Exception e) {
								LogUtil.e(getClass().getName(),
										"", e);
							}
						}

					}

					// Gives this worker thread a Looper. Looper.prepare throws if called twice on
					// one thread, and this Runnable prepares it once per run.
					Looper.prepare();
					
					
					// 准备广告数据
					if (iMusicApplication.getInstance().getNetworkStatus() != 0) {
						iMusicApplication.getInstance().initAdvList();
					}

					// Opens the first screen before the slower search, cache and network steps
					// below, so they do not delay the user.
					mHandler.post(mStartPlayerActivityNotPlay);
					
					iMusicApplication.getInstance().getSearchApi();
					iMusicApplication.getInstance().setSearchContent("");
					iMusicApplication.getInstance().setNetSearchRes(null);
					iMusicApplication.getInstance().cleanUnknow("Buff/");
					
					// Loads up to 50 personal radios for the current user id, only with a network
					// connection; failures are logged.
					try {
						if(iMusicApplication.getInstance().getNetworkStatus() != 0) {
							ArrayList<RadioInfo> personalRadioList = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(iMusicApplication.getInstance().getUserId(), 
									iMusicApplication.getInstance().getUserId(),1,50);
							iMusicApplication.getInstance().setPersonalRadioList(personalRadioList);
						}
					} catch (Exception e) {
						LogUtil.e("","",e);
					}
					
					// Downloads both welcome images under the names setWelcomeImage looks for, so
					// they can be shown on the next launch. A null p or image here ends in the
					// outer catch.
					String url = p.getWelcomeImageA().getForeGroundImage();
					String path = iMusicConstant.BASE_PATH + "Face/";
					String fileName = new StringBuilder(url.substring(url.lastIndexOf("/") + 1))
										.append(iMusicConstant.TEMP_IMAGE_SUFFIX).toString();
					HttpRequest.downloadFile(path, fileName, url);
					
					String url2 = p.getWelcomeImageB().getForeGroundImage();
					String path2 = iMusicConstant.BASE_PATH + "Face/";
					String fileName2 = new StringBuilder(url2.substring(url2.lastIndexOf("/") + 1))
										.append(iMusicConstant.TEMP_IMAGE_SUFFIX).toString();
					HttpRequest.downloadFile(path2, fileName2, url2);
					
					// Temp-file cleanup runs only when every earlier step in this branch
					// succeeded.
					FileUtil.delTempFile();
				}
			} catch (Exception e) {

				// Recovery path: restores the unread count, then looks for local music to decide
				// what else to load.
				int unReadMessageCount = iMusicApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
				iMusicApplication.getInstance().setUnReadMessageCount(unReadMessageCount);
				
				LogUtil.e(getClass().getName(),
						"", e);

				RadioInfo mInfo = getLocalMusic();

				// The first screen is posted in both branches; local music only adds the cache
				// cleanup and loading of upload records.
				if (mInfo != null && mInfo.getPlayList() != null) {
				
					mHandler.post(mStartPlayerActivityNotPlay);
					iMusicApplication.getInstance().cleanUnknow("Buff/");
					ArrayList<UploadRecord> ur = iMusicApplication.getInstance().getDatabaseInterface().queryUploadRecord();
					if(ur != null){
						iMusicApplication.getInstance().setUploadRecordList(ur);
					}
				} else {
					mHandler.post(mStartPlayerActivityNotPlay);
				}
			}
		}
	}
}
