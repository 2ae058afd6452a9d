package com.fenberen.model;

import java.io.Serializable;

/**
 * A message between users (chat, notice, gift, song ...).
 */
public class Message implements Serializable {

	private int messageId;//本地记录id
	private String msgId;//服务器消息id
	private int msgType;
	private int noticType;
	private int sender;
	private String senderNick;
	private String senderSex;
	private String senderHeadPortrait;
	private String senderSignature;
	private int receiver;
	private String receiverNick;
	private String title;
	private String content;
	private String sendTime;
	private String extended;//扩展内容
	private String creater;
	private String phoneNum;
	private int trackId;
	private int eggs;
	private int flowers;
	private int userScore;
	private int unReadNum;
	private boolean read;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setNoticType(int noticType) {
		this.noticType = noticType;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public String getSenderNick() {
		return senderNick;
	}

	public void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}

	public String getSenderSex() {
		return senderSex;
	}

	public void setSenderSex(String senderSex) {
		this.senderSex = senderSex;
	}

	public String getSenderHeadPortrait() {
		return senderHeadPortrait;
	}

	public void setSenderHeadPortrait(String senderHeadPortrait) {
		this.senderHeadPortrait = senderHeadPortrait;
	}

	public void setSenderSignature(String senderSignature) {
		this.senderSignature = senderSignature;
	}

	public int getReceiver() {
		return receiver;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public String getReceiverNick() {
		return receiverNick;
	}

	public void setReceiverNick(String receiverNick) {
		this.receiverNick = receiverNick;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getEggs() {
		return eggs;
	}

	public void setEggs(int eggs) {
		this.eggs = eggs;
	}

	public int getFlowers() {
		return flowers;
	}

	public void setFlowers(int flowers) {
		this.flowers = flowers;
	}

	public int getUserScore() {
		return userScore;
	}

	public void setUserScore(int userScore) {
		this.userScore = userScore;
	}

	public int getUnReadNum() {
		return unReadNum;
	}

	public void setUnReadNum(int unReadNum) {
		this.unReadNum = unReadNum;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
