/*
 * Response whose command code is END_ROCK_RES_CMD; all body handling comes from BaseResponse.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_ENDROCK_RES
 */
public class EndRockRes extends BaseResponse {
    @Override
    public int getCommand() {
        return MsgConstant.END_ROCK_RES_CMD;
    }
}
