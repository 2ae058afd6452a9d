/*
 * Response whose command code is CONTROL_RES_CMD; all body handling comes from ByteResultRes.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.ByteResultRes;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_CONTROL_RES
 */
public class ControlRes extends ByteResultRes {
    @Override
    public int getCommand() {
        return MsgConstant.CONTROL_RES_CMD;
    }
}
