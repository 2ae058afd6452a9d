/*
 * Message naming one or more packet ids, sent as a count byte followed by that many 16-bit ids.
 * encodeBody picks its source in priority order: packetList, then packetIds, then the single
 * packetId. decodeBody fills packetIds only when the count is above one, and packetId otherwise.
 * toString reports whichever field is set.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NoNeedResRequest;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * LIVE_PACKET_REQ
 */
public class PacketReq extends NoNeedResRequest {
	private short packetId;

	private short[] packetIds;
	
	private List<Short> packetList;

	public short getPacketId() {
		return packetId;
	}

	public void setPacketId(short packetId) {
		this.packetId = packetId;
	}

	public short[] getPacketIds() {
		return packetIds;
	}

	public void setPacketIds(short[] packetIds) {
		this.packetIds = packetIds;
	}

	public List<Short> getPacketList() {
		return packetList;
	}

	public void setPacketList(List<Short> packetList) {
		this.packetList = packetList;
	}

	@Override
	public int getCommand() {
		return MsgConstant.PACKET_REQ_CMD;
	}

	@Override
	protected void encodeBody(ByteBuffer buffer) {
		super.encodeBody(buffer);

		if (packetList != null) {
			int size = packetList.size();
			// The size goes into one byte, so the list must hold at most 255 ids for the count to
			// match what follows.
			buffer.put((byte) size);

			for (int i = 0; i < size; i++) {
				buffer.putShort(packetList.get(i));
			}
		} else if (packetIds != null) {
			// The same one-byte limit of 255 applies to the array length.
			buffer.put((byte) packetIds.length);

			for (int i = 0; i < packetIds.length; i++) {
				buffer.putShort(packetIds[i]);
			}
		} else {
			// With neither collection set, exactly one id is sent, together with a count of 1.
			buffer.put((byte) 1);
			buffer.putShort(packetId);
		}
	}

	@Override
	protected void decodeBody(ByteBuffer src) throws Exception {
		// The mask reads the count as 0 to 255 instead of a signed byte.
		int count = src.get() & 0xFF;

		// A count of 1 is stored in packetId, so a decoded single-id message looks like one built
		// with setPacketId.
		if (1 < count) {
			packetIds = new short[count];
			for (int i = 0; i < count; i++) {
				packetIds[i] = src.getShort();
			}
		} else {
			packetId = src.getShort();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", PR, count=");
		// packetIds is checked before packetList here, the reverse of encodeBody's order.
		if (packetIds != null) {
			int len = packetIds.length;
			sb.append(len).append(": ");
			if (len > 0) sb.append(packetIds[0]);
			for (int i = 1; i < len; i++) {
				sb.append(",").append(packetIds[i]);
			}
		} else if (packetList != null) {
			int len = packetList.size();
			sb.append(len).append(": ");
			if (len > 0) sb.append(packetList.get(0));
			for (int i = 1; i < len; i++) {
				sb.append(",").append(packetList.get(i));
			}
		} else {
			sb.append(1).append(": ").append(packetId);
		}
		return sb.toString();
	}
}
