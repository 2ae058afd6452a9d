/*
 * Shows a page in a WebView and gives the page a JavaScript bridge to the app. onCreate reads the
 * "url" extra and calls init. init prepares the WebView, then a background thread makes sure a
 * logged-in user exists and posts the decoded address back through handler for loading. The error
 * runnables and the bridge's progress-bar calls also go through handler. Links stay in the same
 * WebView, and Back walks the WebView history before it closes the screen.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import com.fenberen.model.User;
import com.fenberen.util.ActivityUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.net.URLDecoder;

import org.json.JSONObject;

public class NoneNavigationWebviewActivity extends BaseActivity {

	private ProgressBar progressbar;

	private WebView webView;
	private String url;
	/**
	 * Starts true. Any "canReturn" extra in the launch intent, whatever its value, turns it off,
	 * so Back no longer closes the screen once the WebView history runs out.
	 */
	private boolean canReturn = true;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the login thread or the
	 * bridge run on the UI thread.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.private_webview_activity);
		Intent intent = getIntent();
		// Without a "url" extra, url stays null. The later decode then throws, and the login
		// thread catches it and posts mUserError.
		if (intent != null && intent.hasExtra("url")) {
			url = intent.getStringExtra("url");
		}

		iMusicApplication.getInstance().reportUserAction("StartActivity", url, getClass().getName());

		if (intent.hasExtra("canReturn")) {
			canReturn = false;
		}
		webView = (WebView) this.findViewById(R.id.webView);
		handler = new Handler();
		progressbar = (ProgressBar) findViewById(R.id.loadDataProgressBar);

		init();
        if (!ScreenManager.getActivities().contains(this)) {
            ScreenManager.getActivities().add(this);
        }
	}

	/**
	 * Posted when the network status is 0. Hides the spinner and shows a long toast saying no
	 * network connection was detected.
	 */
	Runnable mNetworkError = new Runnable() {
		@Override
		public void run() {
			try {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(NoneNavigationWebviewActivity.this,
						"没有检测到网络连接", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Posted when no user could be obtained, the network dropped or the login thread threw. Hides
	 * the spinner and says fetching user info failed.
	 */
	Runnable mUserError = new Runnable() {
		@Override
		public void run() {
			try {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(NoneNavigationWebviewActivity.this,
						"获取用户信息失败，请检查网络连接", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	private void init() {
		iMusicApplication application = iMusicApplication.getInstance();
		if (application.getNetworkStatus() == 0) {
			handler.post(mNetworkError);
		} else {
			System.out.println(application.getServer()+"../web/m/m_yqhy.html?");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			// Cache, all cookies and the current view are wiped so no earlier page state carries
			// over. A cookie-manager failure is ignored so that setup continues.
			webView.clearCache(true);
			try {
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			} catch (Exception e) {
			}
			webView.clearView();
			setZoom();
			// Added before any page loads, because a page sees only the interfaces present when it
			// loads. Scripts reach it as the global object partner4java.
			webView.addJavascriptInterface(new JavascriptInterface(),
					"partner4java");
			webView.setWebViewClient(new MyWebViewClient());
			// Keeps the login calls off the UI thread. Results reach the WebView only through
			// handler posts.
			new Thread() {
				@Override
				public void run() {
					try {
						// Login runs only when there is no user or its id is 0. A stored
						// third-party account is tried first. If that gives null or an id of 0 or
						// less, the IMSI-only login is used. A null result leaves the current user
						// as it was.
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
							url = URLDecoder.decode(url);
							handler.post(new Runnable() {
								public void run() {
									webView.loadUrl(url);
								}
							});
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

	public void setZoom() {

	}

	class MyWebViewClient extends WebViewClient {

		/**
		 * Each link goes to ActivityUtil.setBridge along with the address the activity opened
		 * with, then loads in this same WebView. Returning true keeps the WebView from handling
		 * the navigation itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ActivityUtil.setBridge(view, new JavascriptInterface(), NoneNavigationWebviewActivity.this.url, url);
			view.loadUrl(url);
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
			progressbar.setVisibility(View.GONE);
			Toast.makeText(NoneNavigationWebviewActivity.this,
					"网页加载出错！" + failingUrl, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no WebView history closes the screen without animation only when canReturn is
		// true. Other keys, and Back when canReturn is false, get the default handling. Returning
		// true marks the key as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
		} else if (keyCode == KeyEvent.KEYCODE_BACK && canReturn) {
			finish();
			overridePendingTransition(0, 0);
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * Page JavaScript calls these methods on a WebView background thread, which is why the
	 * progress-bar methods post to handler.
	 */
	private final class JavascriptInterface {
		public void getBackData(String content) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); // 纯文本
			intent.putExtra(Intent.EXTRA_SUBJECT, "邀请赚积分");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(intent,
					NoneNavigationWebviewActivity.this.getTitle()));
		}

		public void cancelThis() {
			NoneNavigationWebviewActivity.this.finish();
			overridePendingTransition(0, 0);
		}

		/**
		 * Expects JSON such as {"tType":1,"content":"a.png","target":"x","cType":2}, which gives
		 * action type 1, image url a.png, target x and target type 2. A missing key or malformed
		 * JSON is logged, and no click is processed.
		 */
		public void processClick(String content) {
			try {
				JSONObject jo = new JSONObject(content);
				AdvItem advItem = new AdvItem();
				advItem.setActionType(jo.getInt("tType"));
				advItem.setImageUrl(jo.getString("content"));
				advItem.setTarget(jo.getString("target"));
				advItem.setTargetType(jo.getInt("cType"));
				ActivityUtil.processAdvClick(advItem, NoneNavigationWebviewActivity.this);
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}

		public void webPrint(String text) {
			try {
				Toast.makeText(
						NoneNavigationWebviewActivity.this,
						text, Toast.LENGTH_LONG).show();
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
