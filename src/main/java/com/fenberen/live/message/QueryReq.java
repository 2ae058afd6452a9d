/*
 * Query message with one type byte after the parent's body, written and read symmetrically.
 * SYNC_MUSIC_QUERY names type 1.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_QUERY_REQ
 */
public class QueryReq extends NeedResRequest {
    public static final byte SYNC_MUSIC_QUERY = 1;
    
    private byte type;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public int getCommand() {
        return MsgConstant.QUERY_REQ_CMD;
    }
    
    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);
        buffer.put(type);
    }
    
    @Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);
        type = src.get();
    }
}
