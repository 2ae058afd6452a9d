package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;

/**
 * Response for command -8 with no body fields of its own.
 */
public class SyncMusicRes extends BaseResponse {

	@Override
	public int getCommand() {
		return -8;
	}

}
