/*
 * Reply to a rock report, decoded after the parent's body. The order is: a packed flags byte, an
 * unsigned score, three ranking live ids, an unsigned score order, a count-prefixed list of nicks,
 * a count-prefixed list of gift box ids, and an unsigned audience count. As in EndRockReq, the
 * rank setters reject ids already used by a higher rank, but decodeBody assigns the fields
 * directly.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.BaseResponse;
import com.fenberen.live.message.base.EncodeUtil;
import com.fenberen.live.message.base.MsgConstant;

import java.nio.ByteBuffer;

/**
 * LIVE_REPORTROCK_RES
 */
public class ReportRockRes extends BaseResponse {
	private int audienceCount;

	private int scoreOrder;

	private short[] giftBoxes;

	public int getAudienceCount() {
		return audienceCount;
	}

	public void setAudienceCount(int audienceCount) {
		this.audienceCount = audienceCount;
	}

	public int getScoreOrder() {
		return scoreOrder;
	}

	public void setScoreOrder(int scoreOrder) {
		this.scoreOrder = scoreOrder;
	}

	public short[] getGiftBoxes() {
		return giftBoxes;
	}

	public void setGiftBoxes(short[] giftBoxes) {
		this.giftBoxes = giftBoxes;
	}
	
	/**
	 * Stays null when the decoded nick count is not positive.
	 */
	private String[] nicks;
	
	public byte getDjRockStat() {
        return djRockStat;
    }

	private byte level;

	private byte djRockStat;

	private byte resultType;

	private int score;

	private short no1LiveId;

	private short no2LiveId;

	private short no3LiveId;

	public byte getResultType() {
        return resultType;
    }

    public String[] getNicks() {
        return nicks;
    }

    public void setNicks(String[] nicks) {
        this.nicks = nicks;
    }

    public byte getLevel() {
        return level;
    }


    public void setLevel(byte level) {
        this.level = level;
    }


    public void setDjRockStat(byte djRockStat) {
        this.djRockStat = djRockStat;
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
        // Depends on no1LiveId being set first. A duplicate of the first rank is stored as 0; for
        // example, with no1 at 7, passing 7 stores 0.
        if (this.no1LiveId != no2LiveId)
            this.no2LiveId = no2LiveId;
        else
            this.no2LiveId = 0;
    }

    public short getNo3LiveId() {
        return no3LiveId;
    }

    public void setNo3LiveId(short no3LiveId) {
        // Checks both higher ranks, so the call order is no1, then no2, then no3.
        if ((this.no1LiveId != no3LiveId) && (this.no2LiveId != no3LiveId))
            this.no3LiveId = no3LiveId;
        else
            this.no3LiveId = 0;
    }
	@Override
	public int getCommand() {
		return MsgConstant.REPORT_ROCK_RES_CMD;
	}

	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		super.decodeBody(src);
		
        // bits 0-2: level, bits 3-4: dj rock state, bits 5-7: result type
        int makerByte = 0x000000FF & src.get();
        
        // Example: a flags byte of 0xAB gives level 3 (bits 0 to 2), dj rock state 1 (bits 3 to 4)
        // and result type 5 (bits 5 to 7).
        level = (byte)(makerByte & 0x07);
        djRockStat = (byte) ((makerByte >> 3) & 0x03);
        // makerByte was masked to 0 to 255, so the shift alone leaves 0 to 7 and needs no further
        // mask.
        resultType = (byte) (makerByte >> 5);
        score = (0x0000FFFF & src.getShort());
        no1LiveId = src.getShort();
        no2LiveId = src.getShort();
        no3LiveId = src.getShort();
        scoreOrder = (0x0000FFFF & src.getShort());
        // get() returns a signed byte, so only counts 1 to 127 fill the array. Zero or a negative
        // value skips the loop and leaves nicks null.
        int countt = src.get();
        if (countt > 0) {
            nicks = new String[countt];
            for (int i = 0; i < countt; i++) {
                nicks[i] = EncodeUtil.decodeByteLen_Str(src);
            }
        }
        // The variable is reused for the gift box count under the same signed rule. giftBoxes
        // stays null when that count is not positive.
        countt = src.get();

        if (countt > 0) {
            giftBoxes = new short[countt];

            for (int i = 0; i < countt; i++) {
                giftBoxes[i] = src.getShort();
            }
        }
		// The last field, read as unsigned 16-bit like the score and the score order.
		this.audienceCount = (0x0000FFFF & src.getShort());
	}
}
