/*
 * Leave notice whose two directions carry different ids. After the parent's body, encodeBody
 * writes a 4-byte user id, while decodeBody reads a 2-byte live id. userId therefore matters only
 * for outgoing messages, and userLiveId only for incoming ones.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 *  LIVE_LEAVE_NOTICE
 */
public class LeaveNotice extends NeedResRequest {
    private int userId;

    private short userLiveId;

    public short getUserLiveId() {
        return userLiveId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserLiveId(short userLiveId) {
        this.userLiveId = userLiveId;
    }

    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);

        buffer.putInt(userId);
    }

    @Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);

        userLiveId = src.getShort();
    }

    @Override
    public int getCommand() {
        return MsgConstant.LEAVE_NOTICE;
    }
}
