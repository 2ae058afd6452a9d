package com.fenberen.live.model;

/**
 * A statement of the live room and the user who made it.
 */
public class CommentUser {

	private LiveUser user;
	private String comment;
	private short msgType;

	public LiveUser getUser() {
		return user;
	}

	public void setUser(LiveUser user) {
		this.user = user;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public short getMsgType() {
		return msgType;
	}

	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}
}
