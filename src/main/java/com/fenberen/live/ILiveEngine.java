/*
 * Contract for a live audio room: starting and ending the live session, caching users by live id,
 * pausing and resuming playback, a rock game with gifts, text and at-mention messages, flowers and
 * gifts, and a delegate for events. Several send methods declare checked exceptions.
 */
package com.fenberen.live;

import com.fenberen.live.model.Live;
import com.fenberen.live.model.LiveUser;
import com.fenberen.live.model.RockGift;

public interface ILiveEngine {
	int startLive(Live param)throws Exception;//开始直播
	void endLive();//直播结束
	LiveUser getCachedUser(short liveId);
	int putUserToCache(short physicalId, int logicalId, String nick, byte sex, String avatar);
	int getAudienceCount();
	
	Live getLiveInfo();
	short getDjLiveId();//主播 id
	short getLiveId();//直播间id
	
	void pauseLive();//直播播放暂停
	void resumeLive();//直播播放恢复
	
	void startRock(IRockDelegate delegate);
	void hitRockGift(short giftId);
	RockGift[] getRockGifts();
	
	int sendText(String text)throws Exception;
	int sendAtText(String text, int atId, String atName)throws Exception;
	
	void sendLiveFlower()throws Exception;
	void sendLiveGift(short giftId)throws Exception;
	
	void setLiveDelegate(ILiveDelegate delegate);

	void drum(boolean isLeft);
	String getMusicTitle();
	
	void liveComeToFront();
}
