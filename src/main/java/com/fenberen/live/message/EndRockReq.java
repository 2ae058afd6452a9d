/*
 * End-of-rock result message. Only decodeBody is overridden here. After the parent's body it reads
 * a fixed sequence: a result type, an unsigned 16-bit score, three ranked entries of live id,
 * flower byte and experience short, and finally the DJ's flower and experience. The setters for
 * the second and third ids reject an id already used by a higher rank.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_ENDROCK_REQ
 */
public class EndRockReq extends NeedResRequest {

	private byte resultType;
	
	/**
	 * An int, so the unsigned 16-bit score of 0 to 65535 read by decodeBody fits without turning
	 * negative.
	 */
	private int score;
	
	private short no1LiveId;
	
	private byte flower1;
	
	private short experience1;
	
	private short no2LiveId;
	
	private byte flower2;
	
	private short experience2;
	
	private short no3LiveId;
	
	private byte flower3;
	
	private short experience3;
	
	private byte djFlower;
	
	private short djExperience;
	
	@Override
	public int getResendLimit() {
		// Overrides the parent's resend limit with five for this message.
		return 5;
	}

	public byte getFlower1() {
        return flower1;
    }

    public void setFlower1(byte flower1) {
        this.flower1 = flower1;
    }

    public short getExperience1() {
        return experience1;
    }

    public void setExperience1(short experience1) {
        this.experience1 = experience1;
    }

    public byte getFlower2() {
        return flower2;
    }

    public void setFlower2(byte flower2) {
        this.flower2 = flower2;
    }

    public short getExperience2() {
        return experience2;
    }

    public void setExperience2(short experience2) {
        this.experience2 = experience2;
    }

    public byte getFlower3() {
        return flower3;
    }

    public void setFlower3(byte flower3) {
        this.flower3 = flower3;
    }

    public short getExperience3() {
        return experience3;
    }

    public void setExperience3(short experience3) {
        this.experience3 = experience3;
    }

    public byte getDjFlower() {
        return djFlower;
    }

    public void setDjFlower(byte djFlower) {
        this.djFlower = djFlower;
    }

    public short getDjExperience() {
        return djExperience;
    }

    public void setDjExperience(short djExperience) {
        this.djExperience = djExperience;
    }

    public byte getResultType() {
        return resultType;
    }

    public void setResultType(byte resultType) {
        this.resultType = resultType;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public short getNo1LiveId() {
        return no1LiveId;
    }

    public void setNo1LiveId(short no1LiveId) {
        this.no1LiveId = no1LiveId;
    }

    public short getNo2LiveId() {
        return no2LiveId;
    }

    public void setNo2LiveId(short no2LiveId) {
        // Depends on no1LiveId being set first. Example: with no1LiveId 7, setNo2LiveId(7) stores
        // 0 and setNo2LiveId(9) stores 9.
        if (this.no1LiveId != no2LiveId)
            this.no2LiveId = no2LiveId;
        else
            this.no2LiveId = 0;
    }

    public short getNo3LiveId() {
        return no3LiveId;
    }

    public void setNo3LiveId(short no3LiveId) {
        // Compares against both higher ranks, so the call order is no1, then no2, then no3.
        // Example: with no1 7 and no2 9, passing 9 stores 0.
        if ((this.no1LiveId != no3LiveId) && (this.no2LiveId != no3LiveId))
            this.no3LiveId = no3LiveId;
        else
            this.no3LiveId = 0;
    }
	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		super.decodeBody(src);
		// Fields are assigned directly here, not through the setters, so ids repeated across ranks
		// in the wire data are kept as received.
		this.resultType = src.get();
        // The mask turns the signed short into 0 to 65535; for example, 0xFFFF, read as -1,
        // becomes 65535.
        this.score = src.getShort() & 0x0000FFFF;
        this.no1LiveId = src.getShort();
        this.flower1 = src.get();
        this.experience1 = src.getShort();
        this.no2LiveId = src.getShort();
        this.flower2 = src.get();
        this.experience2 = src.getShort();
        this.no3LiveId = src.getShort();
        this.flower3 = src.get();
        this.experience3 = src.getShort();
        this.djFlower = src.get();
        this.djExperience = src.getShort();
	}
	
	@Override
	public int getCommand() {
		return MsgConstant.END_ROCK_REQ_CMD;
	}
}
