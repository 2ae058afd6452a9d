/*
 * Response whose command code is LIVE_STATE_RES_CMD; all body handling comes from BaseResponse.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_STAT_RES
 */
public class LiveStateRes extends BaseResponse {
	@Override
	public int getCommand() {
		return MsgConstant.LIVE_STATE_RES_CMD;
	}
}
