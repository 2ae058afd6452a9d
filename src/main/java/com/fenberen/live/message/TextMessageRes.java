package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;

/**
 * Response for command -3 with no body fields of its own.
 */
public class TextMessageRes extends BaseResponse {

	@Override
	public int getCommand() {
		return -3;
	}

}
