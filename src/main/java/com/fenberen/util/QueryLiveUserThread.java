package com.fenberen.util;

import android.os.Handler;
import android.os.Message;

import com.fenberen.iMusicApplication;
import com.fenberen.live.model.CommentUser;
import com.fenberen.live.model.LiveUser;

/**
 * 收到直播评论但发送者不在缓存里时，按直播内的id查询发送者，查到后把评论和发送者
 * 作为 CommentUser 发给 handler（what = 11）。查不到或出错时不发消息。
 */
public class QueryLiveUserThread extends Thread {

	public static final int MSG_COMMENT_USER = 11;

	private short liveId;
	private int radioId;
	private String text;
	private short type;
	private Handler handler;

	public QueryLiveUserThread(short liveId, int radioId, String text, short type, Handler handler) {
		this.liveId = liveId;
		this.radioId = radioId;
		this.text = text;
		this.type = type;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			LiveUser liveUser = iMusicApplication.getInstance().getUserApi().queryUserByLiveId(radioId, liveId);
			if (liveUser != null) {
				CommentUser cUser = new CommentUser();
				cUser.setUser(liveUser);
				cUser.setComment(text);
				cUser.setMsgType(type);
				Message msg = handler.obtainMessage(MSG_COMMENT_USER, cUser);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			LogUtil.e("QueryLiveUserThread", "", e);
		}
	}
}
