/*
 * Acknowledges a text message; it adds no body fields, only the matching command code.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

public class TextMessageRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.TEXTMESSAGE_RES_CMD;
	}

}
