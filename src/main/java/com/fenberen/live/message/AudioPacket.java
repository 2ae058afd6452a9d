/*
 * Incoming audio slice message, decoded only. decodeBody splits one 16-bit header into a packet
 * id, a music-sync flag and a slice count, then keeps every remaining byte as the audio data. The
 * SLICE_FLAG constants name an unsplit, first, middle and last slice.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NoNeedResRequest;

import java.nio.ByteBuffer;

/**
 * LIVE_AUDIO_REQ
 * 语音分片上报
 */
public class AudioPacket extends NoNeedResRequest {
    public static final short MAX_DATA_LEN = 506;
    
    // 未拆包
    public static final byte SLICE_FLAG_CLEAR = 0;
    
    // 第一个包
    public static final byte SLICE_FLAG_BEGIN = 1;
    
    // 中间的包
    public static final byte SLICE_FLAG_IN = 3;
    
    // 最后一个包
    public static final byte SLICE_FLAG_END = 2;

	/**
	 * Holds 11 bits from the header, so the range is 0 to 2047.
	 */
	private short packetId;
	
	private boolean toSyncMusic;
	
	/**
	 * Holds 4 bits from the header, so the range is 0 to 15.
	 */
	private byte sliceCount;
	
	private byte[] data;
	
	private long timestamp;
	
	public byte getSliceCount() {
		return sliceCount;
	}
	
	public boolean isToSyncMusic() {
		return toSyncMusic;
	}
	
	public void setToSyncMusic(boolean toSyncMusic) {
		this.toSyncMusic = toSyncMusic;
	}
	
	public short getPacketId() {
		return packetId;
	}
	
	public void setPacketId(short packetId) {
		this.packetId = packetId;
	}
	
	/**
	 * Takes no argument and stamps the current wall-clock time in milliseconds.
	 */
	public void setTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public int getCommand() {
		return MsgConstant.AUDIO_PACKET_CMD;
	}
	
	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		// low 11 bits: packet id, bit 11: sync music flag, high 4 bits: slice count
		short makerPacket = src.getShort();
		// Example: a header of 0x3805 gives packet id 5, the sync flag set (bit 0x0800), and slice
		// count 3. The sign extension of the short on the shift is removed by the 0x0f mask.
		this.packetId = (short) (makerPacket & 0x07ff);
		this.toSyncMusic = (makerPacket & 0x0800) != 0;
		this.sliceCount = (byte) ((makerPacket >> 12) & 0x0f); 
		// The audio data takes everything left in the buffer, so it must be the last part of the
		// body.
		this.data = new byte[src.remaining()];
		src.get(data);
	}
	
	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append(super.toString());
	    sb.append(", AP, pId=").append(packetId);
	    sb.append(",dataL=").append(data.length);
	    return sb.toString();
	}
}
