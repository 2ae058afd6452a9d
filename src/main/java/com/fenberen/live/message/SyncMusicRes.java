/*
 * Response for music sync with no body fields of its own; it defines only its command code.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

public class SyncMusicRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.SYNC_MUSIC_CMD_RES;
	}

}
