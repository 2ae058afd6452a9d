/*
 * Defines the one-byte command codes that encode writes first in each message, plus the default
 * timeout and resend limit. Every response code is the negation of its request code, so the two in
 * a pair differ only in sign. Zero belongs to the exception message and has no negative twin. The
 * two defaults are plain static ints, not final, so reassigning them changes what getTimeout and
 * getResendLimit return in every request class that reads them.
 */
package com.fenberen.live.message.base;

public class MsgConstant
{
	private MsgConstant()
	{

	}

	/**
	 * Codes 0x01 to 0x12 negate within byte range without overflow. START_LIVE_REQ_CMD 0x01 pairs
	 * with -1, and LIVE_STATE_REQ_CMD 0x12 pairs with -18, so every response code still fits the
	 * single command byte.
	 */
	public static final byte ECEPTION_MSG = 0x00;
	/** 开启直播间接口 */
	public static final byte START_LIVE_REQ_CMD = 0x01;
	/** 开启直播间结果 */
	public static final byte START_LIVE_RES_CMD = -START_LIVE_REQ_CMD;
	/** 音频包发送接口 */
	public static final byte AUDIO_PACKET_CMD = 0x02;
	/** 文字消息发送接口 */
	public static final byte TEXTMESSAGE_CMD = 0x03;
	/** 文字消息返回 */
	public static final byte TEXTMESSAGE_RES_CMD = -TEXTMESSAGE_CMD;
	/** 重置音频包序列号接口 */
	public static final byte PACKET_REQ_CMD = 0x04;
	/** 用户进入直播间广播协议 */
	public static final byte ATTEND_NOTICE = 0x05;
	/** 用户进入直播间广播协议回复 */
	public static final byte ATTEND_NOTICE_RES = -ATTEND_NOTICE;
	/** 用户离开直播间广播协议 */
	public static final byte LEAVE_NOTICE = 0x06;
	/** 用户离开直播间广播协议回复 */
	public static final byte LEAVE_NOTICE_RES = -LEAVE_NOTICE;
	/** 心跳包-请求 */
	public static final byte KEEP_ALIVE_CMD = 0x07;
	/** 心跳包-返回 */
	public static final byte KEEP_ALIVE_RES_CMD = -KEEP_ALIVE_CMD;
	/** 同步歌曲播放进度 */
	public static final byte SYNC_MUSIC_CMD = 0x08;
	/** 同步歌曲播放进度返回 */
	public static final byte SYNC_MUSIC_CMD_RES = -SYNC_MUSIC_CMD;
	/** 同步歌曲包间 */
	public static final byte ONDEMAND_CMD = 0x09;
	/** 同步歌曲包间返回 */
	public static final byte ONDEMAND_CMD_RES = -ONDEMAND_CMD;
	/** 礼物接口 */
	public static final byte GIFT_CMD = 0x0a;
	/** 礼物接口返回 */
	public static final byte GIFT_CMD_RES = -GIFT_CMD;
	/** 文字消息内涵广播 */
	public static final byte EXT_TEXTMSG_CMD = 0x0b;
	/** 文字消息内涵广播反馈 */
	public static final byte EXT_TEXTMSG_RES_CMD = -EXT_TEXTMSG_CMD;
	/** 礼物广播 */
	public static final byte GIFT_RESULT_NOTICE = 0x0c;
	/** 礼物广播反馈 */
	public static final byte GIFT_RESULT_NOTICE_RES = -GIFT_RESULT_NOTICE;
	/** 查询消息 */
	public static final byte QUERY_REQ_CMD = 0x0d;
	/** 查询消息返回 */
	public static final byte QUERY_RES_CMD = -QUERY_REQ_CMD;
	/** 开始摇一摇 */
	public static final byte START_ROCK_REQ_CMD = 0x0e;
	/** 开始摇一摇返回 */
	public static final byte START_ROCK_RES_CMD = -START_ROCK_REQ_CMD;
	/** 上报摇一摇 */
	public static final byte REPORT_ROCK_REQ_CMD = 0x0f;
	/** 上报摇一摇返回 */
	public static final byte REPORT_ROCK_RES_CMD = -REPORT_ROCK_REQ_CMD;
	/** 停止摇一摇 */
	public static final byte END_ROCK_REQ_CMD = 0x10;
	/** 停止摇一摇返回 */
	public static final byte END_ROCK_RES_CMD = -END_ROCK_REQ_CMD;
	/** 发送控制操作的网络请求 */
	public static final byte CONTROL_REQ_CMD = 0x11;
	/** 控制操作的网络请求返回 */
	public static final byte CONTROL_RES_CMD = -CONTROL_REQ_CMD;
	/** 获取直播间基本信息协议号 */
	public static final byte LIVE_STATE_REQ_CMD = 0x12;
	/** 获取直播间基本信息协议号返回 */
	public static final byte LIVE_STATE_RES_CMD = -LIVE_STATE_REQ_CMD;

	/** 默认请求超时 */
	public static int DEFAULT_REQ_TIMEOUT = 1500;
	/** 默认重发次数 */
	public static int DEFAULT_RESEND_LIMIT = 2;

}
