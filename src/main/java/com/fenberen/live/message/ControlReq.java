/*
 * Control command made of an action byte plus, only for the two kick-out actions, a target live
 * id. encodeBody and decodeBody test the same condition, so the layout matches in both directions.
 * In both directions the parent's body comes first.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_CONTROL_REQ
 */
public class ControlReq extends NeedResRequest {
    public static final byte KICKOUT_BY_DJ = 1;

    public static final byte KICKOUT_BY_ADMIN = 2;

    public static final byte KILL_LIVE = 3;

    public static final byte LIVE_AUTO_OFF = 4;

    /**
     * Only the four constants above are given meaning here.
     */
    private byte action;

    /**
     * Sent and read only for KICKOUT_BY_DJ and KICKOUT_BY_ADMIN. For other actions, decoding
     * leaves it at its previous value.
     */
    private short targetLiveId;

    @Override
    public int getResendLimit() {
        return 5;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public short getTargetLiveId() {
        return targetLiveId;
    }

    public void setTargetLiveId(short targetLiveId) {
        this.targetLiveId = targetLiveId;
    }

    @Override
    protected void encodeBody(ByteBuffer buffer) {
        super.encodeBody(buffer);

        buffer.put(action);
        // KILL_LIVE and LIVE_AUTO_OFF send the action byte alone. A change here must be matched in
        // decodeBody, or the reader takes the wrong length.
        if ((KICKOUT_BY_DJ == action) || (KICKOUT_BY_ADMIN == action)) {
            buffer.putShort(targetLiveId);
        }
    }

    @Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);

        action = src.get();
        if ((KICKOUT_BY_DJ == action) || (KICKOUT_BY_ADMIN == action)) {
            targetLiveId = src.getShort();
        }
    }

    @Override
    public int getCommand() {
        return MsgConstant.CONTROL_REQ_CMD;
    }
}
