/*
 * Acts as the process-wide hub of the music client. It holds the current user, radio, messages and
 * edit-channel state, creates each API, database, download and upload facade lazily, and exposes
 * them through getInstance(). Playback commands go through an inner proxy engine. That proxy reads
 * state straight from the concrete engine the player service registers, and sends play, next, prev
 * and stop as Intents to PlayerService. Several background threads and timers run here: a message
 * poll loop, an ad and radio refresh timer, a buffering-timeout check and a download-status
 * ticker. Their results reach the UI as broadcasts or as Runnables posted to the main-thread
 * handler. Events from the live-streaming engine arrive through liveDelegate and are turned into
 * broadcasts and live comment rows in the same way.
 */
package com.fenberen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fenberen.activity.ChartingActivity;
import com.fenberen.activity.DownloadManagerActivity;
import com.fenberen.activity.LoginActivity;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.api.FileUpdateApiImpl;
import com.fenberen.api.FriendApiImpl;
import com.fenberen.api.IFileUpdateApi;
import com.fenberen.api.IFriendApi;
import com.fenberen.api.IPersonalRadioApi;
import com.fenberen.api.IRadioApi;
import com.fenberen.api.IRingApi;
import com.fenberen.api.ISearchApi;
import com.fenberen.api.ISystemApi;
import com.fenberen.api.ITaskApi;
import com.fenberen.api.IUserApi;
import com.fenberen.api.PersonalRadioApiImpl;
import com.fenberen.api.RadioApiImpl;
import com.fenberen.api.RingApiImpl;
import com.fenberen.api.SearchApiImpl;
import com.fenberen.api.SystemApiImpl;
import com.fenberen.api.TaskApiImpl;
import com.fenberen.api.UserApiImpl;
import com.fenberen.api.download.DownloaderImpl;
import com.fenberen.api.download.IDownloader;
import com.fenberen.api.upload.IUploader;
import com.fenberen.api.upload.UploaderImpl;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.db.DatabaseImpl;
import com.fenberen.db.IDatabase;
import com.fenberen.dialog.ReceiveSongDialog;
import com.fenberen.dialog.WebviewDialog;
import com.fenberen.live.ILiveDelegate;
import com.fenberen.live.ILiveEngine;
import com.fenberen.live.LiveClient;
import com.fenberen.live.model.LiveUser;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.mediaplayer.IPlayerEngineListener;
import com.fenberen.mediaplayer.OnStateChangedListener;
import com.fenberen.mediaplayer.VoicePlayerImpl;
import com.fenberen.model.Account;
import com.fenberen.model.AdvItem;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.Feedback;
import com.fenberen.model.FeedbackRes;
import com.fenberen.model.HotRadio;
import com.fenberen.model.ImageItem;
import com.fenberen.model.Location;
import com.fenberen.model.Message;
import com.fenberen.model.MyTast;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.SystemProperties;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;
import com.fenberen.model.User;
import com.fenberen.service.PlayerService;
import com.fenberen.service.UploadService;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LiveUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.TimeUtil;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field here belongs to the one Application object that onCreate registers. Workers, timers
 * and dialogs reach it through getInstance(), so most state is shared across threads without
 * locks. Only addLiveCommentData is synchronized.
 */
public class iMusicApplication extends Application {

	/**
	 * Shared span used by addLiveCommentData to colour type 1 (welcome) comment text.
	 */
	private static final ForegroundColorSpan BLUE_SPAN = new ForegroundColorSpan(Color.BLUE);
	/**
	 * Shared span used by addLiveCommentData to colour type 2 (gift) and type 3 (flower) comment
	 * text.
	 */
	private static final ForegroundColorSpan ORANGE_SPAN = new ForegroundColorSpan(Color.parseColor("#FF9933"));
	/**
	 * Set only in onCreate, and only if still null, so getInstance() returns null before the
	 * application has been created.
	 */
	private static iMusicApplication instance;
	/**
	 * Proxy engine created on first call to getPlayerEngineInterface; all screens talk to this one
	 * object.
	 */
	private IPlayerEngine mIntentPlayerEngine;
	/**
	 * Concrete engine registered through setConcretePlayerEngine; the proxy forwards reads to it
	 * and falls back to defaults while it is null.
	 */
	private IPlayerEngine mServicePlayerEngine;
	private IPlayerEngine mVoicePlayerEngine;
	/**
	 * Kept here so the player service can pick it up after the proxy's setListener sends
	 * "bind_listener".
	 */
	private IPlayerEngineListener mPlayerEngineListener;
	private OnStateChangedListener mStateChangedListener;
	private RadioInfo mDefaultRadio;
	/**
	 * Radio the proxy currently holds; written by openRadio and setRadioInfo and read by
	 * getCurrentRadio and the feedback reports.
	 */
	private RadioInfo mRadioInfo;
	/**
	 * Starts empty and afterLogin resets it to empty again before switching users.
	 */
	private String mSessionId = "";
	private SystemProperties mProperties;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private User mUser;
	private ArrayList<RadioInfo> mPublicRadioList;
	private ArrayList<RadioInfo> mPersonalRadioList;
	private ArrayList<RadioInfo> mLocalRadioList;
	/**
	 * Created at construction, so getNetSearchRes returns a list until someone stores null through
	 * setNetSearchRes.
	 */
	private List<Map<String, Object>> mNetSearchRes = new ArrayList<Map<String, Object>>();
	private ArrayList<Message> mMessages;
	private ArrayList<Message> mLocalMessages;
	private IDatabase mDatabaseIntaface;
	private IDownloader mDownloader;
	public IUploader mUploader;
	private IRadioApi mRadioApi;
	private ITaskApi mTaskApi;
	private IFriendApi mFriendApi;
	private IUserApi mUserApi;
	private IPersonalRadioApi mPersonalRadioApi;
	private IRingApi mRingApi;
	private ISystemApi mSystemApi;
	private boolean toExit = false;
	private boolean errorStart = false;
	private ISearchApi iSearchApi;
	private String mSearchContent;
	private IFileUpdateApi mFileUpdateApi;
	private Activity mActivity;
	private int searchModle;
	private MessageParser mParser;
	private Timer mTimer;
	private int dlTrackId;
	
	/**
	 * Pending favorite additions keyed by track ID, flushed by executeAddFavoriteDBCache;
	 * cancelAddFavoriteCache moves entries between this map and the removal map.
	 */
	private Map<Integer, PlayListItem> addFavoriteDBCache;
	/**
	 * Pending favorite removals keyed by track ID, flushed by executeRemoveFavoriteDBCache.
	 */
	private Map<Integer, PlayListItem> removeFavoriteDBCache;
	// 键值为标签ID
	private Map<Integer, ArrayList<PlayListItem>> addLabeDBCache;
	// 键值为标签ID
	private Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache;
	
	private PlayListItem shareItem;
	private RadioInfo shareRadio;
	
	private ArrayList<String> skinList;
	private String rank_params;
	public Context friendsContext;
	private boolean isKeepScreenLight = false;
	/**
	 * Song-gift messages that arrived while isShowMusicDialog allowed a dialog;
	 * createReceviedMsgDialog uses the newest one and then replaces the list.
	 */
	private ArrayList<Message> mSendMusicMsg ;
	/**
	 * Live invitations collected by the poll loop; showLiveInvitationDialog uses the newest and
	 * clears the list.
	 */
	private ArrayList<Message> mLiveInvitedMsg ;
	/**
	 * Context captured when the add-to-radio dialog opens; the later dialogs and the success and
	 * failure toasts of that flow all use it.
	 */
	Context mAddCurrentMusic2RadioContext;
	/**
	 * Time in ms of the last isShowMusicDialog call; 0 at start, so the first call always allows
	 * the dialog.
	 */
	public long sendMusicTime=0;
	/**
	 * ID of the single ongoing download-progress notification, used for both notify and cancel.
	 */
	private int notify_id = 10090; 
	private Notification mFansNotification;// 粉丝通知
	private Notification mArgumentNotification;// 评论通知
	private int newActionCount;
	private int unReadMessageCount;
	private ArrayList<Message> mDialogMessages;
	private ArrayList<RadioInfo> fistPageData;// 首页所有Radio数据的内存缓存
	private ArrayList<PlayListItem> editChannelPlayList;
	private ArrayList<PlayListItem> editChannelSearchMusicList;
	private String editChannelSearchText;
	private int editChannelSearchPage;
	private RadioInfo tempRadioInfo;
	private int editChannelSearchSelectedPos;
	private boolean isEditChannelChanged;
	/**
	 * Built in onCreate and handed out by getMessageThread; the loop it runs is
	 * QueryMessageThread.
	 */
	private Thread messageThread = null;
	private Thread importOldMessageThread = null;
	private AlertDialog radioListAlertDialog;
	private ShareDialogAdapter radioListAdapter;
	private int playerClickTimes;
	/**
	 * IDs that cancelNotification clears from the notification manager.
	 */
	private ArrayList<Integer> notifictionId = new ArrayList<Integer>();
	// 标记用户是否人为的暂停音乐收听
	private boolean userPaused;
	private int chartingUserId;
	private String upload_djSec;
	
	
	// 百度地图相关参数
	private LocationClient mLocClient;
	/**
	 * Not used in the code shown here.
	 */
	private Timer mLocTimer;
	private boolean isVibrator;
	private ArrayList<UploadRecord> ur = null;
	

	
	/**
	 * Custom layout of the download notification, built by setDownLoadStatus.
	 */
	private RemoteViews views;
	/**
	 * Download notification built by setDownLoadStatus on a worker thread and updated by
	 * updateDownLoadStatus.
	 */
	private Notification status;
	
	
	/**
	 * These Intents are reused for every broadcast of their kind. Each putExtra overwrites the
	 * previous value under the same key, so a broadcast always carries the most recent value.
	 */
	private final Intent leftTimeIntent = new Intent("showLiveLeftTime");
	private final Intent sendGiftIntent = new Intent("sendGiftResult");
	private final Intent sendFlowerIntent = new Intent("sendFlowerResult");
	private final Intent showGiftIntent = new Intent("showGiftAnim");
	private final Intent showFlowerIntent = new Intent("gotFlowerInLive");
	private final Intent addCommentIntent = new Intent("addLiveCommentData");
	// 正在播报电台
	private boolean isPlayingVoice = false;  
	/**
	 * Sends "playVoice" to PlayerService and then broadcasts startPlayRadioDesc at once, without
	 * waiting for the service to act on the Intent.
	 */
	public void startPlayVoiceService(){
		Intent intent = new Intent(this, PlayerService.class);
		intent.setAction("playVoice");
		startService(intent);
		sendBroadcast(new Intent("startPlayRadioDesc"));
	}
	
	
	public String getRankParams() {
		return rank_params;
	}

	public void setRankParams(String params) {
		rank_params = params;
	}

	private boolean hidePlayingBar = true;

	public boolean isHidePlayingBar() {
		return hidePlayingBar;
	}

	public void setHidePlayingBar(boolean isHided) {
		hidePlayingBar = isHided;
	}
	
	/**
	 * Overwritten by each volume query; no other code here reads it.
	 */
	private AudioManager am  ;
	
	/**
	 * Returns the music stream's maximum volume. If the audio service can't be reached it returns
	 * 0, so 0 means unknown and not a real maximum.
	 */
	public int getMaxVolume() {
		int maxVolume;
		try{
			am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}catch(Exception e){
			e.printStackTrace();
			maxVolume = 0;
		}
		return maxVolume;
	}

	/**
	 * Same lookup as getMaxVolume but for the current music volume, with the same 0 fallback.
	 */
	public int getCurrentVolume() {	
		int currentVolume;
		try{
			am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}catch(Exception e){
			e.printStackTrace();
			currentVolume = 0;
		}
		return currentVolume;
	}

	/**
	 * When set, the proxy's play() does nothing, so a radio intro being voiced is not interrupted
	 * by a song.
	 */
	public void setIsPlayingVoice(boolean playing){
		isPlayingVoice = playing;
	}

	public RadioInfo getDefaultRadio() {
		return mDefaultRadio;
	}

	public void setDefaultRadio(RadioInfo mDefaultRadio) {
		this.mDefaultRadio = mDefaultRadio;
	}

	public ArrayList<RadioInfo> getFistPageData() {
		return fistPageData;
	}

	public void setFistPageData(ArrayList<RadioInfo> fistPageData) {
		this.fistPageData = fistPageData;
	}

	public int getNewActionCount() {
		return newActionCount;
	}

	public void setNewActionCount(int newActionCount) {
		this.newActionCount = newActionCount;
	}

	public ArrayList<RadioInfo> getPersonalRadioList() {
		return mPersonalRadioList;
	}

	public void setPersonalRadioList(ArrayList<RadioInfo> personalRadioList) {
		mPersonalRadioList = personalRadioList;
	}

	/**
	 * @return mProperties
	 */
	public SystemProperties getProperties() {
		return mProperties;
	}

	/**
	 * @param properties
	 *            要设置的 properties
	 */
	public void setProperties(SystemProperties properties) {
		mProperties = properties;
	}
	
	private int displayWidth;
	private int displayHeigth;

	public int getDisplayHeight() {
		return displayHeigth;
	}

	//当前运行的Activity是否是自己
	public boolean isActivated(){
		try{
			List<ActivityManager.RunningTaskInfo> TaskList = ((ActivityManager) 
					getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2);
	        if (TaskList != null && !TaskList.isEmpty()) {
	        	for(ActivityManager.RunningTaskInfo task : TaskList){
	        		if(task != null && task.topActivity.getPackageName().equalsIgnoreCase("com.fenberen")){
	        			return true;
	        		}
	        	}
	        }
		}catch(Exception e){
			LogUtil.e(getClass().getName(), "", e);
		}
		return false;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int width) {
		displayWidth = width;
	}

	public void setDisplayHeight(int height) {
		displayHeigth = height;
	}

	/**
	 * Returns true when the telephony device ID is null or equals the fixed string compared on the
	 * next lines; any other ID counts as a real device.
	 */
	public boolean isEmulator() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null || imei.equals("000000000000000")) {
			return true;
		}
		return false;
	}

	Location mLocation;
	/**
	 * 位置已有值时直接返回缓存的位置，否则尝试从CDMA基站取得
	 * @return
	 */
	public Location getLocation() {
		if (mLocation == null) {
			mLocation = new Location();
		}

		try {
			// A location of exactly 0,0 counts as "not yet known", so the cell lookup below is
			// retried on each call until some value arrives.
			if(mLocation.getLatitude() != 0 || mLocation.getLongitude() != 0){
				return mLocation;
			}
			
			// Devices whose model string contains "SCH" skip the cell lookup and get the location
			// as it stands.
			if (Build.MODEL.contains("SCH")) {
				return mLocation;
			}
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			double longitude = 0;
			double latitude = 0;
			CdmaCellLocation cdmaLocation = (CdmaCellLocation) tm.getCellLocation();  
			// Base-station coordinates come in quarter arc-seconds, 14400 per degree, so 1641600 /
			// 14400.0 gives 114.0. The range test uses integer division, and an out-of-range
			// reading becomes 0.
			longitude = (cdmaLocation.getBaseStationLongitude() / 14400 <= 180 && cdmaLocation.getBaseStationLatitude() / 14400 >= -180) ? cdmaLocation.getBaseStationLongitude() / 14400.0 : 0;
			latitude = (cdmaLocation.getBaseStationLatitude() / 14400 <= 180 && cdmaLocation.getBaseStationLatitude() / 14400 >= -180) ? cdmaLocation.getBaseStationLatitude() / 14400.0 : 0;
			mLocation.setLongitude(longitude);
			mLocation.setLatitude(latitude);

		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
		return mLocation;
	}

	/** The lab server of "_t" builds; the system property fenberen.lab points it at another one. */
	public static String getLabServer() {
		return System.getProperty("fenberen.lab", "http://203.0.113.21:8091/webapi/");
	}

	/**
	 * Picks the API base URL in three steps, each overriding the last. First comes the system
	 * property or the built-in default. A build whose version contains "_t" then switches to
	 * getLabServer unless the "server_setting" flag is set. Finally any non-empty API URL in the
	 * server-sent properties wins. Any exception yields "", which callers get as the base URL.
	 */
	public String getServer() {
		String url = "";
		try {
			// The system property fenberen.api, when set, points the app at another server.
			url = System.getProperty("fenberen.api", "http://www.music-api.example/ting/webapi/");
			if(getVersion().contains("_t") && !getDatabaseInterface().queryBooleanSetting("server_setting"))
				url = getLabServer(); 	
			if (mProperties != null && mProperties.getApiUrl() != null && mProperties.getApiUrl().length() != 0)
				url = mProperties.getApiUrl();
		} catch (Exception e) {
			url = "";
		}
		
		return url;
	}
	/**
	 * Same three-step choice as getServer, but with the backup host as the built-in default. The
	 * same fenberen.api property and the same server-sent URL still override it.
	 */
	public String getSecondServer(){
		String url = "";
		try {
			url = System.getProperty("fenberen.api", "http://www.music-api-backup.example/ting/webapi/");
			if(getVersion().contains("_t") && !getDatabaseInterface().queryBooleanSetting("server_setting"))
				url = getLabServer(); 	
			if (mProperties != null && mProperties.getApiUrl() != null && mProperties.getApiUrl().length() != 0)
				url = mProperties.getApiUrl();
		} catch (Exception e) {
			url = "";
		}
		
		return url;
	}

	/**
	 * Uses the SIM subscriber ID when it is longer than 10 characters. Otherwise it builds a
	 * stable "android-" UUID from hashes of the Android ID, the device ID and the SIM serial.
	 * Prefixing with "" turns a null value into the text "null", so missing parts still hash. If
	 * telephony throws, a stored "IMSI" setting is used, or a random UUID is made and saved so
	 * later failing calls return the same value.
	 */
	public String getImsi() {
		String imsi = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (tm.getSubscriberId() != null && tm.getSubscriberId().length() > 10)
				imsi = tm.getSubscriberId();

			if (imsi == null || imsi.length() == 0 || imsi.compareToIgnoreCase("null") == 0) {
				final String tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				// High 64 bits come from the Android ID hash; low 64 bits are the device-ID hash
				// shifted left 32, ORed with the serial hash.
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				imsi = "android-" + deviceUuid.toString();
			}
		} catch (Exception e) {
			imsi = getInstance().getDatabaseInterface().queryStringSetting("IMSI");
			if (imsi == null || imsi.length() == 0 || imsi.compareToIgnoreCase("null") == 0) {
				Random random = new Random();
				UUID deviceUuid = new UUID(System.currentTimeMillis(), random.nextLong());
				imsi = "android-" + deviceUuid.toString();
				getInstance().getDatabaseInterface().addSetting("IMSI", imsi);
			}
		}
		return imsi;
	}

	public static iMusicApplication getInstance() {
		return instance;
	}
	
	
	private ILiveEngine liveClient = null;
	/**
	 * Creates the live client on first use. isLiving() is therefore true from then on, even before
	 * a live session has started, until endLive drops the client.
	 */
	public ILiveEngine getLiveEngine(){
		if(liveClient == null){
			liveClient = new LiveClient();
		}
		return liveClient;
	}
	/**
	 * Drops the client only when it belongs to the given live ID, so a late end for an older
	 * session leaves a newer one in place. The shared live comment data is cleared in both cases.
	 */
	public void endLive(short liveId){
		if(liveClient != null && liveClient.getLiveId() == liveId){
			liveClient = null;
		}
		LiveUtil.getLiveDatas().clear();
	}
	public boolean isLiving(){
		return liveClient != null;
	}
	
	private HashMap<String, String> emotionMap ;
	public HashMap<String, String> getEmotionMap(){
		return emotionMap;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (instance == null)
			instance = this;
		
		// Registers the call-state listener that pauses and resumes live sessions around phone
		// calls.
		listenPhoneState();

		addFavoriteDBCache=new HashMap<Integer, PlayListItem>();
		removeFavoriteDBCache=new HashMap<Integer, PlayListItem>();
		addLabeDBCache=new HashMap<Integer, ArrayList<PlayListItem>>();
		removeLabeDBCache=new HashMap<Integer, ArrayList<PlayListItem>>();
		mSendMusicMsg=new ArrayList<Message>();
		mLiveInvitedMsg=new ArrayList<Message>();
		mDialogMessages = new ArrayList<Message>();
		emotionMap = new HashMap<String, String>();
		
		try{
			// Maps each emotion text to an HTML img tag carrying the matching resource name; the
			// two constant arrays are paired by index.
			for(int i=0;i<iMusicConstant.EMOTION_TEXT.length;i++){
				emotionMap.put(iMusicConstant.EMOTION_TEXT[i], "<img src=\"" + iMusicConstant.EMOTION_RES[i] + "\"/>");
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		try {
			// Disk cache limit in bytes, set to one eighth of the heap limit; for example a 64 MB
			// heap gives an 8 MB image disk cache.
			int descCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);// 目录缓存，最大为应用可使用内存的8分之1

			// 获取到缓存的目录地址
			File cacheDir = StorageUtils.getCacheDirectory(instance);
			// 创建ImageLoader的全局配置
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance)
					.threadPoolSize(2).threadPriority(3)
					.denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
					.discCache(
							new TotalSizeLimitedDiscCache(cacheDir, new HashCodeFileNameGenerator(),
									descCacheSize)).tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			// 全局初始化此配置
			ImageLoader.getInstance().init(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(mLocation == null){
				mLocation = new Location();
			}
			// setLocationOption must run before start(); the listener writes into mLocation, which
			// is created just above, so it never sees null.
			mLocClient = new LocationClient(this);
			 setLocationOption();
			mLocClient.registerLocationListener(new MyLocationChangedListener());
			mLocClient.start();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		// Parser used by addLiveCommentData to turn emotion text and HTML into displayable text.
		mParser = MessageParser.getInstance(instance);
		mTimer = new Timer(true);
		mMessages = new ArrayList<Message>();
		mLocalMessages = new ArrayList<Message>();
		// Must exist before QueryMessageThread runs, since the loop adds to it and clears it on
		// each pass.
		unReadMessage = new ArrayList<Message>();
		mBufferErrTimes = 0;

		try {
			// 确定有没有导入老的聊天记录，如果没有，则进行导入操作
			if (!instance.getDatabaseInterface().queryBooleanSetting("message_record")) {
				importOldMessageThread = new Thread(new ImportOldMessageThread());
				importOldMessageThread.start();
				LogUtil.d("", "导入聊天数据线程启动...");
			}
			// One-off DJ message update, started while its setting flag is still false.
			if(!instance.getDatabaseInterface().queryBooleanSetting("update_dj_message_-1_to_1"))
			{
				Thread updateDJMessageThread = new Thread(new UpdateOldMessageOfDJ());
				updateDJMessageThread.start();
			}
			// The thread is only constructed here; getMessageThread hands it out, and the
			// broadcast announces it.
			messageThread = new Thread(new QueryMessageThread());
			sendBroadcast(new Intent("start_query_message_thread"));
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		// Vibration on new messages defaults to off and is switched on here from the stored
		// setting.
		if(getDatabaseInterface().queryBooleanSetting("message_vibrator_setting")){
			isVibrator = true;
		}
	}
	public Thread getMessageThread(){
		return messageThread;
	}
	
	
	/**
	 * Pauses playback, cancels both download queues and broadcasts "sd_eject". A failure at any
	 * step skips the remaining steps and is only logged.
	 */
	public void onExternalStorageEject() {
		try {
			if(getPlayerEngineInterface() != null){
				getPlayerEngineInterface().pause();
			}

			getDownloadInterface().cancelAll();
			getDownloadInterface().cancelAllInstance();
			instance.finishActivity();
			sendBroadcast(new Intent("sd_eject"));
		}catch(Exception ex){
			LogUtil.e("", "onExternalStorageEject Error: ", ex);
		}
	}

	/**
	 * Same shutdown as onExternalStorageEject, but broadcasts "sd_error" and also reports the
	 * event, which reportUserAction sends only when a report URL is set.
	 */
	public void onSDReadWriteError() {
		try{
			if(getPlayerEngineInterface() != null){
				getPlayerEngineInterface().pause();
			}
			
			getDownloadInterface().cancelAll();
			getDownloadInterface().cancelAllInstance();
			instance.finishActivity();
			sendBroadcast(new Intent("sd_error"));
			getInstance().reportUserAction("onSDReadWriteError", "", "");
		}catch(Exception ex){
			}
	}

	private Timer mDataRefreshTimer;
	private DataRefreshTimerTask mDataRefreshTask;

	/**
	 * Only the first call schedules the timer. The period defaults to 60 s. With both server
	 * refresh times set, it becomes the ad refresh time in seconds, and timerTimes becomes the
	 * ratio of the two. With 30 and 300 the task runs every 30 s and broadcasts refresh_radio on
	 * every 10th run. Without properties timerTimes stays 30.
	 */
	public void startDataRefreshTimer() {
		try {
			if (null == mDataRefreshTimer) {
				mDataRefreshTimer = new Timer(true);
				mDataRefreshTask = new DataRefreshTimerTask();
				int interval = 60 * 1000;

				if (mProperties != null && mProperties.getYoulinadvRefreshtime() > 0 && mProperties.getFirstpageRegreshtime() > 0) {
					interval = mProperties.getYoulinadvRefreshtime() * 1000;
					timerTimes = mProperties.getFirstpageRegreshtime() / mProperties.getYoulinadvRefreshtime();
				}
				
				mDataRefreshTimer.scheduleAtFixedRate(mDataRefreshTask, interval, interval);
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
	}

	/**
	 * Proxy behind getPlayerEngineInterface. Queries such as duration, position and isPlaying read
	 * the concrete engine directly and return 0 or false while none is registered. Playback
	 * commands are sent as Intents to PlayerService, so they work even before the service has
	 * registered its engine.
	 */
	private class IntentPlayerEngine implements IPlayerEngine {
		/**
		 * Time in ms of the last forwarded flush.
		 */
		long flushTime = 0;
		@Override
		public int getDuration() {
			int duration = 0;
			try{
				if (mServicePlayerEngine != null)
					duration = mServicePlayerEngine.getDuration();
			}catch(Exception e){}
			
			return duration;
		}
		@Override
		public void playVoice(){
			
		}
		@Override
		public void seekTo(int msec) {
			try {
				if (mServicePlayerEngine != null)
					mServicePlayerEngine.seekTo(msec);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
		}

		@Override
		public int getCurrentPosition() {
			int position = 0;
			try{
				if (mServicePlayerEngine != null)
					position = mServicePlayerEngine.getCurrentPosition();
			}catch(Exception e){}
			
			return position;
		}

		@Override
		public PlayList getPlayList() {
			if (mRadioInfo == null)
				return null;
			return mRadioInfo.getPlayList();
		}

		@Override
		public RadioInfo getRadioInfo() {
			return mRadioInfo;
		}

		@Override
		public void setRadioInfo(RadioInfo info) {
			mRadioInfo = info;
			try {
				if (mServicePlayerEngine != null){
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
		}

		@Override
		public boolean isPlaying() {
			boolean playing = false;
			try {
				if (mServicePlayerEngine != null){
					playing = mServicePlayerEngine.isPlaying();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return playing;
		}

		@Override
		public void next() {
			try {
				instance.showBuffProgressBar();
				if (mServicePlayerEngine != null) {
					LogUtil.d(getClass().getName(), "mServicePlayerEngine is not null");
				if(getDownloadInterface() != null && getDownloadInterface().getProcessingDownloadJob() != null){
					if(getDownloadInterface().getProcessingDownloadJob().getPlayListItem() != mServicePlayerEngine.getPlayList().getNextTrack()|| 
							getDownloadInterface().getProcessingDownloadJob().getAction() == 1){
						 getDownloadInterface().cancelAll();
					}
				}
					try {
						Feedback feedback = new Feedback();
						feedback.setAction(2);
						feedback.setPlayedTime(getInstance().getPlayerEngineInterface().getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList().getSelectedTrack().getTrackId());
						feedback.setPreTrackId(0);
						feedback.setUserId(mUser!= null? mUser.getUserId() : 0);
						reportUserAction(feedback);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					playlistCheck();
					startAction("next");
				} else {
					LogUtil.i(getClass().getName(), "mServicePlayerEngine is null");
					startAction("next");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void flush(boolean stop) {
			// Drops flush calls less than 500 ms after the last forwarded one. A call at 1000 ms
			// goes through, one at 1300 ms is ignored, and one at 1500 ms goes through. flushTime
			// moves only when an engine exists.
			if(System.currentTimeMillis() - flushTime >= 500){
				if(mServicePlayerEngine != null){
					mServicePlayerEngine.flush(stop);
					flushTime = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void openRadio(final RadioInfo radioInfo) {
			if (mRadioInfo != null)
				radioInfo.setPlaymode(mRadioInfo.getPlaymode());

			mRadioInfo = radioInfo;
			instance.sendBroadcast(new Intent("refresh_player_bar"));
			try {
				if (mServicePlayerEngine != null){
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
			
			
			// 新开线程
			new Thread(){
				public void run(){
					try{
						if (instance.getDownloadInterface() != null){
							LogUtil.d("开启电台", "取消当前下载1" + System.currentTimeMillis());
							  if(
							  instance.getDownloadInterface().getProcessingDownloadJob().getPlayListItem() !=
							  mServicePlayerEngine.getPlayList().getSelectedTrack()
							  ) {
								  LogUtil.d("开启电台", "取消当前下载2" + System.currentTimeMillis());
								  instance.getDownloadInterface().cancelAll();
								  LogUtil.d("开启电台", "取消当前下载3" + System.currentTimeMillis());
							  }
							 
						}
					}catch(Exception e){
						instance.getDownloadInterface().cancelAll();
					}
					
					try {
						LogUtil.d("开启电台", "取消当前下载" + System.currentTimeMillis());
						// The checks look at tracks 0 and 1, but the queued items are the selected
						// and next tracks.
						if (radioInfo.getPlayList().getTrack(0) != null) {
							LogUtil.d(getClass().getName(), "to download music: "
									+ radioInfo.getPlayList().getTrack(0).getTitle() + " "
									+ radioInfo.getPlayList().getSelectedTrack());
							// 从第一个开始下载
							instance.getDownloadInterface().addToDownloadQueue((short) 0,
									radioInfo.getPlayList().getSelectedTrack());
						}
						LogUtil.d("开启电台", "下载1：" + System.currentTimeMillis());
						if (radioInfo.getPlayList().getTrack(1) != null) {
							LogUtil.d(getClass().getName(), "to download music: "
									+ radioInfo.getPlayList().getTrack(1).getTitle() + " "
									+ radioInfo.getPlayList().getNextTrack());
							instance.getDownloadInterface().addToDownloadQueue((short) 1,radioInfo.getPlayList().getNextTrack());
						}
						LogUtil.d("开启电台", "下载2：" + System.currentTimeMillis());
					} catch (Exception e) {
						instance.getDownloadInterface().cancelAll();
					}
				}
			}.start();
			
		}

		@Override
		public void pause() {
			try {
				if (mServicePlayerEngine != null){
					mServicePlayerEngine.pause();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
		}
		
		@Override
		public void playWoDownload(int position) {
			try{
				startAction("playwodownload", position);
				
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void play() {
			try {
				// 正在播报电台介绍时不播放歌曲
				if(!isPlayingVoice){
					if (mServicePlayerEngine != null) {
						if(instance.getDownloadInterface() != null && instance.getDownloadInterface().getProcessingDownloadJob() != null){
							if(instance.getDownloadInterface().getProcessingDownloadJob().getPlayListItem() != mServicePlayerEngine.getPlayList().getSelectedTrack() || 
									instance.getDownloadInterface().getProcessingDownloadJob().getAction() == 1){
								instance.getDownloadInterface().cancelAll();
							}
						}
						if(mServicePlayerEngine.getPlayList().getSelectedTrack().getSourceType() != 4)
							instance.getDownloadInterface().addToDownloadQueue((short) 0, mServicePlayerEngine.getPlayList().getSelectedTrack());
						
						playlistCheck();
						startAction("play");
					} else {
						startAction("play");
					}
				}
				
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
		}

		/**
		 * Reopens the current radio on the engine when the engine has lost its playlist but the
		 * proxy's radio still has one.
		 */
		private void playlistCheck() {
			try {
				if (mServicePlayerEngine != null && mServicePlayerEngine.getPlayList() == null
						 && mRadioInfo.getPlayList() != null){					
					mServicePlayerEngine.openRadio(mRadioInfo);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
		}

		@Override
		public void prev() {
			try {
				instance.showBuffProgressBar();
				if (mServicePlayerEngine != null) {
					LogUtil.d(getClass().getName(), "mServicePlayerEngine is not null");
					
					if(getDownloadInterface() != null && getDownloadInterface().getProcessingDownloadJob() != null){
						if(getDownloadInterface().getProcessingDownloadJob().getPlayListItem() != mServicePlayerEngine.getPlayList().getPrevTrack() || 
								instance.getDownloadInterface().getProcessingDownloadJob().getAction() == 1){
							 getDownloadInterface().cancelAll();
						}
					}
					
					PlayListItem item = mServicePlayerEngine.getPlayList().getPrevTrack();
					getDownloadInterface().addToDownloadQueue((short) 0, item);
					try {
						Feedback feedback = new Feedback();
						feedback.setAction(3);
						feedback.setPlayedTime(getInstance().getPlayerEngineInterface().getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList().getSelectedTrack().getTrackId());
						feedback.setPreTrackId(item.getTrackId());
						feedback.setUserId(mUser!= null? mUser.getUserId() : 0);
						reportUserAction(feedback);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
					playlistCheck();
					startAction("prev");
				} else {
					LogUtil.i(getClass().getName(), "mServicePlayerEngine is null");
					startAction("prev");
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void setListener(IPlayerEngineListener listener) {
			mPlayerEngineListener = listener;
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
				startAction("bind_listener");
			}
		}

		@Override
		public void setOnStateChangedListener(OnStateChangedListener listener) {
			mStateChangedListener = listener;
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.setOnStateChangedListener(mStateChangedListener);
			}
		}

		@Override
		public void skipTo(int index) {
			if (mServicePlayerEngine != null){
				mServicePlayerEngine.skipTo(index);
			}
		}

		@Override
		public void stop() {
			startAction("stop");
		}

		/**
		 * Each playback command is an explicit Intent to PlayerService whose action string names
		 * the command; the service reads the action.
		 */
		private void startAction(String action) {
			Intent intent = new Intent(iMusicApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
		
		private void startAction(String action, int position) {
			Intent intent = new Intent(iMusicApplication.this, PlayerService.class);
			intent.setAction(action);
			intent.putExtra("position", position);
			startService(intent);
		}

		@Override
		public void playSingle(PlayListItem playListItem) {
			try {
				PlayListItem cloneItem = (PlayListItem) playListItem.clone();
				cloneItem.setPlaySingle(true);
				// 清除下载失败标记
				cloneItem.setDownloadFailed(false);
				getInstance().getPlayerEngineInterface().pause();
				if(getInstance().getPlayerEngineInterface().getRadioInfo() == null){
					RadioInfo r = new RadioInfo(); 
					PlayList playList = new PlayList();
					playList.addItem(cloneItem);
					r.setPlayList(playList);
					r.setType(7);
					r.setTitle("单曲播放");
					getInstance().getPlayerEngineInterface().openRadio(r);
				}else{
					int prevTrackId = 0;
					int prevPosition = 0;
					int prevRadioId = 0;
					// Previous-track data stays 0 unless a radio with a non-empty list and a
					// selected track is playing.
					if(mRadioInfo != null && mRadioInfo.getPlayList() != null && mRadioInfo.getPlayList().getSize() > 0 && mRadioInfo.getPlayList().getSelectedTrack() != null){
						prevTrackId = mRadioInfo.getPlayList().getSelectedTrack().getTrackId();
						prevRadioId = mRadioInfo.getRadioId();
						prevPosition = getCurrentPosition();
					}

					
					int position = getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().getNextIndex();
					getInstance().getPlayerEngineInterface().getRadioInfo().getPlayList().replace(cloneItem,position);
					getInstance().getPlayerEngineInterface().getRadioInfo().setPlayingListId(0);
					nextInArray(prevTrackId,prevPosition,prevRadioId);
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}

		@Override
		public void nextInArray(int prevTrackId, int prevPosition, int prevRadioId) {
			if (mServicePlayerEngine != null){
				mServicePlayerEngine.nextInArray(prevTrackId, prevPosition, prevRadioId);
			}
		}

		@Override
		public void playFavoriteSpecificList(PlayList playList, int listId) {
			try {
				RadioInfo radioInfo = new RadioInfo();
				radioInfo.setRadioId(-3);
				radioInfo.setTitle("本地音乐");
				radioInfo.setType(-101);
				radioInfo.setPlayingListId(listId);
				playSpecificList(radioInfo, playList);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		
		@Override
		public void randomPlayFavorite(PlayList playList, int listId) {
			try {
				RadioInfo radioInfo = new RadioInfo();
				radioInfo.setRadioId(-3);
				radioInfo.setTitle("本地音乐");
				radioInfo.setType(-101);
				radioInfo.setPlayingListId(listId);
				randomPlay(radioInfo,playList);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		
		@Override
		public void randomPlay(RadioInfo radioInfo, PlayList playList) {
			try {
				PlayList cloneList = (PlayList) playList.clone();
				if(cloneList.getSourceType() == 4){
					radioInfo.setRadioId(-3);
					radioInfo.setTitle("本地音乐");
					radioInfo.setType(-101);
				}
				long shuffleId = (long) (Math.random()*cloneList.getSize());
				cloneList.select((int) shuffleId);
				radioInfo.setPlaymode(2);
				radioInfo.setPlayList(cloneList);
				stop();
				getInstance().getPlayerEngineInterface().openRadio(radioInfo);
				getInstance().getPlayerEngineInterface().play();
			}catch(Exception e){
				LogUtil.e(getClass().getName(), "", e);
			}
				
		}

		@Override
		public void playSpecificList(RadioInfo radioInfo, PlayList playList) {
			try {
				PlayList cloneList = (PlayList) playList.clone();
				if(cloneList.getSourceType() == 4){
					radioInfo.setRadioId(-3);
					radioInfo.setTitle("本地音乐");
					radioInfo.setType(-101);
				}
				radioInfo.setPlaymode(1);
				radioInfo.setPlayList(cloneList);
				stop();
				getInstance().getPlayerEngineInterface().openRadio(radioInfo);
				getInstance().getPlayerEngineInterface().play();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	/**
	 * Runs the one-off import of old chat records at background priority; started from onCreate
	 * only while "message_record" is false.
	 */
	class ImportOldMessageThread implements Runnable {

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance.getDatabaseInterface().importOldMessageRecord();
		}
	}
	
	/**
	 * Runs the database's DJ message user-ID update once, started from onCreate.
	 */
	class UpdateOldMessageOfDJ implements Runnable {

		@Override
		public void run() {
			instance.getDatabaseInterface().updateDJMessageUserId();
		}
	}

	/**
	 * Replaces the concrete engine and logs when an old one is being replaced. Passing null makes
	 * the proxy's queries fall back to defaults again.
	 */
	public void setConcretePlayerEngine(IPlayerEngine playerEngine) {
		if (mServicePlayerEngine != null)
			LogUtil.i(getClass().getName(), "old mServicePlayerEngine is not null:" + mServicePlayerEngine + " "
					+ playerEngine);
		mServicePlayerEngine = playerEngine;
	}

	public IPlayerEngine getConcretePlayerEngine() {
		return mServicePlayerEngine;
	}

	public ArrayList<RadioInfo> getPublicRadioList() {
		return mPublicRadioList;
	}

	public void setPublicRadioList(ArrayList<RadioInfo> publicRadioList) {
		mPublicRadioList = publicRadioList;
	}

	/**
	 * Built once with two entries: local music (ID -3, type -101) and favorites (ID -2, type 2).
	 * The same list object is returned afterwards.
	 */
	public ArrayList<RadioInfo> getLocalRadioList() {
		if (mLocalRadioList == null) {
			mLocalRadioList = new ArrayList<RadioInfo>();
			RadioInfo[] radios = { new RadioInfo(), new RadioInfo() };
			radios[0].setTitle("本地音乐");
			radios[0].setRadioId(-3);
			radios[0].setType(-101);
			radios[1].setTitle("收藏夹音乐");
			radios[1].setRadioId(-2);
			radios[1].setType(2);
			mLocalRadioList.add(radios[0]);
			mLocalRadioList.add(radios[1]);
		}
		return mLocalRadioList;
	}

	public IPlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null)
			mIntentPlayerEngine = new IntentPlayerEngine();
		return mIntentPlayerEngine;
	}
	
	public IPlayerEngine getVoicePlayerInterface(){
		if(mVoicePlayerEngine == null){
			mVoicePlayerEngine = new VoicePlayerImpl();
		}
		return mVoicePlayerEngine;
	}
	
	/**
	 * Plays a local voice file on a new MediaPlayer. On success it broadcasts
	 * "playRadioDescSuccess" with the duration in ms; if the player could not be built or started
	 * it broadcasts "playRadioDescFail".
	 */
	public void playVoice(String path){
		try{
			MediaPlayer mPlayer = build(path);
			if(mPlayer != null){
				mPlayer.start();
				Intent intent = new Intent("playRadioDescSuccess");
				intent.putExtra("duration", mPlayer.getDuration());
				instance.sendBroadcast(intent);
			}else{
				instance.sendBroadcast(new Intent("playRadioDescFail"));
			}
		}catch(Exception e){
			e.printStackTrace();
			instance.sendBroadcast(new Intent("playRadioDescFail"));
		}
	}
	
	/**
	 * Prepares synchronously on the calling thread. Any failure, including the empty-path check
	 * whose exception is caught by the same try, yields null instead of throwing. The error
	 * listener stops and releases the player when playback later fails.
	 */
	private MediaPlayer build(String path) throws FileNotFoundException {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if (path == null || path.length() == 0) {
				LogUtil.d(getClass().getName(), "Player building: path is null" + path);
				throw new FileNotFoundException();
			}
			
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			final MediaPlayer player = mediaPlayer;
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
				public boolean onError(
						MediaPlayer mp, int what, int extra) {
					LogUtil.w(getClass().getName(), "Player fail, what (" + what + ") extra (" + extra + ")");
					boolean handevent = false;
					try{
						player.stop();
						player.release();
						handevent = true;
					}catch(Exception e){
						e.printStackTrace();
						LogUtil.e(getClass().getName(),"",e);
					}
					return handevent;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(getClass().getName(),"",e);
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	/**
	 * Created on first use with the application as context; every component shares this one
	 * database object.
	 */
	public IDatabase getDatabaseInterface() {
		if (mDatabaseIntaface == null)
			mDatabaseIntaface = new DatabaseImpl(iMusicApplication.this);
		return mDatabaseIntaface;
	}

	public IRadioApi getRadioApi() {
		if (mRadioApi == null) {
			mRadioApi = new RadioApiImpl();
		}
		return mRadioApi;
	}

	public ITaskApi getTaskApi() {
		if (mTaskApi == null) {
			mTaskApi = new TaskApiImpl();
		}
		return mTaskApi;
	}

	public IFriendApi getFriendApi() {
		if (mFriendApi == null) {
			mFriendApi = new FriendApiImpl();
		}
		return mFriendApi;
	}

	public IPlayerEngineListener getPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public OnStateChangedListener getStateChangedListener() {
		return mStateChangedListener;
	}

	public RadioInfo getCurrentRadio() {
		return mRadioInfo;
	}

	public IDownloader getDownloadInterface() {
		if (mDownloader == null)
			mDownloader = new DownloaderImpl(iMusicApplication.this);

		return mDownloader;
	}

	public IUploader getUploadInterface() {
		if (mUploader == null)
			mUploader = new UploaderImpl(iMusicApplication.this);
		return mUploader;
	}

	/**
	 * Returns the package's version name, or "0.0.0" if the lookup fails. Callers test it for "_t"
	 * and "S" to tell build types apart.
	 */
	public String getVersion() {
		String version = "0.0.0";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(getClass().getName(),"",e);
		}
		return version;
	}

	public void change2PauseBtn() {
		sendBroadcast(new Intent("change_to_pause_btn"));
	}

	/**
	 * Saves the selected track's lyric text as "title-creator.lrc" and records that path on the
	 * item. It returns early when a local lyric already exists or there is no lyric text. The file
	 * goes to Download/ when the audio file is there, and to Buff/ otherwise. A write failure
	 * triggers onSDReadWriteError; other errors are ignored.
	 */
	private void writeLrc2SD() {
		try {
			PlayListItem selectedItem = instance.getPlayerEngineInterface().getPlayList().getSelectedTrack();
			if ((selectedItem.getLocalLyricUrl() != null && selectedItem.getLocalLyricUrl().length() != 0)
					|| selectedItem.getLrc() == null || selectedItem.getLrc().length() <= 0) {
				return;
			}

			String path = iMusicConstant.BASE_PATH + "Buff/";
			if (selectedItem.getLocalUrl().contains("Download/")) {
				path = iMusicConstant.BASE_PATH + "Download/";
			}

			String lrcName = String.valueOf(selectedItem.getTitle() + "-" + selectedItem.getCreator()) + ".lrc";

			/*
			 * 写入SD卡
			 */
			FileOutputStream f;
			try {
				f = new FileOutputStream(new File(path, lrcName));
				f.write(selectedItem.getLrc().getBytes(), 0, selectedItem.getLrc().getBytes().length);
				f.close();
				selectedItem.setLocalLyricUrl(path + lrcName);
			} catch (IOException e) {
				LogUtil.e("", "FlushViews Error", e);
				getInstance().onSDReadWriteError();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Returns the extra info of the active network, which may be null. With no active network the
	 * lookup throws and "" is returned.
	 */
	public String getAPN() {
		String apn = "";
		try {
			ConnectivityManager conManager = (ConnectivityManager) instance
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conManager.getActiveNetworkInfo();
			apn = ni.getExtraInfo();
		} catch (Exception e) {
		}
		return apn;
	}

	/**
	 * Maps the telephony network type to the app's codes 1 to 10; unlisted types and errors give
	 * 0.
	 */
	public short getNetworkType() {
		int nettype = 0;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			int type = tm.getNetworkType();
			switch (type) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				nettype = 1;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				nettype = 2;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				nettype = 3;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				nettype = 4;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				nettype = 5;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				nettype = 6;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				nettype = 7;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				nettype = 8;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				nettype = 9;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				nettype = 10;
				break;
			}
		} catch (Exception e) {

		}
		return (short) nettype;
	}

	/**
	 * Returns 1 for connected mobile data, 2 for connected Wi-Fi and 0 for neither or on error.
	 * Mobile is checked first, so with both connected the result is 1. On the one SDK level tested
	 * below it always returns 1 without checking.
	 */
	public short getNetworkStatus() {
		int status = 1;
		try {
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_0_1) {
				// hack
				return (short) status;
			}
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);

			// mobile 3G Data Network
			NetworkInfo.State mobile = conMan.getNetworkInfo(0).getState();
			if (mobile == NetworkInfo.State.CONNECTED) {
				return (short) status;
			}
			// Wi-Fi
			NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();
			if (wifi == NetworkInfo.State.CONNECTED) {
				return 2;
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}

		return 0;
	}

	public void showBuffProgressBar() {
	}

	public void hideBuffProgressBar() {
	}

	/**
	 * Saves the lyric first, then starts playback if the engine is not already playing.
	 */
	public void onCurrentTrackPrepared() {
		try {
			writeLrc2SD();
			if (!getPlayerEngineInterface().isPlaying()){
				LogUtil.d(getClass().getName(), "onCurrentTrackPrepared: to Play!");
				getPlayerEngineInterface().play();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}

	/**
	 * Returns null when the folder doesn't exist; cleanUnknow's loop then throws, and its catch
	 * ends the scan.
	 */
	private String[] getFilesList(String folder) {
		File filesDir = new File(iMusicConstant.BASE_PATH + folder);
		return filesDir.list();
	}

	/**
	 * Deletes the file only if it exists and was last modified more than one hour (3,600,000 ms)
	 * ago, so recent files survive a cleanup.
	 */
	private void cleanFile(String path) {
		try {
			File fc = new File(path);
			if (fc.exists() && System.currentTimeMillis() - fc.lastModified() > 3600000) {
				fc.delete();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + path,null);
		}
	}

	/**
	 * Scans a media folder whose files are named "title-creator", with an optional extension. Type
	 * -2 is used for Download/ and -1 otherwise. A file is removed when the database holds no item
	 * with that title and creator. Its bare, .lrc and .mp3 forms are each deleted only if older
	 * than an hour.
	 */
	public void cleanUnknow(String folder) {
		try {
			String[] files = getFilesList(folder);
			int type;
			if ("Download/".equals(folder))
				type = -2;
			else
				type = -1;

			PlayListItem item = new PlayListItem();

			for (String f : files) {
				String n = "";
				// The name is cut at the first dot, so "Song-Artist.mp3" gives "Song-Artist",
				// while "Mr. X-Y.mp3" gives "Mr" and is skipped below.
				if (f.contains("."))
					n = f.substring(0, f.indexOf("."));
				else
					n = f;
				String[] names = n.split("-");
				// Names that don't split into exactly two parts, such as "A-B-C", are skipped, as
				// are titles equal to a new item's default title.
				if (names.length != 2 || names[0].compareToIgnoreCase(item.getTitle()) == 0)
					continue;
				PlayList list = getInstance().getDatabaseInterface().queryFromFavoritesOrBuffer(names[0], "", type);
				if (list == null || list.getSize() == 0) {
					cleanFile(iMusicConstant.BASE_PATH + folder +n);
					cleanFile(iMusicConstant.BASE_PATH + folder +n+".lrc");
					cleanFile(iMusicConstant.BASE_PATH + folder +n+".mp3");
				} else {
					boolean canRemove = true;
					for (PlayListItem pi : list.getItems()) {
						if (pi.getCreator().compareToIgnoreCase(names[1]) == 0) {
							canRemove = false;
						}
					}
					if (canRemove){
						cleanFile(iMusicConstant.BASE_PATH + folder +n);
						cleanFile(iMusicConstant.BASE_PATH + folder +n+".lrc");
						cleanFile(iMusicConstant.BASE_PATH + folder +n+".mp3");
						continue;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Runs two passes over the buffer. First, items from the download-failed list that are over an
	 * hour old and not tied to favorites lose their files and their buffer row. Then the buffer is
	 * cut to its size limit, oldest first. The limit is the "cache_size" setting, 50 when unset,
	 * or 0 when force is true. Files under Download/ are kept on disk in both passes.
	 */
	public void cleanBuffer(boolean force) {
		try {
			PlayList list = getDatabaseInterface().loadDownloadFailedPlaylist((short) -1);
			list.setLocal(true);
			if (list != null){
				for (int i = 0; i < list.getSize(); i++) {
					if (System.currentTimeMillis() - list.getTrack(i).getInsertTime() > 3600000
							&& !list.getTrack(i).isFromFav() && !list.getTrack(i).isSet2Fav()) {
						if (!list.getTrack(i).getLocalUrl().contains("Download/"))
							cleanBuffer(list.getTrack(i));
						getDatabaseInterface().removeFromBuffer(list.getTrack(i));
					}
				}
			}

			int total = 0;
			if (force) {
				total = 0;
			} else {
				// A stored size of 0 is treated as unset, so the default of 50 applies.
				total = getDatabaseInterface().queryIntSetting("cache_size");
				if (total == 0)
					total = 50;
			}

			list = getDatabaseInterface().loadPlaylist((short) -1);
			list.setLocal(true);
			list.sortItemsAsInsertTime();
			if (list != null && list.getSize() > total) {
				// With 60 buffered items and a limit of 50, indexes 0 to 9 (the oldest) are
				// examined. Favorites among them are skipped, so fewer than 10 may go. Removing
				// database rows does not change the in-memory list, so the indexes stay valid.
				for (int i = 0; i < list.getSize() - total; i++) {
					if (list.getTrack(i).isSet2Fav() || list.getTrack(i).isFromFav())
						continue;
					if (!list.getTrack(i).getLocalUrl().contains("Download/"))
						cleanBuffer(list.getTrack(i));
					getDatabaseInterface().removeFromBuffer(list.getTrack(i));
				}
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "Clean Error!", e);
		}
	}

	/**
	 * Deletes the image, lyric and audio files each in its own try, so a missing or null path for
	 * one file does not stop the other two.
	 */
	public void cleanBuffer(PlayListItem item) {
		try {
			File f = new File(item.getLocalImageUrl());
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + item.getLocalImageUrl(),null);
		}
		try {
			File f = new File(item.getLocalLyricUrl());
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + item.getLocalLyricUrl(),null);
		}
		try {
			File f = new File(item.getLocalUrl());
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "FILE delete Error! " + item.getLocalUrl(),null);
		}
	}

	/**
	 * Fire-and-forget report on a new thread; failures are dropped.
	 */
	public void report(final String type, final String content) {
		new Thread() {
			public void run() {
				try {
					getInstance().getSystemApi().report(type, content);
				} catch (Exception e) {
				}
			}

		}.start();
	}
	
	/**
	 * Sends feedback on a new thread, which gets a Looper prepared first. If the API call throws,
	 * the empty default result is kept. Only action 5 with a positive experience gain broadcasts
	 * "refresh_addexp".
	 */
	public void reportUserAction(final Feedback feedback) {
		new Thread() {
			public void run() {
				Looper.prepare();
				FeedbackRes feedbackres = new FeedbackRes();
				try {
					 feedbackres = getUserApi().feedback(feedback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(feedback.getAction() == 5 && feedbackres.getAddExp() > 0){
					Intent intent = new Intent("refresh_addexp");
					intent.putExtra("AddExp", "" + feedbackres.getAddExp());
					sendBroadcast(intent);
				}
			}
		}.start();
	}

	/**
	 * Runs the update check on the calling thread. It needs a network, then fetches and stores the
	 * server properties. Builds whose version contains "S", or a null properties result, stop with
	 * a toast. Any difference between the server's version string and the installed one posts the
	 * update dialog, including an older server version.
	 */
	public void processUpdate() {
		try {
			if (getInstance().getNetworkStatus() == 0) {
				Toast.makeText(instance, "没有找到网络连接", Toast.LENGTH_LONG).show();
				return;
			}
			SystemProperties p = getInstance().getSystemApi().querySystemProperties();
			getInstance().setProperties(p);

			if (getInstance().getVersion().contains("S") || p == null) {
				Toast.makeText(instance, "接口调用失败，请检查网络连接", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// Evaluated as !testBuild || (serverIsLab && testBuild): release builds always
				// check, and "_t" builds check only while pointed at the lab server.
				if (!getInstance().getVersion().contains("_t") || getInstance().getServer().equalsIgnoreCase(getLabServer()) && getInstance().getVersion().contains("_t")) {
					ClientVersion ver = p.getCurrentVersion();
					if (ver != null && ver.getVersion().compareToIgnoreCase(getInstance().getVersion()) != 0){
						mHandler.post(mShowUpdateDialog);
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(),"",e);
			}
		} catch (Exception e) {
			Toast.makeText(instance, "接口调用失败，请检查网络连接", Toast.LENGTH_LONG).show();
		}

	}

	Runnable mShowUpdateDialog = new Runnable() {

		@Override
		public void run() {
			showUpdateDialog();
		}
	};

	/**
	 * Shows the new version's description on the current activity; only the confirm button starts
	 * the download, through update(newVer).
	 */
	private void showUpdateDialog() {
		try {

			final ClientVersion newVer = getInstance().getProperties().getCurrentVersion();
			new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity())
					.setTitle("发现新版本客户端")
					.setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							update(newVer);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();

		} catch (Exception ex) {
		}
	}
	
	private ProgressDialog progress;

	/**
	 * Sets up a spinner progress dialog on the current activity, then downloads the new package
	 * into the Update/ folder.
	 */
	private void update(ClientVersion ver) {
		progress = new ProgressDialog(ScreenManager.getScreenManager().getCurrentActivity());
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		donwloadUpdate(ver.getDownloadUrl(), iMusicConstant.BASE_PATH + "Update/");
	}

	/**
	 * Byte counts written by the download thread and read by the progress Runnables on the main
	 * thread.
	 */
	private int total = 0;
	private int downloaded = 0;

	/**
	 * On a worker thread it creates the folder if needed and deletes any old update.apk. It then
	 * streams the URL into update.apk in 1 KB chunks, posting a progress message after each chunk.
	 * onDownloadFinish runs only when the whole stream was copied; on error the file stays partial
	 * and only a log is written. The connection and streams are closed in finally either way.
	 */
	private void donwloadUpdate(final String url, final String path) {

		progress.show();
		final Thread thd = new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					File f = new File(path);
					if (!f.exists()) {
						boolean success = (new File(path)).mkdirs();
						if (success) {
							LogUtil.i(getClass().getName(), "Directory: " + path + " created");
						}
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "Error creating folder", e);
				}

				try {
					File f = new File(path, "update.apk");
					if (f.exists())
						f.delete();
				} catch (Exception e) {
				}

				FileOutputStream f = null;
				InputStream in = null;
				HttpURLConnection c = null;
				try {
					total = 0;
					downloaded = 0;

					URL u = new URL(url);
					c = (HttpURLConnection) u.openConnection();
					c.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0);
					c.connect();
					f = new FileOutputStream(new File(path, "update.apk"));
					in = c.getInputStream();
					total = c.getContentLength();
					int len1 = 0;

					while ((len1 = in.read(buffer)) > 0) {
						f.write(buffer, 0, len1);
						downloaded += len1;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// Progress in percent: 512,000 of 2,048,000 bytes gives 25.0,
								// shown as 25%.
								float process = (float) downloaded / (float) total * 100;
								progress.setMessage("已下载" + (int) process + "%,请稍候...");
							}
						});
					}
					f.close();
					onDownloadFinish();
				} catch (Exception e) {
					LogUtil.e(getClass().getName(),"",e);
				} finally {
					HttpRequest.closeQuietly(c, in, f);
				}
			}
		};
		thd.start();
	}

	/**
	 * Runs on the main handler because it closes the dialog and starts the installer.
	 */
	private void onDownloadFinish() {
		mHandler.post(new Runnable() {
			public void run() {
				try{
					progress.cancel();
					update();
				}catch(Exception e){
					LogUtil.e("", "", e);
				}
			}
		});
	}

	/**
	 * Installs only a package that passes hasSameSigner. On mismatch the file is deleted and a
	 * toast is shown. Otherwise an ACTION_VIEW Intent with the package-archive MIME type is
	 * started from the current activity.
	 */
	private void update() {
		
		try {
			File apk = new File(iMusicConstant.BASE_PATH + "Update/" + "update.apk");
			if (!hasSameSigner(apk)) {
				apk.delete();
				Toast.makeText(instance, "升级文件校验失败，请稍后重试", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		    ScreenManager.getScreenManager().getCurrentActivity().startActivity(intent);
		} catch (Exception ex) {
			LogUtil.e("", "", ex);
		}
		
	}

	/**
	 * The archive must parse, carry at least one signature and have this app's package name. Its
	 * signature set must then equal the installed one as a set, so order doesn't matter. Any
	 * exception counts as a mismatch.
	 */
	private boolean hasSameSigner(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return false;
		}
	}

	/**
	 * Writes the favorite on a new thread; failures are only logged.
	 */
	public void add2Favorites(final PlayListItem item) {
		new Thread() {
			public void run() {
				try {
					getInstance().getDatabaseInterface().addToFavorites(item);
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}

		}.start();
	}

	/**
	 * Tries the CDMA base-station ID first. On a GSM phone the cast throws, and the GSM cell ID is
	 * used instead. If both fail the result is 0.
	 */
	public int getCellId() {
		int LAC = 0;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
			LAC = location.getBaseStationId();
		} catch (Exception e1) {
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
				GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
				LAC = location.getCid();	
			} catch (Exception e2) {
				LAC = 0;
			}
		}
		return LAC;
	}

	/**
	 * Extends the playing radio's list on a background thread. A list already marked repeat, or a
	 * negative radio ID, ends the call. Radio 0 loads page 0 of 20; types 5 and 3 load the next
	 * page of 20 and store the new page number. An empty or missing result marks the list repeat,
	 * so later calls stop fetching. Any other radio type gets no query and is marked repeat at
	 * once.
	 */
	public void refreshPlaylist() {
		new Thread() {
			public void run() {
				try {
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(getPlayerEngineInterface().getPlayList().isRepeat())
						return;
					if(getPlayerEngineInterface().getRadioInfo().getRadioId() < 0){
						return;
					}
					RadioInfo radioInfo = null;
					if (getPlayerEngineInterface().getRadioInfo().getRadioId() == 0) {
						radioInfo = getInstance().getRadioApi().queryRadioInfo(
								mUser != null ? mUser.getUserId() : 0, 0, 0, 20);
					} else if (
							getPlayerEngineInterface().getRadioInfo().getType() == 5 ||
							getPlayerEngineInterface().getRadioInfo().getType() == 3) {
						int currentRadio = getPlayerEngineInterface().getRadioInfo().getRadioId();
						int page = getPlayerEngineInterface().getRadioInfo().getPage();
						page++;
						radioInfo = getInstance().getRadioApi().queryRadioInfo(
								mUser != null ? mUser.getUserId() : 0, currentRadio, page, 20);
						getPlayerEngineInterface().getRadioInfo().setPage(page);
					}
					
					if (radioInfo != null && radioInfo.getPlayList() != null && radioInfo.getPlayList().getSize() > 0){
						for(int i = 0;i<radioInfo.getPlayList().getSize();i++){
							getPlayerEngineInterface().getRadioInfo().getPlayList().addItem(radioInfo.getPlayList().getTrack(i));
						}
					}else{
						getPlayerEngineInterface().getRadioInfo().getPlayList().setRepeat(true);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		}.start();
	}
	
	private TimeoutDetectTimerTask mTimeoutTask;
	int timeoutTrackId;
	/**
	 * Cancels any pending check, remembers the selected track's ID and schedules one check 20 s
	 * later. Calling it again for each new track restarts the 20 s window.
	 */
	public void TimeoutDetect(){
		try{
			if(mTimer == null)
				mTimer = new Timer(true);
			
			if(mTimer != null && mTimeoutTask != null)
				mTimeoutTask.cancel();
			
			timeoutTrackId = getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId();
			mTimeoutTask = new TimeoutDetectTimerTask();
			mTimer.schedule(mTimeoutTask, 20000L);
		}catch(Exception e){}
	}

	/**
	 * Looks at the first running process whose name starts with the package. It counts as
	 * background when its importance is neither foreground nor visible, or when the keyguard is
	 * restricting input. With no matching process the answer is false.
	 */
	public boolean isBackgroundRunning() {  
		String processName = "com.fenberen";
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processList;

			if (activityManager != null) {
				processList = activityManager.getRunningAppProcesses();

				for (ActivityManager.RunningAppProcessInfo process : processList) {
					if (process.processName.startsWith(processName)) {
						boolean isBackground = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
								&& process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
						boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();
						return isBackground || isLockedState;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Does nothing if playback has started meanwhile. While a network is up and fewer than 3
	 * stalls are counted, it skips to the next track and counts one more; single-play tracks also
	 * send "network_fail". After that it only broadcasts "network_fail_3times", unless the list is
	 * local. setBufferErrTimes resets the count.
	 */
	public void onBufferingTimeout() {
		if(getPlayerEngineInterface().isPlaying()){
			return;
		}
		// 处理当缓冲时间超时后的实际逻辑
		try {
			if (getNetworkStatus() != 0 && mBufferErrTimes < 3) {
				if (getPlayerEngineInterface().getPlayList().getSelectedTrack().isPlaySingle()) {
					informNetworkFail("network_fail");
				}
				getPlayerEngineInterface().next();
				// With the count at 0, 1 and 2 the player skips ahead; the fourth stall in a row
				// finds 3 and stops skipping.
				mBufferErrTimes++;
			} else {
				LogUtil.d(getClass().getName(), "Change to local music " + getNetworkStatus() + " "
						+ mBufferErrTimes);
				if(getCurrentRadio().getPlayList().getSourceType() != 4){
					informNetworkFail("network_fail_3times");
				}
			}
			hideBuffProgressBar();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
		}
	}
	
	/**
	 * Broadcasts the given action and sends a report on a new thread.
	 */
	public void informNetworkFail(String action){
        sendBroadcast(new Intent(action));
        try{getInstance().report("BuGeiLi","");}catch(Exception e){}
	}

	/**
	 * Runs on the timer thread. It stops when the user paused, when the track has changed since
	 * TimeoutDetect, or when playback is running. Only a real stall posts mTimeout, which handles
	 * it on the main thread.
	 */
	class TimeoutDetectTimerTask extends TimerTask {
		public void run() {
			// 超时周期内进行的检测工作
			try {
				LogUtil.d(getClass().getName(), "超时检测开启!");
				if(getInstance().isUserPaused()){
					LogUtil.d(getClass().getName(), "超时检测isUserPaused!");
					return;
				}
				if(timeoutTrackId != getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId()){
					LogUtil.d(getClass().getName(), "超时检测线程关闭1!");
					return;
				}
				if (getInstance().getPlayerEngineInterface().isPlaying()){
					return;
				}else{
					LogUtil.d(getClass().getName(), "缓冲超时!");
					hideBuffProgressBar();
					mHandler.post(mTimeout);
				}
			} catch (Exception e) {
			}
		}
	}

	 /**
	  * Polls for new messages every 2 s forever. A pass is skipped while there is no network or
	  * user, or the old-message import flag is unset. Server properties are fetched when no IM
	  * server is known. Each message is kept newest-first in mMessages, sorted by type, counted
	  * toward unread and then acted on after the loop.
	  */
	 class QueryMessageThread implements Runnable {
		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			} catch (Exception e) {
				e.printStackTrace();
			}
			while (true) {
				try {
					if(getInstance().getNetworkStatus() == 0 || getInstance().getUser_2() == null){
						Thread.sleep(2000);
						continue;
					}
					if(!getDatabaseInterface().queryBooleanSetting("message_record")){
						Thread.sleep(2000);
						continue;
					}
					if(getInstance().getProperties() == null || getInstance().getProperties().getImServer() == null || 
							getInstance().getProperties().getImServer().length() == 0){
						SystemProperties p = getInstance().getSystemApi().querySystemProperties();
						getInstance().setProperties(p);
					}

					if (mUser != null && mUser.getUserId() > 0) {
						ArrayList<Message> messages = getUserApi().queryMessages(getUserId());
						boolean hasSendMusicMsg = false;
						boolean hasYouLinOrSendMusicMsg = false;
						boolean needVibrtor = false;
						if (messages != null && messages.size() > 0) {
							for (int i = 0; i < messages.size(); i++) {
								LogUtil.s("loop:" + i);
								Message m = messages.get(i);
								mMessages.add(0, m);
								// Type checks use substring tests on comma lists. Message types
								// are digits only and the lists put commas between digits, so only
								// exactly 0, 6 or 8 match here, and 1, 7 or 9 below.
								if ("0,6,8".contains(String.valueOf(m.getMsgType()))) {
									LogUtil.s("process youlin");
									m.setRead(false);
									unReadMessage.add(m);
									needVibrtor = true;
									hasYouLinOrSendMusicMsg = true;
								} else if("1,7,9".contains(String.valueOf(m.getMsgType()))){
									LogUtil.s("process sendmusic");
									// process send music
									hasSendMusicMsg = true;
									// isShowMusicDialog also records the current time, so only the
									// first gift message in any 5-minute span is queued for the
									// dialog and marked read.
									if(iMusicApplication.getInstance().isShowMusicDialog()){
										m.setRead(true);	
										mSendMusicMsg.add(m);
									}else{
										m.setRead(false);
									}
									unReadMessage.add(m);
									needVibrtor = true;
									hasYouLinOrSendMusicMsg = true;
								} else if (m.getMsgType() == 13) {
									mLiveInvitedMsg.add(m);
									needVibrtor = true;
								} else if (m.getMsgType() == 2) {
									LogUtil.s("process notice");
									m.setRead(false);
									newFansNotify(m);
									hasYouLinOrSendMusicMsg = true;
									unReadMessage.add(m);
									needVibrtor = true;
								} else if(m.getMsgType() == 3){
									LogUtil.s("process comment");
									needVibrtor = true;
								}else if(m.getMsgType() == 4){
									LogUtil.s("process action");
									newActionNotify(m);
								}else if(m.getMsgType() == 5){
									LogUtil.s("process show dialog");
									mDialogMessages.add(m);
									sendBroadcast(new Intent("show_message_dialog"));
								}else if(m.getMsgType() == 10){
									User user = getInstance().getUser_2();
									user.setFlowers(m.getFlowers());
									user.setEggs(m.getEggs());
									user.setMoney(m.getUserScore());
									whenLoginShowFollowerTips(m.getContent());
								}
								// When the user is in the chat screen with this sender, the
								// message is marked read and passed to that screen. Otherwise,
								// after the first pass, unread types add one to the unread count.
								// A gift message already marked read for the dialog is not
								// counted.
								if (hasYouLinOrSendMusicMsg) {
									try {
										if (ScreenManager.getScreenManager().getCurrentActivity() != null 
												&& m.getSender() == getChartingUserId() && ChartingActivity.class.equals(ScreenManager.getScreenManager().getCurrentActivity().getClass())) {
											m.setRead(true);
											Intent intent = new Intent("add_message");
											intent.putExtra("msg", m);
											sendBroadcast(intent);
										} else if(fetchLocalMessageCount && ("0,6,8".contains(String.valueOf(m.getMsgType())) || m.getMsgType() == 2 || "1,7,9".contains(String.valueOf(m.getMsgType())))){
											int unReadCount = getInstance().getUnReadMessageCount();
											if(!"1,7,9".contains(String.valueOf(m.getMsgType())) || !m.isRead()){
												unReadCount++;
												m.setRead(false);
											}
											getInstance().setUnReadMessageCount(unReadCount);
										}
										hasYouLinOrSendMusicMsg = false;
									} catch (Exception e) {
										LogUtil.e("", "", e);
									}
								}
							}
							
							// Dialogs must be shown on the main thread, so they are posted to the
							// handler rather than shown here.
							if(mLiveInvitedMsg != null && mLiveInvitedMsg.size() > 0)
								mHandler.post(mShowLiveInvitationDialog);
							
							if(hasSendMusicMsg){
								mHandler.post(mShowMusicGiftDialog);
							}
							
							// A single 300 ms vibration per poll, however many messages arrived,
							// and only when the vibration setting is on.
							if(needVibrtor && isVibrator){
								Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(300L);
							}
							
							if (unReadMessage.size() > 0) {
								getInstance().getDatabaseInterface().logYouLinReceivedMessage(unReadMessage);
								sendBroadcast(new Intent("refresh_message"));
							}
							
							try{
								// On the first pass the unread count is loaded from the database
								// total instead of counted up message by message.
								// fetchLocalMessageCount then switches to incremental counting.
								if(!fetchLocalMessageCount && unReadMessage.size() > 0){
									getInstance().setUnReadMessageCount(getInstance().getDatabaseInterface().countAllUnReadedMessage());
									sendBroadcast(new Intent("refresh_message"));
								}
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								fetchLocalMessageCount = true;
							}
							unReadMessage.clear();
						}
					}
					
					fetchLocalMessageCount = true;
					Thread.sleep(2000);
				} catch (Exception e) {
					LogUtil.e(getClass().getName(),"",e);
					try {
						Thread.sleep(2000);
					} catch (Exception e1) {
						LogUtil.e(getClass().getName(),"",e1);
					}
				}
			}
		}
	}

	/**
	 * 0 when no user is set.
	 */
	public int getUserId() {
		return mUser == null ? 0 : mUser.getUserId();
	}

	public String getNickName() {
		return mUser == null ? "" : mUser.getNickName();
	}
	
	public String getSessionId() {
		return mSessionId;
	}

	public int getVoiceLimit() {
		return mUser == null ? 0 : mUser.getVoiceLimit();
	}
	
	public void setSessionId(String id) {
		mSessionId = id;
	}

	public IFileUpdateApi getFileUpdateApi() {
		if (mFileUpdateApi == null) {
			mFileUpdateApi = new FileUpdateApiImpl();
		}
		return mFileUpdateApi;
	}

	public IUserApi getUserApi() {
		if (mUserApi == null) {
			mUserApi = new UserApiImpl();
		}
		return mUserApi;
	}

	public IPersonalRadioApi getPersonalRadioApi() {
		if (mPersonalRadioApi == null) {
			mPersonalRadioApi = new PersonalRadioApiImpl();
		}
		return mPersonalRadioApi;
	}

	public IRingApi getRingApi() {
		if (mRingApi == null) {
			mRingApi = new RingApiImpl();
		}
		return mRingApi;
	}

	public ISystemApi getSystemApi() {
		if (mSystemApi == null) {
			mSystemApi = new SystemApiImpl();
		}
		return mSystemApi;
	}

	public void setToExit(boolean b) {
		toExit = b;
	}

	public boolean isToExit() {
		return toExit;
	}

	// 所有消息的内存缓存
	public ArrayList<Message> getMessages() {
		return mMessages;
	}

	public ISearchApi getSearchApi() {
		if (iSearchApi == null) {
			iSearchApi = new SearchApiImpl(this);
		}
		return iSearchApi;
	}

	private boolean inited = false;

	public boolean isInited() {
		return inited;
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	public String getSearchContent() {
		return mSearchContent;
	}

	public void setSearchContent(String mSearchContent) {
		this.mSearchContent = mSearchContent;
	}

	public List<Map<String, Object>> getNetSearchRes() {
		return mNetSearchRes;
	}

	public void setNetSearchRes(List<Map<String, Object>> netSearchRes) {
		this.mNetSearchRes = netSearchRes;
	}

	/**
	 * Created while the Application is constructed, which happens on the main thread, so every
	 * Runnable posted here runs on the main looper.
	 */
	Handler mHandler = new Handler();

	public void finishActivity() {
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void setNotificationManager(NotificationManager mNotificationManager) {
		this.mNotificationManager = mNotificationManager;
	}

	/**
	 * Dialog telling the user the installed version is current.
	 */
	Runnable mShowNoUpdateDialog = new Runnable() {
		public void run() {
			try {
				new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity())
						.setTitle("升级")
						.setMessage("当前已经是最新版本了")
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Shows the gift dialog on the current activity. If its window token is no longer valid, it
	 * broadcasts "show_musicgift" instead of showing the dialog.
	 */
	Runnable mShowMusicGiftDialog = new Runnable(){
		public void run() {
			try{
				ArrayList<ReceiveSongDialog> tipList = getInstance().createReceviedMsgDialog(ScreenManager.getScreenManager().getCurrentActivity());
				for(ReceiveSongDialog dialog : tipList){
					dialog.show();
				}
			}catch(WindowManager.BadTokenException ee){
				
				iMusicApplication.this.sendBroadcast(new Intent("show_musicgift"));
			} catch(Exception e){
				LogUtil.e("", "mShowMusicGiftDialog Error", e);
			}
		}
		
	};
	
	/**
	 * Set after an invitation dialog is shown and cleared by either of its buttons. While it is
	 * set, new posts don't show a dialog, and invitations stay in mLiveInvitedMsg.
	 */
	private boolean isLiveInvitationDialogShowing = false;
	Runnable mShowLiveInvitationDialog = new Runnable(){
		public void run() {
			try{
				if(!isLiveInvitationDialogShowing){
					showLiveInvitationDialog(ScreenManager.getScreenManager().getCurrentActivity());
					isLiveInvitationDialogShowing = true;
				}
			}catch(android.view.WindowManager.BadTokenException e){
				e.printStackTrace();
			}catch(Exception e){
				LogUtil.e("", "mShowLiveInvitationDialog Error", e);
			}
		}
		
	};
	
	/**
	 * Posted by TimeoutDetectTimerTask so the stall is handled on the main thread.
	 */
	Runnable mTimeout = new Runnable(){
		public void run() {
			getInstance().onBufferingTimeout();
		}
	};

	/**
	 * Tick count of the refresh timer; refresh_radio is broadcast when it is a multiple of
	 * timerTimes.
	 */
	int timerCounter = 0;
	int timerTimes = 30;

	/**
	 * Each timer tick starts its own background thread. It counts the tick, broadcasts
	 * refresh_radio every timerTimes ticks and reloads the ads on every tick.
	 */
	class DataRefreshTimerTask extends TimerTask {
		public void run() {
			new Thread(){
				public void run(){
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (timerCounter >= Integer.MAX_VALUE)
							timerCounter = 0;
						
						timerCounter++;
						
						if (timerCounter % timerTimes == 0) {
							sendBroadcast(new Intent("refresh_radio"));
						}
						initAdvList();
					} catch (Exception e) {
						LogUtil.e("", "", e);
					}
				}
			}.start();
		}
	}

	private int messageIndex = 0;

	/**
	 * Consecutive buffering stalls counted by onBufferingTimeout; reset to 0 in onCreate.
	 */
	private int mBufferErrTimes;

	/**
	 * DownloadTask2 resets the count to 0 once enough of a track is buffered.
	 */
	public void setBufferErrTimes(int times) {
		mBufferErrTimes = times;
	}

	/**
	 * The folder of that name under the app folder on the SD card, ending in "/", e.g.
	 * BASE_PATH + "user_header_num/".
	 */
	public String getAbsolutePath(String name) {
		return iMusicConstant.BASE_PATH + name + "/";
	}
	/**
	 * Messages from the current poll that must be saved as received; cleared at the end of each
	 * pass that got messages.
	 */
	private ArrayList<Message> unReadMessage;
	/**
	 * Posted every 1.5 s by StatusTimer; it only starts the worker in updateDownLoadStatus.
	 */
	Runnable refreshStatus = new Runnable() {
		public void run() {
			try {
				updateDownLoadStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On a worker thread it builds the notification if it is missing. It then shows the running
	 * instant download's title, the number of songs still waiting and the percent. With 3 jobs
	 * queued the suffix names 2 waiting songs. With no running job, or on error, the notification
	 * is cancelled.
	 */
	public void updateDownLoadStatus() {
		new Thread() {
			public void run() {
				try {
					if (iMusicApplication.this.status == null) {
						setDownLoadStatus();
					}
					DownloadJob2 job = getInstance().getDownloadInterface().getProcessingInstantDownloadJob();
					if (job != null && job.getPlayListItem() != null) {
						String desc = "";
						if (getInstance().getDownloadInterface().getInstantDownloadQueue().size() - 1 > 0) {
							desc = "(还有" + (getInstance().getDownloadInterface().getInstantDownloadQueue().size() - 1) + "首在排队)";
						}
						iMusicApplication.this.status.contentView.setTextViewText(R.id.songname, job.getPlayListItem().getTitle() + desc);
						iMusicApplication.this.status.contentView.setTextViewText(R.id.pro_num, job.getProgress() + "%");
						iMusicApplication.this.status.contentView.setProgressBar(R.id.download_progressbar, 100, job.getProgress(), false);
						mNotificationManager.notify(notify_id, iMusicApplication.this.status);
					} else if (mNotificationManager != null) {
						mNotificationManager.cancel(notify_id);
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "update notification downLoad status exception", e);
					try {
						if (mNotificationManager != null) {
							mNotificationManager.cancel(notify_id);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}.start();
	}


	/**
	 * Builds an ongoing notification with the custom download layout and the system download icon;
	 * tapping it opens the download manager screen in a new task.
	 */
	public void setDownLoadStatus(){
		new Thread() {
			public void run() {
				try {
					if (mNotificationManager == null) {
						mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					}
					iMusicApplication.this.views = new RemoteViews(getPackageName(), R.layout.downloadstatusbar);
					iMusicApplication.this.views.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_download);
					iMusicApplication.this.status = new Notification();
					iMusicApplication.this.status.contentView = iMusicApplication.this.views;
					iMusicApplication.this.status.flags |= Notification.FLAG_ONGOING_EVENT;
					iMusicApplication.this.status.icon = android.R.drawable.stat_sys_download;
					iMusicApplication.this.status.contentIntent = PendingIntent.getActivity(getInstance(), 0,
							new Intent().setClass(getInstance(), DownloadManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "set notification downLoad status exception", e);
				}
			}
		}.start();
	}

	/**
	 * Local tracks (source type 4) can't be added, and a toast says so. Unregistered users who
	 * haven't opted out first see a prompt with a "don't ask again" box that either button saves.
	 * "Register" goes to login; "later" continues to addMusic.
	 */
	public void addMusic2Radio(final Context context, final PlayListItem item) {
		if(item.getSourceType() == 4){
			Toast.makeText(context, "本地音乐无法加入个人频道！", Toast.LENGTH_SHORT).show();
		}else{
			boolean notshowagain = getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert_addmusic");
			if(!LoginCheckUtil.isRegisterUser() && !notshowagain){
				try{
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				TextView textView = new TextView(context);
				textView.setText("您还不是注册用户哦，非注册用户的个人频道在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧");
				final CheckBox checkBox = new CheckBox(context);
				checkBox.setText("下次不再询问");
				
				layout.addView(textView);
				layout.addView(checkBox);
				
				new AlertDialog.Builder(context).setTitle("提示").setCancelable(false)
				.setPositiveButton("马上注册",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if(checkBox.isChecked()){
							getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_addmusic", true);
						}
						getInstance().toLoginActivity(context);
					}
				})
				.setNegativeButton("以后再说",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(checkBox.isChecked()){
							getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_addmusic", true);
						}
						addMusic(context, item);
					}
				}).setView(layout).show();
				}catch(Exception e){
					LogUtil.e(getClass().getName(),"",e);
				}catch(OutOfMemoryError ex){
					LogUtil.e(getClass().getName(),"",ex);
				}
			}else{
				addMusic(context, item);
			}
		}

	}

	/**
	 * Lists the user's personal radios in a dialog, fetching them once from the server if the
	 * cache is empty; that fetch runs on the calling thread. Radios with permission 9 get the
	 * private icon. A final "new radio" row has its size hidden by the "[visibility:]gone" marker
	 * the adapter reads. A tap hands the row position to processFavClick.
	 */
	private void addMusic(final Context context, final PlayListItem item) {
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.dialog_radiolist, null);
			radioListview = (ListView) v.findViewById(R.id.lv_radio);
			mAddCurrentMusic2RadioContext = context;
			final int addTrackId = item.getTrackId();
			
			ArrayList<RadioInfo> radioList = iMusicApplication.getInstance().getPersonalRadioList();
			if(radioList == null || radioList.size() == 0){
				radioList = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(iMusicApplication.getInstance().getUserId(),iMusicApplication.getInstance().getUserId(), 1, 50);
				iMusicApplication.getInstance().setPersonalRadioList(radioList);
			}
			radioData = new ArrayList<HashMap<String, Object>>();
			
			for (int i = 0; i < radioList.size(); i++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("title", radioList.get(i).getTitle());
				if(radioList.get(i).getPermission() == 9){
					m.put("permiss", R.drawable.secret);
				}else{
					m.put("permiss", R.drawable.open);
				}
				m.put("size", radioList.get(i).getRadioTotalSize());
				radioData.add(m);
			}
			
			//添加新频道按钮
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("title", "新增频道");
			m.put("permiss", R.drawable.add);
			m.put("size", "[visibility:]gone");
			radioData.add(m);
			
			radioListAdapter = new ShareDialogAdapter(context, radioData,
					R.layout.radioselect_item, new String[] { "title","permiss","size" },
					new int[] { R.id.tv_title,R.id.iv_permiss,R.id.tv_size },
					R.layout.radioselect_item);
			radioListview.setAdapter(radioListAdapter);	
			String dialogTitle = item.getTitle();
			// Titles longer than 5 characters are cut: "Yesterday" becomes "Yeste" followed by
			// "...".
			if(dialogTitle.length() > 5){
				dialogTitle = "添加<" + dialogTitle.substring(0,5) + "...>到我的频道";
			}else{
				dialogTitle = "添加<" + dialogTitle + ">到我的频道";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mAddCurrentMusic2RadioContext);
			builder.setTitle(dialogTitle);
			radioListAlertDialog = builder.create();
			radioListAlertDialog.setView(v,0,0,0,0);
			radioListAlertDialog.show();
			radioListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					radioListAlertDialog.dismiss();
					processFavClick(pos,addTrackId);
				}
			});
		
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} catch (OutOfMemoryError ex){
			LogUtil.e(getClass().getName(), "", ex);
		}
	}

	
	/**
	 * Asks for a name and ignores empty input with a toast. A new thread then publishes a radio
	 * with permission 9 holding this one track. A result of 0 or more counts as success and
	 * reloads the personal radio list. A server error shows its own description; other failures
	 * show a generic message.
	 */
	private void addNewRadio(final int trackId){
		try {
			final EditText etRadioName = new EditText(mAddCurrentMusic2RadioContext);
			new AlertDialog.Builder(mAddCurrentMusic2RadioContext)
					.setTitle("请输入频道名称").setIcon(android.R.drawable.ic_dialog_info)
					.setView(etRadioName)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								if(etRadioName == null || etRadioName.getText().toString() == null || etRadioName.getText().toString().length() == 0){
		    						Toast.makeText(mAddCurrentMusic2RadioContext, "请输入频道名称", Toast.LENGTH_SHORT).show(); 
									return ;
		    					}
								final int track_id = trackId;
								new Thread() {
									public void run() {
										try {
											RadioInfo info = new RadioInfo();
											info.setTitle(etRadioName.getText().toString());
											PlayList playlist = new PlayList(); 
											PlayListItem item = new PlayListItem();
											item.setTrackId(track_id);
											playlist.addItem(item);
											info.setPlayList(playlist);
											info.setPermission(9);
											int radioId = getInstance().getPersonalRadioApi().PublishRadio(getInstance().getUserId(), info);
											if(radioId >= 0){
												mHandler.post(addRadioSuccess);	
												ArrayList<RadioInfo> radioList = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(iMusicApplication.getInstance().getUserId(),iMusicApplication.getInstance().getUserId(), 1, 50);
												iMusicApplication.getInstance().setPersonalRadioList(radioList);
												sendBroadcast(new Intent("refresh_personalradio_list"));
											}
										} catch (iMusicException e) {
											ErrMsg = e.getDesc();
											mHandler.post(addRadioFailed);
										} catch (Exception e) {
											ErrMsg = "添加频道失败";
											mHandler.post(addRadioFailed);
										}
									}
								}.start();
							} catch (Exception e) {
								ErrMsg = "添加频道失败";
								mHandler.post(addRadioFailed);
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					}).setNegativeButton("取消", null).show();
			} catch (Exception e) {
			}
	}
	private ListView radioListview = null;
	private ArrayList<HashMap<String, Object>> radioData;
	/**
	 * The row index equal to the number of radios is the "new radio" row. With 3 radios, rows 0 to
	 * 2 add the track and row 3 starts creation. Creating needs a non-empty "otherCountId"
	 * setting, or a register prompt is shown. Out-of-range rows report a failure, and the add
	 * request runs on a new thread.
	 */
	private void processFavClick(final int position, final int trackId){
		try {
			final ArrayList<RadioInfo> radioList = iMusicApplication.getInstance().getPersonalRadioList();
			if(position == radioList.size()){//新增频道
				if("".equals(getInstance().getDatabaseInterface().queryStringSetting("otherCountId"))){
					AlertDialog.Builder builder = new AlertDialog.Builder(mAddCurrentMusic2RadioContext);
					builder.setTitle("提示").setMessage("您还不是注册用户哦，只有注册用户才能创建自己的个人频道，赶紧注册一个帐号吧");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("马上注册", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getInstance().toLoginActivity(mAddCurrentMusic2RadioContext);
						}
					});
					builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.show();
				}else{
					addNewRadio(trackId);
				}
			}else if(position < 0 || position > radioList.size()){
				ErrMsg = "添加歌曲失败";
				mHandler.post(addMusicFailed);
			}else{
				new Thread() {
					public void run() {
						try {
							int radioId = radioList.get(position).getRadioId();
							int result = getInstance().getPersonalRadioApi().addMusicToRadio(getInstance().getUserId(),radioId, trackId);
							if (result >= 0) {
								mHandler.post(addMusicSuccess);
							}
						} catch (iMusicException e) {
							ErrMsg = e.getDesc();
							mHandler.post(addMusicFailed);
							LogUtil.e(getClass().getName(), "", e);
						} catch (Exception e) {
							ErrMsg = "添加歌曲失败";
							mHandler.post(addMusicFailed);
							LogUtil.e(getClass().getName(), "", e);
						}
					}
				}.start();
			}
		} catch (Exception e) {
			ErrMsg = "添加歌曲失败";
			mHandler.post(addMusicFailed);
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	private void newFansNotify(Message m){
		
	}
	
	/**
	 * Adds the extended JSON's "action" count to the running total and broadcasts it; with the
	 * dynamic-notice setting off, the total is reset to 0 instead.
	 */
	private void newActionNotify(Message m){
		try {
			if(!getDatabaseInterface().queryBooleanSetting("dynamic_notice_setting")){
				newActionCount = 0;
			}else {
				if(m != null){
    					String str = m.getExtended();
    					JSONObject obj = new JSONObject(str);
    					int count = obj.getInt("action");
    					newActionCount += count;
					sendBroadcast(new Intent("refresh_action_count"));
				}
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}
		
	}
	
	/**
	 * Shows a queued server message only while no message dialog is open, removing it from the
	 * queue as it is shown. "OK" reads the extended JSON fields tType, content, target and cType
	 * into an AdvItem and lets ActivityUtil act on it.
	 */
	public void showMessageDialog(){
		try{
			if(mDialogMessages == null || mDialogMessages.size() == 0)
				return;
			for(int i=0;i<mDialogMessages.size();i++){
				final Message msg = mDialogMessages.get(i);
				if(messageDialog == null || (!messageDialog.isShowing())){
					mDialogMessages.remove(i);
					AlertDialog.Builder builder = new AlertDialog.Builder(ScreenManager.getScreenManager().getCurrentActivity());
					builder.setTitle("提示");
					builder.setMessage(msg.getContent());
					builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								String str = msg.getExtended();
								JSONObject advObj = new JSONObject(str);
								AdvItem item = new AdvItem();
								item.setActionType(advObj.getInt("tType"));
								item.setImageUrl(advObj.getString("content"));
								item.setTarget(advObj.getString("target"));
								item.setTargetType(advObj.getInt("cType"));
								ActivityUtil.processAdvClick(item,ScreenManager.getScreenManager().getCurrentActivity());
							}catch(Exception e){
								LogUtil.e("", "", e);
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					messageDialog = builder.create();
					messageDialog.show();
				}
			}
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
	}
	
	private void newCommentNotify(Message m){
		
	}
	
	private AlertDialog messageDialog;
	/**
	 * Confirms the add, then reloads the personal radio list on a new thread so radio sizes stay
	 * current.
	 */
	Runnable addMusicSuccess = new Runnable() {
		public void run() {
			try { 
				sendBroadcast(new Intent("and_music_to_radio"));
				Toast.makeText(mAddCurrentMusic2RadioContext, "添加歌曲成功！", Toast.LENGTH_SHORT).show();
				new Thread(){
					public void run(){
						try{
							ArrayList<RadioInfo> radioList = iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(iMusicApplication.getInstance().getUserId(),iMusicApplication.getInstance().getUserId(), 1, 50);
							iMusicApplication.getInstance().setPersonalRadioList(radioList);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}.start();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	

	Runnable addMusicFailed = new Runnable() {
		public void run() {
			try {
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable addRadioSuccess = new Runnable() {
		
		@Override
		public void run() {
			try {
				Toast.makeText(mAddCurrentMusic2RadioContext, "添加频道成功！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable addRadioFailed = new Runnable() {
		
		@Override
		public void run() {
			try {
				Toast.makeText(mAddCurrentMusic2RadioContext, ErrMsg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Set by worker threads just before they post a failure Runnable, which reads whatever value
	 * is current when it runs.
	 */
	String ErrMsg = "";

	public void setSendMusicMsg(ArrayList<Message> mSendMusicMsg) {
		this.mSendMusicMsg = mSendMusicMsg;
	}

	
	/**
	 * Builds a dialog only for the newest queued gift message. The queue is then replaced with an
	 * empty list, so older gifts from the same batch get no dialog.
	 */
	public ArrayList<ReceiveSongDialog> createReceviedMsgDialog(Context activity) {
		ArrayList<ReceiveSongDialog> receviedMusicMsgDialogs = new ArrayList<ReceiveSongDialog>();
		try{
			if(mSendMusicMsg != null && mSendMusicMsg.size() > 0 ){
				if(mSendMusicMsg.size() >= 1 ){
					String extentedStr = mSendMusicMsg.get(mSendMusicMsg.size()-1).getExtended();
					ReceiveSongDialog receiveSongDialog = new ReceiveSongDialog(activity,extentedStr);
					receiveSongDialog.setTitle("收歌");
					receviedMusicMsgDialogs.add(receiveSongDialog);
					mSendMusicMsg.remove(mSendMusicMsg.size()-1);
				}
			}
			getInstance().setSendMusicMsg(new ArrayList<Message>());
		}catch(Exception e){
			LogUtil.e(getClass().getName(), "", e);
		}
		return receviedMusicMsgDialogs;
	}
	
	/**
	 * 显示最近一条直播邀请，扩展字段以"_~-"分隔：频道ID、?、昵称、内容
	 * @param activity
	 */
	public void showLiveInvitationDialog(final Context activity) {
		try{
			if(mLiveInvitedMsg != null && mLiveInvitedMsg.size() > 0 ){
					String extended = mLiveInvitedMsg.get(mLiveInvitedMsg.size()-1).getExtended();
					String[] str = null;
					if(extended != null && extended.length() > 0)
						str = extended.split("_~-");
					
					if(str != null && str.length > 0){
						final int radioId = Integer.parseInt(str[0]);
				 	  	final String nickName = str[2];
				 	  	final String content = str[3];
				 	  	
				 	  	AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				 	  	
				 	  	dialog.setTitle("直播邀请");
				 	  	dialog.setMessage(content.replace("TA", nickName));
				 	  	dialog.setPositiveButton("参与", new DialogInterface.OnClickListener() {
				 	  		@Override
		 	  				public void onClick(DialogInterface dialog, int which) {
		 	  					isLiveInvitationDialogShowing = false;
				 	  			Intent intent = new Intent();
				 	  			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(activity, iMusicPlayerActivity.class);
								intent.putExtra("isInvited", true);
								intent.putExtra("isLiveFromIndex", true);
								intent.putExtra("radioId",radioId+"");
								startActivity(intent);
							}
						});
				 	  	dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								isLiveInvitationDialogShowing = false;
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					}
							
				mLiveInvitedMsg.clear();
			}

		}catch(Exception e){
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	
	
	/**
	 * Sends a type 0 message with empty Extended on a new thread. The one-argument
	 * URLEncoder.encode uses the platform default charset. A true result toasts success and a
	 * server error toasts its description; false and other errors show nothing.
	 */
	public void senThanksContent(final Context activity ,final String content,final int targetId){
		new Thread() {
			public void run() {
				try {
					String param = "FromUserId="+iMusicApplication.getInstance().getUserId()
							+"&ToUserId="+targetId
							+"&Content="+URLEncoder.encode(content)
							+"&MsgType=0"
							+"&Extended=";
					boolean suc = getInstance().getUserApi().sendMessage(param);
					if(suc)
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(activity, "答谢成功了", Toast.LENGTH_SHORT).show(); 
							}
						});
				} catch(final iMusicException e){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity, "答谢失败了:"+e.getDesc(), Toast.LENGTH_SHORT).show(); 
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	

	/**
	 * Cancels every ID in notifictionId; errors, such as a missing notification manager, are
	 * ignored.
	 */
	private void cancelNotification(){
		try{
			if(notifictionId.size() > 0){
				for(Integer id : notifictionId){
					mNotificationManager.cancel(id);
				}
			}
		}catch(Exception e){}
		
	}
	
	/**
	 * Does nothing until the server properties carry a report URL; otherwise it sends the report
	 * on a background-priority thread.
	 */
	public void reportUserAction(final String type, final String content, final String source) {
		
		if (getInstance().getProperties() == null || getInstance().getProperties().getReportUrl() == null || getInstance().getProperties().getReportUrl().length() == 0)
			return;

		new Thread() {
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					getInstance().getSystemApi().reportUserAction(type, content, source);
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
		}.start();
	}

	private String mSource = null;
	/**
	 * Reads the first line of assets/source.txt as GB2312 and caches it. A missing asset or an
	 * empty file leaves the cache null, so the read is retried on the next call and "" is returned
	 * meanwhile.
	 */
	public String getSource() {
		String s = "";
		try {
			if (mSource == null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("source.txt"), "GB2312"));
				try {
					mSource = br.readLine();
				} finally {
					br.close();
				}
				if (mSource != null)
					s = mSource;
			} else {
				s = mSource;
			}
		} catch (Exception e) {
		}
		return s;
	}
	private String mInviteCode = null;
	/**
	 * Same one-line cached read as getSource, for assets/inviteCode.txt.
	 */
	public String getInviteCode() {
		String s = "";
		try {
			if (mInviteCode == null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("inviteCode.txt"), "GB2312"));
				try {
					mInviteCode = br.readLine();
				} finally {
					br.close();
				}
				if (mInviteCode != null)
					s = mInviteCode;
			} else {
				s = mInviteCode;
			}
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * removing all children of each group.
	 */
	public void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Starts the 1.5 s status ticker on the shared timer once any instant download is queued.
	 */
	public void notifyUpdateDownLoadStatus() {
		ArrayList<DownloadJob2> jobs = getInstance().getDownloadInterface().getInstantDownloadQueue();
		if (jobs != null && jobs.size() > 0) {

			if (mTimer == null)
				mTimer = new Timer(true);
			
			// The 1.5 s status task is scheduled only once and mStatusTimer is never cleared. Each
			// tick posts refreshStatus, which starts a worker thread.
			if (mStatusTimer == null) {
				mStatusTimer = new StatusTimer();
				mTimer.schedule(mStatusTimer, 1500, 1500);
			}
		}
	}

	private StatusTimer mStatusTimer;

	/**
	 * Runs on the timer thread and only posts refreshStatus to the main handler.
	 */
	class StatusTimer extends TimerTask {

		public void run() {
			mHandler.post(refreshStatus);
		}
	}
	/**
	 * Reports feedback action 1 for the item, with the current position and radio.
	 */
	public void add2Trash(PlayListItem item){
		try{
			Feedback feedback = new Feedback();
			feedback.setAction(1);
			feedback.setPlayedTime(getPlayerEngineInterface().getCurrentPosition());
			feedback.setRadioId(mRadioInfo.getRadioId());
			feedback.setTrackId(item.getTrackId());
			feedback.setPreTrackId(0);
			feedback.setUserId(mUser!= null? mUser.getUserId() : 0);
			reportUserAction(feedback);
		}catch(Exception e){
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	public ArrayList<MyTast> getMyTastList() {
		return myTastList;
	}

	public void setMyTastList(ArrayList<MyTast> myTastList) {
		this.myTastList = myTastList;
	}	
	
	public int getSearchModle() {
		return searchModle;
	}

	public void setSearchModle(int searchModle) {
		this.searchModle = searchModle;
	}

	public void pauseWidget(){
		sendBroadcast(new Intent("widget_pause"));
	}
	
	public void playWidget(){
		sendBroadcast(new Intent("widget_play"));		
	}
	
	public void stopWidget(){
		sendBroadcast(new Intent("widget_app_stop"));
	}
	
	/**
	 * Idle resumes a live session whose engine still has live info. Ringing or an active call
	 * pauses it while a client exists.
	 */
	private void listenPhoneState(){
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			   public void onCallStateChanged(int state, String incomingNumber) {
				   LogUtil.e(getClass().getName(), "onCallStateChanged");
			      if (state == TelephonyManager.CALL_STATE_IDLE){
			    	  if(liveClient != null && liveClient.getLiveInfo() != null){
			    		  liveClient.resumeLive();
			    	  }
			      }else{
			    	  if(isLiving()){
			    		  liveClient.pauseLive();
			    	  }
			      }
			   }
		};
		
		mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Returns a context for this same package created with CONTEXT_IGNORE_SECURITY, or null if the
	 * lookup fails; setFriendsContext can replace it with another package's context.
	 */
	public Context getFriendsContext() {
		if(friendsContext == null){
			try {
				String packageName = "com.fenberen";
				friendsContext = createPackageContext(packageName,Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return friendsContext;
	}

	public void setFriendsContext(String packageName) {
		try{
			friendsContext = createPackageContext(packageName,Context.CONTEXT_IGNORE_SECURITY);
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when "com.skins" followed by a word character appears anywhere in the name:
	 * "com.skinsblue" matches, "com.skins" alone does not.
	 */
	private boolean isSkinPackage(String packageName){
		String rex = "com.skins\\w";
		Pattern pattern = Pattern.compile(rex);
		Matcher matcher = pattern.matcher(packageName);
		return matcher.find();
	}
	
	
	public boolean isErrorStart() {
		return errorStart;
	}

	public void setErrorStart(boolean errorStart) {
		this.errorStart = errorStart;
	}
	
	public Map<Integer, PlayListItem> getAddFavoriteDBCache() {
		return addFavoriteDBCache;
	}

	public Map<Integer, PlayListItem> getRemoveFavoriteDBCache() {
		return removeFavoriteDBCache;
	}
	
	public Map<Integer, ArrayList<PlayListItem>> getAddLabeDBCache() {
		return addLabeDBCache;
	}

	public void setAddLabeDBCache(Map<Integer, ArrayList<PlayListItem>> addLabeDBCache) {
		this.addLabeDBCache = addLabeDBCache;
	}

	public Map<Integer, ArrayList<PlayListItem>> getRemoveLabeDBCache() {
		return removeLabeDBCache;
	}

	public void setRemoveLabeDBCache(
			Map<Integer, ArrayList<PlayListItem>> removeLabeDBCache) {
		this.removeLabeDBCache = removeLabeDBCache;
	}

	
	/**
	 * Writes every cached song of each label to the database, then drops that label. A label whose
	 * write throws stays in the map, so the next flush retries its whole list.
	 */
	public void executeAddLabelDBCache() {
		try{
			if(addLabeDBCache.size() != 0){
				IDatabase dbHandler=getInstance().getDatabaseInterface();
				Iterator<Integer> iterator=addLabeDBCache.keySet().iterator();
				while (iterator.hasNext()) {
					try{
						Integer labelId = iterator.next();
						ArrayList<PlayListItem> curList=addLabeDBCache.get(labelId);
						for(int i=0;i<curList.size();i++){
							dbHandler.addSongToLabelDB(labelId, curList.get(i));
						}
						iterator.remove();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Removal counterpart of executeAddLabelDBCache, with the same retry-on-failure rule per
	 * label.
	 */
	public void executeRemoveLabelDBCache() {
		try{
			if(removeLabeDBCache.size() != 0){
				IDatabase dbHandler=instance.getDatabaseInterface();
				Iterator<Integer> iterator=removeLabeDBCache.keySet().iterator();
				while (iterator.hasNext()) {
					try{
						Integer labelId = iterator.next();
						ArrayList<PlayListItem> curList=removeLabeDBCache.get(labelId);
						for(int i=0;i<curList.size();i++){
							dbHandler.delSongByLabelIdDB(labelId, curList.get(i));
						}
						iterator.remove();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Drops an entry only when the database reports it added; false results stay cached for the
	 * next flush.
	 */
	public void executeAddFavoriteDBCache() {
		try{
			if(addFavoriteDBCache.size() != 0){
				IDatabase dbHandler=instance.getDatabaseInterface();
				Iterator<Integer> iterator=addFavoriteDBCache.keySet().iterator();
				while (iterator.hasNext()) {
					Integer trackId = iterator.next();
					PlayListItem curItem=addFavoriteDBCache.get(trackId);
					boolean added=dbHandler.addItemToFavoriteTable(curItem);
					if(added){
						iterator.remove();
					}
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Drops an entry only when the database reports it removed; the rest wait for the next flush.
	 */
	public void executeRemoveFavoriteDBCache() {
		try{
			if(removeFavoriteDBCache.size() != 0){
				IDatabase dbHandler=instance.getDatabaseInterface();
				Iterator<Integer> iterator=removeFavoriteDBCache.keySet().iterator();
				while (iterator.hasNext()) {
					Integer trackId = iterator.next();
					PlayListItem curItem=removeFavoriteDBCache.get(trackId);
					boolean removed=dbHandler.removeItemFromFavoritesTable(curItem);
					if(removed){
						iterator.remove();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * If the track had a pending add, that add is simply dropped. Otherwise a removal is queued.
	 * Un-favoriting a song added since the last flush therefore never touches the database.
	 */
	public void cancelAddFavoriteCache(PlayListItem curItem) {
		int key=curItem.getTrackId();
		PlayListItem curCacheItem=addFavoriteDBCache.remove(key);
		if(curCacheItem == null){
			removeFavoriteDBCache.put(key, curItem);
		}
	}
	
	/**
	 * @return mUser
	 */
	public User getUser_2() {
		return mUser;
	}

	/**
	 * @param user
	 *            要设置的 user
	 */
	public void setUser(User user) {
		mUser = user;
	}
	
	public boolean isKeepScreenLight(){
		return isKeepScreenLight;
		
	}

	public void setKeepScreenLight(boolean isKeepScreenLight){ 
		this.isKeepScreenLight = isKeepScreenLight;
	}
	
	/**
	 * Downloads the ad list and saves it as a JSON array under "prevAdv", then broadcasts
	 * refresh_advs. Type 5 ads are kept without an image. Type 4 ads with a show URL also carry it
	 * and their size. Other ads need their image in Temp/, under the last URL segment plus the
	 * temp suffix. A file already there is reused; a failed download is deleted and its ad left
	 * out.
	 */
	public void initAdvList() {
		try{
			ArrayList<AdvItem> advList = getInstance().getSystemApi().queryAdvs(getInstance().getUserId());
			if(advList != null && advList.size() > 0){
				JSONArray array = new JSONArray();
				for(int i=0;i<advList.size();i++){
					String url = advList.get(i).getImageUrl();
					String path = iMusicConstant.BASE_PATH + "Temp/";
					String fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
					JSONObject jsonObj = advList.get(i).toJSONObject();
					if(advList.get(i).getActionType() == 5){
						array.put(advList.get(i).toJSONObject());
					}else{
						if(advList.get(i).getActionType() == 4 && advList.get(i).getShowUrl() != null && advList.get(i).getShowUrl().length() > 0){
							jsonObj.put("ShowUrl", advList.get(i).getShowUrl());
							jsonObj.put("X", advList.get(i).getWidth());
							jsonObj.put("Y", advList.get(i).getHeight());
						}
						try {
							File f = new File(path + fileName);
							if (f.exists()) {
								advList.get(i).setLocalImageUrl(path + fileName);
								array.put(jsonObj);
								continue;
							}
						} catch (Exception e) {
							LogUtil.e(getClass().getName(), "", e);
						}
						
						boolean result = HttpRequest.downloadFile(path, fileName, url);
						if(result){
							array.put(jsonObj);
						}else{
							try {
								File f = new File(path + fileName);
								if (f.exists()) {
									f.delete();
								}
							} catch (Exception e) {
								LogUtil.e(getClass().getName(), "", e);
							}
						}
					}
				}
				getInstance().getDatabaseInterface().addSetting("prevAdv", array.toString());
				sendBroadcast(new Intent("refresh_advs"));
			}
		}catch(iMusicException e){
			LogUtil.e("", "", e);
		}catch(IOException e){
			LogUtil.e("", "", e);
		}
		catch(Exception e){
			LogUtil.e("", "", e);
		}
	}

	public ArrayList<PlayListItem> getEditChannelPlayList() {
		return editChannelPlayList;
	}

	public void setEditChannelPlayList(
			ArrayList<PlayListItem> editChannelPlayList) {
		this.editChannelPlayList = editChannelPlayList;
	}
	
	/**
	 * Clears only the search state; clearTempEditRadioData also clears the edited list, the
	 * changed flag and the temporary radio.
	 */
	public void clearEditChannelStoredData(){
		if(editChannelSearchMusicList != null)
			editChannelSearchMusicList.clear();
		editChannelSearchText = "";
		editChannelSearchPage = 0;
	}
	
	public void clearTempEditRadioData(){
		if(editChannelPlayList != null)
			editChannelPlayList.clear();
		if(editChannelSearchMusicList != null)
			editChannelSearchMusicList.clear();
		editChannelSearchText = "";
		editChannelSearchPage = 0;
		isEditChannelChanged = false;
		tempRadioInfo = null;
	}

	/**
	 * Returns true even when the list is null or the item is absent; only an exception gives
	 * false.
	 */
	public boolean removeFromEditChannelPlayList(PlayListItem playListItem){
		boolean result = false;
		try{
			if(editChannelPlayList != null){
				int index = editChannelPlayList.indexOf(playListItem);
				if(index != -1){
					editChannelPlayList.remove(index);
				}
			}
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns false when the list is null or the index is out of range, since both throw inside
	 * the try.
	 */
	public boolean removeFromEditChannelPlayList(int index){
		boolean result = false;
		try{
			editChannelPlayList.remove(index);
			
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean addToEditChannelPlayList(PlayListItem playListItem){
		boolean result = false;
		try{
			if(editChannelPlayList == null){
				editChannelPlayList = new ArrayList<PlayListItem>();
			}
			editChannelPlayList.add(playListItem);
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clamps the position: negative inserts at the front, and at or past the end appends. With 3
	 * items, position 7 lands at index 3.
	 */
	public boolean addToEditChannelPlayList(PlayListItem playListItem, int position){
		boolean result = false;
		try{
			if(editChannelPlayList == null){
				editChannelPlayList = new ArrayList<PlayListItem>();
			}
			if(position < 0){
				editChannelPlayList.add(0, playListItem);
			}else if(position >= editChannelPlayList.size()){
				editChannelPlayList.add(playListItem);
			}else{
				editChannelPlayList.add(position, playListItem);
			}
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	
	public String getEditChannelSearchText() {
		return editChannelSearchText;
	}

	public void setEditChannelSearchText(String editChannelSearchText) {
		this.editChannelSearchText = editChannelSearchText;
	}

	public ArrayList<PlayListItem> getEditChannelSearchMusicList() {
		return editChannelSearchMusicList;
	}

	public void setEditChannelSearchMusicList(
			ArrayList<PlayListItem> editChannelSearchMusicList) {
		this.editChannelSearchMusicList = editChannelSearchMusicList;
	}

	public int getEditChannelSearchPage() {
		return editChannelSearchPage;
	}

	public void setEditChannelSearchPage(int editChannelSearchPage) {
		this.editChannelSearchPage = editChannelSearchPage;
	}
	
	public RadioInfo getTempRadioInfo() {
		if(tempRadioInfo == null){
			tempRadioInfo = new RadioInfo();
		}
		return tempRadioInfo;
	}

	public void setTempRadioInfo(RadioInfo tempRadioInfo) {
		this.tempRadioInfo = tempRadioInfo;
	}

	/**
	 * Refills the temporary radio's playlist, or a new one, with the same item objects as the edit
	 * list, so later edits to an item show in both.
	 */
	public void copyPlayListToTempRadioInfo(){
		PlayList pl = getTempRadioInfo().getPlayList();
		if(pl == null)
			pl = new PlayList();
		if(pl.getItems() != null)
			pl.getItems().clear();
		
		if(editChannelPlayList != null){
			for(PlayListItem item : editChannelPlayList){
				pl.addItem(item);
			}
		}
		tempRadioInfo.setPlayList(pl);
	}
	
	/**
	 * Rebuilds the edit list from the temporary radio's playlist, sharing the same item objects.
	 */
	public void copyTempRadioToEditChannelPlayList(){
		if(editChannelPlayList == null)
			editChannelPlayList = new ArrayList<PlayListItem>();
		
		editChannelPlayList.clear();
		
		PlayList pl = getTempRadioInfo().getPlayList();
		if(pl != null){
			for(PlayListItem item : pl.getItems()){
				editChannelPlayList.add(item);
			}
		}
	}
	
	public void addImageItemToTempRadioInfo(ImageItem imageItem){
		ArrayList<ImageItem> imageList = getTempRadioInfo().getImages();
		if(imageList == null){
			imageList = new ArrayList<ImageItem>();
		}
		imageList.add(imageItem);
		tempRadioInfo.setImages(imageList);
	}
	
	/**
	 * Stores the resource index minus one as text in both image URLs and marks the state "1":
	 * index 3 gives "2".
	 */
	public void addImageResourceToTempRadioInfo(int resourceIndex){
		ArrayList<ImageItem> imageList = getTempRadioInfo().getImages();
		if(imageList == null){
			imageList = new ArrayList<ImageItem>();
		}
		ImageItem imageItem = new ImageItem();
		imageItem.setBigImageUrl(resourceIndex - 1 + "");
		imageItem.setSmallImageUrl(resourceIndex - 1 + "");
		imageItem.setImageState("1");
		imageList.add(imageItem);
		tempRadioInfo.setImages(imageList);
	}
	
	public int getEditChannelSearchSelectedPos() {
		return editChannelSearchSelectedPos;
	}

	public void setEditChannelSearchSelectedPos(int editChannelSearchSelectedPos) {
		this.editChannelSearchSelectedPos = editChannelSearchSelectedPos;
	}
	
	public boolean isEditChannelChanged() {
		return isEditChannelChanged;
	}

	public void setEditChannelChanged(boolean isEditChannelChanged) {
		this.isEditChannelChanged = isEditChannelChanged;
	}

	public void recordYoulinUser(User user){
	}

	public int getPlayerClickTimes() {
		return playerClickTimes;
	}

	public void setPlayerClickTimes(int playerClickTimes) {
		this.playerClickTimes = playerClickTimes;
	}
	
	public boolean isUserPaused() {
		return userPaused;
	}

	public void setUserPaused(boolean userPaused) {
		this.userPaused = userPaused;
	}
	
	public int getNavigationKey() {
		return navigationKey;
	}

	public void setNavigationKey(int navigationKey) {
		this.navigationKey = navigationKey;
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}
	
	private boolean fetchLocalMessageCount = false;
	
	// 来电状态监听
	private PhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;
	
	private String sendingContent = null;

	public String getSendingContent() {
		return sendingContent;
	}

	public void setSendingContent(String sendingContent) {
		this.sendingContent = sendingContent;
	}

	public void showWebViewDialog(String url, int x, int y) {
		// WebviewDialog pops the page up at x by y dp
		Intent intent = new Intent(this, WebviewDialog.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", url);
		intent.putExtra("width", x);
		intent.putExtra("height", y);
		startActivity(intent);
	}

	public void whenLoginShowFollowerTips(final String content) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(iMusicApplication.getInstance(), content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Captures the previous user ID before switching, so the "weibo_count" broadcast can carry it.
	 * It resets the session, saves the account ID and type, and empties the personal radio cache
	 * for a reload. The new user is installed and the unread count is recomputed from the
	 * database.
	 */
	public void afterLogin(User user,String otherCountId,String otherCountType){
		try{
			int user_id = getUserId();
			getInstance().setSessionId("");
			getInstance().getDatabaseInterface().addSetting("otherCountId", otherCountId);
			getInstance().getDatabaseInterface().addSetting("otherCountType", otherCountType);
			getInstance().setPersonalRadioList(null);
			user.setOtherCountType(otherCountType);
			getInstance().setUser(user);
			LogUtil.d("berforeLoginUserId", user_id+"");
			LogUtil.d("userId", user.getUserId()+"");
			Intent intent = new Intent("weibo_count");
			intent.putExtra("loginUserId", user_id);
			sendBroadcast(intent);
			sendBroadcast(new Intent("refresh_message"));
			sendBroadcast(new Intent("refresh_dynamic_action"));
			getInstance().setUnReadMessageCount(getDatabaseInterface().countAllUnReadedMessage());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True only when getNetworkStatus returns 1 and the auto-download-image setting is on.
	 */
	public boolean isDownloadBigImage() {
		return getNetworkStatus() == 1 && getDatabaseInterface().queryBooleanSetting("auto_download_image_setting");
	}
	
	/**
	 * Returns the dialog unshown, or null if building it failed; "OK" opens the login screen.
	 */
	public AlertDialog showRegistDialog(final Context context,String content) {
		AlertDialog registDialog = null;
		try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示").setMessage(content);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getInstance().toLoginActivity(context);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
					registDialog = builder.create(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		return registDialog;
	}

	public void toLoginActivity(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent); 
	}
	
	/**
	 * Distances are in metres. Negative values give "?km" and anything under 1000 gives "<1km".
	 * Exactly 2,000,000,000 means hidden when private, else "?km". Other values of 1,000,000,000
	 * and up give "?km", and 10,000,000 and up give the ">9999km" label. The rest are whole
	 * kilometres: 12,345 gives "12km".
	 */
	public String formatdDistance(int distance, boolean isPrivate){
		String distanceStr = "?km";
		try{
			if(distance < 0){
				distanceStr = "?km";
			}else if(distance < 1000){
				distanceStr = "<1km";
			}else if(distance == 2000000000 && isPrivate){
				distanceStr = "位置保密";
			}else if(distance == 2000000000 && !isPrivate){
				distanceStr = "?km";
			}else if(distance >= 1000000000){
				distanceStr = "?km";
			}else if(distance >= 10000000){
				distanceStr = ">9999km";
			}else{
				distanceStr = distance / 1000 + "km";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return distanceStr;
	}

	/**
	 * The API base URL ends with a slash, so the "../" steps out of its last folder when the URL
	 * is resolved; screen width and height are added as query parameters.
	 */
	public String getLoginUrl() {
		return getInstance().getServer() + "../web/mlogin.html?"+ "width=" + getDisplayWidth() + "&height=" + getDisplayHeight();
	}
	
	private ArrayList<Account> accountList;
	private ArrayList<HotRadio> hotRadioMenu;
	private ArrayList<MyTast> myTastList;
	private int navigationKey;
	
	public ArrayList<Account> getAccountList() {
		return accountList;
	}

	public void setAccountList(ArrayList<Account> accountList) {
		this.accountList = accountList;
	}

	public ArrayList<HotRadio> getHotRadioMenu() {
		return hotRadioMenu;
	}

	public void setHotRadioMenu(ArrayList<HotRadio> hotRadioMenu) {
		this.hotRadioMenu = hotRadioMenu;
	}
	
	// 按用户等级计算频道可添加的歌曲数上限
	public int getRadioAddMusicLimit(){
		int u_level = getInstance().getUser_2().getLevel();
		int count = 30;
		if(u_level>15){
			count += (u_level-15)*5;
		}
		if(count>50)
			count = 50;
		return count;
		
	}

	public RadioInfo getShareRadio() {
		return shareRadio;
	}

	public void setShareRadio(RadioInfo shareRadio) {
		this.shareRadio = shareRadio;
	}

	public PlayListItem getShareItem() {
		return shareItem;
	}

	public void setShareItem(PlayListItem shareItem) {
		this.shareItem = shareItem;
	}

	public void setDaultShareState() {
		getInstance().setShareItem(null);
		getInstance().setShareRadio(null);
	}
	
	public boolean isVibrator() {
		return isVibrator;
	}

	public void setVibrator(boolean isVibrator) {
		this.isVibrator = isVibrator;
	}

	/**
	 * GPS is off, coordinates use the "bd09ll" type and the network source has priority. A fix is
	 * requested every 180,000 ms (3 minutes).
	 */
	private void setLocationOption() {
		try {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(false);
			option.setCoorType("bd09ll");
			option.setPriority(2);// 设置网络优先
			option.setProdName("aimudj");
			option.setScanSpan(180000);
			mLocClient.setLocOption(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the client only if it is running and then drops it; nothing here starts a new one.
	 */
	public void stopLocation(){
		try{
			if(mLocClient != null && mLocClient.isStarted()){
				mLocClient.stop();
				mLocClient = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Writes every fix into the shared mLocation, so getLocation returns the cached value from
	 * then on instead of reading the cell.
	 */
	public class MyLocationChangedListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				mLocation.setLongitude(location.getLongitude());
				mLocation.setLatitude(location.getLatitude());
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
			if (location != null) {
				mLocation.setLongitude(location.getLongitude());
				mLocation.setLatitude(location.getLatitude());
			}
		}
	}

	public ArrayList<UploadRecord> getUploadRecordList() {
		return ur;
	}

	public void setUploadRecordList(ArrayList<UploadRecord> ur) {
		this.ur = ur;
	}

	public String getUpload_djSec() {
		return upload_djSec;
	}

	public void setUpload_djSec(String upload_djSec) {
		this.upload_djSec = upload_djSec;
	}
	public int getChartingUserId() {
		return chartingUserId;
	}

	public void setChartingUserId(int chartingUserId) {
		this.chartingUserId = chartingUserId;
	}
	
	/**
	 * Reloads the upload records into the cached list, then stops any upload in progress for the
	 * user.
	 */
	public void updateUploadNumber(final int userId) {
			//记录上传进度
	        try{
	        	ArrayList<UploadRecord> uploadList = getDatabaseInterface().queryUploadRecord();
				ur=uploadList;
				stopUploadingService(userId); //停止上传
	        }catch(Exception j)
	        {
	        	j.printStackTrace();
	        }
	}

	/**
	 * Pauses the first instant upload and saves how many bytes it sent, so the upload can resume
	 * later. It then cancels all uploads and stops the upload service. On any error it still tries
	 * to cancel all uploads.
	 */
	public void stopUploadingService(int userId) {
		try{	//停止上传记录
			if(getInstance().getUploadInterface().getFirstInstantUploadJob() != null){
				UploadJob job = getInstance().getUploadInterface().getFirstInstantUploadJob();
				job.setProcessingStatus((short)0);
				job.pause();
				UploadRecord ur = job.getmUploadRecord();
				ur.setUploadedSize(job.getUploadedSize());
				getInstance().getDatabaseInterface().saveUploadedSize(ur,userId);
				getInstance().getUploadInterface().cancelAll();
				Intent us = new Intent();
				us.setClass(this, UploadService.class);
				stopService(us); //手动关闭上传服务
			}
		}catch(Exception e){
			try {
				getInstance().getUploadInterface().cancelAll();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Also records the current time, so each call starts a new window. It is true when at least
	 * 300,000 ms (5 minutes) passed since the previous call: calls at 0 and 200,000 ms give false
	 * for the second, and one at 600,000 ms gives true.
	 */
	public boolean isShowMusicDialog() {
		long delay = System.currentTimeMillis() - sendMusicTime;
		sendMusicTime = System.currentTimeMillis();
		return  delay >= 1000 * 60 * 5;
	}

	private int fansNotificationId = 1010;//通知的唯一标识
	private int argumentNotificationId = 1020;//通知的唯一标识
	private PendingIntent mPengdingIntent;

	// 设置代理，处理直播事件
	public ILiveDelegate liveDelegate = new ILiveDelegate() {

		@Override
		public void startLiveResult(byte ifSuccess) {
			Intent star = new Intent("startLiveResult");
			star.putExtra("result", ifSuccess);
			sendBroadcast(star);
		}
		
		@Override
		public void attendNotice(LiveUser liveUser) {
			try{
				if(liveUser == null)
					return;
				if(getInstance().isLiving()){
					String content = "欢迎 "+liveUser.getNick() + " 加入直播";
					addLiveCommentData(0L, content, liveUser, false, (short) 1);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void leftTimeChanged(int leftTime) {
			leftTimeIntent.putExtra("leftTime", leftTime);
			sendBroadcast(leftTimeIntent);
		}
		
		@Override
		public void audienceCountChanged(int count) {
			Intent intent = new Intent("showAudienceCount");
			intent.putExtra("audienceCount",count);
			sendBroadcast(intent);
		}

		@Override
		public void musicChanged(int musicId, String musicName) {
			Intent intent = new Intent("showChangedMusic");
			intent.putExtra("musicTitle",musicName);
			sendBroadcast(intent);
			
		}

		@Override
		public void updateLiveState(byte state) {
			Intent intent = new Intent("updateLiveState");
			intent.putExtra("liveState",state);
			sendBroadcast(intent);
		}

		@Override
		public void sendGiftResult(short giftId,byte result) {
			// A result of 0 or more counts as success and adds a gift comment for the current
			// user; the raw result is broadcast either way.
			if(result >= 0){
				handleGiftResult(giftId);
			}
			sendGiftIntent.putExtra("result", result);
			sendBroadcast(sendGiftIntent);
		}
		@Override
		public void sendFlowerResult(byte result) {
			if(result >= 0){
				handleFlowerResult();
			}
			sendFlowerIntent.putExtra("result", result);
			sendBroadcast(sendFlowerIntent);
		}
		@Override
		public void leaveLive(byte reason) {
			Intent intent = new Intent("leaveTheCurrentLive");
			intent.putExtra("reason", reason);
			sendBroadcast(intent);
		}

		@Override
		public void textMsgCome(long timeStamp, final String msg, short liveId, LiveUser liveUser, int targetUserId,String targetNick) {
			// Incoming text becomes a plain (type 0) comment row.
			handleReceivedMessage(timeStamp, msg, liveId, liveUser, (short) 0);
		}

		@Override
		public void gotGift(short giftId, short fromLiveId, LiveUser fromUser) {
			handleGotGift(giftId,fromLiveId,fromUser);
		}

		@Override
		public void gotFlower(short liveId, LiveUser liveUser) {
			
			// An incoming flower becomes an orange (type 3) comment with fixed text, followed by
			// the flower animation broadcast.
			String content = "送了一朵鲜花[玫瑰]";
			handleReceivedMessage(0L,content,liveId, liveUser, (short) 3);
			sendBroadcast(showFlowerIntent);
		}
		@Override
		public void switchToRock() {
			sendBroadcast(new Intent("switchToRock"));
		}

		@Override
		public void abortLive(byte reason) {
			Intent intent = new Intent("abortLive");
			intent.putExtra("reason",reason);
			sendBroadcast(intent);
		}
		@Override
		public void gotExceptionMsg(String str) {
			Intent intent = new Intent("liveExceptionMsg");
			intent.putExtra("msg",str);
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Moves to the main thread. A known sender is added at once. An unknown one is looked up on a
	 * QueryLiveUserThread, but only while a live client exists.
	 */
	private void handleReceivedMessage(final long timestamp,final String content, final short liveId, final LiveUser liveUser,final short type) {
		try{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(liveUser != null){
							addLiveCommentData(timestamp, content, liveUser, false, type);
						}else{
							if(iMusicApplication.getInstance().isLiving()){
								QueryLiveUserThread qt = new QueryLiveUserThread(liveId, iMusicApplication.getInstance().getLiveEngine().getLiveInfo().getRadioId(), content, type);
								qt.start();
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the sender by live ID, adds the comment and caches the user in the live engine, so
	 * later messages from that user don't need the lookup.
	 */
	class QueryLiveUserThread extends Thread{
		private short liveId;
		private int radioId;
		private String text;
		private short type;
		public QueryLiveUserThread(short liveId, int radioId, String text,short type){
			this.liveId = liveId;
			this.radioId = radioId;
			this.text = text;
			this.type = type;
		}
		@Override
		public void run() {
			try{
				LiveUser liveUser = iMusicApplication.getInstance().getUserApi().queryUserByLiveId(radioId, liveId);
				if(liveUser != null){
					addLiveCommentData(0, text, liveUser, false, type);
					iMusicApplication.getInstance().getLiveEngine().putUserToCache(liveUser.getLiveId(), liveUser.getUserId(), liveUser.getNick(),liveUser.getSex(),liveUser.getPortraitUrl());
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Broadcasts the gift ID and source live ID for the gift animation through the shared Intent.
	 */
	private void handleGotGift(short giftId,short liveId,LiveUser liveUser ){
				showGiftIntent.putExtra("giftId", giftId);
				showGiftIntent.putExtra("liveId", liveId);
				sendBroadcast(showGiftIntent);
	}
	
	/**
	 * Builds a LiveUser from the logged-in user and the current live ID (0 when no live client
	 * exists). It then adds an orange comment naming the gift. The gift name is looked up by the
	 * ID as text, and a missing entry shows as "null".
	 */
	private void handleGiftResult(short giftId){
		short liveId = 0;
		try{
			if(iMusicApplication.getInstance().isLiving()){
				liveId = iMusicApplication.getInstance().getLiveEngine().getLiveId();
			}
			LiveUser liveUser = new LiveUser();
			User user = iMusicApplication.getInstance().getUser_2();
			liveUser.setNick(user.getNickName());
			liveUser.setLiveId(liveId);
			liveUser.setUserId(user.getUserId());
			liveUser.setPortraitUrl(user.getImage());
			liveUser.setSex(user.getSex());
			
			String giftName = (String) getGiftMap().get(giftId + "");
			String content = "送了《"+giftName+"》[礼物]";
			addLiveCommentData(System.currentTimeMillis(),content, liveUser, true, (short) 2);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as handleGiftResult but for a flower, with the fixed flower text.
	 */
	private void handleFlowerResult(){
		try{
			String content = "送了一朵鲜花[玫瑰]";
			LiveUser liveUser = new LiveUser();
			liveUser.setNick(iMusicApplication.getInstance().getUser_2().getNickName());
			liveUser.setUserId(iMusicApplication.getInstance().getUserId());
			liveUser.setPortraitUrl(iMusicApplication.getInstance().getUser_2().getImage());
			liveUser.setSex(iMusicApplication.getInstance().getUser_2().getSex());
			if(iMusicApplication.getInstance().isLiving()){
				liveUser.setLiveId(iMusicApplication.getInstance().getLiveEngine().getLiveId());
			}
			addLiveCommentData(0L, content, liveUser, true, (short) 3);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized because the main handler and QueryLiveUserThread both call it. It builds one
	 * comment row: type 1 hides the nickname and colours the text blue, types 2 and 3 colour it
	 * orange, and the rest stay plain. A createTime of 0 means now. The row is stored in LiveUtil
	 * and broadcast through the shared Intent.
	 */
	public synchronized void addLiveCommentData(long createTime,String content,LiveUser liveUser,boolean toSave,short type) {
		try{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("text", content);
			map.put("commentuserid", liveUser.getUserId());
			map.put("nickname", liveUser.getNick());
			String str = mParser.parseEmotion(content);
			if(type == 1){
				map.put("commentusernickname", "[visibility:]gone");
				CharSequence cs = mParser.parseHtmlMessage(str);
				SpannableStringBuilder builder = new SpannableStringBuilder(cs);
				builder.setSpan(BLUE_SPAN, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				map.put("Content", builder);
			}else{
				map.put("commentusernickname", mParser.parseHtmlMessage(liveUser.getNick()));
				if(type == 3 || type == 2){
					CharSequence cs = mParser.parseHtmlMessage(str);
					SpannableStringBuilder builder = new SpannableStringBuilder(cs);
					builder.setSpan(ORANGE_SPAN, 0,cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					map.put("Content", builder);
				}else{
					map.put("Content",mParser.parseHtmlMessage(str));
				}
			}
			// Sex 0 gets the male icon; any other value gets the female icon.
			if(liveUser.getSex() == 0 ){
				map.put("Sex", R.drawable.male);
			}else{
				map.put("Sex", R.drawable.female);
			}
			map.put("commentusersex","gone");
			map.put("headportrait",liveUser.getPortraitUrl());
			map.put("online", "gone");
			map.put("createtime", TimeUtil.parseLiveTime(0 == createTime ?System.currentTimeMillis() : createTime));
			LiveUtil.addLiveData(map);
			addCommentIntent.putExtra("map", map);
			addCommentIntent.putExtra("sendComment", toSave);
			addCommentIntent.putExtra("msgType", type);
			sendBroadcast(addCommentIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private Map<String, Object> giftMap;
	/**
	 * Created on first use as a synchronized map, since live callbacks and UI code may read and
	 * fill it from different threads.
	 */
	public Map<String, Object> getGiftMap(){
		if(giftMap == null){
			giftMap = Collections.synchronizedMap(new HashMap<String, Object>());
		}
		return giftMap;
	}
	
}
