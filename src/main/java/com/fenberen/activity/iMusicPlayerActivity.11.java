package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.fenberen.component.LinearLayoutForListView;
import com.fenberen.component.TextURLSpan;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.GiftInfo;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.SystemProperties;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LiveUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class iMusicPlayerActivity extends BaseFragmentActivity implements
		ViewSwitcher.ViewFactory {
	
	private static final ForegroundColorSpan BLUE_SPAN=new ForegroundColorSpan(Color.BLUE);
	private static final ForegroundColorSpan ORANGE_SPAN=new ForegroundColorSpan(Color.parseColor("#FF9933"));
	
	private MessageParser mParser;

	private ImageLoader loader;

	private RelativeLayout rl_comment_bar;
	private Activity mActivity;
	private ProgressDialog progress;
	private int total = 0;
	private int downloaded = 0;
	
	private int msgInterval=0;
	private int msgLengthLimit=30;
	private int msgStartSec;
	private String deleteExcep;
	
	
	RadioInfo radio;
	int radioId;
	private LinearLayoutForListView list_comment;
	
	private List<HashMap<String, Object>> commentData = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	Runnable mShowDeleteErrMsg = new Runnable() {
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), deleteExcep,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	
	private void showUpdateDialog(final ClientVersion newVer) {
		try {
			new AlertDialog.Builder(mActivity).setTitle("发现新版本客户端")
					.setMessage("是否现在升级？升级内容为：\n" + newVer.getDesc())
					.setCancelable(false)
					.setPositiveButton("确定",

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							update(newVer);
						}
					})
					.setNegativeButton(("取消"),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void update(final ClientVersion ver) {
		progress = new ProgressDialog(mActivity);
		progress.setTitle("正在下载");
		progress.setMessage("已下载0%,请稍候...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String path = iMusicConstant.BASE_PATH + "Update/";
		donwloadUpdate(ver.getDownloadUrl(), path);

	}
	
	private void donwloadUpdate(final String url, final String path) {
		progress.show();
		new Thread() {

			@Override
			public void run() {
				int bufferLength = 1024;
				byte[] buffer = new byte[bufferLength];

				try {
					File f = new File(path);
					boolean exists = f.exists();
					if (!exists) {
						boolean success = new File(path).mkdirs();
						if (success)
							LogUtil.i(getClass().getName(), "Directory: " + path
									+ " created");
					}
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "Error creating folder", e);
				}

				try {

					File f = new File(path, "update.apk");
					if (f.exists()) {
						f.delete();
					}
				} catch (Exception e) {
				}

				try {
					total = 0;
					downloaded = 0;

					URL u = new URL(url);
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setRequestProperty("User-Agent",
							"Mozilla/5.0 ( compatible ) ");
					c.setRequestMethod("GET");
					c.setIfModifiedSince(0);
					c.connect();
					FileOutputStream f = new FileOutputStream(new File(path,
							"update.apk"));

					InputStream in = c.getInputStream();

					total = c.getContentLength();
					int lenght = 0;
					while ((lenght=in.read(buffer)) > 0) {
						f.write(buffer, 0, lenght);
						downloaded = downloaded + lenght;

						mHandler.post(new Runnable() {

							public void run() {
								float process = ((float) downloaded / (float) total) * 100;
								progress.setMessage("已下载"
										+ ((int) (process)) + "%,请稍候...");
							}

						});

					}
					f.close();

					onDownloadFinish();

				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);

				}

			}
		}.start();
	}
	
	private void onDownloadFinish() {
		mHandler.post(new Runnable() {
			public void run() {
				progress.cancel();
				update();
			}
		});
	}
	
	private void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
				Uri.fromFile(new File(iMusicConstant.BASE_PATH + "Update/"
						+ "update.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	private void showUpdateTips() {
		SystemProperties p = iMusicApplication.getInstance().getProperties();
		if (p != null) {
			ClientVersion ver = p.getCurrentVersion();
			if (ver != null) {
				boolean ignore = false;
				for (int i = 0; i < ver.getIgnoreVersion().length; i++) {
					if (iMusicApplication.getInstance().getVersion()
							.compareToIgnoreCase(ver.getIgnoreVersion()[i]) == 0) {
						ignore = true;
					}
				}
				if (!ignore && ver.getVersion()
						.compareToIgnoreCase(iMusicApplication.getInstance().getVersion()) > 0) {
					if(iMusicApplication.getInstance().getVersion().contains("V")){
						iMusicApplication.getInstance().report("ShowUpdateDialog", 
								"currentVersion=" + iMusicApplication.getInstance().getVersion()
								+ " targetVersion=" + ver.getVersion());
						showUpdateDialog(ver);
					}
				}
			}

		}
	}
	
	private void showLeaveLiveTips(final String msg) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(),
							msg, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (rl_comment_bar.getVisibility() == View.VISIBLE) {
					hideCommentBar();
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void leaveTheLive(){
		stopMusicJump();
		dismissLeavingTips();
		showViewWithoutLive();
	}
	
	private void switchToRock(){
		Intent intent = new Intent();
		intent.putExtra("radio", radio);
		intent.putExtra("msgInterval", msgInterval);
		intent.putExtra("msgLengthLimit", msgLengthLimit);
		intent.putExtra("msgStartSec", msgStartSec);
		if(iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake")){
			intent.setClass(iMusicPlayerActivity.this.mActivity, ShakeActivity.class);
		}else{
			intent.setClass(iMusicPlayerActivity.this.mActivity, ShakeGuideActivity.class);
		}
		startActivity(intent);
	}
	
	private void resumeLiveComment(){
		try{
			final List<HashMap<String, Object>> list = LiveUtil.getLiveDatas();
			if(list.size() > 0){
				if(list.size() <= 30){
					putLiveCommentAndShow(list);
				}else{
					new Thread(){
						@Override
						public void run() {
							putLiveCommentAndShow(list);
						}
					}.start();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private synchronized void putLiveCommentAndShow(final List<HashMap<String, Object>> list){
		try{
			if((list != null)&&(list.size() > 0)){
				for(int i=0;i<list.size();i++){
					HashMap<String, Object> map = list.get(i);
					if(map != null){
						String nickname = (String) map.get("nickname");
						String userId = ""+map.get("commentuserid");

						map.put("iv_avatar", new AvatarClickListener(map));
						map.put("ll_comment",
								new ShowCommentListener(userId, nickname));

						if(commentData == null){
							commentData = Collections
									.synchronizedList(new ArrayList<HashMap<String, Object>>());
						}
						commentData.add(map);
					}
				}
				mHandler.post(showLiveComment);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private synchronized void addLiveCommentData(Intent intent) {
		if (intent != null) {
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) intent
						.getSerializableExtra("map");
				String nickname = (String) map.get("nickname");
				String userId = "" + map.get("commentuserid");
				String content = (String) map.get("text");
				content = mParser.parseEmotion(content);
				short msgType = intent.getShortExtra("msgType", (short) 0);

				map.put("iv_avatar", new AvatarClickListener(map));
				map.put("ll_comment", new ShowCommentListener(userId, nickname));

				if (msgType == 1) {// nickname hidden, content in blue
					map.put("commentusernickname", "[visibility:]gone");
					CharSequence cs = mParser.parseHtmlMessage(content);
					SpannableStringBuilder ss = new SpannableStringBuilder(cs);
					ss.setSpan(BLUE_SPAN, 0, cs.length(), 33);
					map.put("Content", ss);
				} else {
					map.put("commentusernickname", mParser
							.parseHtmlMessage(nickname));
					if ((msgType != 3) && (msgType != 2)) {
						map.put("Content", mParser.parseHtmlMessage(content));
					} else {// types 2 and 3: content in orange, visitors refreshed
						CharSequence cs = mParser.parseHtmlMessage(content);
						SpannableStringBuilder ss = new SpannableStringBuilder(cs);
						ss.setSpan(ORANGE_SPAN, 0, cs.length(), 33);
						map.put("Content", ss);
						initVisitor();
					}
				}

				if (map != null) {
					boolean sendComment = intent.getBooleanExtra("sendComment",
							false);
					commentData.add(0, map);
					if (sendComment) {
						mHandler.post(showSendedLiveComment);
					} else {
						mHandler.post(showLiveComment);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	class AvatarClickListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.putExtra("userId", "" + map.get("commentuserid"));
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	class AtUserClickListener implements TextURLSpan.OnClickListener {
		private String userId;

		public AtUserClickListener(String userId) {
			this.userId = userId;
		}

		public void onClick(String url) {
			try {
				Intent intent = new Intent();
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	class CommentThread extends Thread {
		private String baseUrl;
		private String param;
		private Message msg;
		public CommentThread(String url,String param){
			this.baseUrl = url;
			this.param = param;
			msg = new Message();
		}
		public void run() {
			String ret = null;
			try {
				ret = HttpRequest.HttpRequest4String(baseUrl, param, false);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					ret = HttpRequest
							.HttpRequest4String(baseUrl, param, false);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			}
			msg.what = 5;
			msg.obj = ret;
			mHandler.sendMessage(msg);
		}
	}

	class CommentToUser implements View.OnClickListener {
		private String nickName;
		private String userId;

		public CommentToUser(String userId, String nickName) {
			this.nickName = nickName;
			this.userId = userId;
		}

		public void onClick(View v) {
			doComment(userId, nickName);
		}

	}

	class DeleteCommentListener implements View.OnClickListener {
		private HashMap<String, Object> map;

		public DeleteCommentListener(HashMap<String, Object> map) {
			this.map = map;
		}

		public void onClick(View v) {
			try {
				DeleteCommentThread dct = new DeleteCommentThread(map);
				dct.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class DeleteCommentThread extends Thread {
		private HashMap<String, Object> map;

		public DeleteCommentThread(HashMap<String, Object> map) {
			this.map = map;
		}

		public void run() {
			try {
				int commentId = (Integer) map.get("commentid");
				boolean delete = iMusicApplication.getInstance()
						.getRadioApi().deleteComment(commentId);
				if (delete) {
					mHandler.post(new Runnable() {

						public void run() {
							try {
								if ((commentData != null)
										&& commentData.contains(map)) {
									int index = commentData.indexOf(map);
									commentData.remove(map);
									list_comment.removeView(index);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					deleteExcep = "删除失败，请稍后再试";
					mHandler.post(mShowDeleteErrMsg);
				}
			} catch (iMusicException e) {
				deleteExcep = e.getDesc();
				mHandler.post(mShowDeleteErrMsg);
				e.printStackTrace();
			} catch (IOException e) {
				deleteExcep = "请求失败，网络不给力！";
				mHandler.post(mShowDeleteErrMsg);
				e.printStackTrace();
			} catch (Exception e) {
				deleteExcep = "未知错误";
				mHandler.post(mShowDeleteErrMsg);
				e.printStackTrace();
			}
		}
	}

	class HandleTask extends TimerTask {

		public void run() {
			mHandler.post(mFlashHandler);
		}

	}

	class QueryGiftInfoAndShowThread extends Thread {
		private int radioId;
		private String content;
		private short giftId;
		private short type;
		private short fromLiveId;
		private LiveUser fromUser;

		public QueryGiftInfoAndShowThread(short giftId, short type,
				short fromLiveId, LiveUser fromUser, String content, int radioId) {
			this.giftId = giftId;
			this.type = type;
			this.fromLiveId = fromLiveId;
			this.fromUser = fromUser;
			this.content = content;
			this.radioId = radioId;
		}

		@Override
		public void run() {
			try {
				GiftInfo gift = iMusicApplication.getInstance().getUserApi()
						.queryGiftInfo(
								giftId,
								iMusicApplication.getInstance()
										.getUserId(), type);
				Bitmap bmp = null;
				if (gift != null) {
					String bigImg = gift.getBigImg();
					String smallImg = gift.getSmallImg();
					String url = null;
					if ((bigImg != null) && bigImg.contains("http")) {
						url = bigImg;
					} else if ((smallImg != null) && smallImg.contains("http")) {
						url = smallImg;
					}
					if ((url != null) && url.contains("http")) {
						BitmapDrawable drawable = loader.getBitmapFromLocal(url);
						if (drawable != null) {
							bmp = drawable.getBitmap();
						}
						if (bmp == null) {
							bmp = FileUtil.getBitmapFromNet(url, 1, 10000, 20000);
						}
					}
				}
				if (fromUser == null) {
					if(iMusicApplication.getInstance().isLiving()){//先从缓存中取
						fromUser = iMusicApplication.getInstance().getLiveEngine().getCachedUser(fromLiveId);
					}
					if(fromUser == null){//获得用户信息
						fromUser = iMusicApplication
							.getInstance().getUserApi()
							.queryUserByLiveId(radioId, fromLiveId);
					}
				}
				String giftName = "一个礼物" ;
				if(gift != null){
					giftName = "《" + gift.getGiftName() + "》";
				}
				content = "送了" + giftName + "[礼物]";
				if (bmp != null) {
					handleReceivedMessage(System.currentTimeMillis(), content,
							fromLiveId, fromUser, (short) 2);
					Message msg = new Message();
					msg.what = 12;
					msg.obj = bmp;
					if(fromUser == null){
						mHandler.sendMessageDelayed(msg,2000);
					}else{
						mHandler.sendMessage(msg);
					}
					
				} else {
					handleReceivedMessage(System.currentTimeMillis(), content,
							fromLiveId, fromUser, (short) 2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class ShowCommentListener implements View.OnClickListener {
		private String nickname;
		private String userId;

		public ShowCommentListener(String userId, String nickname) {
			this.nickname = nickname;
			this.userId = userId;
		}

		public void onClick(View v) {
			if (Integer.valueOf(userId) == iMusicApplication.getInstance()
					.getUserId()) {
				Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", Toast.LENGTH_SHORT)
						.show();
			} else {
				showLiveCommentView(nickname, userId);
			}

		}

	}

}
