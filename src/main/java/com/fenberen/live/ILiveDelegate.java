package com.fenberen.live;

import com.fenberen.live.model.LiveUser;

/**
 * Callbacks from the live engine to the UI. The byte constants name the values passed to the
 * result and leave callbacks.
 */
public interface ILiveDelegate {
	//	byte specifying the start live result -- 0:ok,1:existed,-1:failed,-2:not open
	byte START_LIVE_RESULT_OK = 0, 
		START_LIVE_RESULT_EXISTED = 1, 
		START_LIVE_RESULT_FAILED = -1,
		START_LIVE_RESULT_NOT_OPEN = -2;
	//	byte specifying the buddy user quit result -- 1:client user operation,2:party end or dj leave,3:party end or dj offline
	byte LEAVE_USER_OP = 1,
		LEAVE_DJ_LEAVE = 2,
		LEAVE_DJ_OFFLINE = 3;
	//	byte specifying the live paused or started -- 1:pause,2:start
	byte LIVE_STATE_PAUSE = 1, LIVE_STATE_PLAYING = 2;
	//	byte specifying the start live result
	byte START_LIE_RESULT_ANOTHER = 2, START_LIE_RESULT_FULL = -4,
		START_LIE_RESULT_PEOPLE_LIMIT = -5,
		START_LIE_RESULT_RADIO_LIMIT = -6,
		START_LIE_RESULT_INVALID_USER = -7;
	//	byte specifying the disconnect reason
	byte KICKOUT_BY_DJ = 1, KICKOUT_BY_ADMIN = 2, KILL_LIVE = 3;
	
	void audienceCountChanged(int count);
	void gotFlower(short liveId, LiveUser user);
	void gotGift(short giftId, short fromLiveId, LiveUser user);
	void gotExceptionMsg(String msg);
	void updateLiveState(byte state); //play state changed
	void abortLive(byte reason);//直播异常中断,param for further dealing with special UI
	/**
	 * reason is one of START_LIVE_RESULT_* or START_LIE_RESULT_*. Their values do not overlap.
	 */
	void startLiveResult(byte reason);
	
	
	
	void switchToRock();
	void musicChanged(int musicId, String nameDesc);
	
	void sendGiftResult(short giftId, byte result);
	void sendFlowerResult(byte result);
	void leftTimeChanged(int leftTime);
	/**
	 * whichOne is one of LEAVE_USER_OP, LEAVE_DJ_LEAVE or LEAVE_DJ_OFFLINE.
	 */
	void leaveLive(byte whichOne);
	void attendNotice(LiveUser user);
	void textMsgCome(long timeStamp, String msg, short sourceId, LiveUser from,
			int targetUserId, String targetNick);
}
