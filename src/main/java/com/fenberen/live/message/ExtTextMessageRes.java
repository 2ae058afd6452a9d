/*
 * Response whose command code is EXT_TEXTMSG_RES_CMD; all body handling comes from BaseResponse.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_EXTTEXT_RES
 */
public class ExtTextMessageRes extends BaseResponse {
	@Override
	public int getCommand() {
		return MsgConstant.EXT_TEXTMSG_RES_CMD;
	}
}
