package com.fenberen.component;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.fenberen.iMusicConstant;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice note from the microphone into a file under the app's Voice folder and plays it
 * back. The states (state()) are 0 idle without a sample, 1 recording, 2 playing, 3 recorded, 4
 * played to the end or stopped, 5 playback paused; each change is reported to the listener's
 * onStateChanged. Errors go to onError: 1 the storage can't be written, 2 the recorder or player
 * failed, 3 recording was refused during a phone call, 4 any other failure.
 */
public class VoiceRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	public static final int RECORD_STOPPED_STATE = 3;
	public static final int PLAY_STOPPED_STATE = 4;
	public static final int PLAY_PAUSED_STATE = 5;

	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	public static final int IN_CALL_RECORD_ERROR = 3;
	public static final int UNKNOWN_ERROR = 4;

	private static final String SAMPLE_PREFIX = "recording";

	public interface OnStateChangedListener {
		public void onStateChanged(int state);

		public void onError(int error);
	}

	private OnStateChangedListener mOnStateChangedListener = null;

	private int mState = IDLE_STATE;
	/** When recording started, in milliseconds. */
	private long mSampleStart = 0;
	/** Length of the recorded sample in seconds. */
	private int mSampleLength = 0;
	private File mSampleFile = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	public VoiceRecorder() {
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	public int state() {
		return mState;
	}

	/**
	 * Seconds recorded so far while recording, otherwise 0.
	 */
	public long progress() {
		if (mState == RECORDING_STATE) {
			return (System.currentTimeMillis() - mSampleStart) / 1000;
		}
		return 0;
	}

	/**
	 * Playback position in seconds while playing or paused, otherwise 0.
	 */
	public long getCurrentTime() {
		if (mPlayer != null && (mState == PLAYING_STATE || mState == PLAY_PAUSED_STATE)) {
			return mPlayer.getCurrentPosition() / 1000;
		}
		return 0;
	}

	/**
	 * Loudest input since the last call while recording (0 to 32767), otherwise 0.
	 */
	public int getMaxAmplitude() {
		if (mState != RECORDING_STATE) {
			return 0;
		}
		return mRecorder.getMaxAmplitude();
	}

	public int sampleLength() {
		return mSampleLength;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	/**
	 * Stops what is running, deletes the sample and goes back to idle.
	 */
	public void delete() {
		stop();
		if (mSampleFile != null) {
			mSampleFile.delete();
		}
		mSampleFile = null;
		mSampleLength = 0;
		setState(IDLE_STATE);
	}

	/**
	 * Records into the sample file (a new one with the given extension if there is none), with
	 * outputfileformat a MediaRecorder.OutputFormat: AMR_NB is encoded as AMR, the others as AAC.
	 * context tells whether a refusal came from a phone call.
	 */
	public void startRecording(int outputfileformat, String extension, Context context) {
		stop();

		if (mSampleFile == null) {
			File sampleDir = new File(iMusicConstant.BASE_PATH + "Voice/");
			sampleDir.mkdirs();
			try {
				mSampleFile = File.createTempFile(SAMPLE_PREFIX, extension, sampleDir);
			} catch (IOException e) {
				setError(SDCARD_ACCESS_ERROR);
				return;
			}
		}

		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputfileformat);
			if (outputfileformat == MediaRecorder.OutputFormat.AMR_NB) {
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			} else {
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
		} catch (RuntimeException e) {
			releaseRecorder();
			setError(UNKNOWN_ERROR);
			return;
		}

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			releaseRecorder();
			setError(INTERNAL_ERROR);
			return;
		}

		try {
			mRecorder.start();
		} catch (RuntimeException e) {
			AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);
			releaseRecorder();
			setError(isInCall ? IN_CALL_RECORD_ERROR : INTERNAL_ERROR);
			return;
		}
		mSampleStart = System.currentTimeMillis();
		setState(RECORDING_STATE);
	}

	/**
	 * Ends the recording and keeps its length in whole seconds.
	 */
	public void stopRecording() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped right after starting: nothing usable was recorded.
		} finally {
			releaseRecorder();
		}
		mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
		setState(RECORD_STOPPED_STATE);
	}

	/**
	 * Plays the file at path from its start.
	 */
	public void startPlayback(String path) {
		stop();

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		}
		setState(PLAYING_STATE);
	}

	public void pausePlayback() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.pause();
		setState(PLAY_PAUSED_STATE);
	}

	public void startPlayFromPause() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.start();
		setState(PLAYING_STATE);
	}

	public void stopPlayback() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		setState(PLAY_STOPPED_STATE);
	}

	public void stop() {
		stopRecording();
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// A player in the error state can't be stopped, only released.
		mPlayer.release();
		mPlayer = null;
		setState(PLAY_STOPPED_STATE);
		setError(SDCARD_ACCESS_ERROR);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	private void releaseRecorder() {
		mRecorder.release();
		mRecorder = null;
	}

	private void setState(int state) {
		if (state == mState) {
			return;
		}
		mState = state;
		signalStateChanged(mState);
	}

	private void signalStateChanged(int state) {
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onStateChanged(state);
		}
	}

	private void setError(int error) {
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onError(error);
		}
	}
}
