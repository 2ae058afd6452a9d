package com.fenberen.util;

import android.hardware.SensorEvent;

import com.fenberen.BumpConstant;

/**
 * 从加速度传感器的读数中识别“碰一碰”。
 * 每隔 BumpConstant.INTEVAL_COMPUTE_ACE 毫秒取一次读数，计算两次读数之间加速度的变化量
 * dx*dx + dy*dy + dz*dz（单位 (m/s²)²）。处于复位状态时，变化量超过 ACE_BEFORE 即为一次碰撞；
 * 碰撞之后变化量回落到 ACE_AFTER 以下才复位，所以一次碰撞只报告一次。
 */
public class BumpDetector {

	private static final long INTERVAL_NANOS = BumpConstant.INTEVAL_COMPUTE_ACE * 1000000L;

	private boolean hasLast = false;
	private long lastTime;
	private float lastX, lastY, lastZ;
	/** 复位状态：等待下一次碰撞 */
	private boolean isReset = true;

	public boolean isBumpAction(SensorEvent e) {
		if (hasLast && e.timestamp - lastTime < INTERVAL_NANOS) {
			return false;
		}
		float x = e.values[0];
		float y = e.values[1];
		float z = e.values[2];
		boolean isBump = false;
		if (hasLast) {
			float dx = x - lastX;
			float dy = y - lastY;
			float dz = z - lastZ;
			float ace = dx * dx + dy * dy + dz * dz;
			if (isReset) {
				if (ace > BumpConstant.ACE_BEFORE) {
					isBump = true;
					isReset = false;
				}
			} else if (ace < BumpConstant.ACE_AFTER) {
				isReset = true;
			}
		}
		hasLast = true;
		lastTime = e.timestamp;
		lastX = x;
		lastY = y;
		lastZ = z;
		return isBump;
	}
}
