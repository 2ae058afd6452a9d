/*
 * Gift message. encodeBody writes the type byte and, unless the gift is a flower, a 16-bit gift
 * id. decodeBody reads the sender's live id before those same fields. GiftResultNotice also uses
 * SYSTEM_GIFT.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_GIFT_REQ
 */
public class GiftReq extends NeedResRequest {
    public static final byte FLOWER_GIFT = 1;

    public static final byte SYSTEM_GIFT = 2;
    
    public static final byte SURPRISE_GIFT = 3;

    private short userLiveId;
    
    private short giftId;
    
    private byte type;
    
    public short getUserLiveId() {
        return userLiveId;
    }
    
    public short getGiftId() {
        return giftId;
    }
    
    public void setGiftId(short giftId) {
        this.giftId = giftId;
    }
    
    public void setUserLiveId(short userLiveId) {
        this.userLiveId = userLiveId;
    }

   
    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);

        buffer.put(type);
        // Flower gifts carry no id. System, surprise and any other type value carry the 16-bit
        // gift id.
        if (FLOWER_GIFT != type) {
            buffer.putShort(giftId);
        }
    }
    
    @Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);
        // The live id appears only in the incoming layout, not in encodeBody.
        this.userLiveId = src.getShort();
        type = src.get();
        // For a flower gift, giftId keeps whatever value it held before; on a new object that is
        // 0.
        if (FLOWER_GIFT != type) {
            this.giftId = src.getShort();
        }
    }

    @Override
    public int getCommand() {
        return MsgConstant.GIFT_CMD;
    }
}
