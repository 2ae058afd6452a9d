/*
 * Runs the Douban OAuth login in a WebView and binds the resulting account to the app's server.
 * onCreate sets up the WebView, and testAccessToken builds the provider with the key, secret,
 * scopes and redirect URL, then loads its authorization URL. MyWebViewClient watches navigation.
 * When the redirect URL carries a code, it starts GetTokenThread, which trades the code for a
 * token off the UI thread, binds the account and updates the application's account list. Results
 * return to the UI thread through handler, which posts one of three Runnables; errorMsg is written
 * by the worker just before showTip is posted.
 */
package com.fenberen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.douban.AccessToken;
import com.fenberen.douban.DoubanException;
import com.fenberen.douban.OAuthDoubanProvider;
import com.fenberen.douban.RequestGrantScope;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.Account;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DoubanAuthActivity extends BaseFragmentActivity {
	private OAuthDoubanProvider oauth;
	private AccessToken token;
	private WebView web_auth;
	private ProgressBar pb;
	private Handler handler;
	private TextView tv_midTitle;
	/**
	 * Message shown by showTip, written by GetTokenThread immediately before it posts showTip.
	 */
	private String errorMsg = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.douban_auth_activity);
		// Created on the main thread, so Runnables posted from GetTokenThread run there and may
		// touch views and finish the activity.
		handler = new Handler();
		web_auth = (WebView) findViewById(R.id.webview_auth);
		pb = (ProgressBar) findViewById(R.id.loadDataBar);
		web_auth.getSettings().setJavaScriptEnabled(true);
		// 设置可以支持缩放
		web_auth.getSettings().setSupportZoom(true);
		// The client must be set before testAccessToken loads the URL, otherwise the redirect to
		// the callback would not be intercepted.
		web_auth.setWebViewClient(new MyWebViewClient());
		testAccessToken();		
	}

	/**
	 * Builds the provider and starts the flow. The redirect URL set here must match the prefix
	 * that shouldOverrideUrlLoading checks, or the code is never picked up. Any exception is only
	 * printed, leaving the WebView empty.
	 */
	private void testAccessToken() {
		try {
			//获取OAuthDoubanProvider对象
			oauth = new OAuthDoubanProvider();
			//设置apikey
			oauth.setApiKey(iMusicConstant.DOUBAN_API_KEY);
			//设置secretKey
			oauth.setSecretKey(iMusicConstant.DOUBAN_SECRET);
			//设置请求权限
			oauth.addScope(RequestGrantScope.BASIC_COMMON_SCOPE)
					.addScope(RequestGrantScope.SHUO_READ_SCOPE)
					.addScope(RequestGrantScope.SHUO_WRITE_SCOPE)
					.addScope(RequestGrantScope.BASIC_NOTE_SCOPE)
					.addScope(RequestGrantScope.BOOK_READ_SCOPE)
					.addScope(RequestGrantScope.EVENT_READ_SCOPE)
					.addScope(RequestGrantScope.EVENT_WRITE_SCOPE)
					.addScope(RequestGrantScope.MAIL_READ_SCOPE)
					.addScope(RequestGrantScope.MAIL_WRITE_SCOPE)
					.addScope(RequestGrantScope.MOVIE_READ_SCOPE)
					.addScope(RequestGrantScope.MUSIC_READ_SCOPE);
			//设置回调页面
			oauth.setRedirectUrl("http://auth.example");
			//利用webview加载请求页面
			web_auth.loadUrl(oauth.getGetCodeRedirectUrl());
			System.out.println(oauth.getGetCodeRedirectUrl());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//webview添加了自定义webviewclient类，重写shouldOverrideUrlLoading方法
	class MyWebViewClient extends WebViewClient {
		/**
		 * Every URL is handled here and true is always returned, so the WebView never navigates by
		 * itself. A redirect URL carrying "code=" is checked before "error", so it is treated as a code.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//读取回调的url
			if (url.startsWith("http://auth.example") && url.contains("code=")) {
				//利用豆瓣授权页面重定向的规则，获取请求code
				String code = url
						.substring(url.indexOf("code="));
				if (code.contains("&")) {
					code = code.substring(code.indexOf("=") + 1,
							code.indexOf("&"));
				} else {
					code = code.substring(code.indexOf("=") + 1);
				}
				
				//对code进行操作
				if (code != null) {
					//oauth对象为空时需要重新初始化
					if (oauth == null) {
						//获取OAuthDoubanProvider对象
						oauth = new OAuthDoubanProvider();
						//设置apikey
						oauth.setApiKey(iMusicConstant.DOUBAN_API_KEY);
						//设置secretKey
						oauth.setSecretKey(iMusicConstant.DOUBAN_SECRET);
						//设置请求权限
						oauth.addScope(RequestGrantScope.BASIC_COMMON_SCOPE)
						.addScope(RequestGrantScope.SHUO_READ_SCOPE)
						.addScope(RequestGrantScope.SHUO_WRITE_SCOPE)
						.addScope(RequestGrantScope.BASIC_NOTE_SCOPE)
						.addScope(RequestGrantScope.BOOK_READ_SCOPE)
						.addScope(RequestGrantScope.EVENT_READ_SCOPE)
						.addScope(RequestGrantScope.EVENT_WRITE_SCOPE)
						.addScope(RequestGrantScope.MAIL_READ_SCOPE)
						.addScope(RequestGrantScope.MAIL_WRITE_SCOPE)
						.addScope(RequestGrantScope.MOVIE_READ_SCOPE)
						.addScope(RequestGrantScope.MUSIC_READ_SCOPE);
						//设置回调页面
						oauth.setRedirectUrl("http://auth.example");
					}
					// The token exchange does network I/O, so it runs on its own thread; oauth was
					// rebuilt just above if it was null.
					GetTokenThread gtt = new GetTokenThread(code);
					gtt.start();
				} else {
					Toast.makeText(getApplicationContext(),"获取豆瓣认证失败，请稍后再试",Toast.LENGTH_SHORT).show();
				}

			} else if (url.contains("error")) {
				// Closes the activity without setting a result.
				finish();
			} else {
				// Any other URL is loaded in the same WebView, keeping navigation inside it.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The progress bar is shown on every page start and hidden again on finish or on a
			// load error.
			pb.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			pb.setVisibility(View.GONE);
			Toast.makeText(DoubanAuthActivity.this,
					"网页加载出错！" + failingUrl, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancels the load whenever the certificate check fails, so such pages are not shown.
			handler.cancel();
		}
	}	
	
	/**
	 * 
	 *获取accesstoken
	 *
	 */
	class GetTokenThread extends Thread{
		private String code;
		
		public GetTokenThread(String code){
			this.code = code;
		}	
		
		@Override
		public void run() {
			try {	
				// Blocking exchange of the authorization code for an access token.
				token = oauth.tradeAccessTokenWithCode(code);
				
				Account account = new Account();
				account.setaToken(token.getAccessToken());
				account.setbType(1);
				// Expiry is stored as a decimal string, e.g. 3600 becomes "3600".
				account.seteTime(token.getExpiresIn()+"");
				// tpType 5 is also the key used below to find and replace the earlier entry of
				// this kind.
				account.setTpType(5);
				
				//绑定账号到iMusic的服务器
				boolean f= iMusicApplication.getInstance().getUserApi().bindingAccount(account);
				// Only a successful bind updates the local list; false shows the generic failure
				// toast.
				if(f==true){				
					//绑定过更新，没绑定过添加
					ArrayList<Account> accountList = iMusicApplication.getInstance().getAccountList();
					if (accountList==null) {
						accountList = new  ArrayList<Account>();
					} 
					// Removes every entry with tpType 5 before adding the new account, so the list
					// ends with exactly one such entry; an empty list just gets the account.
					if (accountList.size()!=0) {
						Iterator<Account> it = accountList.iterator();
						while (it.hasNext()) {
							if(it.next().getTpType()==5){
								it.remove();
							}
						}
						accountList.add(account);
					} else {
							accountList.add(account);
					}
					iMusicApplication.getInstance().setAccountList(accountList);
					handler.post(mGetTokenSuccess);
				}else{
					handler.post(mGetTokenFail);
				}	
				
			} catch (DoubanException e) {
				// DoubanException shows the generic failure toast. The other catches set errorMsg
				// for showTip: the server's description, a network message, or an unknown-error
				// message.
				e.printStackTrace();
				handler.post(mGetTokenFail);
			} catch (iMusicException e) {
				errorMsg = e.getDesc();
				handler.post(showTip);
			}catch (IOException e) {
				errorMsg = "你的网络不给力，请稍后再试！";
				handler.post(showTip);
			}catch (Exception e) {
				errorMsg = "未知错误";
				handler.post(showTip);
			}
		}
		
	}

	private Runnable mGetTokenSuccess = new Runnable() {
		public void run() {
			Intent i = new Intent();
			i.setClass(DoubanAuthActivity.this, AccountSettingActivity.class);
			// Returns RESULT_OK to the caller; setResult does not start AccountSettingActivity,
			// the Intent only carries the result.
			setResult(RESULT_OK, i);
			DoubanAuthActivity.this.finish();
		};
	};
	private Runnable mGetTokenFail = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(),"获取豆瓣认证失败，请稍后再试",
					Toast.LENGTH_SHORT).show();
		};
	};
	private Runnable showTip = new Runnable() {
		
		@Override
		public void run() {			
			ToastUtil.showMessage(DoubanAuthActivity.this, errorMsg);
		}
	};
	public void goBack(View view) {
		// Closes the flow without setting a result.
		finish();
	}
	
	
}
