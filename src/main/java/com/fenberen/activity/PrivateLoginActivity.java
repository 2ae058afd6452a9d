/*
 * Shows a login web page in a WebView and lets that page call into the app through a JavaScript
 * bridge registered as "partner4java". onCreate passes the header settings to the base activity,
 * then init configures the WebView, clears its cache and cookies, and starts a thread that builds
 * the login URL and posts it to the handler, which loads it on the main thread. MyWebViewClient
 * records each starting page in currentUrl, and several bridge methods compare that URL's host
 * with the server's host before they return device or session data or log in. A login stores the
 * account settings and user in the application object, then broadcasts "weibo_count".
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.AdvItem;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import org.json.JSONObject;

/**
 * 个人登录界面
 */
public class PrivateLoginActivity extends NewCommonActivity {

	private static String STRING_NAVIGATIONLABEL = "个人登录";//首部标题
	
	/**
	 * Zero here means the button loop in onCreate never runs; the two string arrays below must
	 * have at least this many entries if it is raised.
	 */
	private static int INT_COMMENDBUTTONCOUNT = 0;//首部推荐按钮个数
	
	private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[]{};//首部按钮描述
	
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[]{};//首部按钮点击事件
	
	private boolean isLogin;   //默认没有登录过
	
	private WebView webView;   //目标登录相关页面
	
	/**
	 * Volatile because the WebViewClient writes it and the bridge methods read it, and WebView
	 * runs bridge calls on a thread other than the main one.
	 */
	private volatile String currentUrl;   //当前主页面地址
	
	private ReusableButtonInfo[] reusableButtonInfo;
	public PrivateLoginActivity() {
		super();
		// Sized from the count before onCreate fills each slot, so the bundle always carries an
		// array of exactly that length.
		this.reusableButtonInfo = new ReusableButtonInfo[PrivateLoginActivity.INT_COMMENDBUTTONCOUNT];
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		for(int i=0; i<PrivateLoginActivity.INT_COMMENDBUTTONCOUNT; i++){
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(PrivateLoginActivity.STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(PrivateLoginActivity.STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			this.reusableButtonInfo[i] = rbi;
		}
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", PrivateLoginActivity.STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", PrivateLoginActivity.INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", this.reusableButtonInfo);
		// The base activity inflates private_login_activity here, so the WebView lookup below only
		// works after this call.
		super.onCreate(bundle, this, R.layout.private_login_activity);
		
		webView = (WebView) findViewById(R.id.webView);
		
		init();
		// Registered once, because onKeyDown decides between finishing and default handling from
		// the size of this list.
		if (!ScreenManager.getActivities().contains(this)) {
		    ScreenManager.getActivities().add(this);
		}
	}

	private void init() {
		try {
			webView.getSettings().setJavaScriptEnabled(true);
			// 可以缩放
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			// Cache and cookies are wiped so each visit starts the login page without an earlier
			// session.
			webView.clearCache(true);
			
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager.getInstance().removeAllCookie();
			setZoom();
			
			webView.addJavascriptInterface(
					new JavascriptInterface(),
					"partner4java");
			webView.setWebViewClient(new MyWebViewClient());
			// On FROYO and later this client replaces the one set above; it keeps the URL tracking
			// of MyWebViewClient and cancels the load when certificate checking fails.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {// 证书校验失败时终止加载
				webView.setWebViewClient(new MyWebViewClient() {
					@Override
					public void onReceivedSslError(WebView view,
							SslErrorHandler handler, SslError error) {
						try {
							handler.cancel();
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {
		}
		new Thread() {
			@Override
			public void run() {
				try {
					String url = iMusicApplication.getInstance().getServer()
							+ "../web/mlogin.html?" + "width="
							+ iMusicApplication.getInstance().getDisplayWidth()
							+ "&height="
							+ iMusicApplication.getInstance().getDisplayHeight();
					Message msg = new Message();
					msg.obj = url;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * True only when the current page's host equals the server address's host, ignoring case; a
	 * null URL or one without a host gives false.
	 */
	private boolean isTrustedPage() {
		String url = currentUrl;
		if (url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(String.valueOf(iMusicApplication.getInstance().getServer())).getHost());
	}

	public void setZoom(){
	}
	//混合javascript模式 供页面调用客户端
	private final class JavascriptInterface {
		/**
		 * Acts only before the first login and while the page host matches; userId goes through
		 * Integer.valueOf, so a non-numeric value throws before anything is stored.
		 */
		@SuppressWarnings("unused")
		public void getBackData(String otherId , String weiboType, String nickName , String userId){
			if(!isLogin && isTrustedPage()){
				setNickNameToLocal(otherId, Integer.valueOf(userId), nickName, weiboType);
			}
		}
		
		/**
		 * Closes the screen with no transition animation.
		 */
		public void cancelThis(){
			finish();
			overridePendingTransition(0, 0);
		}

		// 处理广告点击事件
		@SuppressWarnings("unused")
		public void processClick(String str) {
			try {
				JSONObject advObj = new JSONObject(str);
				AdvItem item = new AdvItem();
				item.setActionType(advObj.getInt("tType"));
				item.setImageUrl(advObj.getString("content"));
				item.setTarget(advObj.getString("target"));
				item.setTargetType(advObj.getInt("cType"));
				ActivityUtil.processAdvClick(item, PrivateLoginActivity.this);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}

		public String getParam() {
			if (!isTrustedPage()) {
				return "";
			}
			// Joined with "#", e.g. IMSI A, version B and model C give "A#B#C#1"; pages from
			// another host get an empty string.
			return iMusicApplication.getInstance().getImsi() 
					+ "#" + iMusicApplication.getInstance().getVersion()
					 + "#" +  Build.MODEL
					 + "#1";
		}
		
		public String getUserId() {
			if (!isTrustedPage()) {
				return "";
			}
			return iMusicApplication.getInstance().getUserId() + "";
		}
		
		public String getImsi() {
			if (!isTrustedPage()) {
				return "";
			}
			return iMusicApplication.getInstance().getImsi();
		}
		
		public String getVesion() {
			return iMusicApplication.getInstance().getVersion();
		}

		public String getDeviceType() {
			return Build.MODEL;
		}
		public String clientType() {
			return "1";
		}
		public String getSessionId(){
			if (!isTrustedPage()) {
				return "";
			}
			return iMusicApplication.getInstance().getSessionId();
		}
		
		public void webPrint(String text) {
			Toast.makeText(PrivateLoginActivity.this, "" + text,Toast.LENGTH_LONG).show();
		}
		
		/**
		 * userType and otherId are optional and default to empty strings; the session id is
		 * cleared before the new login so the request does not reuse it.
		 */
		public void autoLogin(String loginStr){
			if (!isTrustedPage()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(loginStr);
				String otherCountId = "";
				String otherCountType = "";
				if (!json.isNull("userType"))
					otherCountType = json.getString("userType");
				if (!json.isNull("otherId"))
					otherCountId = json.getString("otherId");
				iMusicApplication.getInstance().setSessionId("");
				iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", otherCountId);
				iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", otherCountType);
				User user = iMusicApplication.getInstance().getUserApi().login2(otherCountId, otherCountType, iMusicApplication.getInstance().getImsi());
				if(user!= null){
					// A user without a name triggers exactly one more login2 call with the same
					// arguments.
					if(user.getUserName()==null){
						user = iMusicApplication.getInstance().getUserApi().login2(otherCountId, otherCountType, iMusicApplication.getInstance().getImsi());
					}
				}
				// isLogin becomes true only with a non-null user, while the broadcast below is
				// sent whenever no exception occurred.
				if(user!=null){
				iMusicApplication.getInstance().setPersonalRadioList(null);
				iMusicApplication.getInstance().setUser(user);
				isLogin = true;
				}
				Intent intent = new Intent("weibo_count");
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 返回键：网页可后退时后退，否则关闭当前界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the web history first; once none is left it finishes this screen when
		// others are registered, else falls back to default handling.
		boolean flag = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {   
       	 webView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
       } else {
    	   flag = super.onKeyDown(keyCode, event);
       }
		return flag;
	}
	/*
	 * 设置首选项值
	 */
	public void setNickNameToLocal(String otherCountId , int userId , String nickName , String otherCountType){
		try {
			iMusicApplication.getInstance().setSessionId("");
			iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", otherCountId);
			iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", otherCountType);
			// The account type is read back from the setting just written, not taken from the
			// parameter; the result is stored even if login2 returns null.
			User user = iMusicApplication.getInstance().getUserApi().login2(otherCountId, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"), iMusicApplication.getInstance().getImsi());
			iMusicApplication.getInstance().setPersonalRadioList(null);
			iMusicApplication.getInstance().setUser(user);
		} catch (Exception e) {}
		// Runs even when the login block failed, so listeners are notified and the unread count is
		// recomputed from the database either way.
		try {
			Intent intent = new Intent("weibo_count");
			sendBroadcast(intent);
			
			Intent intentMessage = new Intent("refresh_message");
			sendBroadcast(intentMessage);
			int unReadMsgCount = iMusicApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
			iMusicApplication.getInstance().setUnReadMessageCount(unReadMsgCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class MyWebViewClient extends WebViewClient {

		/**
		 * Returning true after loading keeps link navigation inside this WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Updated at each page start, redirects included, so the host checks follow the page
			// now loading.
			currentUrl = url;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Shows the failing URL so the user sees which page did not load.
			Toast.makeText(PrivateLoginActivity.this, "网页加载出错！"
					+ failingUrl, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * 加载登录页面的Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				String url = (String) msg.obj;
				webView.loadUrl(url);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Delegates to the application object to finish the activity.
	 */
	public void onClickHome(View view) {
		iMusicApplication.getInstance().finishActivity();
	}
	
}
