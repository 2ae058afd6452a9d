/*
 * Response whose command code is GIFT_RESULT_NOTICE_RES; all body handling comes from
 * BaseResponse.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_GIFT_RST_NOTICE_RES
 */
public class GiftResultNoticeRes extends BaseResponse {

	@Override
	public int getCommand() {
		return MsgConstant.GIFT_RESULT_NOTICE_RES;
	}

}
