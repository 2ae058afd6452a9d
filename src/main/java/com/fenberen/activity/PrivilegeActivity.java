/*
 * Shows the user's current level and lets them send a song or a text message to fans or to new
 * friends, each under a per-day quota. Each action reads the stored Privilege record for its type
 * and asks ShareUtil.isCanBeSend whether another send is allowed. It then either hands off to
 * ShareUtil.sendSong or opens a text dialog. The dialog sends the message on a worker thread
 * through the user API. On success, recordSendTime writes the new time and count back to the
 * database on the main thread through mHandler. A broadcast closes the page when the user's level
 * is below 11.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Privilege;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 * 功能：特权页面。
 * 
 */
public class PrivilegeActivity extends NewCommonActivity {

	/**
	 * Created with the activity on the main thread; the worker thread posts its results through
	 * it, so toasts and the database write in recordSendTime run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Last dialog built by createDialog; kept so that a second tap while it is still showing does
	 * not open another one.
	 */
	private AlertDialog alertDialog;
	private TextView tv_level;
	private TextView tv_title;

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; it reacts only to the
	 * refresh_personalradio_list action, compared case-insensitively.
	 */
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("refresh_personalradio_list".equalsIgnoreCase(action)) {
				// 级别不足时关闭特权页面
				if (iMusicApplication.getInstance().getUser_2().getLevel() < 11) {
					finish();
				}

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view is set before the parent's onCreate, which receives this page's own
		// layout id. Any exception or an out-of-memory error closes the page.
		try {
			setContentView(R.layout.common_activity);
			Bundle bundle = getIntent().getExtras();
			super.onCreate(bundle, this, R.layout.privilege_activity);
			tv_level = (TextView) findViewById(R.id.tv_level);
			// The level is read once for this text; a later level change does not update it and
			// only matters through the receiver above.
			int level = iMusicApplication.getInstance().getUser_2().getLevel();
			tv_level.setText("您的级别是" + level + "，开启了以下特权，提高级别可以获得更多的特权");
			tv_title = (TextView) findViewById(R.id.tv_midTitle);
			tv_title.setText("特权");
			IntentFilter filter = new IntentFilter(
					"refresh_personalradio_list");
			// If any earlier step throws, this line is skipped and the page finishes with no
			// receiver registered, which is why onDestroy catches IllegalArgumentException.
			registerReceiver(bcReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		} catch (OutOfMemoryError e) {
			finish();
		}
	}

	/**
	 * 点歌给粉丝
	 * 
	 * @param v
	 */
	public void sendSongToFuns(View v) {
		try {
		
			// Type 7 holds the last send time and count for songs to fans. A null record means
			// nothing has been sent yet, so a new record with count 0 and limit 1 is used and no
			// quota check is made.
			Privilege p = iMusicApplication.getInstance()
					.getDatabaseInterface().queryPrivilege(7);
			if (p != null) {
				// The third argument is the daily limit; it matches the setLimitCount value used
				// for a new record below.
				if (ShareUtil.isCanBeSend(p.getSendTime(), p.getSendCount(),
						1)) {
					ShareUtil.sendSong(this, null, 7, p);
				} else {
					Toast.makeText(PrivilegeActivity.this, "点歌给粉丝每天限1次！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Privilege p1 = new Privilege();
				p1.setSendCount(0);
				p1.setType(7);
				p1.setLimitCount(1);
				ShareUtil.sendSong(this, null, 7, p1);
			}
		
		} catch (Exception e) {
			// Any exception, including one raised inside sendSong, is reported to the user as no
			// song having been played yet.
			Toast.makeText(PrivilegeActivity.this, "你还没播放歌曲！",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 点歌给新朋友
	 * 
	 * @param v
	 */
	public void sendSongToFriends(View v) {
		try {
		
			// Same flow as sendSongToFuns, but with type 9 and a limit of 3.
			Privilege p = iMusicApplication.getInstance()
					.getDatabaseInterface().queryPrivilege(9);
			if (p != null) {
				if (ShareUtil.isCanBeSend(p.getSendTime(), p.getSendCount(),
						3)) {
					ShareUtil.sendSong(this, null, 9, p);
				} else {
					Toast.makeText(PrivilegeActivity.this, "点歌给新朋友每天限3次！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Privilege p1 = new Privilege();
				p1.setSendCount(0);
				p1.setType(9);
				p1.setLimitCount(3);
				ShareUtil.sendSong(this, null, 9, p1);
			}
			
		} catch (Exception e) {
			Toast.makeText(PrivilegeActivity.this, "你还没播放歌曲！",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 对粉丝说句话
	 * 
	 * @param v
	 */
	public void talkToFuns(View v) {
		try {
			
			// Type 6 with limit 1. Instead of sending directly it opens the message dialog and
			// passes it the record, so the count can be updated after a successful send.
			Privilege p = iMusicApplication.getInstance()
					.getDatabaseInterface().queryPrivilege(6);
			if (p != null) {
				if (ShareUtil.isCanBeSend(p.getSendTime(), p.getSendCount(),
						1)) {
					createDialog("向您的粉丝们说句话", p);
				} else {
					Toast.makeText(PrivilegeActivity.this, "群发消息每天限1次！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Privilege p1 = new Privilege();
				p1.setSendCount(0);
				p1.setType(6);
				p1.setLimitCount(1);
				createDialog("向您的粉丝们说句话", p1);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 对新朋友说句话
	 * 
	 * @param v
	 */
	public void talkToFriends(View v) {
		// Type 8 with limit 3. Unlike the other three handlers, this one has no try/catch, so an
		// exception from the query reaches the caller.
		Privilege p = iMusicApplication.getInstance().getDatabaseInterface()
				.queryPrivilege(8);
		if (p != null) {

			if (ShareUtil.isCanBeSend(p.getSendTime(), p.getSendCount(), 3)) {
				createDialog("向新来的朋友们说句话", p);
			} else {
				Toast.makeText(PrivilegeActivity.this, "群发消息每天限3次！",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Privilege p1 = new Privilege();
			p1.setSendCount(0);
			p1.setType(8);
			p1.setLimitCount(3);
			createDialog("向新来的朋友们说句话", p1);
		}
	}

	/**
	 * 创建dialog
	 * 
	 * @param title
	 */
	public void createDialog(String title, final Privilege p) {
		// A new dialog is built only when none exists or the previous one is no longer showing, so
		// repeated taps cannot stack dialogs.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 设置title显示内容
			builder.setTitle(title);

			// Prefilled with a default greeting, so the blank-text check below only fires if the
			// user clears the text.
			final EditText editText = new EditText(this);
			editText.setMinLines(2);
			editText.setText("你好，欢迎来听我的频道！");
			builder.setView(editText);
			// 为button添加事件响应
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, int which) {
					Field field = null;
					try {
						// 通过反射取得mShowing字段，设为false时点击按钮后dialog不会关闭。
						field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");

						field.setAccessible(true);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Checks run in order: first a getStrLen value above 200, then text that is
					// blank after trimming, and only then a send. Both failing branches set
					// mShowing to false and keep the dialog open for editing.
					if (StringUtils.getStrLen(editText.getText().toString()) > 200) {
						Toast.makeText(PrivilegeActivity.this, "输入不能超过100个汉字！",
								Toast.LENGTH_SHORT).show();
						try {

							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (editText.getText().toString().trim().length() == 0) {
						Toast.makeText(PrivilegeActivity.this, "请输入要说的话！",
								Toast.LENGTH_SHORT).show();
						try {
							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							// 如果输入的不为空,把值设置为true,用Dialog.dismiss()来关闭。
							field.set(dialog, true);
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The network call runs off the main thread. By this point the dialog is
						// already dismissed, and editText is read again here.
						new Thread() {
							@Override
							public void run() {
								try {
									// Builds a form-style parameter string: ToUserId fixed at 0,
									// the URL-encoded text as Content, the privilege type as
									// MsgType, and an empty Extended.
									String param = "FromUserId="
											+ iMusicApplication.getInstance()
													.getUserId()
											+ "&ToUserId=0&Content="
											+ URLEncoder.encode(editText
													.getText().toString())
											+ "&MsgType=" + p.getType()
											+ "&Extended=";
									boolean isSucceed = iMusicApplication
											.getInstance().getUserApi()
											.sendMessage(param);

									// A false result with no exception shows nothing and leaves
									// the stored count unchanged.
									if (isSucceed) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												// The count is recorded only after a confirmed send.
												// It uses the send count read when the dialog was
												// opened.
												Toast.makeText(
														PrivilegeActivity.this,
														"消息发送成功！",
														Toast.LENGTH_SHORT)
														.show();

												// 发送成功之后记录时间和次数
												recordSendTime(
														p.getSendCount(),
														p.getType(),
														p.getLimitCount());

											}
										});

									}
								} catch (final IOException e) {
									// On a network failure no record is written, so the failed
									// attempt does not count against the quota.
									mHandler.post(new Runnable() {
										public void run() {
											Toast.makeText(
													PrivilegeActivity.this,
													"发送失败，你的网络不给力！",
													Toast.LENGTH_SHORT).show();
										}
									});
								} catch (final iMusicException e) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													PrivilegeActivity.this,
													"消息发送失败:"
															+ e.getDesc(),
													Toast.LENGTH_SHORT).show();
										}
									});

								} catch (final Exception e) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													PrivilegeActivity.this,
													"发送失败！",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}.start();
					}
				}
			});

			// Cancel also sets mShowing back to true before dismissing, because an earlier failed
			// validation may have left it false.
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// 通过反射把mShowing字段设回true，再用Dialog.dismiss()来关闭。
						Field field;

						field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 创建
			alertDialog = builder.create();
			// 显示
			alertDialog.show();
		}
	}

	/**
	 * Opens the explanation page in PrivateWebviewActivity. The URL is the configured server base
	 * plus a relative page path, with the display width and height as query parameters.
	 */
	public void priviligExplain(View view) {
		Intent intent = new Intent();
		intent.setClass(this, PrivateWebviewActivity.class);
		intent.putExtra("title", "特权功能");
		intent.putExtra(
				"url",
				new StringBuilder().append(
						iMusicApplication.getInstance().getServer()).toString()
						+ "../web/m/ex_caption.html?width="
						+ iMusicApplication.getInstance().getDisplayWidth()
						+ "&height="
						+ iMusicApplication.getInstance().getDisplayHeight());
		startActivity(intent);
	}

	/**
	 * 记录发送时间和次数
	 * 
	 * @param sendCount
	 * @param type
	 */
	public void recordSendTime(int sendCount, int type, int limitCount) {
		// Writes a new record instead of editing the one read earlier, and the send time is always
		// set to now. The count wraps: once the old count has reached the limit it restarts at 0
		// before the increment. For example, sendCount 3 with limit 3 stores 1, and sendCount 0
		// with limit 1 also stores 1.
		Privilege p = new Privilege();
		long currentTime = System.currentTimeMillis();
		p.setSendTime(currentTime);
		if (sendCount >= limitCount) {
			sendCount = 0;
		}
		sendCount = ++sendCount;
		p.setSendCount(sendCount);
		p.setType(type);
		p.setLimitCount(limitCount);

		iMusicApplication.getInstance().getDatabaseInterface()
				.updatePrivilege(p);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With more than one activity in ScreenManager's list, back removes this page from the
		// list and finishes it with no transition animation; otherwise the default back handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (ScreenManager.getScreenManager().getActivities().size() > 1) {
				ScreenManager.getScreenManager().getActivities().remove(this);
				finish();
				overridePendingTransition(0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(bcReceiver);
		} catch (IllegalArgumentException e) {
			// 接收器未注册
		}
		super.onDestroy();
	}

}
