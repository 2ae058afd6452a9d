/*
 * Drives audio playback of a radio's playlist on Android's MediaPlayer, keeping one current
 * player, the chosen radio with its playlist, and a Handler that reports progress every second.
 * play() plays the selected track's local file through a player prepared synchronously.
 * playWoDownload() and seekTo() stream from the track's playable location through a player
 * prepared asynchronously, which starts and seeks once it is ready. next(), nextInArray(), prev()
 * and skipTo() move the playlist selection and then call play(), and stop() and cleanUp() release
 * the current player. Completion and error callbacks report feedback, repeat, advance or abort; a
 * local track that ends early while still downloading is resumed by flush(), which swaps in a
 * rebuilt player at the saved position.
 */
package com.fenberen.mediaplayer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;

import com.fenberen.iMusicApplication;
import com.fenberen.model.Feedback;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlayerEngineImpl implements IPlayerEngine {
	/**
	 * Must be set through setListener before play(), playWoDownload(), next(), nextInArray() or
	 * prev() run, because they call it without a null check; the resulting exception is caught and
	 * logged and nothing plays. The progress task, pause(), stop() and the callbacks do check for
	 * null.
	 */
	private IPlayerEngineListener mPlayerEngineListener;
	/**
	 * Receives only buffering percentages, in addition to the main listener.
	 */
	private OnStateChangedListener mOnStateChangedListener = null;
	
	/**
	 * The one active player, or null when none is built; build() results replace it, flush() swaps
	 * it, and cleanUp() releases it and sets it to null.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;
	private RadioInfo mRadioInfo = null;
	/**
	 * Null when openRadio() was given no radio or a radio whose list is null or empty; most
	 * methods then fail inside their try blocks or skip playback.
	 */
	private PlayList mPlaylist = null;

	/**
	 * Bound to the Looper of the thread that constructs the engine, so posted runnables and the
	 * progress task run on that thread.
	 */
	private Handler mHandler;
	
	/**
	 * Start of the current window for counting error code -1; it is set only when a new window
	 * opens.
	 */
	private long mLastFailTime; 
    private long mTimesFailed; 
	/**
	 * With a limit of 2, a third -1 error inside one window stops playback.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
    /**
     * Length of the error-counting window, in milliseconds.
     */
    private static final long FAIL_TIME_FRAME = 1000;

	/**
	 * Reschedules itself every second for as long as a listener is set, and skips the report while
	 * there is no player; once the listener becomes null, the chain ends.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mPlayerEngineListener != null) {
				if (mCurrentMediaPlayer != null) {
					try {
						// getCurrentPosition can throw while the player is in an unsuitable state,
						// so a failed read only skips that tick.
						mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer
								.getCurrentPosition());
					} catch (Exception e) {
					}
				}
				// Report progress once per second
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public PlayerEngineImpl() {
		// The no-argument Handler needs the constructing thread to have a Looper.
		mHandler = new Handler();
	}
	

	public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
	    this.mOnStateChangedListener = onStateChangedListener;
	}
	
	public void logPlayer() {
		LogUtil.d(getClass().getName(),
				"mCurrentMediaPlayer:"
						+ mCurrentMediaPlayer);
	}

	
	public RadioInfo getRadioInfo() {
		return mRadioInfo;
	}
	
	/**
	 * Replaces only the radio, leaving the playlist and the recorded previous-track values alone,
	 * unlike openRadio().
	 */
	public void setRadioInfo(RadioInfo radioInfo) {
	    this.mRadioInfo = radioInfo;
	}

	public PlayList getPlayList() {
		return mPlaylist;
	}

	public int getDuration() {
		// Returns 0 when there is no player; any exception from the player itself is not caught
		// here.
		if (mCurrentMediaPlayer == null)
			return 0;
		return mCurrentMediaPlayer.getDuration();
	}

	/**
	 * Any exception from the player gives 0, as does the absence of a player.
	 */
	public int getCurrentPosition() {
		try {
			if (mCurrentMediaPlayer != null) {
				return mCurrentMediaPlayer.getCurrentPosition();
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public boolean isPlaying() {
		try {
			// Reports true only while the player's own item is marked prepared; any exception
			// gives false.
			if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistItem.isPrepared()) {
				return mCurrentMediaPlayer.isPlaying();
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Previous track, position and radio: sent once with the next start feedback, then reset to 0.
	 */
	private  int prevTrackId = 0;
    private  int prevPosition = 0;
    private  int prevRadioId = 0;

    /**
     * Records the caller's previous values, advances the selection like next() but only
     * sequentially, asks for more tracks near the end of the list, and plays.
     */
    public void nextInArray(int prevTrackId, int prevPosition, int prevRadioId) {
        try {
            this.prevTrackId = prevTrackId;
            this.prevPosition = prevPosition;
            this.prevRadioId = prevRadioId;

            // Stops only a player that is playing; play() still rebuilds later, because the
            // selected item changes.
            if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying())
                stop();

            // A null track, or one not downloaded and with an empty playable location, makes
            // selectNextDetail() move past it first.
            PlayListItem track = mPlaylist.getSelectedTrack();
            if (track == null
                    || !track.isDownloaded() && track.getPlayableLocation().length() == 0) {
                LogUtil.d("NextTime","Error:"+System.currentTimeMillis());
                mPlaylist.selectNextDetail();
            }

            // Resets the resume counter of the track being left, so the early-completion retries
            // in the local build start from 0 if it is chosen again.
            mPlaylist.getSelectedTrack().setCompleteTimes(0);

            mPlaylist.selectNext();

            // Only one extra step is taken, so two untitled slots in a row leave an untitled track
            // selected.
            if (mPlaylist.getSelectedTrack() == null
                    || mPlaylist.getSelectedTrack().getTitle() == null
                    || mPlaylist.getSelectedTrack().getTitle().length() == 0)
                mPlaylist.selectNext();

            mPlayerEngineListener.onNext(mPlaylist.getSelectedTrack());

            // Refreshes when fewer than 3 slots remain from the selected index; with size 10 and
            // index 8, 10 - 8 = 2, so a refresh is asked for.
            if (mPlaylist.getSize() - mPlaylist.getSelectedIndex() < 3) {
                iMusicApplication.getInstance().refreshPlaylist();
            }

            play();
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
        }
    }

	/**
	 * Skip to next track
	 */
	public void next() {
		try {
			stop();
			PlayListItem track = mPlaylist.getSelectedTrack();

			if (track == null
					|| !track.isDownloaded()
						&& track.getPlayableLocation().length() == 0) {
			    LogUtil.d("NextTime","Error:"+System.currentTimeMillis());
				mPlaylist.selectNextDetail();
			}

			mPlaylist.getSelectedTrack().setCompleteTimes(0);

			// The play mode is read from the radio of the engine interface the application
			// returns, not from this engine's field.
			if (iMusicApplication.getInstance().getPlayerEngineInterface()
					.getRadioInfo().getPlaymode() == 2) {
				// Any index from 0 to size - 1, each as likely. If the chosen slot has no usable
				// title, one selectNext() follows.
				long lIndex = (long) (Math.random() * mPlaylist.getSize());
				mPlaylist.select((int) lIndex);
				if (mPlaylist.getSelectedTrack() == null
						|| mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0)
					mPlaylist.selectNext();
			} else {
				// Sequential order, with one extra step past an untitled slot.
				mPlaylist.selectNext();
				if (mPlaylist.getSelectedTrack() == null
						|| mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0)
					mPlaylist.selectNext();
			}

			mPlayerEngineListener.onNext(mPlaylist.getSelectedTrack());
			play();

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Records the outgoing radio's selected track, radio id and position, or zeros when any of
	 * them is missing, and then switches the radio and playlist.
	 */
	public void openRadio(RadioInfo radio) {
		try {
            if (mRadioInfo != null) {
                if (mRadioInfo.getPlayList() != null && mRadioInfo.getPlayList().getSize() > 0) {
                    if (mRadioInfo.getPlayList().getSelectedTrack() != null) {
                        prevTrackId = mRadioInfo.getPlayList().getSelectedTrack().getTrackId();
                        prevRadioId = mRadioInfo.getRadioId();
                        // The position comes from the current player, and is 0 when there is none.
                        prevPosition = getCurrentPosition();
                    } else {
                        prevTrackId = 0;
                        prevRadioId = 0;
                        prevPosition = 0;
                    }
                } else {
                    prevTrackId = 0;
                    prevRadioId = 0;
                    prevPosition = 0;
                }
            } else {
                prevTrackId = 0;
                prevRadioId = 0;
                prevPosition = 0;
            }

			// The radio is stored even when it is null; only the playlist is cleared in that case.
			mRadioInfo = radio;
			if (mRadioInfo != null && radio.getPlayList() != null
					&& !radio.getPlayList().isEmpty())
				mPlaylist = radio.getPlayList();
			else
				mPlaylist = null;

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Pause current track
	 */
	public void pause() {
		try {
			if (mCurrentMediaPlayer != null) {
				iMusicApplication.getInstance().pauseWidget();
				mCurrentMediaPlayer.pause();
				if (mPlayerEngineListener != null) {
					mPlayerEngineListener.onTrackPause();
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Streams the selected track from its playable location and starts it at the given position
	 * once prepared. The same gate as play() applies: the listener must accept the start, the
	 * application's concrete engine must be this one, and there must be a playlist.
	 */
	public void playWoDownload(int position) {
		try {

			iMusicApplication.getInstance().setUserPaused(false);
			if (mPlayerEngineListener.onTrackStart()
					&& iMusicApplication.getInstance()
							.getConcretePlayerEngine() == this
					&& mPlaylist != null) {

				// For radio type -101 a missing file is not played; the broadcast and the skip are
				// posted, so they run on the Handler thread after this method returns.
				if(mRadioInfo.getType() == -101){
				    if(!mPlaylist.getSelectedTrack().isFileExists()){
		                mHandler.post(new Runnable() {
		                    public void run() {
		                    try {

		                            iMusicApplication.getInstance().sendBroadcast(new Intent("playctrl_filenotexists"));
		                            next();
		                        } catch (Exception e) {
		                        }
		                    }
		                });

		                return;    
				    }
				}
				

				try {

                    // Start report: the recorded previous track, radio and position travel with
                    // it, and are cleared afterwards so that only the first report after a switch
                    // carries them.
                    Feedback feedback = new Feedback();
                    feedback.setAction(4);
                    feedback.setPlayedTime(0);
                    feedback.setRadioId(mRadioInfo.getRadioId());
                    feedback.setTrackId(mRadioInfo.getPlayList()
                                        .getSelectedTrack().getTrackId());
                    feedback.setPreTrackId(prevTrackId);
                    feedback.setPreRadioId(prevRadioId);
                    feedback.setPrePlayedTime(prevPosition);
                    feedback.setUserId(iMusicApplication.getInstance().getUserId());
                    feedback.setCellID(String.valueOf(iMusicApplication.getInstance().getCellId()));

                    feedback.setCreator(mRadioInfo.getPlayList()
                                        .getSelectedTrack().getCreator());
                    feedback.setImageUrl(mRadioInfo.getPlayList()
                    		.getSelectedTrack().getSmallImageUrl());
                    feedback.setIMSI(iMusicApplication.getInstance().getImsi());
                    feedback.setTitle(mRadioInfo.getPlayList()
                    		.getSelectedTrack().getTitle());
                    iMusicApplication.getInstance().reportUserAction(feedback);

                    prevTrackId = 0;
                    prevRadioId = 0;
                    prevPosition = 0;
                } catch (Exception e) {
                    LogUtil.e(getClass().getName(),"",e);
                }


				try {
                    iMusicApplication.getInstance().showBuffProgressBar();
                    // A new player is built only when there is none or when it belongs to another
                    // item; if the existing player already holds the selected item, nothing is
                    // rebuilt or started.
                    if (mCurrentMediaPlayer == null
                            || (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistItem != mPlaylist
                                    .getSelectedTrack())) {
                        cleanUp();
                        // The position is kept on the player and applied by its prepared callback,
                        // after start.
                        mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack(),
                                position);
                        if (mCurrentMediaPlayer == null) {
                            LogUtil.i(
                                    getClass().getName(),
                                    "Player building error "
                                            + mPlaylist.getSelectedTrack()
                                                    .getTitle()
                                            + " "
                                            + mPlaylist.getSelectedTrack());
                            // On failure the skip goes through the application's engine interface.
                            iMusicApplication.getInstance()
                                    .getPlayerEngineInterface().next();
                        }
                    }
                    if(mCurrentMediaPlayer == null)
                    	return;
				} catch (Exception e) {
	                LogUtil.e(getClass().getName(),"",e);
	                iMusicApplication.getInstance().getPlayerEngineInterface().next();
				}
			}

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Throws inside the try when there is no player, which is only logged.
	 */
	public void seekTo(int position) {
		try {
			// Seeks in place when the position lies inside the current duration; with a duration
			// of 180000 and a position of 200000, it instead stops and rebuilds a streaming player
			// that starts at 200000.
			if(mCurrentMediaPlayer.getDuration()>position){
			    mCurrentMediaPlayer.seekTo(position);
			}else{
				stop();
				playWoDownload(position);
			}		
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

	}

	
	public void playVoice(){
		

	}
	/**
	 * Play current track
	 */
	public void play() {
		try {

			// Clears the user-paused flag, which flush() reads to decide whether the swapped
			// player starts.
			iMusicApplication.getInstance().setUserPaused(false);
			if (mPlayerEngineListener.onTrackStart()
					&& iMusicApplication.getInstance()
							.getConcretePlayerEngine() == this
					&& mPlaylist != null) {
				
				// Radio type -101 needs the file to exist; otherwise a broadcast is posted and the
				// track is skipped.
				if(mRadioInfo.getType() == -101){
	                if(!mPlaylist.getSelectedTrack().isFileExists()){
	                    mHandler.post(new Runnable() {
	                        public void run() {
	                        	try {
		                            iMusicApplication.getInstance().sendBroadcast(new Intent("playctrl_filenotexists"));
	                                next();
	                			} catch (Exception e) {
	                			}
	                        }
	                    });

	                    return;    
	                }
	            }

				// A failed download is skipped through a posted call, so the skip runs after this
				// method returns.
				if (mPlaylist.getSelectedTrack().isDownloadFailed()) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								iMusicApplication.getInstance()
										.getPlayerEngineInterface().next();
							} catch (Exception e) {
							}
						}
					});

					return;

				} else {

					// A track not yet prepared only shows the buffering bar and returns without
					// building a player.
					if (!mPlaylist.getSelectedTrack().isPrepared()) {
						iMusicApplication.getInstance()
								.showBuffProgressBar();
						return;
					}
					
					// A track neither downloaded nor paused is left as it is; one that is paused
					// is queued again with priority value 2.
					if (!mPlaylist.getSelectedTrack().isDownloaded()
							&& mPlaylist.getSelectedTrack().isPaused())
						iMusicApplication
								.getInstance()
								.getDownloadInterface()
								.addToDownloadQueue(
										(short) 2,
										mPlaylist.getSelectedTrack());

					if (mPlaylist.getSelectedTrack().isPrepared()
							|| mPlaylist.getSelectedTrack().isPaused()) {

						// Plays locally when the file exists, or when the network status is 0;
						// otherwise the track is reset and queued again.
						if (mPlaylist.getSelectedTrack().isFileExists()
								|| iMusicApplication.getInstance()
										.getNetworkStatus() == 0) {

							try {

								try {
									Feedback feedback = new Feedback();
									feedback.setAction(4);
									feedback.setPlayedTime(0);
									feedback.setRadioId(mRadioInfo.getRadioId());
									feedback.setTrackId(mRadioInfo.getPlayList()
											.getSelectedTrack().getTrackId());
									feedback.setPreTrackId(prevTrackId);
									feedback.setPreRadioId(prevRadioId);
									feedback.setPrePlayedTime(prevPosition);
									feedback.setUserId(iMusicApplication
											.getInstance().getUserId());
									feedback.setCellID(String
											.valueOf(iMusicApplication
													.getInstance().getCellId()));

									feedback.setCreator(mRadioInfo.getPlayList()
											.getSelectedTrack().getCreator());
									feedback.setImageUrl(mRadioInfo.getPlayList()
											.getSelectedTrack().getSmallImageUrl());
									feedback.setIMSI(iMusicApplication
											.getInstance().getImsi());
									feedback.setTitle(mRadioInfo.getPlayList()
											.getSelectedTrack().getTitle());
									iMusicApplication.getInstance()
											.reportUserAction(feedback);

									prevTrackId = 0;
									prevRadioId = 0;
									prevPosition = 0;
								} catch (Exception e) {
									LogUtil.e(getClass().getName(), "", e);
								}

								// Builds a local-file player when there is none; build() prepares
								// it synchronously, so it can start below right away.
								if (mCurrentMediaPlayer == null) {
									mCurrentMediaPlayer = build(mPlaylist
											.getSelectedTrack());
									if (mCurrentMediaPlayer == null) {
										LogUtil.i(
												getClass().getName(),
												"Player building error "
														+ mPlaylist
																.getSelectedTrack()
																.getTitle()
														+ " "
														+ mPlaylist
																.getSelectedTrack());
										iMusicApplication
												.getInstance()
												.getPlayerEngineInterface()
												.next();
									}
								}
								// A player left over from another item is released and replaced.
								if (mCurrentMediaPlayer != null
										&& mCurrentMediaPlayer.playlistItem != mPlaylist
												.getSelectedTrack()) {
									cleanUp();
									mCurrentMediaPlayer = build(mPlaylist
											.getSelectedTrack());
									if (mCurrentMediaPlayer == null) {
										LogUtil.i(
												getClass().getName(),
												"Player building error "
														+ mPlaylist
																.getSelectedTrack()
																.getTitle()
														+ " "
														+ mPlaylist
																.getSelectedTrack());
										iMusicApplication
												.getInstance()
												.getPlayerEngineInterface()
												.next();
									}
								}
								
					            if(mCurrentMediaPlayer == null)
					            	return;

					            // A player already playing is left alone, so a repeated play()
					            // does not restart it.
					            if(!mCurrentMediaPlayer.isPlaying()) {
						           	LogUtil.i(getClass().getName(), "Player [playing] "
	                                    + mPlaylist.getSelectedTrack().getTitle() + " "
	                                    + mCurrentMediaPlayer + " " + mPlaylist.getSelectedTrack());
	                                // Removes any pending progress task first, so only one chain
	                                // of once-per-second reports runs.
	                                mHandler.removeCallbacks(mUpdateTimeTask);
	
	                                mHandler.postDelayed(mUpdateTimeTask, 200);
	                                mCurrentMediaPlayer.start();
	                                // Stores the duration of the local player; for a partly
	                                // downloaded file this reflects the bytes present when the
	                                // player was built.
	                                mPlaylist.getSelectedTrack().setDuration(mCurrentMediaPlayer.getDuration());
	                                iMusicApplication.getInstance().hideBuffProgressBar();
					            }
							} catch (Exception e) {
				                LogUtil.e(getClass().getName(),"",e);
				                iMusicApplication.getInstance().getPlayerEngineInterface().next();
							} finally {
								// Runs on every exit from the try, including the early return when
								// no player could be built.
								iMusicApplication.getInstance()
										.change2PauseBtn();
							}
						} else {
							// Local file is missing and a network is available: download again
							mPlaylist.getSelectedTrack().setDownloaded(false);
							mPlaylist.getSelectedTrack().setPrepared(false);
							mPlaylist.getSelectedTrack().setPaused(false);
							iMusicApplication
									.getInstance()
									.getDownloadInterface()
									.addToDownloadQueue(
											(short) 0,
											mPlaylist.getSelectedTrack());
							iMusicApplication.getInstance()
									.showBuffProgressBar();
						}
					} else {
						mPlaylist.getSelectedTrack().setDownloaded(false);
						mPlaylist.getSelectedTrack().setPrepared(false);
						mPlaylist.getSelectedTrack().setPaused(false);
						iMusicApplication
								.getInstance()
								.getDownloadInterface()
								.addToDownloadQueue(
										(short) 0,
										mPlaylist.getSelectedTrack());
						iMusicApplication.getInstance()
								.showBuffProgressBar();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Replaces a playing player, or one that just completed, with a fresh local-file player for
	 * the selected item, which reopens the file at its current length, then continues at the same
	 * position.
	 */
	public void flush(boolean onComplete) {
		try {
			if (mCurrentMediaPlayer != null && (mCurrentMediaPlayer.isPlaying() || onComplete)) {
				// A null result informs the application of a network failure and skips, after
				// which the seek below throws and ends in the flush error log.
				InternalMediaPlayer mPlayer = build(mPlaylist.getSelectedTrack());
				if (mPlayer == null) {
	                iMusicApplication.getInstance().informNetworkFail("network_fail");
	                iMusicApplication.getInstance().getPlayerEngineInterface().next();
				}
				int curPosition = 0;
				// After a completion, the position saved on the track by the completion handler is
				// used; otherwise the live position of the old player is used.
				if (onComplete) {
					curPosition = mPlaylist.getSelectedTrack()
							.getCurrentPosition();
				} else {
					curPosition = mCurrentMediaPlayer.getCurrentPosition();
				}
				// The new player is positioned before the old one pauses, and it starts only when
				// the user has not paused.
				mPlayer.seekTo(curPosition);				
				mCurrentMediaPlayer.pause();
				if (!iMusicApplication.getInstance().isUserPaused()) {
					mPlayer.start();
				}
				// The old player is stopped, reset and released only after the new one has taken
				// over, so the two never both belong to the field.
				try {
					mCurrentMediaPlayer.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCurrentMediaPlayer.reset();
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = mPlayer;
				// Refreshes the stored duration from the new player, which covers the longer file.
				mPlaylist.getSelectedTrack().setDuration(
						mCurrentMediaPlayer.getDuration());
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "Flush Error!", e);
		}
	}

	/**
	 * Jump to selected track
	 * 
	 * @param index
	 */
	public void skipTo(int index) {
		// Does not stop first; play() releases the old player because its item differs from the
		// new selection.
		try {
			mPlaylist.select(index);
			play();

		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Skip to prev track
	 */
	public void prev() {
		try {
			stop();
			if (getRadioInfo().getPlaymode() == 2) {
				// Same random pick as next(): an index from 0 to size - 1, with selectPrev() as the
				// fallback when the slot has no usable title.
				long lIndex = (long) (Math.random() * mPlaylist.getSize());
				mPlaylist.select((int) lIndex);
				if (mPlaylist.getSelectedTrack() == null
						|| mPlaylist.getSelectedTrack().getTitle() == null
						|| mPlaylist.getSelectedTrack().getTitle().length() == 0)
					mPlaylist.selectPrev();
				// In random mode the listener is told after the new selection has been made.
				mPlayerEngineListener.onPrev(mPlaylist.getSelectedTrack(),
						mPlaylist.getPrevTrack());
			} else {
				// In sequential mode the listener sees the selection before it moves back.
				mPlayerEngineListener.onPrev(mPlaylist.getSelectedTrack(),
						mPlaylist.getPrevTrack());
				mPlaylist.selectPrev();
			}
			LogUtil.d(getClass().getName(), "Next Track: "
					+ mPlaylist.getSelectedTrack().getTitle());
			play();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	public void setListener(IPlayerEngineListener playerEngineListener) {
		mPlayerEngineListener = playerEngineListener;
	}

	/**
	 * Stop current track
	 */
	public void stop() {

		// Releases the player before notifying the listener, so the listener already sees no
		// player.
		try {
			cleanUp();
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackStop();
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Release media player resources
	 */
	private void cleanUp() {
		// Releases the current player and clears the field; it does nothing when there is none.
		try {
			if (mCurrentMediaPlayer != null) {
                try {
                	// stop() throws in some player states, and catching it here lets reset and
                	// release still run.
                	mCurrentMediaPlayer.stop();
			    } catch (IllegalStateException e) {
			    	e.printStackTrace();
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
                try {
                	mCurrentMediaPlayer.reset();
                	mCurrentMediaPlayer.release();
                	mCurrentMediaPlayer = null;
	                System.gc();
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * MediaPlayer carrying the playlist item it was built for and the start position applied once
	 * preparation finishes.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public PlayListItem playlistItem;
		public int position;

		public InternalMediaPlayer() {
			super();
			// Raises the priority of the thread that constructs the player, which is the thread
			// calling build().
			android.os.Process.setThreadPriority(-10);
		}
	}

	/**
	 * Builds a streaming player from the item's playable location and prepares it asynchronously;
	 * its callbacks act on mCurrentMediaPlayer, so the caller must store the result there before
	 * preparation finishes.
	 */
	private InternalMediaPlayer build(final PlayListItem playlistItem, int position)
			throws FileNotFoundException {
		InternalMediaPlayer mPlayer = new InternalMediaPlayer();
		try {
			String path = playlistItem.getPlayableLocation();
			if (path == null || path.length() == 0) {
				LogUtil.d(getClass().getName(), "Player building: path is null" + playlistItem);
				// FileNotFoundException is an IOException, so this falls into the catch below: the
				// item is flagged and removed from the buffer or favorites handling, and a new
				// exception is thrown.
				throw new FileNotFoundException();				
			}
			mPlayer.setDataSource(path);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.playlistItem = playlistItem;
			mPlayer.position = position;

			mPlayer.setOnPreparedListener(new OnPreparedListener() {				
				@Override
				public void onPrepared(MediaPlayer mp) {
					// If the current player is already playing, the rest of this callback is
					// skipped, which also leaves the completion listener unset.
					if(mCurrentMediaPlayer.isPlaying())
                        return;

                    LogUtil.i(getClass().getName(), "Player [playing] "
                            + mPlaylist.getSelectedTrack().getTitle() + " "
                            + mCurrentMediaPlayer + " " + mPlaylist.getSelectedTrack());
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mHandler.postDelayed(mUpdateTimeTask, 200);
                    // Starts first and then seeks to the stored position, so playback resumes from
                    // that point.
                    mCurrentMediaPlayer.start();

                    iMusicApplication.getInstance().hideBuffProgressBar();
                    LogUtil.s("Position: " + mCurrentMediaPlayer.position);
                    mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.position);

                    mPlaylist.getSelectedTrack().setDuration(mCurrentMediaPlayer.getDuration());
                	if (mPlayerEngineListener != null)
                		mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
                    // The completion listener is attached only once preparation has succeeded.
                    mCurrentMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            try {
                                Feedback feedback = new Feedback();

                                // Reports action 5 when the selected track is downloaded and 2
                                // otherwise, together with the position reached.
                                if (iMusicApplication
                                                .getInstance()
                                                .getPlayerEngineInterface()
                                                .getPlayList()
                                                .getSelectedTrack()
                                                .isDownloaded())
                                    feedback.setAction(5);
                                else
                                    feedback.setAction(2);

                                feedback.setPlayedTime(arg0.getCurrentPosition());
                                feedback.setRadioId(mRadioInfo.getRadioId());
                                feedback.setTrackId(mRadioInfo.getPlayList()
                                                    .getSelectedTrack().getTrackId());
                                feedback.setPreTrackId(0);
                                feedback.setUserId(iMusicApplication.getInstance()
                                                    .getUserId());
                                iMusicApplication.getInstance().reportUserAction(feedback);
                                try {
                                    // Play mode 0 restarts the same player and does not advance;
                                    // any failure reading the mode falls through to next().
                                    if (iMusicApplication.getInstance()
                                            .getPlayerEngineInterface()
                                            .getRadioInfo().getPlaymode() == 0) {
                                        arg0.start();
                                        return;
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(getClass().getName(), "", e);
                                }
                                next();
                            } catch (Exception e) {
                                LogUtil.e(getClass().getName(), "", e);
                            }
                        }
                    });
                    iMusicApplication.getInstance().change2PauseBtn();
					
				}
			});
	           
			// Forwards each buffering percentage to both listeners, whichever of them are set.
			mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					try {
						if (mPlayerEngineListener != null)
							mPlayerEngineListener.onTrackBuffering(percent);
						if (mOnStateChangedListener != null)
							mOnStateChangedListener.onTrackBuffering(percent);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
				}
			});
			
			// Error handling: code MEDIA_ERROR_UNKNOWN always aborts, -1 aborts only after
			// repeated failures, and any other code is logged and left to the player.
			mPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					
					LogUtil.w(getClass().getName(), "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
					
					try {				
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
		                    if (mPlayerEngineListener != null) {
		                        mPlayerEngineListener.onTrackStreamError();
		                    }
		                    stop();
		                    return true;
						}
						else if (what == -1) {
							long curTime = System.currentTimeMillis();
							// First -1 error at t=0 opens a window with a count of 1; errors at
							// 300 ms and 600 ms bring the count to 2 and then 3, and 3 > 2 aborts.
							// The window is not moved by later errors, so an error after 1000 ms
							// starts a new window.
							if (curTime - mLastFailTime > FAIL_TIME_FRAME) {
		                        mTimesFailed = 1;
		                        mLastFailTime = curTime;
		                        LogUtil.w(getClass().getName(), "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");
		                    }
		                    else {
		                        mTimesFailed++;
		                        if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
		                            LogUtil.w(getClass().getName(), "PlayerEngineImpl too many fails, aborting playback");
				                    if (mPlayerEngineListener != null) {
				                        mPlayerEngineListener.onTrackStreamError();
				                    }
				                    stop();
				                    return true;
		                        }
		                    }
		                }
					} catch (Exception e) {
		                stop();
		                e.printStackTrace();
		                LogUtil.e(getClass().getName(),"",e);
		            }
					// Returning false tells MediaPlayer the error was not handled, so it goes on
					// to call the completion listener if one is set.
					return false;
				}
			});

			LogUtil.i(getClass().getName(), "Player [buffering] " + mPlayer.playlistItem.getTitle());
			// Returns at once; the prepared callback later starts playback.
			mPlayer.prepareAsync();
			
		} catch (IOException e) {
			LogUtil.e(getClass().getName(), "", e);
            playlistItem.setDownloaded(false);
            playlistItem.setPrepared(false);

            if(playlistItem.isFromFav())
            	iMusicApplication.getInstance().getDatabaseInterface().addToFavorites(playlistItem);
            else
            	iMusicApplication.getInstance().getDatabaseInterface().removeFromBuffer(playlistItem);
            
            throw new FileNotFoundException();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
			mPlayer = null;
		}
		
		return mPlayer;
	}




	/**
	 * Builds a player over the item's local file and prepares it synchronously, so it is ready to
	 * start when this returns.
	 */
	private InternalMediaPlayer build(final PlayListItem playlistItem)
			throws FileNotFoundException {
		InternalMediaPlayer mPlayer = new InternalMediaPlayer();
		FileInputStream fin = null;
		try {
			String path = playlistItem.getLocalUrl();
			if (path == null || path.length() == 0) {
				LogUtil.d(getClass().getName(), "Player building: path is null" + playlistItem);
				throw new FileNotFoundException();				
			}
			
			
			fin = new FileInputStream(path);
			// The length is the number of bytes readable when the player is built, so bytes
			// written later are reached only by building again, as flush() does.
			mPlayer.setDataSource(fin.getFD(), 0, fin.available());
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.playlistItem = playlistItem;
			
			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {

					try {
					    PlayListItem track = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
	                    int position = mp.getCurrentPosition();
					    // Only a positive position is saved, so a report of 0 keeps the earlier
					    // saved point.
					    if(position > 0)
                            track.setCurrentPosition(position);
						
					    // Track stopped early while still downloading: resume from the saved position
					    // The second's wait is posted, so this callback does not hold up its thread; a
					    // track changed meanwhile is not resumed.
					    if(!track.isDownloaded() && track.getCurrentPosition() > 0 && track.getCompleteTimes() < 20) {					    	
	                        track.setCompleteTimes(track.getCompleteTimes() + 1);
	                        mHandler.postDelayed(new Runnable() {
	                            public void run() {
	                                if (mPlaylist.getSelectedTrack() == track)
	                                    iMusicApplication.getInstance().getPlayerEngineInterface().flush(true);
	                            }
	                        }, 1000);
	                        return;
					    }

					} catch (Exception e) {
	                    LogUtil.e(getClass().getName(),"",e);
					}
					
					// Normal end: report the completion, then repeat or advance.
					try {
						Feedback feedback = new Feedback();

						if (iMusicApplication.getInstance()
								.getPlayerEngineInterface().getPlayList()
								.getSelectedTrack().isDownloaded())
							feedback.setAction(5);
						else
							feedback.setAction(2);

						feedback.setPlayedTime(mp.getCurrentPosition());
						feedback.setRadioId(mRadioInfo.getRadioId());
						feedback.setTrackId(mRadioInfo.getPlayList()
								.getSelectedTrack().getTrackId());
						feedback.setPreTrackId(0);
						feedback.setUserId(iMusicApplication.getInstance()
								.getUserId());
						iMusicApplication.getInstance().reportUserAction(feedback);

						try {

							// Play mode 0 calls play(), which finds the same item on a stopped
							// player and starts it again.
							if (iMusicApplication.getInstance()
									.getPlayerEngineInterface().getRadioInfo()
									.getPlaymode() == 0) {
								play();
								return;
							}
						} catch (Exception e) {
						    LogUtil.e("","",e);
						}

						next();

					} catch (Exception e) {
	                    LogUtil.e(getClass().getName(),"",e);
					}
				}
			});
			
			
			// Nothing is needed here, because prepare() is synchronous and play() starts the
			// player.
			mPlayer.setOnPreparedListener(new OnPreparedListener() {				
				@Override
				public void onPrepared(MediaPlayer mp) {
					
				}
			});
	        
			mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					try {
						if (mPlayerEngineListener != null)
							mPlayerEngineListener.onTrackBuffering(percent);
						if (mOnStateChangedListener != null)
							mOnStateChangedListener.onTrackBuffering(percent);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
					}
				}
			});
			
			// Same error policy and shared failure window as the streaming player.
			mPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					
					LogUtil.w(getClass().getName(), "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
					
					try {				
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
		                    if (mPlayerEngineListener != null) {
		                        mPlayerEngineListener.onTrackStreamError();
		                    }
		                    stop();
		                    return true;
						}
						else if (what == -1) {
							long curTime = System.currentTimeMillis();
							if (curTime - mLastFailTime > FAIL_TIME_FRAME) {
		                        mTimesFailed = 1;
		                        mLastFailTime = curTime;
		                        LogUtil.w(getClass().getName(), "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");
		                    }
		                    else {
		                        mTimesFailed++;
		                        if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
		                            LogUtil.w(getClass().getName(), "PlayerEngineImpl too many fails, aborting playback");
				                    if (mPlayerEngineListener != null) {
				                        mPlayerEngineListener.onTrackStreamError();
				                    }
				                    stop();
				                    return true;
		                        }
		                    }
		                }
					} catch (Exception e) {
		                stop();
		                e.printStackTrace();
		                LogUtil.e(getClass().getName(),"",e);
		            }
					return false;
				}
			});
			
			LogUtil.i(getClass().getName(), "Player [buffering] " + mPlayer.playlistItem.getTitle());
			// Blocks until the player is prepared; afterwards the listener is told of the new
			// track.
			mPlayer.prepare();
			if (mPlayerEngineListener != null)
				mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
		
		} catch (IOException e) {
			LogUtil.e(getClass().getName(), "", e);
            playlistItem.setDownloaded(false);
            playlistItem.setPrepared(false);

            if(playlistItem.isFromFav())
            	iMusicApplication.getInstance().getDatabaseInterface().addToFavorites(playlistItem);
            else
            	iMusicApplication.getInstance().getDatabaseInterface().removeFromBuffer(playlistItem);
            
            throw new FileNotFoundException();
		} catch (Exception e) {
			LogUtil.e(getClass().getName(),"",e);
			mPlayer = null;
		} finally {
			// The stream is closed whether the build succeeds or fails.
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mPlayer;
	}

	/**
	 * Forwards unchanged to the engine interface the application returns, as the play and
	 * random-play methods below also do.
	 */
	@Override
	public void playSingle(PlayListItem selectedItem) {
		iMusicApplication.getInstance().getPlayerEngineInterface().playSingle(selectedItem);
	}

	
	public void playFavoriteSpecificList(PlayList playList,int labelId) {
		iMusicApplication.getInstance().getPlayerEngineInterface().playFavoriteSpecificList(playList,labelId);
	}	
	
	public void randomPlayFavorite(PlayList playList,int labelId) {
		iMusicApplication.getInstance().getPlayerEngineInterface().randomPlayFavorite(playList,labelId);
	}
	
	public void randomPlay(RadioInfo radio,PlayList playList) {
		iMusicApplication.getInstance().getPlayerEngineInterface().randomPlay(radio,playList);
	}
	
	public void playSpecificList(RadioInfo radio,PlayList playList) {
		iMusicApplication.getInstance().getPlayerEngineInterface().playSpecificList(radio,playList);		
	}
}
