/*
 * Shows a login screen that first fetches, on a worker thread, a list of portal logos plus a
 * timestamp and a random value, then lets the user sign in with a name and a password digest built
 * from those two values. Every network call runs on a new Thread and reports back through
 * mHandler, which posts runnables to the main thread, while errorMsg carries the text that showTip
 * toasts. A successful login closes other screens, opens the tab activity on its "我的" tab and
 * broadcasts userLoginSuccess. Registration and portal items open a web view, and a dialog asks
 * for a password reset by email.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.MyGridView;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Login;
import com.fenberen.model.LoginInfo;
import com.fenberen.model.User;
import com.fenberen.util.MD5HashUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends NewCommonActivity {

	/**
	 * Rows for the logo grid, one map per Login with the keys logo, title and target, appended on
	 * the main thread by setAdapter.
	 */
	private ArrayList<HashMap<String, Object>> mData = null;

	private MyGridView gv_login;
	private ProgressBar pb_loading;
	private EditText et_name;
	private EditText et_psw;

	private CommonAdapter adapter;

	private ArrayList<Login> loginList;
	private Handler mHandler = new Handler();
	private ProgressDialog waitingDialog;
	/**
	 * Set by init from the page info; toLogin refuses to log in while it is null or empty, so a
	 * login needs init to have succeeded first.
	 */
	private String timestamp4Login;
	private String random4Login;
	/**
	 * Shared message slot: each background task writes it before posting showTip, which toasts
	 * whatever it holds when it runs.
	 */
	String errorMsg;
	private TextView tv_title;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		super.onCreate(savedInstanceState,this,R.layout.login_activity);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		gv_login = (MyGridView) findViewById(R.id.gv_login);
		et_name = (EditText) findViewById(R.id.et_name);
		et_psw = (EditText) findViewById(R.id.et_psw);

		// 初始化数据
		mData = new ArrayList<HashMap<String, Object>>();
		tv_title=(TextView)findViewById(R.id.tv_midTitle);
		tv_title.setText("登录");
		init();

	}

	public void init() {
		/** 展示门户图标 **/
		pb_loading.setVisibility(View.VISIBLE);
		// The page-info request runs off the main thread; results come back by posting setAdapter,
		// and any failure posts showTip, which also hides the spinner.
		Thread thread = new Thread() {
			public void run() {

				try {
					errorMsg = "";
					loginList = new ArrayList<Login>();
					LoginInfo info = iMusicApplication.getInstance()
							.getUserApi().queryLoginPageInfo();
					loginList = info.getList();
					random4Login = info.getRandom4Login();
					timestamp4Login = info.getTimestamp4Login();
					mHandler.post(setAdapter);
				} catch (iMusicException e) {
					errorMsg = e.getDesc();
					mHandler.post(showTip);
				} catch (IOException e) {
					// IOException and every other exception get the same network message; only
					// iMusicException supplies its own text through getDesc.
					errorMsg = "你的网络不给力，请稍后再试！";
					mHandler.post(showTip);
				} catch (Exception e) {
					errorMsg = "你的网络不给力，请稍后再试！";
					mHandler.post(showTip);
				}
			}
		};

		thread.start();
	}

	Runnable setAdapter = new Runnable() {
		public void run() {
			// A null or empty list still installs an adapter over the current rows and hides the
			// spinner.
			if (loginList != null && loginList.size() > 0) {
				for (Login mLogin : loginList) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("logo", mLogin.getLogoUrl());
					map.put("title", mLogin.getTitle());
					map.put("target", mLogin.getTargetUrl());
					mData.add(map);
				}

			}

			// Only logo and title are bound to views; target stays in the map for the click
			// handler.
			adapter = new CommonAdapter(LoginActivity.this, mData,
					R.layout.logo_list_item, new String[] { "logo", "title" },
					new int[] { R.id.iv_logo, R.id.tv_title },
					R.layout.logo_list_item);
			gv_login.setAdapter(adapter);
			gv_login.setOnItemClickListener(itemClickListener);
			pb_loading.setVisibility(View.GONE);
		}
	};
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adaperView, View view, int pos,
				long id) {
			// The clicked item is a row map built in setAdapter, and its target becomes the url
			// extra for the web view; a failed cast or launch is caught and only printed.
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) adaperView
						.getItemAtPosition(pos);
				if (map != null) {
					String target = (String) map.get("target");
					String title = (String) map.get("title");
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this,
							PrivateWebviewActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("url", target);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 登录
	public void toLogin(View view) {
		final String name=et_name.getText().toString().trim();
		final String pass=et_psw.getText().toString().trim();
		// Both fields are already trimmed, so input made only of whitespace counts as empty.
		if(name.trim().length()==0||pass.trim().length()==0){
			ToastUtil.showMessage(this, "用户名或密码不能为空");
			return;
		}
		if(timestamp4Login!=null&&timestamp4Login.length()!=0){
			waitingDialog = new ProgressDialog(this);
			waitingDialog.setMessage("正在登录...");
			waitingDialog.show();

			new Thread() {

				public void run() {

					try {
						errorMsg = "";
						// 密码摘要: MD5(时间戳 + 随机数 + MD5(密码))
						String pwd = MD5HashUtil.getInstance().hashCode(timestamp4Login+random4Login+MD5HashUtil.getInstance().hashCode(pass).toUpperCase()).toUpperCase();
						User user = iMusicApplication.getInstance()
								.getUserApi().login(name,pwd);

						// A null user ends the try with no message shown; the finally block still
						// dismisses the waiting dialog.
						if (user != null) {
							// 关闭其他activity
							ScreenManager.getScreenManager().finishAll();
							
							// The type is fixed to 99 before afterLogin receives it together with
							// the user's other count id.
							user.setOtherCountType("99");
							
							iMusicApplication.getInstance().afterLogin(user,
									user.getOtherCountId(),user.getOtherCountType());
							// 通知登录成功

							errorMsg = "登录成功";
							mHandler.post(showTip);
							Intent in = new Intent();
							in.putExtra("tag", "我的");
							in.putExtra("hasPlayerBar", true);
							in.setClass(LoginActivity.this,
									iMusicTabActivity.class);
							startActivity(in);
							//广播通知登录成功
							sendBroadcast(new Intent("userLoginSuccess"));
							overridePendingTransition(0, 0);
							// Posted before the finally block's dismissal, so on success this
							// runnable closes the dialog and finishes the activity first, and the
							// later dismissal runs after it.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// 关闭对话框
									try {
										if (waitingDialog != null) {
											waitingDialog.dismiss();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									finish();
								}
							});
						}
					} catch (iMusicException e) {
						errorMsg = e.getDesc();
						mHandler.post(showTip);
					} catch (IOException e) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(showTip);
					} catch (Exception e) {
						errorMsg = "你的网络不给力，请稍后再试！";
						mHandler.post(showTip);
					}finally{
						// Runs on every outcome, so the waiting dialog also closes after a
						// failure; an exception from dismiss is caught and printed.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// 关闭对话框
								try {
									if (waitingDialog != null) {
										waitingDialog.dismiss();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}.start();
		}else{
			ToastUtil.showMessage(this, "自注册账号的登录时间戳获取失败");
		}
	}

	public Runnable showTip = new Runnable() {

		public void run() {
			Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT)
					.show();
			// Hiding the spinner here means a failed init ends with no spinner and no adapter on
			// the grid.
			pb_loading.setVisibility(View.GONE);
		}
	};

	// 注册
	public void toRegiest(View view) {
		// 显示注册WebView界面
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "注册/登录");
		// The URL is relative to the server base and carries the screen size; for example a 720 by
		// 1280 display gives mlogin.html#reg?width=720&height=1280.
		intent
				.putExtra("url", iMusicApplication.getInstance().getServer()
						+ "../web/mlogin.html#reg?width="
						+ iMusicApplication.getInstance().getDisplayWidth()
						+ "&height="
						+ iMusicApplication.getInstance().getDisplayHeight());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	// 获取密码
	public void toGetPsw(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("找回密码");
		// The inflater is created once and reused, but the dialog view is inflated anew on each
		// call.
		if (factory == null)
			factory = LayoutInflater.from(this);
		dialogView = factory.inflate(R.layout.get_password_dialog, null);
		final EditText et_email = (EditText) dialogView.findViewById(R.id.et_psw);
		Button ok_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		Button ok_btn = (Button) dialogView.findViewById(R.id.btn_ok);
		ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (StringUtils.isEmail(et_email.getText().toString())) {
					// The waiting dialog is reused if a login already created one.
					if (waitingDialog == null) {
						waitingDialog = new ProgressDialog(LoginActivity.this);
					}
					waitingDialog.setMessage("正在执行...");
					waitingDialog.show();

					// dialog is the field assigned below at create, before show, so it is set by
					// the time either button can be clicked.
					dialog.dismiss();

					new Thread() {

						public void run() {
							try {
								errorMsg = "";
								boolean f = iMusicApplication
										.getInstance()
										.getUserApi()
										.findUserPsw(et_email.getText().toString());
								// A false result posts no message; the user only sees the waiting
								// dialog close.
								if (f) {
									errorMsg = "发送成功";
									mHandler.post(showTip);
								}
							} catch (iMusicException e) {
								errorMsg = e.getDesc();
								mHandler.post(showTip);
							} catch (IOException e) {
								errorMsg = "你的网络不给力，请稍后再试！";
								mHandler.post(showTip);
							} catch (Exception e) {
								errorMsg = "你的网络不给力，请稍后再试！";
								mHandler.post(showTip);
							} finally {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (waitingDialog != null
												&& waitingDialog.isShowing()) {
											waitingDialog.dismiss();
										}
									}
								});
							}
						}
					}.start();

				} else {
					Toast
							.makeText(LoginActivity.this, "输入邮箱格式不对",
									Toast.LENGTH_SHORT).show();
				}
			}
		});

		ok_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private AlertDialog dialog;
	private View dialogView = null;
	private LayoutInflater factory = null;

}
