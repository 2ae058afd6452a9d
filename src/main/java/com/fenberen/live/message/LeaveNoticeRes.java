/*
 * Response whose command code is LEAVE_NOTICE_RES; all body handling comes from ByteResultRes.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.ByteResultRes;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_LEAVE_NOTICE_RES
 */
public class LeaveNoticeRes extends ByteResultRes {
    @Override
    public int getCommand() {
        return MsgConstant.LEAVE_NOTICE_RES;
    }
}
