/*
 * Lets the user edit a text and send it, with an image link, to one of three services chosen by
 * the shareType extra: 1 posts through the Tencent SDK, 2 through the Weibo StatusesAPI, and 3
 * through DoubanShuoService on a worker thread. init fills the text box, then a background thread
 * caches and shows the image from imageUrl, while queryBindingList loads bound accounts into
 * accountList and raises isShareable, which each share method requires. Each share method looks up
 * a bound account by type (4, 1 or 5). With none, it starts that service's authorization, whose
 * listener binds the new token through the user API and appends it to the application's account
 * list. Worker threads and SDK callbacks reach the UI only by posting to mHandler, often through
 * errorMsg and the showTip runnable, and a successful share finishes the activity.
 */
package com.fenberen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.douban.DoubanException;
import com.fenberen.douban.DoubanShuoAttachementObj;
import com.fenberen.douban.DoubanShuoMediaObj;
import com.fenberen.douban.DoubanShuoService;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.Account;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.util.AccessTokenKeeper;
import com.weibo.sdk.api.StatusesAPI;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends NewCommonActivity{
	private Weibo mWeibo;
	private Tencent mTencent;
	/**
	 * Weibo token built either from a stored account or from the authorization bundle; the bind
	 * thread reads it after AuthDialogListener.onComplete has set it.
	 */
	public Oauth2AccessToken accessToken;
	public ArrayList<Account> accountList;
	/**
	 * Created on the main thread with the activity; worker threads and SDK listeners post through
	 * it whenever they touch views, dialogs or toasts.
	 */
	private Handler mHandler = new Handler();
	private final String SCOPE = "all";
	/**
	 * One dialog reused across share attempts: created lazily by the share methods and dismissed
	 * by showTip, showResult and the listeners.
	 */
	ProgressDialog mProgressDialog;
	private ImageView iv_shareImage;
	private EditText et_content;
	private CheckBox cb_syn;
	/**
	 * Message slot shared by worker threads and showTip; showTip reads it when it runs, so it
	 * shows whatever was written last before the posted runnable executes.
	 */
	String errorMsg;
	/**
	 * Gate for all three share methods. It is set false at the start of each queryBindingList and
	 * true once an account list is in hand, so a share tapped while the list is still loading does
	 * nothing.
	 */
	public boolean isShareable;
	/**
	 * 1, 2 or 3 selects QQ, Sina or Douban in share; any other value, including the default 0,
	 * makes share do nothing after the empty-text check.
	 */
	private int shareType;
	String imageUrl = "";//分享的pic图片的链接
	/**
	 * Decoded by the image thread and released in onDestroy.
	 */
	Bitmap bmp = null;//分享的pic图片
	
	
	/**
	 * Sets the outer layout before handing the extras and the inner share layout to the parent,
	 * then looks up the views, which must exist before init writes to them. The activity is added
	 * to ScreenManager's list only if it is not already there.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		super.onCreate(b, this, R.layout.share_activity);		
		et_content = (EditText) findViewById(R.id.et_content);
		iv_shareImage = (ImageView)findViewById(R.id.iv_shareImage);
		cb_syn = (CheckBox) findViewById(R.id.cb_syn);
		init();
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	/**
	 * A missing content extra becomes empty and a missing imageUrl extra falls back to a fixed
	 * logo address. So imageUrl is never null after this, and the else branch runs only for an
	 * empty imageUrl extra.
	 */
	public void init() {
		Intent intent = getIntent();
		shareType = intent.getIntExtra("shareType", 0);
		// The sync checkbox only feeds the QQ request, so Sina and Douban hide it.
		if(shareType == 2||shareType==3){
			cb_syn.setVisibility(View.GONE);
		}
		String content = intent.getStringExtra("content")==null?"":intent.getStringExtra("content");
		imageUrl = intent.getStringExtra("imageUrl")==null?"http://www.music-portal.example/ting/web/img/logo200.png":intent.getStringExtra("imageUrl");
		et_content.setText(content);
		if(imageUrl!=null&&imageUrl.length()>0){
			new Thread() {
				public void run() {
					// With an image URL the binding lookup starts here, inside the image
					// thread; otherwise init runs it directly. The share methods do nothing
					// while isShareable is false.
					queryBindingList();
					// Images are cached under BASE_PATH plus Face/; mkdir creates only that last
					// folder, so BASE_PATH itself has to exist for the cache to work.
					String path = iMusicConstant.BASE_PATH + "Face/";
					File file_path = new File(path);
					if (!file_path.exists()) {
						file_path.mkdir();
					}
					// The cache name is the last URL path segment plus TEMP_IMAGE_SUFFIX, e.g. a
					// URL ending in /img/cover.png gives cover.png followed by that suffix. Two
					// URLs with the same last segment share one file.
					String fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+ 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
					File f = new File(path + fileName);
					// A cached file is reused; if it fails to decode, it is downloaded again under
					// the same name.
					if (f.exists()) {						
						bmp = FileUtil.getLocalAlbumImg(path + fileName, 2);
						if (bmp == null) {
							boolean result = HttpRequest.downloadFile(path,fileName, imageUrl);
							if (result) {
								bmp = FileUtil.getLocalAlbumImg(path + fileName, 2);								
							} else {
								// On a failed download any partial file is deleted, so a later run
								// does not take it for a cache hit.
								try {
									File file = new File(path + fileName);
									if (file.exists()) {
										file.delete();
									}
								} catch (Exception e) {
									LogUtil.e(this.getClass().getName(), "", e);
								}
							}
						} 
					} else {
						// No cached file: download and decode, or delete the leftover on failure,
						// as in the branch above.
						boolean result = HttpRequest.downloadFile(path,fileName, imageUrl);
						if (result) {
							bmp = FileUtil.getLocalAlbumImg(path + fileName, 2); 							
						} else {
							try {
								File file = new File(path + fileName);
								if (file.exists()) {
									file.delete();
								}
							} catch (Exception e) {
								LogUtil.e(this.getClass().getName(), "", e);
							}
						}
					}
					// The bitmap is set on the main thread through mHandler; if nothing could be
					// loaded, the view keeps its layout default.
					if(bmp!=null){
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								iv_shareImage.setImageBitmap(bmp);
							}
						});
						
					}
					
				}
			}.start();
		} else {
			queryBindingList();
		}
	}

	/**
	 * Click handler: blank or whitespace-only text only shows a toast and nothing is sent;
	 * otherwise shareType picks the service.
	 */
	public void share(View view) {
		if (et_content.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "没有输入分享的内容", Toast.LENGTH_SHORT).show();
		} else {
			if (shareType == 1) {
				shareToQQZone();
			} else if (shareType == 2) {
				shareToSina();
			} else if (shareType == 3) {
				shareToDouban();
			}
		}
	}

	public void shareToQQZone() {
		try {
			// A new Tencent instance is made on every QQ share, replacing any instance kept from
			// an earlier login.
			mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID",getApplicationContext());
			if (isShareable) {
				// getAccount reruns queryBindingList, which clears isShareable and may reload the
				// list on a thread; the lookup uses accountList as it stands at that moment.
				Account a = getAccount(4);
				if (a != null) {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(this);
					}
					mProgressDialog.setMessage("正在分享中...");
					mProgressDialog.show();
					mTencent.setOpenId(a.getoId());
					// eTime is stored in milliseconds and divided down to seconds here, e.g.
					// "3600000" becomes "3600"; an unparsable value leaves the fixed fallback in
					// place.
					String expireIn = "1296000";
					try {
						expireIn = (Long.parseLong(a.geteTime()) / 1000) + "";
					} catch (Exception e) {
						e.printStackTrace();
					}
					mTencent.setAccessToken(a.getaToken(), expireIn);
					Bundle parmas = new Bundle();
					String title = null;
					// Title is the nickname if set; "用户" plus the user id when the nickname is
					// empty or null; "游客" when there is no user. The first test needs a non-null
					// user and nickname, so a null nickname falls through to the third branch.
					if (iMusicApplication.getInstance().getUser_2() != null&&iMusicApplication.getInstance().getUser_2().getNickName()!=null&&iMusicApplication.getInstance().getUser_2().getNickName().length() == 0) {
						title = "用户"+iMusicApplication.getInstance().getUserId();
					} else if (iMusicApplication.getInstance().getUser_2() == null) {
						title = "游客";
					} else if(iMusicApplication.getInstance().getUser_2().getNickName()==null){
						title = "用户"+iMusicApplication.getInstance().getUserId();
					} else{
						title = iMusicApplication.getInstance().getUser_2().getNickName();
					}					
					parmas.putString("title", title);
					parmas.putString("url", "http://www.music-portal.example/ting/");
					parmas.putString("comment", et_content.getText().toString());
					parmas.putString("images", imageUrl);
					parmas.putString("type", "4");
					// nswb=1 is sent only when the sync box is unchecked.
					if (!cb_syn.isChecked()) {
						parmas.putString("nswb", "1");
					}
					// The answer arrives at BaseApiListener, which dismisses the dialog and
					// interprets msg and ret.
					mTencent.requestAsync("share/add_share", parmas, "POST", new BaseApiListener(),null);
				} else {
					// No bound QQ account, so start login; BaseUiListener then binds the token,
					// and nothing is sent until share is called again.
					mTencent.login(this, SCOPE, new BaseUiListener());
				}
			}
		} catch (Exception e) {
			// Any exception above, from parsing or from the SDK call, closes the dialog, restarts
			// QQ login and resets the application's share state.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mTencent.login(this, SCOPE, new BaseUiListener());
			e.printStackTrace();
			iMusicApplication.getInstance().setDaultShareState();
		}
	}

	/**
	 * Used by the QQ listeners to end the waiting state: it closes the progress dialog on the main
	 * thread if it is showing.
	 */
	private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ShareActivity.this, "code:" + base+ ", msg:" + msg, Toast.LENGTH_LONG);
			}
		});
	}

	public void shareToSina() {
		try {
			// The Weibo instance is kept across calls, unlike the Tencent one.
			if (mWeibo == null) {
				mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY","http://uac.share-redirect.example");
			}
			if (isShareable) {
				Account a = getAccount(1);
				if (a != null) {					
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(this);
					}
					mProgressDialog.setMessage("正在分享中...");
					mProgressDialog.show();
					String expireIn = "1296000";
					try {
						expireIn = (Long.parseLong(a.geteTime()) / 1000) + "";
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The token comes from the stored account, not from AccessTokenKeeper; the
					// upload result goes to IShareRequest.
					accessToken = new Oauth2AccessToken(a.getaToken(),expireIn);
					StatusesAPI statusesApi = new StatusesAPI(accessToken);
					statusesApi.uploadUrlText(et_content.getText().toString(),imageUrl, "", "", new IShareRequest());
				} else {
					mWeibo.authorize(this, new AuthDialogListener());
				}
			}
		} catch (Exception e) {
			// On any exception, authorization starts again and the share state is reset.
			mWeibo.authorize(this, new AuthDialogListener());
			e.printStackTrace();
			iMusicApplication.getInstance().setDaultShareState();
		}
	}

	// 获取已经绑定的账号
	public void queryBindingList() {
		// Uses the application's cached list when it has entries. Otherwise it fetches on a new
		// thread, so isShareable stays false until that thread succeeds; errors post showTip and
		// leave it false.
		errorMsg = "";
		isShareable = false;
		if (iMusicApplication.getInstance().getAccountList() != null&&iMusicApplication.getInstance().getAccountList().size() > 0) {
			isShareable = true;
			accountList = iMusicApplication.getInstance().getAccountList();
		} else {
			new Thread() {
				public void run() {
					// accountList becomes an empty list first, so other threads see no accounts
					// rather than the old ones while the request runs; the fetched list is not
					// written back to the application.
					accountList = new ArrayList<Account>();
					try {
						accountList = iMusicApplication.getInstance().getUserApi().queryBindingAccount();
						isShareable = true;
					} catch (iMusicException e) {
						errorMsg = e.getDesc();
						mHandler.post(showTip);
					} catch (IOException e) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(showTip);
					} catch (Exception e) {
						errorMsg = "未知错误";
						mHandler.post(showTip);
					}
				}
			}.start();
		}
	}

	
	
	/**
	 * Closes any progress dialog and toasts errorMsg; the Douban path also uses it for its success
	 * text.
	 */
	public Runnable showTip = new Runnable() {
		public void run() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			ToastUtil.showMessage(ShareActivity.this, errorMsg);
		}

	};

	/**
	 * Returns the first account with a matching tpType and bType 1, or null. Because
	 * queryBindingList runs first and can start a background reload that resets accountList, the
	 * result can be null while that reload is still running.
	 */
	public Account getAccount(int tpType) {
		Account account = null;
		queryBindingList();
		if (accountList != null && accountList.size() > 0) {
			for (Account a : accountList) {
				if (a.getTpType() == tpType && a.getbType() == 1) {
					account = a;
					break;
				}
			}
		}
		return account;
	}

	// 解除账号绑定
	public void removeAccount(int tpType) {
		try {
			if (accountList != null && accountList.size() > 0) {
				// Walks from the end so that removing an entry does not shift the ones still to be
				// checked; every account of that type is removed, whatever its bType.
				for (int i = accountList.size() - 1; i >= 0; i--) {
					if (accountList.get(i).getTpType() == tpType) {
						accountList.remove(i);
					}
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Weibo authorization callback: a valid token is stored with AccessTokenKeeper, then bound on
	 * the server on a thread as tpType 1, bType 1 and appended to the application's list; an
	 * invalid session is dropped without a message.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			try {
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				accessToken = new Oauth2AccessToken(token, expires_in);
				if (accessToken.isSessionValid()) {
					AccessTokenKeeper.keepAccessToken(ShareActivity.this,accessToken);
					Toast.makeText(ShareActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
					errorMsg = "";
					new Thread() {
						public void run() {
							try {
								Account account = new Account();
								account.setaToken(accessToken.getToken());
								account.setbType(1);
								// eTime is kept as milliseconds text, the unit the share methods
								// divide by 1000.
								account.seteTime(accessToken.getExpiresTime() * 1000 + "");
								account.setoId("");
								account.setTpType(1);
								iMusicApplication.getInstance().getUserApi().bindingAccount(account);
								ArrayList<Account> aList = iMusicApplication.getInstance().getAccountList();
								if (aList == null) {
									aList = new ArrayList<Account>();
								}
								// The account is appended only after bindingAccount returns
								// without throwing, so a failed bind leaves both lists unchanged.
								aList.add(account);
								accountList = aList;
								iMusicApplication.getInstance().setAccountList(aList);
							} catch (iMusicException e) {
								errorMsg = "分享账号绑定失败:" + e.getDesc();
								mHandler.post(showTip);
							} catch (IOException e) {
								errorMsg = "分享账号绑定失败:你的网络不给力，请稍后再试！";
								mHandler.post(showTip);
							} catch (Exception e) {
								errorMsg = "分享账号绑定失败:未知错误";
								mHandler.post(showTip);
							}
						}
					}.start();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Weibo upload callbacks; each one switches to the main thread through mHandler before
	 * touching the dialog or showing a toast.
	 */
	class IShareRequest implements RequestListener {
		@Override
		public void onComplete(final String response) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					System.out.println("response="+response.toString());
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(ShareActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
					// Success reports the shared radio and item through ShareUtil.feedback, then
					// closes the activity.
					ShareUtil.feedback(iMusicApplication.getInstance().getShareRadio(),iMusicApplication.getInstance().getShareItem());
					finish();
				}
			});			
		}

		@Override
		public void onIOException(IOException e){			
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(ShareActivity.this, "分享失败，网络异常！", Toast.LENGTH_SHORT).show();
				}
			});			
		}

		@Override
		public void onError(final WeiboException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					System.out.println(e.getStatusCode()+","+e.getMessage()+","+e.getCause());
					Toast.makeText(ShareActivity.this,"分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();					
					// An API error drops the stored Sina accounts and authorizes again, so the
					// next share uses the new token.
					removeAccount(1);
					mWeibo.authorize(ShareActivity.this, new AuthDialogListener());
				}
			});
		}

	}

	/**
	 * QQ login result: it sets openid and token on mTencent, then binds them on a thread as tpType
	 * 4, bType 1 and marks the activity shareable.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
			try {
				final String expiresIn = values.getString("expires_in");
				// expires_in arrives in seconds and is stored in milliseconds, e.g. "3600" becomes
				// 3600000; a non-numeric value throws and skips the binding entirely.
				final long expires = Long.parseLong(expiresIn) * 1000;
				mTencent.setOpenId(values.getString("openid"));
				mTencent.setAccessToken(values.getString("access_token"),expiresIn);
				//绑定账号并保存到账号列表
				errorMsg = "";
				new Thread() {
					public void run() {
						try {
							Account account = new Account();
							account.setaToken(mTencent.getAccessToken());
							account.setbType(1);
							account.seteTime(expires+ "");
							account.setoId(mTencent.getOpenId());
							account.setTpType(4);
							// If bindingAccount throws, the account is not added and isShareable
							// keeps its current value.
							iMusicApplication.getInstance().getUserApi().bindingAccount(account);
							ArrayList<Account> aList = iMusicApplication.getInstance().getAccountList();
							if (aList == null) {
								aList = new ArrayList<Account>();
							}
							aList.add(account);
							accountList = aList;
							isShareable = true;
							iMusicApplication.getInstance().setAccountList(aList);
						} catch (iMusicException e) {
							errorMsg = "分享账号绑定失败:" + e.getDesc();
							mHandler.post(showTip);
						} catch (IOException e) {
							errorMsg = "分享账号绑定失败:你的网络不给力，请稍后再试！";
							mHandler.post(showTip);
						} catch (Exception e) {
							errorMsg = "分享账号绑定失败:未知错误";
							mHandler.post(showTip);
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(final UiError e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(				ShareActivity.this,"code:" + e.errorCode + ", msg:"+ e.errorMessage + ", detail:"+ e.errorDetail, Toast.LENGTH_LONG).show();
				}
			});

		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}
	}

	private class BaseApiListener implements IRequestListener {
		@Override
		public void onComplete(final JSONObject response, Object state) {
			// showResult closes the dialog; doComplete then judges the response on the main
			// thread.
			showResult("IRequestListener.onComplete:", response.toString());
			doComplete(response, state);
		}

		protected void doComplete(final JSONObject response, Object state) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						if (mProgressDialog != null&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						// Success means msg equals "ok"; anything else is sorted by the ret code.
						if (!response.isNull("msg")&& "ok".equals(response.getString("msg"))) {
							Toast.makeText(ShareActivity.this, "分享成功",Toast.LENGTH_SHORT).show();
							ShareUtil.feedback(iMusicApplication.getInstance().getShareRadio(),iMusicApplication.getInstance().getShareItem());
							finish();
						} else {
							// For 100015, which the toast reports as expired authorization, and
							// for any ret not listed, the QQ accounts are removed and login
							// restarts. The listed content and rate errors only show a toast and
							// keep the account.
							if(!response.isNull("ret")&&response.getString("ret").equals("100015")){
								Toast toast = Toast.makeText(ShareActivity.this,"授权信息过期了",Toast.LENGTH_SHORT);
								toast.show();
								removeAccount(4);
								mTencent.login(ShareActivity.this, SCOPE,new BaseUiListener());
							}else if (!response.isNull("ret")&&response.getString("ret").equals("3006")){
								Toast toast = Toast.makeText(ShareActivity.this,"分享失败：输入的文字内容信息包含敏感词汇",Toast.LENGTH_SHORT);
								toast.show();
							}else if (!response.isNull("ret")&&response.getString("ret").equals("3034")){
								Toast toast = Toast.makeText(ShareActivity.this,"分享失败：QQ号码由于各种原因（例如发布敏感信息）被限制使用，无法发布内容",Toast.LENGTH_SHORT);
								toast.show();
							}else if (!response.isNull("ret")&&response.getString("ret").equals("3021")){
								Toast toast = Toast.makeText(ShareActivity.this,"分享失败：连续发布相同的内容",Toast.LENGTH_SHORT);
								toast.show();
							}else if (!response.isNull("ret")&&response.getString("ret").equals("3046")){
								Toast toast = Toast.makeText(ShareActivity.this,"分享失败：1秒钟内，分享次数超过2次",Toast.LENGTH_SHORT);
								toast.show();
							}else if (!response.isNull("ret")&&response.getString("ret").equals("3064")){
								Toast toast = Toast.makeText(ShareActivity.this,"分享失败：分享信息里包含有安全漏洞，禁止分享",Toast.LENGTH_SHORT);
								toast.show();
							}else{
								Toast toast = Toast.makeText(ShareActivity.this,"分享失败:"+response.getString("ret")+","+response.getString("msg"),Toast.LENGTH_SHORT);
								toast.show();
								removeAccount(4);
								mTencent.login(ShareActivity.this, SCOPE,
									new BaseUiListener());
							}
						}
					} catch (Exception e) {
						// A missing ret or msg raises JSONException and ends here, with the
						// generic failure toast and a reset of the share state.
						Toast toast = Toast.makeText(ShareActivity.this,"分享失败", Toast.LENGTH_SHORT);
						toast.show();
						e.printStackTrace();
						iMusicApplication.getInstance().setDaultShareState();
					}
				}
			});
		}

		@Override
		public void onIOException(final IOException e, Object state) {
			// Transport failures only close the dialog; the account is kept and nothing is
			// retried.
			showResult("IRequestListener.onIOException:", e.getMessage());
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e,
				Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}

		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			showResult("IRequestListener.onConnectTimeoutException:",
					e.getMessage());
		}

		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			showResult("IRequestListener.SocketTimeoutException:",
					e.getMessage());
		}

		public void onUnknowException(Exception e, Object state) {
			showResult("IRequestListener.onUnknowException:", e.getMessage());
		}

		public void onHttpStatusException(HttpStatusException e,
				Object state) {
			showResult("IRequestListener.HttpStatusException:",
					e.getMessage());
		}

		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			showResult("IRequestListener.onNetworkUnavailableException:",
					e.getMessage());
		}

	}
	
	
	/**
	 * Needs a bound tpType 5 account; without one it opens DoubanAuthActivity. The image link is
	 * attached as a single media item of type image, and the post runs on ShareDoubanThread, off
	 * the main thread.
	 */
	private void shareToDouban() {
		try {
			if (isShareable) {
				Account a = getAccount(5);
				if(a!=null){					
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(this);
					}
					mProgressDialog.setMessage("正在分享中...");
					mProgressDialog.show();
					DoubanShuoAttachementObj obj = null;
					if(imageUrl!=null&&imageUrl.length()>0){
						obj = new DoubanShuoAttachementObj();
						List<DoubanShuoMediaObj> list = new ArrayList<DoubanShuoMediaObj>();
						DoubanShuoMediaObj mediaObj = new DoubanShuoMediaObj();
						mediaObj.setSrc(imageUrl);
						mediaObj.setType("image");
						list.add(mediaObj);
						obj.setMedias(list);
					}
					ShareDoubanThread sdt = new ShareDoubanThread(et_content.getText().toString().trim(),obj,a.getaToken());
					sdt.start();
					
				}else{
					//未授权,去授权
					Intent i = new Intent();
					i.setClass(this,DoubanAuthActivity.class);
					startActivity(i);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showUnknownError(){
		errorMsg = "未知错误";
		mHandler.post(showTip);
	}
	
	/**
	 * Called from the Douban thread: feedback and finish run on that thread, while the toast is
	 * posted to the main thread.
	 */
	private void showSuccessMsg(){
		ShareUtil.feedback(iMusicApplication.getInstance().getShareRadio(),iMusicApplication.getInstance().getShareItem());
		errorMsg = "分享成功";
		mHandler.post(showTip);
		finish();
	}
	
	private void showFailMsg(){
		errorMsg = "分享失败，请稍后再试";
		mHandler.post(showTip);
	}
	
	private void showDoubanExceptionMsg(DoubanException ex){
		errorMsg = ex.getErrorMsg();
		mHandler.post(showTip);
		// Error code 106 also sends the user to DoubanAuthActivity, the same screen used when no
		// Douban account is bound.
		if(ex.getErrorCode() == 106){
			Intent i = new Intent();
			i.setClass(this,DoubanAuthActivity.class);
			startActivity(i);
		}
	}
	
	
	/**
	 * Holds the trimmed text, optional attachment and token captured when the share was requested,
	 * so later edits to the text box do not change the post.
	 */
	class ShareDoubanThread extends Thread{
		private String content;
		private DoubanShuoAttachementObj obj;
		private String token;
		public ShareDoubanThread(String content,DoubanShuoAttachementObj obj,String token){
			this.content = content;
			this.obj = obj;
			this.token = token;
		}

		@Override
		public void run() {
			// An IOException on the first post triggers exactly one more attempt with the same
			// arguments; a second IOException ends with the network message. Other outcomes go to
			// the success, failure, Douban-error or unknown-error helpers.
			try {
				DoubanShuoService dss = new DoubanShuoService();
				if(dss.postNewStatus(content,obj,iMusicConstant.DOUBAN_API_KEY,token)){
					showSuccessMsg();
				}else{
					showFailMsg();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					DoubanShuoService dss = new DoubanShuoService();
					if(dss.postNewStatus(content,obj,iMusicConstant.DOUBAN_API_KEY,token)){
						showSuccessMsg();
					}else{
						showFailMsg();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					errorMsg = "你的网络不给力，请稍后再试！";
					mHandler.post(showTip);
				} catch (DoubanException ex) {
					e.printStackTrace();
					showDoubanExceptionMsg(ex);
				} catch (Exception ex) {
					ex.printStackTrace();
					showUnknownError();
				}
				
			} catch (DoubanException e) {
				e.printStackTrace();
				showDoubanExceptionMsg(e);
			} catch (Exception e) {
				e.printStackTrace();
				showUnknownError();
			}
		}
		
	}
	
	public void onDestroy() {
		try {
			// The bitmap shared with the image thread is released before the parent's cleanup
			// runs.
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				bmp = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Forwards results to the Tencent SDK so a QQ login started here can report to
			// BaseUiListener; before any QQ share mTencent is null, and the resulting exception is
			// caught and printed.
			mTencent.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
