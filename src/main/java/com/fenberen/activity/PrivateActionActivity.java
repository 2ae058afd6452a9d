/*
 * Shows the own or friends' activity feed as a web page inside the NewCommonActivity frame.
 * onCreate builds the base-class bundle and calls init. init zeroes the new-activity count,
 * prepares the WebView and starts a background thread. That thread makes sure a logged-in user
 * exists and sends the feed URL as a Message to handler, whose handleMessage loads it. The same
 * handler also runs the error runnables and the bridge's progress-bar posts. Links on the server's
 * own host stay in the WebView, and other links open in an outside app.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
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

public class PrivateActionActivity extends NewCommonActivity {
	/**
	 * onCreate replaces this title with "我的动态" for the viewer's own feed and with "好友动态"
	 * otherwise.
	 */
	private String STRING_NAVIGATIONLABEL = "好友动态";

	private static int INT_COMMENDBUTTONCOUNT = 0;

	private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[] {};

	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {
			"", "", "", "", "" };

	/**
	 * With a count of 0 and an empty descriptions array, this array has length 0 and the setup
	 * loop in onCreate runs no times.
	 */
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

	private ProgressBar progressbar;

	private WebView webView;
	private String url;

	private String userId;

	/**
	 * Sent to the page as the type query parameter. The value "2" also adds the userid parameter.
	 */
	private String type = "1";

	private Handler mHandler;

	/**
	 * Set only when the launch intent has a "canReturn" extra, whatever its value. It lets Back
	 * close the screen.
	 */
	private boolean canReturn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);

		for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("userId")) {
			userId = intent.getStringExtra("userId");
		}

		if (intent != null && intent.hasExtra("type")) {
			type = intent.getStringExtra("type");
		}
		if (intent != null && intent.hasExtra("canReturn")) {
			canReturn = true;
		}
		// Example: userId "42", logged-in user id 42 and type "0" give "我的动态". The same ids with
		// type "2" give "好友动态". A non-numeric userId makes parseInt throw NumberFormatException.
		if (userId != null
				&& iMusicApplication.getInstance().getUserId() == Integer
						.parseInt(userId) && type.equals("0")) {
			STRING_NAVIGATIONLABEL = "我的动态";
		} else {
			STRING_NAVIGATIONLABEL = "好友动态";
		}

		// The label, button count, empty button array and the id of the menu entry to disable go
		// to NewCommonActivity's onCreate along with the page layout. The views are looked up only
		// after that call.
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);
		bundle.putInt("disableMenu", R.id.llMenuDynamicBtn);

		super.onCreate(bundle, this, R.layout.private_action_activity);

		mHandler = new Handler();

		webView = (WebView) this.findViewById(R.id.webView);
		progressbar = (ProgressBar) findViewById(R.id.loadDataProgressBar);

		init();

		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	private void init() {
		progressbar.setVisibility(View.VISIBLE);
		// 清零新动态计数并广播刷新
		iMusicApplication.getInstance().setNewActionCount(0);
		Intent intent = new Intent("refresh_action_count");
		sendBroadcast(intent);
		iMusicApplication application = iMusicApplication.getInstance();
		if (application.getNetworkStatus() == 0) {
			// handler is a field initializer, so it exists before init runs. Network status 0
			// means offline, and only the error toast appears.
			handler.post(mNetworkError);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.clearCache(true);
			// Cache, all cookies and the current view are wiped before loading. A cookie-manager
			// failure is ignored so that setup continues.
			try {
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			} catch (Exception e) {
			}
			webView.clearView();
			setZoom();
			// Added before any page loads, so the feed page can call it as partner4java.
			webView.addJavascriptInterface(new JavascriptInterface(),
					"partner4java");
			webView.setWebViewClient(new MyWebViewClient());
			new Thread() {
				public void run() {
					try {
						// Login runs only with no user or user id 0. A stored third-party account
						// is tried first, then the IMSI-only login if that gives null or an id of
						// 0 or less. A null result keeps the current user.
						if (iMusicApplication.getInstance().getUser_2() == null
								|| iMusicApplication.getInstance().getUser_2()
										.getUserId() == 0) {
							// 获取session,如果获取不到，调用登录
							User user = null;
							String otherId = iMusicApplication.getInstance()
									.getDatabaseInterface()
									.queryStringSetting("otherCountId");
							if (!"".equals(otherId)) {
								user = iMusicApplication.getInstance()
										.getUserApi()
										.login2(
												otherId,
												iMusicApplication
														.getInstance()
														.getDatabaseInterface()
														.queryStringSetting(
																"otherCountType"),
												iMusicApplication.getInstance()
														.getImsi());
							}
							if (user == null || user.getUserId() <= 0)
								user = iMusicApplication.getInstance()
										.getUserApi()
										.login(
												iMusicApplication.getInstance()
														.getImsi());
							if (user != null) {
								iMusicApplication.getInstance().setUser(user);
							}
						}
						if (iMusicApplication.getInstance().getUser_2() != null
								&& iMusicApplication.getInstance()
										.getNetworkStatus() != 0) {
							// Example: type "2", userId "7" and a 480x800 display give server +
							// "../web/m/dynamic.html?type=2&userid=7&width=480&height=800". Other
							// types leave out userid.
							String url = iMusicApplication.getInstance().getServer()
									+ "../web/m/dynamic.html?" + "type=" + type;
							if (type.equalsIgnoreCase("2"))
								url += "&userid=" + userId;
							url += "&width="
									+ iMusicApplication.getInstance()
											.getDisplayWidth() + "&height="
									+ iMusicApplication.getInstance()
											.getDisplayHeight();
							// 获取发送消息声明
							Message smsg = new Message();
							// Only obj is set, and handleMessage reads nothing else.
							smsg.obj = url;
							// 发送消息
							handler.sendMessage(smsg);
						} else {
							handler.post(mUserError);
						}
					} catch (Exception e) {
						LogUtil.e("", "", e);
						handler.post(mUserError);
					}
				}
			}.start();
		}
	}

	/**
	 * Bound to the thread that builds the activity. handleMessage treats every message's obj as a
	 * URL to load. Runnables passed to post run directly and never reach handleMessage. A
	 * non-String obj throws ClassCastException, which is printed and ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				String url = (String) msg.obj;
				webView.loadUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Hides the spinner and shows a long toast saying no network connection was detected.
	 */
	Runnable mNetworkError = new Runnable() {
		@Override
		public void run() {
			try {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrivateActionActivity.this, "没有检测到网络连接",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Posted when no user was obtained, the network dropped or the login thread threw. Hides the
	 * spinner and says fetching user info failed.
	 */
	Runnable mUserError = new Runnable() {
		@Override
		public void run() {
			try {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrivateActionActivity.this, "获取用户信息失败，请检查网络连接",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	public void setZoom() {
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
			if (host != null
					&& host.equalsIgnoreCase(Uri.parse(
							iMusicApplication.getInstance().getServer())
							.getHost())) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressbar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Hides the spinner on failure as well, so a failed load does not leave it running,
			// and shows the failing address.
			progressbar.setVisibility(View.GONE);
			Toast.makeText(PrivateActionActivity.this, "网页加载出错！" + failingUrl,
					Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history. With none left and canReturn set, the screen
		// closes only if ScreenManager lists more than one activity; this one is removed from the
		// list first. Otherwise, and for other keys, the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && canReturn) {
			ScreenManager.getScreenManager();
			if (ScreenManager.getActivities().size() > 1) {
				ScreenManager.getScreenManager();
				ScreenManager.getActivities().remove(this);
			} else {
				return super.onKeyDown(keyCode, event);
			}
			finish();
			overridePendingTransition(0, 0);
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * Page JavaScript calls these methods on a WebView background thread, so the progress-bar
	 * methods post to handler.
	 */
	private final class JavascriptInterface {
		public void getBackData(String content) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); // 纯文本
			intent.putExtra(Intent.EXTRA_SUBJECT, "邀请赚积分");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(intent,
					PrivateActionActivity.this.getTitle()));
		}

		public void cancelThis() {
			PrivateActionActivity.this.finish();
			overridePendingTransition(0, 0);
		}

		/**
		 * Maps the JSON keys tType, content, target and cType onto an AdvItem. Malformed JSON or a
		 * missing key is logged, and nothing is opened.
		 */
		public void processClick(String content) {
			try {
				JSONObject jo = new JSONObject(content);
				AdvItem advItem = new AdvItem();
				advItem.setActionType(jo.getInt("tType"));
				advItem.setImageUrl(jo.getString("content"));
				advItem.setTarget(jo.getString("target"));
				advItem.setTargetType(jo.getInt("cType"));
				ActivityUtil.processAdvClick(advItem,
						PrivateActionActivity.this);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}

		public void webPrint(String text) {
			try {
				Toast.makeText(PrivateActionActivity.this, text,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}

		public String getModel() {
			return android.os.Build.MODEL;
		}

		public String getUserId() {
			return iMusicApplication.getInstance().getUserId() + "";
		}

		public String getImsi() {
			return iMusicApplication.getInstance().getImsi();
		}

		public String getVesion() {
			return iMusicApplication.getInstance().getVersion();
		}

		public String getDeviceType() {
			return android.os.Build.MODEL;
		}

		public String getSession() {
			// Returns an empty string, not null, when no user is set.
			return iMusicApplication.getInstance().getUser_2()==null?"":iMusicApplication.getInstance().getUser_2().getSessionId();
		}

		public String clientType() {
			return "1";
		}

		public void showProgressBar() {
			handler.post(new Runnable() {
				public void run() {
					progressbar.setVisibility(View.VISIBLE);
				}
			});
		}

		public void hideProgressBar() {
			handler.post(new Runnable() {
				public void run() {
					progressbar.setVisibility(View.GONE);
				}
			});
		}
	}

	public void onClickHome(View v) {
		iMusicApplication.getInstance().finishActivity();
	}
}
