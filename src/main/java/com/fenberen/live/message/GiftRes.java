/*
 * Response whose command code is GIFT_CMD_RES; all body handling comes from BaseResponse.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_GIFT_RES
 */
public class GiftRes extends BaseResponse {
    @Override
    public int getCommand() {
        return MsgConstant.GIFT_CMD_RES;
    }
}
