/*
 * Shows a web page in a WebView and gives the page's script native calls under the name
 * "partner4java". onCreate reads the intent extras, and init then clears the cache and cookies and
 * attaches the clients and the bridge. init also makes sure an application user exists, on a
 * background thread, before it posts loadUrl to the UI handler. Pages call back through
 * JavascriptInterface to log in, share, open ad targets or read device and session values. A
 * third-party login goes through setNickNameToLocal, which replaces the shared application user,
 * sends refresh broadcasts and opens the profile editor. The back key steps through WebView
 * history before it closes the screen.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.AdvItem;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateWebviewActivity extends BaseFragmentActivity{
	
	private WebView webView;	// 网页浏览控件
	private String url;	// 打开网页的url地址
	/**
	 * Created in onCreate on the main thread, so runnables posted here from worker or bridge
	 * threads run on the UI thread.
	 */
	private Handler handler;
	/**
	 * User id captured in init just before the page loads, and later sent as the "loginUserId"
	 * extra by autoLogin's broadcast.
	 */
	private int beforeLoginUserId;
	/**
	 * Written by the login thread in setNickNameToLocal and passed to PersonalInfoEditor.
	 */
	private User user;//第三方平台登录的用户，为了跳转到编辑信息页面之用
	private int radioId;
	private TextView tv_title;
	private ProgressBar progressbar;
	private RelativeLayout rl_comment;
    private String comment_type;
    private Handler mHandler;
    /**
     * Set by the login thread before it posts showError, which reads it on the UI thread.
     */
    private String loginError;//第三方登录api异常
    /**
     * Request code matched in onActivityResult to reload the page with a URL returned by another
     * screen.
     */
    private static final int SEND_COMMENT = 123; 
	/**
	 * Set only by autoLogin after a login that yields a user name; once true, the five-argument
	 * getBackData stops starting a new login.
	 */
	private boolean isLogin;//是否已经登录
	private String STRING_NAVIGATIONLABEL = "WebView";
	/**
	 * The mere presence of a "canReturn" extra sets this to false, whatever its value, so back
	 * then falls through to the default handling.
	 */
	private boolean canReturn = true;//是否可以响应返回键
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		this.setContentView(R.layout.private_webview_activity);
		Intent intent = this.getIntent();
		if(intent != null && intent.hasExtra("url")){
			url = intent.getStringExtra("url");
		}
		tv_title = (TextView)this.findViewById(R.id.tv_midTitle);
		if(intent != null && intent.hasExtra("title")){
			tv_title.setText(intent.getStringExtra("title"));
		}
		iMusicApplication.getInstance().reportUserAction("StartActivity",STRING_NAVIGATIONLABEL,this.getClass().getName());
		if(intent != null && intent.hasExtra("canReturn")){
			canReturn = false;
		}
		// The parent onCreate runs after the title and extras are read, but before the WebView and
		// progress bar are looked up.
		super.onCreate(savedInstanceState, this);
		
		mHandler = new Handler();
	    webView = (WebView)this.findViewById(R.id.webView);
		webView.requestFocus();		
		handler = new Handler();
		progressbar = (ProgressBar)this.findViewById(R.id.loadDataProgressBar);
		rl_comment=(RelativeLayout)this.findViewById(R.id.rl_comment);
		
		// Both key spellings are accepted, and the lowercase "radioId" wins if both are present.
		if (intent.hasExtra("radioId")) {
			radioId = intent.getIntExtra("radioId", 0);
		} else if (intent.hasExtra("RadioId")) {
			radioId = intent.getIntExtra("RadioId", 0);
		}
		
		if (intent.hasExtra("comment_type")) {
			comment_type=intent.getStringExtra("comment_type");
			// Only the exact value "postComment" shows the comment bar, and every other value or a
			// missing key hides it.
			if (comment_type.equals("postComment")) {
				rl_comment.setVisibility(View.VISIBLE);
				rl_comment.setOnClickListener(comment_listener);
			} else {
				rl_comment.setVisibility(View.GONE);
			}
		} else {
			rl_comment.setVisibility(View.GONE);
		}
		
		init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result reaches the parent handler; a SEND_COMMENT result with null
		// data returns without calling it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SEND_COMMENT:
				if(data != null) {
					try {
						// The page is reloaded from the returned "url" extra by running the whole
						// init sequence again.
						url = data.getStringExtra("url");
						init();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
				break;
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private View.OnClickListener comment_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Shows the progress bar, then either reports no network or prepares the WebView and loads the
	 * page. A network status of 0 is treated as offline.
	 */
	private void init(){		
		progressbar.setVisibility(View.VISIBLE);
		if(iMusicApplication.getInstance().getNetworkStatus() == 0){
			handler.post(mNetworkError);
		}else{
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);			
			// Cache and all cookies are cleared on every init, so each load starts without earlier
			// web session state.
			webView.clearCache(true);
			try {
				CookieSyncManager.createInstance(getApplicationContext());	
				CookieManager.getInstance().removeAllCookie();				
			} catch (Exception e) {
			}			
			webView.clearView();
			setZoom();
			// The same object exposes every JavascriptInterface method to page script as
			// window.partner4java.
			webView.addJavascriptInterface(new JavascriptInterface(), "partner4java");
			webView.setWebViewClient(new MyWebViewClient());
			webView.setWebChromeClient(new MYWebChromeClient());
			// The login calls are network work, so they run off the UI thread and report back only
			// through handler posts.
			new Thread(){
				public void run(){
					try {
						// A URL containing "mlogin.html" loads at once with no user check, so the
						// login page itself never waits on a login.
						if(url.contains("mlogin.html")){
							handler.post(loadUrl);
						}else{
							// With no user or a user id of 0, a login is tried with the stored
							// third-party id and type first. The IMSI login is the fallback when
							// that gives null or an id of 0 or less.
							if(iMusicApplication.getInstance().getUser_2() == null || iMusicApplication.getInstance().getUser_2().getUserId() == 0){
								User user = null;
								String otherId = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
								// An empty stored id skips the third-party attempt and goes
								// straight to the IMSI login.
								if(!"".equals(otherId)){
									user = iMusicApplication.getInstance().getUserApi().login2(otherId, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"), iMusicApplication.getInstance().getImsi());
								}
								if(user == null || user.getUserId() <= 0){
									user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
								}
								if(user != null){
									iMusicApplication.getInstance().setUser(user);
								}
							}
							// The network is checked again here because the login above can take
							// long enough for connectivity to change.
							if(iMusicApplication.getInstance().getUser_2() != null && iMusicApplication.getInstance().getNetworkStatus() != 0){
								beforeLoginUserId = new Integer(iMusicApplication.getInstance().getUser_2().getUserId());
								handler.post(loadUrl);
							}else{
								handler.post(mUserError);
							}
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
						handler.post(mUserError);
					}
				};
			}.start();
		}
	}
	

	Runnable mNetworkError = new Runnable(){
		public void run(){
			try {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrivateWebviewActivity.this, "没有检测到网络连接", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable mUserError = new Runnable(){
		public void run(){
			try {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrivateWebviewActivity.this, "获取用户信息失败，请检查网络连接", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * The stored URL is form-decoded before loading, so "%2F" becomes "/" and "+" becomes a space;
	 * an already plain URL passes through unchanged.
	 */
	Runnable loadUrl = new Runnable() {
		public void run() {
			webView.loadUrl(URLDecoder.decode(url));
		}
	};
	
	/**
	 * Its methods are called by page script, on a thread other than the UI thread, so view changes
	 * must be posted to a handler.
	 */
	private final class JavascriptInterface{
		
		public void doReply(String userId,String nickname){
		}
		
		/**
		 * Opens the system chooser to share the given text as plain text, with a fixed subject and
		 * the activity title as the chooser title.
		 */
		public void getBackData(String desc){
			Intent shareIntent = new Intent(Intent.ACTION_SEND);	            	
        	shareIntent.setType("text/plain");	 
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "邀请赚积分");
        	shareIntent.putExtra(Intent.EXTRA_TEXT, desc);	 
        	PrivateWebviewActivity.this.startActivity(Intent.createChooser(shareIntent, getTitle())); 
		}
		
		/**
		 * An empty or non-numeric userId becomes 0 instead of aborting. For example, "42" gives 42
		 * and "abc" gives 0.
		 */
		public void getBackData(String otherId,String weiboType,String nickName,String userId,String isReg){
			int uId = 0;
			try {
				if(userId != null && userId.length() > 0)
					uId = Integer.valueOf(userId);
			} catch(Exception e) {
				e.printStackTrace();
			}		
			if(!isLogin) setNickNameToLocal(otherId,uId,nickName,weiboType,isReg);
		}
		
		/**
		 * The payload is URL-decoded before JSON parsing. Keys TPType, IsReg, UserId, TPId and
		 * NickName are optional: missing ones stay null, and UserId stays 0.
		 */
		public void loginReturn(String data){
			try {
				JSONObject json = new JSONObject(URLDecoder.decode(data));
				String ThirdPartyType = null;
				String ThirdPartyId = null;  
				String NickName = null;
				int UserId = 0;			
				String IsReg = null;
				if(!json.isNull("TPType"))
					ThirdPartyType = json.getString("TPType");
				if(!json.isNull("IsReg"))
					IsReg = json.getString("IsReg");
				try {
					// A non-numeric UserId is caught on its own, so the other fields are still
					// used.
					if(!json.isNull("UserId") && json.getString("UserId").length() > 0)
						UserId = Integer.valueOf(json.getString("UserId"));
				} catch(Exception e) {
					e.printStackTrace();
				}	
				if(!json.isNull("TPId"))
					ThirdPartyId = json.getString("TPId");
				if(!json.isNull("NickName"))
					NickName = json.getString("NickName");
				setNickNameToLocal(ThirdPartyId, UserId, NickName,ThirdPartyType,IsReg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void toRegistUrl(){
			handler.post(loadUrl);
		}
		
		/**
		 * Passing 0 for both animations closes the screen without a transition.
		 */
		public void cancelThis(){
			finish();
			overridePendingTransition(0, 0);
		}

		/**
		 * All four keys tType, content, target and cType are required; if any is missing, getInt
		 * or getString throws, the error is logged and no click is handled.
		 */
		public void processClick(String content){
			try { 
				JSONObject advObj = new JSONObject(content);
					AdvItem item = new AdvItem();
					int tType =  advObj.getInt("tType");
					item.setActionType(tType);
					String mTUrl = advObj.getString("content");
					item.setImageUrl(mTUrl);
					String target = advObj.getString("target");
					item.setTarget(target);
					int cType =  advObj.getInt("cType");
					item.setTargetType(cType);
					ActivityUtil.processAdvClick(item, PrivateWebviewActivity.this);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
		
		public String getParam(){
			// Joins IMSI, app version, device model and the constant 1 with "#". For example, IMSI
			// "460", version "2.1" and model "M1" give "460#2.1#M1#1".
			return iMusicApplication.getInstance().getImsi() + "#" + iMusicApplication.getInstance().getVersion() + "#" + Build.MODEL + "#1";			
		}
		
		public void webPrint(String content){
			try {		
				Toast.makeText(PrivateWebviewActivity.this, content, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
		
		public String getModel(){
			return Build.MODEL;
		}
		
		public String getUserId(){
			return iMusicApplication.getInstance().getUserId()+"";
		}
		
		public String getImsi(){
			return iMusicApplication.getInstance().getImsi();
		}
		
		public String getVesion(){
			return iMusicApplication.getInstance().getVersion();
		}
		
		public String getDeviceType(){
			return Build.MODEL;
		}
		
		public String getSession(){
			// Returns an empty string when no user is set, so script always gets a string.
			return (iMusicApplication.getInstance().getUser_2() == null) ? "" : iMusicApplication.getInstance().getUser_2().getSessionId();
		}
		
		public String clientType(){
			return "1";
		}
		
		/**
		 * Stores the third-party id and type as settings and clears the session, then logs in with
		 * them on the calling bridge thread. login2 is called a second time when the first result
		 * is null or has no user name.
		 */
		public void autoLogin(String loginStr){
			try {
				JSONObject json = new JSONObject(loginStr);
				User user = null;
				String otherId = "";
				String otherType = "";
				if(!json.isNull("userType"))
					otherType = json.getString("userType");
				if(!json.isNull("otherId"))
					otherId = json.getString("otherId");
				iMusicApplication.getInstance().setSessionId("");
				iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", otherId);
				iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", otherType);
				user = iMusicApplication.getInstance().getUserApi().login2(otherId, otherType, iMusicApplication.getInstance().getImsi());
				if(user == null || user.getUserName() == null){
					user = iMusicApplication.getInstance().getUserApi().login2(otherId, otherType, iMusicApplication.getInstance().getImsi());
				}
				// Only a login that yields a user name replaces the shared user, clears the cached
				// personal radio list and marks this screen as logged in.
				if(user != null && user.getUserName() != null){
					iMusicApplication.getInstance().setPersonalRadioList(null);
					iMusicApplication.getInstance().setUser(user);
					isLogin = true;
				}
				// The "weibo_count" broadcast is sent on every path that reaches here. The
				// pre-login user id is attached only when some user object came back, even one
				// without a name.
				Intent intent = new Intent("weibo_count");
				if(user != null){
					intent.putExtra("loginUserId", beforeLoginUserId);
				}
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void showProgressBar2(){
			try {
				// The extra thread only posts to mHandler, so the visibility change itself always
				// runs on the UI thread.
				new Thread(){
					public void run(){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(progressbar != null)
									progressbar.setVisibility(View.VISIBLE);
							}
						});
					}
				}.start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void hideProgressBar2(){
			try {
				new Thread(){
					public void run(){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(progressbar != null)
									progressbar.setVisibility(View.GONE);
							}
						});
					}
				}.start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void sendBrocast(String str) {
			PrivateWebviewActivity.this.sendBroadcast(new Intent(str));
		}
		
		public boolean isLoginUser() {
			return LoginCheckUtil.isRegisterUser();
		}
		
		public int getDisplayWidth() {
			return iMusicApplication.getInstance().getDisplayWidth();
		}
		
		public int getDisplayHeight() {
			return iMusicApplication.getInstance().getDisplayHeight();
		}
		
		/**
		 * Builds the share text from shareMsg followed by each shareImgList entry's imageUrl,
		 * separated by spaces. For example,
		 * {"shareMsg":"hi","shareImgList":[{"imageUrl":"a"},{"imageUrl":"b"}]} gives "hi a b". Any
		 * JSON error ends the method silently with nothing shared.
		 */
		public void share(String desc){
			try {
				JSONObject json = new JSONObject(desc);
				StringBuilder sb = new StringBuilder();
				if(!json.isNull("shareMsg")){
					sb.append(json.getString("shareMsg"));
				}
				if(!json.isNull("shareImgList")){
					JSONArray jsonArray = json.getJSONArray("shareImgList");
					if(jsonArray != null && jsonArray.length() > 0){
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							sb.append(" ").append(obj.get("imageUrl"));
						}
					}
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);	            	
	        	shareIntent.setType("text/plain");	 
	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());	 
	        	PrivateWebviewActivity.this.startActivity(Intent.createChooser(shareIntent, getTitle())); 
			} catch (Exception e) {
			}
		}
	}
	
	class MYWebChromeClient extends WebChromeClient
	{
		/**
		 * Shows script alerts as a native dialog, and returning true tells the WebView the alert
		 * is handled here.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
									final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PrivateWebviewActivity.this);		
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			// The dialog cannot be dismissed without its button, so result.confirm always runs and
			// the page's script can continue.
			builder.setCancelable(false);
			builder.create();
			builder.show();				
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PrivateWebviewActivity.this);		
			builder.setTitle("提示");
			String leftText = "确认";
			String rightText = "取消";
			String msg = message;
			// 消息格式：左按钮|右按钮|内容
			if(message != null){
				// A message with more than two "|"-separated parts sets custom buttons. For
				// example, "Yes|No|Delete?" gives a positive "Yes", a neutral "No" and the text
				// "Delete?". Parts after the third are ignored, and shorter messages show whole
				// with the default buttons.
				String[] arr = message.split("\\|");
				if(arr.length > 2){
					leftText = arr[0];
					rightText = arr[1];
					msg = arr[2];
				}
			}
			builder.setMessage(msg);
			builder.setPositiveButton(leftText,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			// The second button cancels, so the script's confirm() returns false when it is
			// chosen.
			builder.setNeutralButton(rightText,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
			builder.setCancelable(false);
			builder.create();
			builder.show();				
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}
	
	class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			setBridge(view, url);
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressbar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}	
		
		@Override
		public void onPageFinished(WebView view, String url) {		
			progressbar.setVisibility(View.GONE);
			super.onPageFinished(view, url);		
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			progressbar.setVisibility(View.GONE);
			Toast.makeText(PrivateWebviewActivity.this, "网页加载出错！" + failingUrl, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {		
			// Any certificate error cancels the load instead of going on.
			handler.cancel();
		}
	}
	
	
	public void setZoom(){
	}
	
	private void setBridge(WebView view, String target) {
		// Passes the initially loaded url field along with the target, so the bridge setup can
		// take both into account.
		ActivityUtil.setBridge(view, new JavascriptInterface(), url, target);
	}
	
	/**
	 * 处理返回键的事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// On back, the bridge is first set for the previous history entry, at the current index
		// minus one, so it is in place when goBack shows that page.
		boolean canExit = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
        	WebBackForwardList history = webView.copyBackForwardList();
        	setBridge(webView, history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
        	webView.goBack();
        }else if(keyCode == KeyEvent.KEYCODE_BACK && canReturn
        		&& ScreenManager.getScreenManager().getActivities().size() > 1){
        	ScreenManager.getScreenManager().getActivities().remove(this);
        	finish();
			overridePendingTransition(0, 0);
        }else{
			canExit = super.onKeyDown(keyCode, event);
        }
        return canExit; 
    }
	
	/**
	 * Stores the third-party id and type and clears the session, then logs in on a new thread
	 * behind a progress dialog. On success it replaces the shared user, sends refresh broadcasts,
	 * resets the unread count and account list, finishes and opens PersonalInfoEditor.
	 */
	public void setNickNameToLocal(final String otherId, final int userId,
			final String userName,final String type,String isReQ) {
		try {
			int beforeUserId = iMusicApplication.getInstance().getUserId();
			//保存第三方账号id和类型
			iMusicApplication.getInstance().setSessionId("");
	    	iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", otherId);
	    	iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", type);
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在登录,请稍后...");
			progressDialog.show();
			// Reset before each attempt, so showError never shows a message from an earlier
			// failure.
			loginError = "";
			new Thread() {
				public void run() {
					try {
						user = new User();
						user = iMusicApplication.getInstance().getUserApi().login2(otherId, type, iMusicApplication.getInstance().getImsi());
						System.out.println("user.getOtherType=" + user.getOtherCountType());
						iMusicApplication.getInstance().setUser(user);
						Intent intent = new Intent("weibo_count");
						sendBroadcast(intent);
						//发送刷新新消息的广播
						sendBroadcast(new Intent("refresh_message"));
						//刷新动态action
						sendBroadcast(new Intent("refresh_dynamic_action"));
						
						//更新本地未读消息条数
						int count = iMusicApplication.getInstance().getDatabaseInterface().countAllUnReadedMessage();
						iMusicApplication.getInstance().setUnReadMessageCount(count);
			        	iMusicApplication.getInstance().setAccountList(null);
						
						// finish is posted to the UI thread, while the editor is started directly
						// from the worker thread right after.
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								if (progressDialog != null)
									progressDialog.dismiss();
								finish();
							}
							
						});
						
						Intent in = new Intent();
						// The editor receives the new user and a flag, "isFromReg", together with
						// the name of the calling screen.
						in.putExtra("isFromReg", true);
						in.setClass(PrivateWebviewActivity.this, PersonalInfoEditor.class);
						in.putExtra("user", user);
						in.putExtra("from", "PrivateWebviewActivity");
						startActivity(in);
						overridePendingTransition(0, 0);	
					} catch (IOException ex) {
						loginError = "你的网络不给力，请稍后在试！";
						progressDialog.dismiss();
						mHandler.post(showError);
					} catch (iMusicException ex) {
						loginError = ex.getDesc();
						progressDialog.dismiss();
						mHandler.post(showError);
					} catch (Exception ex) {
						loginError = "未知错误";
						progressDialog.dismiss();
						mHandler.post(showError);
					}
				};
			}.start();
			
		    // These run right after the thread starts and do not wait for the login to finish;
		    // updateUploadNumber gets the user id from before the login.
		    iMusicApplication.getInstance().setPersonalRadioList(null);
			iMusicApplication.getInstance().updateUploadNumber(beforeUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}    
	
	public Runnable showError = new Runnable() {
		public void run() {
			// Runs on the UI thread through mHandler and shows whatever message the failed login
			// thread stored.
			ToastUtil.showMessage(PrivateWebviewActivity.this, loginError);
			progressbar.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();	
		try {
			// Takes this screen out of ScreenManager's list, which the back-key check counts.
			ScreenManager.getScreenManager().getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
