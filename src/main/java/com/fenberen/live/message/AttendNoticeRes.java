/*
 * Response whose command code is ATTEND_NOTICE_RES; all body handling comes from ByteResultRes.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.ByteResultRes;
import com.fenberen.live.message.base.MsgConstant;

/**
 * LIVE_ATTEND_NOTICE_RES
 */
public class AttendNoticeRes extends ByteResultRes {
    @Override
    public int getCommand() {
        return MsgConstant.ATTEND_NOTICE_RES;
    }

}
