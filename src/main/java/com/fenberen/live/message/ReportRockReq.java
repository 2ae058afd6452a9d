/*
 * Outgoing report of rock points. encodeBody writes the parent's body, a count byte, then for each
 * of the first count points its 16-bit value and its type byte. setPoints sets the points and the
 * count together, and only encodeBody is overridden.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;
import com.fenberen.live.model.RockPoint;

import java.nio.ByteBuffer;

/**
 * LIVE_REPORTROCK_REQ
 */
public class ReportRockReq extends NeedResRequest {
	private int count;

	private RockPoint[] points;

	/**
	 * count can be smaller than the array, and only the first count entries are used. The array
	 * must hold at least count entries.
	 */
	public void setPoints(RockPoint[] points, int count) {
		this.points = points;
		this.count = count;
	}
	
	public RockPoint[] getPoints() {
	    return points;
	}

	@Override
	public int getCommand() {
		return MsgConstant.REPORT_ROCK_REQ_CMD;
	}
	
	@Override
	protected void encodeBody(ByteBuffer buffer) {
		super.encodeBody(buffer);
		
		// Cast to one byte, so the count must stay within 0 to 255 to match the entries written.
		buffer.put((byte) count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				buffer.putShort(points[i].getValue());
				// Each point takes three bytes on the wire: the value first, then the type.
				buffer.put(points[i].getType());
			}
		}
		
	}
	
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append(super.toString());
	    if (count > 0) {
	        sb.append(", ").append(count).append(" points:\n");
	        for (int i = 0; i < count; i++) {
	            sb.append(points[i].getType()).append(", ");
	            sb.append(points[i].getValue()).append(", ");
	            // The time from start appears only in this text, not in the encoded body.
	            sb.append(points[i].getTimeFromStart()).append('\n');
	        }
	    }
	    return sb.toString();
	}
}
