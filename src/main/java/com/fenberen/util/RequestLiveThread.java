package com.fenberen.util;

import android.os.Handler;
import android.os.Message;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.LiveInfo;

/**
 * 向服务器申请进入电台的直播，结果发给 handler：
 * 成功时 what = 1，obj 为 LiveInfo；失败时 what = 0，obj 为错误描述（没有描述时为 null），
 * arg1 为服务器的错误号（-97 表示客户端版本过低）。
 */
public class RequestLiveThread extends Thread {

	public static final int MSG_FAILED = 0;
	public static final int MSG_LIVE_INFO = 1;

	private int userId;
	private int radioId;
	private int type;
	private Handler handler;

	public RequestLiveThread(int userId, int radioId, int type, Handler handler) {
		this.userId = userId;
		this.radioId = radioId;
		this.type = type;
		this.handler = handler;
	}

	@Override
	public void run() {
		Message msg;
		try {
			LiveInfo info = iMusicApplication.getInstance().getRadioApi().requestLive(userId, radioId, type);
			if (info != null) {
				msg = handler.obtainMessage(MSG_LIVE_INFO, info);
			} else {
				msg = handler.obtainMessage(MSG_FAILED);
			}
		} catch (iMusicException e) {
			msg = handler.obtainMessage(MSG_FAILED, e.getExceptionId(), 0, e.getDesc());
		} catch (Exception e) {
			LogUtil.e("RequestLiveThread", "", e);
			msg = handler.obtainMessage(MSG_FAILED, "你的网络不给力，请稍后再试！");
		}
		handler.sendMessage(msg);
	}
}
