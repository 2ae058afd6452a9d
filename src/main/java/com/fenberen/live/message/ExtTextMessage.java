/*
 * Extended text message whose outgoing and incoming layouts differ. encodeBody writes a type,
 * length-prefixed content and, for MSG_TYPE_RESPONSE only, a target user id and nick. decodeBody
 * first reads the sender's live id and the elapsed time, then the same fields under the same
 * condition. Both directions handle the parent's body first.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_EXTTEXT_REQ
 */
public class ExtTextMessage extends NeedResRequest {
	public static final byte MSG_TYPE_RESPONSE = 31;

	private byte type;

	private String content;
	
	/**
	 * Read from the wire as an unsigned 16-bit value (0 to 65535). encodeBody does not write it.
	 */
	private int timeSinceBegin;
	
	private short userLiveId;
	
	private int targetUserId;
	
    private String targetNick;
	
	public int getTimeSinceBegin() {
		return timeSinceBegin;
	}

	public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(int targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getTargetNick() {
        return targetNick;
    }

    public void setTargetNick(String targetNick) {
        this.targetNick = targetNick;
    }

    public short getUserLiveId() {
		return userLiveId;
	}

	public void setTimeSinceBegin(int timeSinceBegin) {
		this.timeSinceBegin = timeSinceBegin;
	}

	public void setUserLiveId(short userLiveId) {
		this.userLiveId = userLiveId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	protected void encodeBody(ByteBuffer buffer) {
		super.encodeBody(buffer);

		buffer.put(type);
		// The string is written with EncodeUtil's encodeByteLen_Str and read back with its
		// decodeByteLen_Str, so both sides must keep using this pair.
		EncodeUtil.encodeByteLen_Str(buffer, content);

        // Only type 31 adds the target fields. decodeBody tests the same value, so the two stay
        // aligned.
        if (MSG_TYPE_RESPONSE == type) {
            buffer.putInt(targetUserId);
            EncodeUtil.encodeByteLen_Str(buffer, targetNick);
        }
	}

	@Override
    protected void decodeBody(ByteBuffer src) throws Exception {
        super.decodeBody(src);
        // userLiveId and timeSinceBegin appear only in the incoming layout, ahead of the type
        // byte.
        this.userLiveId = src.getShort();
        // The mask keeps large values positive; for example, 0x8000, read as -32768, becomes
        // 32768.
        this.timeSinceBegin = src.getShort() & 0x0000FFFF;
        type = src.get();
        content = EncodeUtil.decodeByteLen_Str(src);
        if (MSG_TYPE_RESPONSE == type) {
            this.targetUserId = src.getInt();
            this.targetNick = EncodeUtil.decodeByteLen_Str(src);
        }
    }

    @Override
	public int getCommand() {
		return MsgConstant.EXT_TEXTMSG_CMD;
	}
}
