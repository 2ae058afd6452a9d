/*
 * Keep-alive reply that reads the parent's result body, then an unsigned 16-bit audience count.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.ByteResultRes;
import com.fenberen.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * LIVE_KEEALIVE_RES
 */
public class KeepAliveRes extends ByteResultRes {
    private int audienceCount;

    public int getAudienceCount() {
        return audienceCount;
    }

    public void setAudienceCount(int audienceCount) {
        this.audienceCount = audienceCount;
    }

    @Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);
        // The mask keeps counts above 32767 positive; for example, 0xC350, read as -15536, becomes
        // 50000.
        this.audienceCount = 0x0000FFFF & src.getShort();
    }

    @Override
    public int getCommand() {
        return MsgConstant.KEEP_ALIVE_RES_CMD;
    }
}
