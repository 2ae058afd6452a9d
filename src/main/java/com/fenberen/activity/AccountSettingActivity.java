/*
 * Shows how the current user is signed in, loads their avatar, and lets them bind or unbind QQ,
 * Sina Weibo and Douban accounts. onCreate wires the views and calls init, which fills the header
 * and starts a worker thread that queries the bound accounts. The result is applied on the UI
 * thread by setAdapter, or by setBindLayoutRunnable when the query fails. Each bind button decides
 * what to do from its current label, then runs a third-party authorization or a confirmation
 * dialog, sends the change from a worker thread and updates the label through mHandler.
 * accountList and errorMsg are shared between worker threads and UI runnables, and a broadcast
 * receiver reruns init on two actions.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.Account;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AccountSettingActivity extends NewCommonActivity {

	private TextView tv_midTitle;
	private CommonAdapter adapter;
	private ArrayList<Account> accountList;
	/**
	 * Created with the activity, so it posts to the main thread; every worker thread below goes
	 * through it to touch views.
	 */
	private Handler mHandler = new Handler();
	private Tencent mTencent;
	private Weibo mWeibo;
	/**
	 * Holds the Weibo token from the last authorization; the bind thread started in
	 * AuthDialogListener reads it.
	 */
	private Oauth2AccessToken accessToken;

	private ArrayList<HashMap<String, Object>> mData = null;
	/**
	 * Set by the thread in getLoginUserImage; the delayed runnable in init shows it only if it is
	 * ready by then.
	 */
	public Bitmap bmp;
	private ProgressBar pb_loading;
	private TextView tv_loginTitle;
	private ImageView ivMoreImg;
	private ImageView iv_loginLogo;
	private TextView tv_bind1;
	private TextView tv_bind2;
	private TextView tv_bind3;
	private RelativeLayout rl_bind1;
	private RelativeLayout rl_bind2;
	private LinearLayout ll_line;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		// The tabType entry is put into the bundle, creating one when none was saved, before the
		// parent onCreate receives it together with this screen's content layout.
		savedInstanceState.putString("tabType", "moreTab");
		super.onCreate(savedInstanceState, this,
				R.layout.account_setting_activity);
		tv_midTitle = (TextView) findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("账号绑定");

		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		iv_loginLogo = (ImageView) findViewById(R.id.iv_loginLogo);
		tv_loginTitle = (TextView) findViewById(R.id.tv_loginTitle);
		tv_bind1 = (TextView) findViewById(R.id.bt_bind1);
		tv_bind2 = (TextView) findViewById(R.id.bt_bind2);
		tv_bind3 = (TextView) findViewById(R.id.bt_bind3);

		rl_bind1 = (RelativeLayout) findViewById(R.id.rl_bind1);
		rl_bind2 = (RelativeLayout) findViewById(R.id.rl_bind2);
		ll_line = (LinearLayout) findViewById(R.id.ll_line);

		ivMoreImg = (ImageView) findViewById(R.id.ivMoreImg);

		init();
		// The receiver is registered after the first init; either action makes it run init again.
		IntentFilter filter = new IntentFilter("weibo_count");
		filter.addAction("refresh_personalradio_list");
		registerReceiver(mBReceiver, filter);
		// 添加Activity到堆栈
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}

	}

	/**
	 * 显示登录信息并查询已绑定的账号
	 */
	public void init() {
		// The whole body sits in one try, so any failure here only prints a stack trace and skips
		// the remaining steps, including the account query.
		try {
			User user = iMusicApplication.getInstance().getUser_2();
			ivMoreImg.setVisibility(View.VISIBLE);
			iv_loginLogo.setImageResource(R.drawable.icon);
			if (user != null) {
				// 修改设置头像
				if ((user.getSex() + "").equalsIgnoreCase("0")) {
					iv_loginLogo
							.setImageResource(R.drawable.default_avatar_sml);
				} else {
					iv_loginLogo
							.setImageResource(R.drawable.default_avatar_sml);
				}

				// The login type is re-read from the stored "otherCountType" setting each time
				// init runs, overwriting the value held on the user object.
				user.setOtherCountType(iMusicApplication.getInstance()
						.getDatabaseInterface()
						.queryStringSetting("otherCountType"));

				// Login type codes: empty or 0 means not logged in, 1 Sina, 3 QQ, 5 Douban, 99
				// self-registered, 2 天翼. A logged-in type hides the more arrow. Any other number
				// leaves the title unchanged, and non-numeric text makes Integer.valueOf throw
				// into the outer catch.
				if (user.getOtherCountType() == null
						|| user.getOtherCountType().length() == 0) {
					tv_loginTitle.setText("你还没有登录哦");
				} else if (Integer.valueOf(user.getOtherCountType()) == 1) {
					tv_loginTitle.setText("你现在用新浪账号登录");
					ivMoreImg.setVisibility(View.GONE);
				} else if (Integer.valueOf(user.getOtherCountType()) == 3) {
					tv_loginTitle.setText("你现在用QQ账号登录");
					ivMoreImg.setVisibility(View.GONE);
				}else if (Integer.valueOf(user.getOtherCountType()) == 5) {
					tv_loginTitle.setText("你现在用豆瓣账号登录");
					ivMoreImg.setVisibility(View.GONE);
				} else if (Integer.valueOf(user.getOtherCountType()) == 99) {
					tv_loginTitle.setText("你现在用自注册账号登录");
					ivMoreImg.setVisibility(View.GONE);
				} else if (Integer.valueOf(user.getOtherCountType()) == 2) {
					tv_loginTitle.setText("你现在用天翼账号登录");
					ivMoreImg.setVisibility(View.GONE);
				} else if (Integer.valueOf(user.getOtherCountType()) == 0) {
					tv_loginTitle.setText("你还没有登录哦");
				}

				// ************加载显示用户信息****************************
				getLoginUserImage();// 加载用户图像
				// 加载用户图像需要时间，所以延时后再显示图像
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bmp != null)
							iv_loginLogo.setImageBitmap(bmp);
					}
				}, 1000);
			} else {
				iv_loginLogo.setImageResource(R.drawable.icon);
				tv_loginTitle.setText("你现在是游客");
			}
			// The spinner stays visible until setAdapter or setBindLayoutRunnable hides it.
			pb_loading.setVisibility(View.VISIBLE);
			errorMsg = "";
			new Thread() {
				public void run() {
					// The list starts out empty, so if the query throws, accountList stays an
					// empty list; the application copy is replaced only on success.
					accountList = new ArrayList<Account>();
					try {
						accountList = iMusicApplication.getInstance()
								.getUserApi().queryBindingAccount();
						iMusicApplication.getInstance().setAccountList(
								accountList);
						mHandler.post(setAdapter);
					} catch (iMusicException e) {
						// errorMsg is written before the post, so setBindLayoutRunnable reads the
						// message of this failure.
						errorMsg = e.getDesc();
						mHandler.post(setBindLayoutRunnable);
					} catch (IOException e) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(setBindLayoutRunnable);
					} catch (Exception e) {
						errorMsg = "未知错误";
						mHandler.post(setBindLayoutRunnable);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs when the query fails. It toasts errorMsg and shows the QQ and Sina rows as unbound,
	 * hiding the row of the service used to log in: login type 1 hides the Sina row and type 3
	 * hides the QQ row. A null login type throws in Integer.valueOf and is caught. The Douban
	 * label is not touched here.
	 */
	Runnable setBindLayoutRunnable = new Runnable() {

		@Override
		public void run() {
			try{
			ToastUtil.showMessage(AccountSettingActivity.this, errorMsg);
			pb_loading.setVisibility(View.GONE);
			rl_bind1.setVisibility(View.VISIBLE);
			rl_bind2.setVisibility(View.VISIBLE);
			ll_line.setVisibility(View.VISIBLE);
			tv_bind1.setText("+绑定");
			tv_bind2.setText("+绑定");
			User user = iMusicApplication.getInstance().getUser_2();
			if (Integer.valueOf(user.getOtherCountType()) == 1) {
				rl_bind2.setVisibility(View.GONE);
				ll_line.setVisibility(View.GONE);
			} else if (Integer.valueOf(user.getOtherCountType()) == 3) {
				rl_bind1.setVisibility(View.GONE);
				ll_line.setVisibility(View.GONE);
			}}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Resets the QQ and Sina rows to visible and unbound, then applies each account in
	 * accountList. Account tpType 4 drives the QQ row, 1 the Sina row and 5 the Douban label, and
	 * bType 1 means bound. QQ is 3 as a login type but 4 as an account type.
	 */
	Runnable setAdapter = new Runnable() {

		@Override
		public void run() {

			try {
				rl_bind1.setVisibility(View.VISIBLE);
				rl_bind2.setVisibility(View.VISIBLE);
				ll_line.setVisibility(View.VISIBLE);
				tv_bind1.setText("+绑定");
				tv_bind2.setText("+绑定");
				User user = iMusicApplication.getInstance().getUser_2();
				if (user.getOtherCountType() == null
						|| user.getOtherCountType().length() == 0) {
					// Writes "0" onto the shared user object, which also lets toLogin treat an
					// empty type as not logged in.
					user.setOtherCountType("0");
				}
				if (accountList != null && accountList.size() > 0) {

					for (Account ac : accountList) {
						// An account of the same service the user logged in with hides its row and
						// skips its label. For example, a Sina login (type 1) with a tpType 1
						// account hides the Sina row. When a type appears more than once, the last
						// entry sets the label.
						if (ac.getTpType() == 1
								&& Integer.valueOf(user.getOtherCountType()) == 1) {
							rl_bind2.setVisibility(View.GONE);
							ll_line.setVisibility(View.GONE);
							continue;
						} else if (ac.getTpType() == 4
								&& Integer.valueOf(user.getOtherCountType()) == 3) {
							rl_bind1.setVisibility(View.GONE);
							ll_line.setVisibility(View.GONE);
							continue;
						}else if (ac.getTpType() == 5) {
							if (ac.getbType()==1)
								tv_bind3.setText("已绑定");
							else
								tv_bind3.setText("+绑定");
						} else if (ac.getTpType() == 4) {
							if (ac.getbType()==1)
								tv_bind1.setText("已绑定");
							else
								tv_bind1.setText("+绑定");
							rl_bind1.setVisibility(View.VISIBLE);
						} else if (ac.getTpType() == 1) {
							if (ac.getbType()==1)
								tv_bind2.setText("已绑定");
							else
								tv_bind2.setText("+绑定");
							rl_bind2.setVisibility(View.VISIBLE);
						}
					}
				}
				if (pb_loading != null)
					pb_loading.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Error path for bind and unbind: toasts errorMsg and hides the spinner.
	 */
	public Runnable showTip = new Runnable() {

		@Override
		public void run() {
			ToastUtil.showMessage(AccountSettingActivity.this, errorMsg);
			pb_loading.setVisibility(View.GONE);
		}
	};
	String errorMsg;

	/**
	 * The label text is the only binding state consulted: "+绑定" starts QQ binding (account type
	 * 4), and any other text asks to unbind.
	 */
	public void qqBind(View view) {
		if (tv_bind1.getText().toString().equals("+绑定")) {
			binding(4);
		} else {
			releaseBind(4);
		}

	}

	public void sinaBind(View view) {
		if (tv_bind2.getText().toString().equals("+绑定")) {
			binding(1);
		} else {
			releaseBind(1);
		}
	}

	/**
	 * Douban binding goes through DoubanAuthActivity with request code 5. onActivityResult then
	 * reruns setAdapter on the current accountList without querying again.
	 */
	public void doubanBind(View view) {
		if (tv_bind3.getText().toString().equals("+绑定")) {
			Intent in = new Intent();
			in.setClass(this, DoubanAuthActivity.class);
			startActivityForResult(in, 5);
		} else {
			releaseBind(5);
		}
	}

	/**
	 * After confirmation, a worker thread takes the last accountList entry whose tpType equals
	 * ptType and sends it with bType 0. It then drops every entry of that type and resets the
	 * matching label. If nothing matches, a new empty Account is sent instead.
	 */
	public void releaseBind(final int ptType) {
		new AlertDialog.Builder(AccountSettingActivity.this).setTitle("提示")
				.setMessage("你确定要解除绑定吗？")
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// One dialog is reused across calls. The finally block posts its
								// dismissal whatever the outcome, after any showTip post.
								if (progressDialog == null) {
									progressDialog = new ProgressDialog(
											AccountSettingActivity.this);
								}
								progressDialog.setMessage("正在解除绑定中...");
								progressDialog.show();
								errorMsg = "";
								new Thread() {
									public void run() {
										try {
											Account account = new Account();
											for (Account ac : accountList) {
												if (ptType == ac.getTpType()) {
													account = ac;
												}
											}
											account.setbType(0);
											iMusicApplication.getInstance()
													.getUserApi()
													.bindingAccount(account);
											removeAccount(account.getTpType());
											mHandler.post(new Runnable() {

												@Override
												public void run() {
													if (ptType == 4) {
														tv_bind1.setText("+绑定");
													} else if (ptType == 1) {
														tv_bind2.setText("+绑定");
													}else if (ptType == 5) {
														tv_bind3.setText("+绑定");
													}
												}
											});
										} catch (iMusicException e) {
											errorMsg = e.getDesc();
											mHandler.post(showTip);
										} catch (IOException e) {
											errorMsg = "你的网络不给力，请稍后再试！";
											mHandler.post(showTip);
										} catch (Exception e) {
											errorMsg = "未知错误";
											mHandler.post(showTip);
										} finally {
											mHandler.post(new Runnable() {

												@Override
												public void run() {
													if (progressDialog != null) {
														progressDialog.dismiss();
													}

												}
											});
										}
									}
								}.start();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

	}

	/**
	 * Only types 4 (QQ) and 1 (Sina) have a flow here; Douban is handled by doubanBind, and other
	 * values do nothing.
	 */
	public void binding(int type) {
		if (type == 4) {
			setQQBind();
		} else if (type == 1) {
			setSinaBind();
		}

	}

	// QQ登录开始========================================================================

	public void setQQBind() {
		// The Tencent instance is created once and reused; onActivityResult forwards non-Douban
		// results to it.
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
					AccountSettingActivity.this.getApplicationContext());
		}
		IUiListener listener = new BaseUiListener() {
			protected void doComplete(JSONObject values) {
				try {
					// expires_in is in seconds and is turned into absolute epoch milliseconds:
					// "3600" at time T gives T + 3,600,000. A missing key or unparsable value is
					// caught below, and nothing is bound.
					String expiresIn = values.getString("expires_in");
					final long expires = System.currentTimeMillis()
							+ Long.parseLong(expiresIn) * 1000;

					mTencent.setOpenId(values.getString("openid"));
					mTencent.setAccessToken(values.getString("access_token"),
							expiresIn);
					errorMsg = "";
					new Thread() {
						public void run() {

							try {
								Account account = new Account();
								account.setaToken(mTencent.getAccessToken());
								account.setbType(1);
								account.seteTime(expires + "");
								account.setoId(mTencent.getOpenId());
								account.setTpType(4);
								iMusicApplication.getInstance().getUserApi()
										.bindingAccount(account);
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										tv_bind1.setText("已绑定");
									}
								});
								// The first existing entry of the same type is replaced by the new
								// account. The break right after the remove ends the for-each
								// before it can iterate over the modified list.
								if (accountList != null) {
									for (Account ac : accountList) {
										if (ac.getTpType() == account
												.getTpType()) {
											accountList.remove(ac);
											break;
										}
									}
								}
								accountList.add(account);
								iMusicApplication.getInstance().setAccountList(
										accountList);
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

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		mTencent.login(this, "all", listener);
	}

	/**
	 * Posts a toast of the code and message to the UI thread; onCancel in BaseUiListener uses it.
	 */
	private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(AccountSettingActivity.this,
						"code:" + base + ", msg:" + msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Receives QQ login callbacks. onComplete hands the response to doComplete, which setQQBind
	 * overrides to bind the account, while the base version only prints a line without the token.
	 */
	public class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
			// 返回内容含有access_token，不打印
			System.out.println("values received");
		}

		@Override
		public void onError(final UiError e) {
			// The error toast is posted through mHandler rather than shown directly.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(AccountSettingActivity.this,
							"code:" + e.errorCode + ", msg:" + e.errorMessage
									+ ", detail:" + e.errorDetail,
							Toast.LENGTH_LONG).show();
				}
			});

		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}
	}

	/**
	 * 微博认证授权回调类。
	 */
	class AuthDialogListener implements WeiboAuthListener {

		/**
		 * Builds a token from the returned access_token and expires_in. Only a valid session
		 * toasts success and starts the bind; an invalid one ends silently. The account is sent
		 * with eTime as getExpiresTime() times 1000, in text form, and an empty oId.
		 */
		@Override
		public void onComplete(Bundle values) {

			try {
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				accessToken = new Oauth2AccessToken(token, expires_in);
				if (accessToken.isSessionValid()) {
					Toast.makeText(AccountSettingActivity.this, "认证成功",
							Toast.LENGTH_SHORT).show();
					new Thread() {
						public void run() {
							try {
								Account account = new Account();
								account.setaToken(accessToken.getToken());
								account.setbType(1);
								account.seteTime(accessToken.getExpiresTime()
										* 1000 + "");
								account.setoId("");
								account.setTpType(1);
								iMusicApplication.getInstance().getUserApi()
										.bindingAccount(account);
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										tv_bind2.setText("已绑定");
									}
								});
								if (accountList != null) {
									for (Account ac : accountList) {
										if (ac.getTpType() == account
												.getTpType()) {
											accountList.remove(ac);
											break;
										}
									}
								}
								accountList.add(account);
								iMusicApplication.getInstance().setAccountList(
										accountList);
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
						};
					}.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();

		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * The Weibo instance is created once; each call opens authorization with a fresh
	 * AuthDialogListener.
	 */
	public void setSinaBind() {
		if (mWeibo == null)
			mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
					"http://auth.example");
		mWeibo.authorize(AccountSettingActivity.this, new AuthDialogListener());
	}

	/**
	 * Request code 5 comes from doubanBind. Every other code goes to mTencent; before any QQ bind
	 * mTencent is null, and the resulting exception is caught and printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5) {
			mHandler.post(setAdapter);
		} else {
			try {
				mTencent.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Caches the avatar under BASE_PATH + "Face/". A URL ending in /avatar.png gives the file name
	 * avatar.png plus TEMP_IMAGE_SUFFIX. If the last segment has no dot, the whole URL is used
	 * with every ':' and '/' removed, plus the suffix. A null user throws and is caught.
	 */
	public void getLoginUserImage() {
		try {
			final String imageUrl = iMusicApplication.getInstance().getUser_2()
					.getImage();
			if (imageUrl != null && imageUrl.length() > 0) {

				new Thread() {
					public void run() {
						String path = iMusicConstant.BASE_PATH + "Face/";
						File file_path = new File(path); // 创建目录
						// mkdir creates only the final Face folder, not missing parent folders.
						if (!file_path.exists()) {
							file_path.mkdir(); // 创建头像目录
						}
						boolean result = false;
						// 判断文件是否存在，是则加载该图片，否则下载该图片
						String fileName = "";
						// 这里是将url连接截取，判断是否存在这样的一个图片
						if (imageUrl.substring(imageUrl.lastIndexOf("/") + 1)
								.indexOf(".") == -1) {
							fileName = imageUrl
									+ iMusicConstant.TEMP_IMAGE_SUFFIX;
							fileName = fileName.replaceAll(":|/", "");
						} else {
							fileName = imageUrl.substring(imageUrl
									.lastIndexOf("/") + 1)
									+ iMusicConstant.TEMP_IMAGE_SUFFIX;
						}

						final File f = new File(path + fileName);
						// A cached file is used if it decodes. If it does not, it is deleted and
						// downloaded once more. After a failed fresh download, any leftover file
						// is removed.
						if (f.exists()) // 判断头像图片是否存在
						{
							// 加载到屏幕显示
							bmp = FileUtil.getLocalAlbumImg(path + fileName, 3);
							if (bmp == null) {
								f.delete();
								result = HttpRequest.downloadFile(path,
										fileName, imageUrl);
								if (result)
									bmp = FileUtil.getLocalAlbumImg(path
											+ fileName, 3);
							}
						} else {
							result = HttpRequest.downloadFile(path, fileName,
									imageUrl);
							if (result)
								bmp = FileUtil.getLocalAlbumImg(path + fileName,
										3);
							else {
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
					};
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the login screen only when the stored login type is exactly "0"; a null or any other
	 * type does nothing.
	 */
	public void toLogin(View view) {
		User user = iMusicApplication.getInstance().getUser_2();
		if (user.getOtherCountType() != null
				&& user.getOtherCountType().equals("0"))
			iMusicApplication.getInstance().toLoginActivity(this);
	}

	/**
	 * Walks backwards so that removing by index never skips the next element; every entry with the
	 * given type is removed.
	 */
	public void removeAccount(int tpType) {
		try {
			if (accountList != null && accountList.size() > 0) {
				for (int i = accountList.size() - 1; i >= 0; i--) {
					if (accountList.get(i).getTpType() == tpType) {
						accountList.remove(i);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Either action reruns init, which refreshes the header and queries the accounts again.
	 */
	BroadcastReceiver mBReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("weibo_count") || intent.getAction().equalsIgnoreCase("refresh_personalradio_list")) {
				init();
			}
		}
	};
	
	
	/**
	 * Back finishes this screen only when ScreenManager holds more than one activity, and the
	 * event still goes to the parent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 回退，销毁掉当前的activity
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& ScreenManager.getActivities().size() > 1) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The activity leaves ScreenManager's list before the parent teardown runs.
	 */
	@Override
	public void onDestroy() {
		try {
			// 从堆栈中移除该Activity
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

}
