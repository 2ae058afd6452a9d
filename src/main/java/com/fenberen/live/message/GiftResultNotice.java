/*
 * Incoming notice of a gift result. After the parent's body it is read as a result byte, a type
 * byte and, only for system gifts, a 16-bit gift id.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_GIFT_RST_NOTICE
 */
public class GiftResultNotice extends NeedResRequest {
    private byte result;
    
    private byte type;
    
    private short giftId;

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public short getGiftId() {
        return giftId;
    }

    public void setGiftId(short giftId) {
        this.giftId = giftId;
    }
    
    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public int getCommand() {
        return MsgConstant.GIFT_RESULT_NOTICE;
    }
    
    
    @Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);
        result = src.get();
        type = src.get();
        // Unlike GiftReq, which carries an id for every non-flower type, only SYSTEM_GIFT carries
        // one here. For any other type, giftId is left untouched.
        if (GiftReq.SYSTEM_GIFT == type) {
            this.giftId = src.getShort();
        }
    }
}
