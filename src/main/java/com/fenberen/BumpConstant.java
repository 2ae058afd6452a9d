/*
 * Holds constants for the bump flow: state codes plus acceleration sampling and timing values.
 * State codes are grouped by phase in steps of ten, with a phase's in-progress state ending in 0,
 * its completed state in 1 and, where present, its failure state in 2; negative codes mark
 * exception and network failure.
 */
package com.fenberen;

/**
 * Bump常量
 */
public class BumpConstant {
	/**
	 * 启动后的默认状态
	 */
	public static final int STATE_ORIGIN = 0;
	/** 正在初始化 . */
	public static final int STATE_INITING = 10;
	/** 初始化完毕 . */
	public static final int STATE_INITED = 11;
	/** 正在登录 . */
	public static final int STATE_LOGINING = 20;
	/** 登录完毕 . */
	public static final int STATE_LOGINED = 21;
	/** 正在准备 . */
	public static final int STATE_PREPARING = 30;
	/** 准备完毕 . */
	public static final int STATE_PREPARED = 31;
	/** 准备失败 . */
	public static final int STATE_PREPARE_FAILED = 32;
	/** 等待Bump特性的到来 . */
	public static final int STATE_BUMP_DETECTING = 40;
	/** bump特性已经到达 . */
	public static final int STATE_BUMP_DETECTED = 41;
	/** 正在验证 . */
	public static final int STATE_BUMP_VARIFYING = 50;
	/** Bump 成功. */
	public static final int STATE_BUMP_VARIFY_SUCCESS = 51;
	/** Bump 失败. */
	public static final int STATE_BUMP_VARIFY_FAILED = 52;
	/** 发生异常 . */
	public static final int STATE_EXCEPTION = -1;
	/** 网络异常 . */
	public static final int STATE_NETWORK_FAILED = -2;

	/**
	 * 获取当前加速度，两次间隔的毫秒数
	 */
	public static final int INTEVAL_COMPUTE_ACE = 15; // 获取加速度的采样间隔时间
	/**
	 * The before and after values are separate constants that both hold 200.0f.
	 */
	public static final float ACE_BEFORE = 200.0f; // 复位之前加速度值
	public static final float ACE_AFTER = 200.0f; // 复位之后加速度值

	// 循环等待下一次bump的时间间隔
	public static final int TIMEOUT_NEXT_BUMP = 1500;
}
