package com.fenberen.util;

/**
 * 录音任务的线程类型。NewEditChannelDetailActivity 只声明了这个类型的字段，录音本身由
 * VoiceRecorder 和界面上的计时器完成。
 */
public class RecordVoiceTask extends Thread {
}
