/*
 * Activity shown as a fixed-size popup that loads the page named by the "url" extra into a
 * WebView. Unless that page is mlogin.html, it first makes sure the app holds a user account.
 * onCreate sizes the window from dp extras; init then enables JavaScript, clears cookies, installs
 * the partner4java bridge and both clients, and starts a background thread that logs in if needed.
 * That thread posts loadUrl or mUserError to the main-thread handler, and mNetworkError is posted
 * instead when there is no network. Page scripts call JavascriptInterface to read device and
 * session data, run third-party login, toggle the progress bar, share, or close through
 * afterClose.
 */
package com.fenberen.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.BaseFragmentActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.model.AdvItem;
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * webview形式的弹出窗
 * */
public class WebviewDialog extends BaseFragmentActivity {
 
	private WebView webView; // webView
	/**
	 * Created on the main thread in onCreate; the background login thread posts its outcome
	 * runnables here so that view changes happen on the UI thread.
	 */
	private Handler handler;
	private ProgressBar progressbar;
	private IWXAPI api;

	private String url;
	/**
	 * Set true only after autoLogin succeeds. From then on the four-argument getBackData no longer
	 * saves account data.
	 */
	private boolean isLogin;// 是否已经更改本地用户标识
	private ImageView iv_close;
	private RelativeLayout rl_dialog;
	/**
	 * Read from the extras in dp (default 300) and then overwritten with the pixel values computed
	 * in onCreate.
	 */
	private int width = 300, height = 300;
	/**
	 * Separate main-thread handler used only by the bridge's progress bar show and hide calls.
	 */
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// Without a "url" extra, url stays null and the sizes keep 300dp. The background thread's
		// url.contains then throws, which is caught and shown as the user error toast.
		if (intent != null && intent.hasExtra("url")) {
			url = intent.getStringExtra("url");
			width = intent.getIntExtra("width", 300);
			height = intent.getIntExtra("height", 300);
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
//dip转px后取整，再加上10dp的边距
		
		width=(int) Math.ceil(width*dm.density);
		height=(int) Math.ceil(height*dm.density);
		// dibW is the 10dp margin in pixels. At density 1.5, a width of 300dp becomes 450 px and
		// dibW 15, so the window is 465 px wide and the WebView gets the inner 450.
		int dibW=(int) Math.ceil(10*dm.density);
		params.width = width+dibW;
		params.height = height+dibW;
		// Applied before setContentView so the window already has its final size when the layout
		// is inflated.
		getWindow().setAttributes(params);
		setContentView(R.layout.dialog_webview_activity);
		
		iMusicApplication.getInstance().reportUserAction("StartActivity",
				"WebviewDialog", this.getClass().getName());
		mHandler=new Handler();
		webView = (WebView) findViewById(R.id.webView);
		rl_dialog=(RelativeLayout)findViewById(R.id.rl_dialog);
		// The container takes the full window size including the margin, while the WebView below
		// gets only the inner size, leaving the dibW margin around it.
		rl_dialog.getLayoutParams().height=height+dibW;
		rl_dialog.getLayoutParams().width=width+dibW;
		webView.getLayoutParams().height=height;
		webView.getLayoutParams().width=width;
	
		handler = new Handler();
		progressbar = (ProgressBar) findViewById(R.id.loadDataProgressBar);
		iv_close=(ImageView)findViewById(R.id.iv_close);
		iv_close.setOnClickListener(closeDialogListener);
		init();
	}

	/*
	 * 初始化数据
	 */
	private void init() {
       
		// Stays visible until onPageFinished, onReceivedError or one of the error runnables hides
		// it.
		progressbar.setVisibility(View.VISIBLE);
      
		// With no network, nothing is loaded; only mNetworkError runs.
		if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
			handler.post(mNetworkError);
		} else {

			webView.getSettings().setJavaScriptEnabled(true); // 开启js支持
			webView.getSettings().setSupportZoom(true);
			try {
				// CookieSyncManager is created before CookieManager is touched. Clearing all
				// cookies means every opening starts without a stored web session. Failures are
				// ignored so that loading continues.
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager.getInstance().removeAllCookie();	
			} catch (Exception e) {
			}
			setZoom();
		
			// Page scripts reach the methods of JavascriptInterface through the global name
			// partner4java.
			webView.addJavascriptInterface(new JavascriptInterface(),
					"partner4java");
			webView.setWebViewClient(new MyWebViewClient());
			webView.setWebChromeClient(new MYWebChromeClient());

			// Account lookup runs off the main thread. Every UI effect is posted back through
			// handler, and loadUrl is posted only after the account step ends.
			new Thread() {
				public void run() {

					try {
						// mlogin页面直接加载，其他页面先确保已获取账号
						if (url.contains("mlogin.html")) {

						} else {
							// 未登录时获取账号信息
							if (iMusicApplication.getInstance().getUser_2() == null
									|| iMusicApplication.getInstance()
											.getUser_2().getUserId() == 0) {

								// Tries the saved third-party account first (the otherCountId and
								// otherCountType settings written by autoLogin and
								// setNickNameToLocal). An empty id skips that attempt.
								User user = null;
								String otherCountId = iMusicApplication
										.getInstance().getDatabaseInterface()
										.queryStringSetting("otherCountId");

								if (!"".equals(otherCountId)) {
									user = iMusicApplication.getInstance()
											.getUserApi()
											.login2(
													otherCountId,
													iMusicApplication
															.getInstance()
															.getDatabaseInterface()
															.queryStringSetting(
																	"otherCountType"),
													iMusicApplication
															.getInstance()
															.getImsi());
								}

								// Falls back to login by IMSI when the third-party attempt
								// returned no user or a user id of 0 or below.
								if (user == null || user.getUserId() <= 0) {
									user = iMusicApplication.getInstance()
											.getUserApi()
											.login(iMusicApplication
													.getInstance().getImsi());
								}
								// 保存登录得到的用户
								if (user != null) {
									iMusicApplication.getInstance().setUser(
											user);
								}

							}
							//获取账号失败
							if (iMusicApplication.getInstance().getUser_2() == null
									|| iMusicApplication.getInstance()
											.getNetworkStatus() == 0) {
								// Gives up when there is still no user, or when the network was
								// lost meanwhile; the return keeps loadUrl from being posted.
								handler.post(mUserError);
								return;
							}
						}
						
						// Reached for mlogin.html at once, and for other pages only once a user
						// exists.
						handler.post(loadUrl);
					} catch (Exception e) {
						LogUtil.e("", "",e);
						// Any exception, including from the login calls, ends in the same user
						// error toast.
						handler.post(mUserError);
					}

				}
			}.start();
		}
	}

	public void setZoom() {
	}

	// 提示没有网络连接
	Runnable mNetworkError = new Runnable() {
		public void run() {
			try {
				
				progressbar.setVisibility(View.GONE);

				Toast.makeText(WebviewDialog.this, "没有检测到网络连接",
						Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				LogUtil.e("", "",e);
			}
		}
	};

	// 提示获取用户信息失败
	Runnable mUserError = new Runnable() {
		public void run() {
			try {
				
				progressbar.setVisibility(View.GONE);
				Toast.makeText(WebviewDialog.this, "获取用户信息失败，请检查网络连接",
						Toast.LENGTH_LONG).show();

			
			} catch (Exception e) {
				LogUtil.e("", "",e);
			}
		}
	};

	// 解码并加载url
	Runnable loadUrl = new Runnable() {
		public void run() {
			// URLDecoder.decode turns "%2F" into "/" and also turns "+" into a space, so an extra
			// must be percent-encoded once.
			webView.loadUrl(URLDecoder.decode(url));
		}
	};

	private View.OnClickListener closeDialogListener = new View.OnClickListener() {
		public void onClick(View v) {
			afterClose();
		}
	};

	// 为WebView提供一个javascript接口
	private final class JavascriptInterface {
		// 分享文本
		public void getBackData(String sendStr) {
			// Opens the system share chooser with the page-supplied text, titled with this
			// activity's title.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "邀请赚积分");
			intent.putExtra(Intent.EXTRA_TEXT, sendStr);
			startActivity(Intent.createChooser(intent, getTitle()));
		}

		public void getBackData(String otherId, String weiboType,
				String nickName, String userId) {
			// Ignored once isLogin is true. userId must be a decimal integer string; otherwise
			// Integer.valueOf throws before setNickNameToLocal runs.
			if (!isLogin) {

				setNickNameToLocal(otherId, Integer.valueOf(userId), nickName,
						weiboType);
			}
		}

		// 重新加载url
		public void toRegistUrl() {
			// Reloads the url from the intent, not the page currently shown.
			handler.post(loadUrl);
		}

		// 点击取消按钮，用来关闭dialog
		public void cancelThis() {
			afterClose();
		}

		// 点击图片跳转地址
		public void processClick(String advData) {
			try {
				// Maps tType to the action type, content to the image URL, target to the target,
				// and cType to the target type. A missing key or wrong type throws, is logged, and
				// no action is taken.
				JSONObject obj = new JSONObject(advData);
				AdvItem item = new AdvItem();
				item.setActionType(obj.getInt("tType"));
				item.setImageUrl(obj.getString("content"));
				item.setTarget(obj.getString("target"));
				item.setTargetType(obj.getInt("cType"));
				ActivityUtil.processAdvClick(item, WebviewDialog.this);
			} catch (Exception e) {
				LogUtil.e("", "",e);
			}
		}

		public String getParam() {

			// Joins IMSI, app version, device model and client type "1" with "#", for example
			// "imsi#ver#model#1".
			return iMusicApplication.getInstance().getImsi() + "#"
					+ iMusicApplication.getInstance().getVersion() + "#"
					+ android.os.Build.MODEL + "#" + "1";
		}

		// 可以在此简单调试
		public void webPrint(String msg) {
			try {
				Toast.makeText(WebviewDialog.this, msg, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				LogUtil.e("", "",e);
			}
		}

		// 获取手机型号
		public String getModel() {

			return Build.MODEL;
		}

		// 获取用户id
		public String getUserId() {
			return iMusicApplication.getInstance().getUserId() + "";
		}

		// 获取设备号
		public String getImsi() {
			return iMusicApplication.getInstance().getImsi();
		}

		// 获取版本号
		public String getVesion() {
			return iMusicApplication.getInstance().getVersion();
		}

		// 获取设备型号
		public String getDeviceType() {

			return Build.MODEL;
		}

		// 获取session
		public String getSession() {

			// Returns an empty string when no user is held, so the page never receives null.
			return (iMusicApplication.getInstance().getUser_2() == null ? ""
					: iMusicApplication.getInstance().getUser_2()
							.getSessionId());

		}

		// 客户端类型
		public String clientType() {
			return "1";
		}

		// 第三方登录，保存账号信息并重新登录
		public void autoLogin(String data) {
			try {

				// Missing or null userType and otherId are stored as empty strings. An empty id
				// makes the next init skip the third-party login.
				JSONObject json = new JSONObject(data);
				String otherCountId = "";
				String otherCountType = "";

				if (!json.isNull("userType")) {
					otherCountType = json.getString("userType");
				}
				if (!json.isNull("otherId")) {
					otherCountId = json.getString("otherId");
				}

				// The session is cleared and the new ids are saved before logging in, so the saved
				// account is updated even if the login below fails.
				iMusicApplication.getInstance().setSessionId("");
				iMusicApplication.getInstance().getDatabaseInterface()
						.addSetting("otherCountId", otherCountId);
				iMusicApplication.getInstance().getDatabaseInterface()
						.addSetting("otherCountType", otherCountType);

				User user = iMusicApplication
						.getInstance()
						.getUserApi()
						.login2(otherCountId, otherCountType,
								iMusicApplication.getInstance().getImsi());

				// Retries login2 once with the same arguments when the first attempt gave no user
				// or no user name.
				if (user == null || user.getUserName() == null) {
					user = iMusicApplication.getInstance().getUserApi()
							.login2(otherCountId, otherCountType,
									iMusicApplication.getInstance().getImsi());

				}

				// The user is accepted only with a user name. The personal radio list is cleared
				// and isLogin is set.
				if (user != null && user.getUserName() != null) {
					// 重新清除personalRadioList
					iMusicApplication.getInstance().setPersonalRadioList(null);
					iMusicApplication.getInstance().setUser(user);
					isLogin = true;
				}

				// Sent whether or not the login succeeded, but skipped if any step above threw.
				sendBroadcast(new Intent("weibo_count"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 显示进度条
		public void showProgressBar2() {
			try {

				// Bridge calls do not arrive on the UI thread, so the visibility change is posted
				// to mHandler, which was created on the main thread.
				new Thread() {
					public void run() {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (progressbar != null)
									progressbar
											.setVisibility(View.VISIBLE);
							}
						});
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// 隐藏进度条
		public void hideProgressBar2() {
			try {
				new Thread() {
					public void run() {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (progressbar != null) {
									progressbar
											.setVisibility(View.GONE);
								}
							}
						});
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Broadcasts whatever action string the page supplies.
		 */
		public void sendBrocast(String action) {
			sendBroadcast(new Intent(action));
		}

		public boolean isLoginUser() {
			return LoginCheckUtil.isRegisterUser();
		}

		/**
		 * 屏幕的宽度
		 * 
		 * @return
		 */
		public int getDisplayWidth() {
			return iMusicApplication.getInstance().getDisplayWidth();
		}

		/**
		 * 屏幕的高度
		 * 
		 * @return
		 */
		public int getDisplayHeight() {
			return iMusicApplication.getInstance().getDisplayHeight();
		}

		/**
		 * 对外暴露的分享
		 * 
		 * @param data
		 */
		public void share(String data) {
			try {
				String linkUrl = "";
				// Text is shareMsg followed by a space and each image URL. For example, "Hi" with
				// images a and b gives "Hi a b". firstImgUrl is the first image's URL.
				JSONObject shareJson = new JSONObject(data);
				StringBuilder sb = new StringBuilder();
				// 文字信息
				if (!shareJson.isNull("shareMsg")) {
					sb.append(shareJson.getString("shareMsg"));
				}

				if (!shareJson.isNull("urlParams")) {
					linkUrl = shareJson.getString("urlParams");
				}

				// 第一张图链接
				String firstImgUrl = "";
				if (!shareJson.isNull("shareImgList")) {
					JSONArray imgList = shareJson.getJSONArray("shareImgList");
					if (imgList != null && imgList.length() > 0) {
						// An element that is not a JSON object causes a ClassCastException, caught
						// below.
						JSONObject obj = (JSONObject) imgList.get(0);
						firstImgUrl = obj.getString("imageUrl");
						for (int i = 0; i < imgList.length(); i++) {
							obj = (JSONObject) imgList.get(i);
							sb.append(" ").append(obj.get("imageUrl"));
						}
					}
				}

				JSONObject other = null;
				String wxContent = "";
				if (!shareJson.isNull("other")) {
					JSONArray array = shareJson.getJSONArray("other");
					// When "other" is present, its first entry must hold a weixin object with
					// urlParams and shareMsg, or a JSONException ends the method. Its link and
					// first image replace the top-level ones.
					other = array.getJSONObject(0);
					// 微信分享对象
					JSONObject wxJson = other.getJSONObject("weixin");
					linkUrl = wxJson.getString("urlParams");
					wxContent = wxJson.getString("shareMsg");

					if (!wxJson.isNull("shareImgList")) {
						JSONArray imgList = wxJson
								.getJSONArray("shareImgList");
						// An empty weixin image array makes getJSONObject(0) throw.
						if (imgList != null) {
							// 使用第一张图
							firstImgUrl = imgList.getJSONObject(0).getString(
									"imageUrl");
						}
					}
				}

				// 附加SubAct参数
				if (!shareJson.isNull("SubAct")) {
					// Appended as a query fragment: linkUrl "a=1" with SubAct "x" becomes
					// "a=1&SubAct=x".
					linkUrl +="&SubAct="+shareJson.getString("SubAct");
				}
             
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 返回键：网页可后退则后退，否则关闭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history. Only when there is none does it close the window.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {
			try {
				afterClose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Non-back keys, and back without history, also reach the default handling.
		return super.onKeyDown(keyCode, event);
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Rebinds the bridge for every followed link, passing both the starting url and the
			// new one. Returning true stops the WebView's own loading, so the link is loaded
			// explicitly.
			ActivityUtil.setBridge(view, new JavascriptInterface(), WebviewDialog.this.url, url);
			view.loadUrl(url);// 如果不需要其他对点击链接事件的处理返回true，否则返回false
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Also runs after a failed load, so the progress bar never stays visible.
			progressbar.setVisibility(View.GONE);
		
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Handle the error

			progressbar.setVisibility(View.GONE);
			Toast.makeText(WebviewDialog.this,
					"网页加载出错！" + errorCode + "," + description,
					Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	class MYWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			// Returning true replaces the default alert. Because the dialog cannot be cancelled,
			// OK is the only way out, and it confirms the result.
			AlertDialog.Builder b = new AlertDialog.Builder(WebviewDialog.this);
			b.setTitle("提示");
			b.setMessage(message);
			b.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			b.setCancelable(false);
			b.create();
			b.show();

			return true;
		}

		// message格式可为 "确认按钮|取消按钮|内容"
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			AlertDialog.Builder b = new AlertDialog.Builder(WebviewDialog.this);
			b.setTitle("提示");
			String positiveStr = "确认";
			String negative = "取消";
			// The message is split on "|". "Yes|No|Delete?" gives the buttons Yes and No with the
			// text "Delete?". With fewer than three parts, the whole message is shown with the
			// default labels. Parts after the third are ignored.
			String resultMessage = message;
			if (message != null) {
				String[] s = message.split("\\|");
				if (s.length > 2) {
					positiveStr = s[0];
					negative = s[1];
					resultMessage = s[2];
				}
			}
			b.setMessage(resultMessage);
			b.setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			// The neutral button cancels, so the page's confirm() returns false.
			b.setNeutralButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			b.setCancelable(false);
			b.create();
			b.show();

			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

	}

	// 保存第三方账号信息后重新登录
	public void setNickNameToLocal(String otherCountId, int userId,
			String nickName, String otherCountType) {
		// Saves the third-party ids and logs in again with login2, reading the type back from the
		// setting just written. Any exception is swallowed, and the broadcasts below still run.
		try {
		//重置账号
			iMusicApplication.getInstance().setSessionId("");
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("otherCountId", otherCountId);
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("otherCountType", otherCountType);

			com.fenberen.model.User user = iMusicApplication
					.getInstance()
					.getUserApi()
					.login2(
							otherCountId,
							iMusicApplication.getInstance()
									.getDatabaseInterface()
									.queryStringSetting("otherCountType"),
							iMusicApplication.getInstance().getImsi());
			// 重新清除personalRadioList
			iMusicApplication.getInstance().setPersonalRadioList(null);
			iMusicApplication.getInstance().setUser(user);
		} catch (Exception e) {
		}

		try {

			// Three broadcasts go out in order: weibo_count, refresh_message and
			// refresh_dynamic_action. The unread message count is then reloaded from the database.
			Intent i = new Intent("weibo_count");
			sendBroadcast(i);
    //发送刷新消息，动态的Action
			i = new Intent("refresh_message");
			sendBroadcast(i);

			i = new Intent("refresh_dynamic_action");
			sendBroadcast(i);

			// 更新未读信息条数
			iMusicApplication.getInstance().setUnReadMessageCount(iMusicApplication.getInstance()
					.getDatabaseInterface().countAllUnReadedMessage());

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	private void afterClose() {
        try {
			// Removed from ScreenManager's activity list before finishing, so that list no longer
			// tracks this window.
			ScreenManager.getActivities().remove(this);
			
			System.out.println(ScreenManager.getScreenManager()
					.getCurrentActivity().getClass() + "22");

			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

}
