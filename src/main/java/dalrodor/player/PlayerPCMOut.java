/*
 * Plays PCM audio taken from a PlayerPCMQueue through an Android AudioTrack on a worker thread.
 * init records the format and derives how many bytes equal the buffering time. startPlay creates
 * and starts the track and the thread. The thread alternates between a buffering phase, which
 * waits and reports a fill percent, and a draining phase, which writes queued blocks to the track
 * and hands them back to the queue. stopPCMOut clears the run flag, spins until the thread signals
 * its exit through mbPCMOutWaitforStopped, and only then stops and releases the track. SetPCMQueue
 * must be called before startPlay, because the thread uses the queue without a null check.
 */
package dalrodor.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class PlayerPCMOut {

	/**
	 * While draining, if the fill falls below this percent and decoding has not ended, the thread
	 * returns to buffering.
	 */
	private final int mnMinLowPercent = 10;
	private ByteBuffer mOutBuffer = null;
	private AudioTrack mAT = null;
	private PCMOutThread mPCMOutThread = null;
	private PlayerPCMQueue mPCMQueue = null;
	public void SetPCMQueue(PlayerPCMQueue cpmq) {
		mPCMQueue = cpmq;
	}

	private int mSampleRateInHz = 22050;
	private int mChannelConfig = 0;
	private int mAudioFormat = 16;
	private boolean mbPCMOutputStart = false;
	public boolean isPCMOutputStart() {return mbPCMOutputStart;}
	private volatile boolean mbIsPCMOut = false;
	private boolean mbPCMOutWriting = false;
	/**
	 * Handshake flag set by startPlay before the thread runs and cleared only as the thread exits;
	 * startPlay refuses to start while it is set, and stopPCMOut waits on it.
	 */
	private volatile boolean mbPCMOutWaitforStopped = false;
	private boolean mbDecodeEndFlag = false;
	public void setDecodeEndFlag(boolean bFlag){mbDecodeEndFlag = bFlag;}
	private int mnBufferingTime = 2000;
	private int mnBufferingDataLen = 0;
	private int mnBufferingPercent = 0;

	private int mnDisplayBufferingPercent = 0;
	public int getBufferingPercent(){return mnDisplayBufferingPercent;}

	private int mnFilledBufferNum = 0;
	private boolean mbPCMQueueFull = false;
	/**
	 * Called only from the worker thread; when no block is filled, mnBufferingPercent keeps its
	 * previous value. Example: 44100 Hz stereo with 2000 ms gives 352800 bytes, and 3 filled
	 * blocks give 3*65536*100/352800 = 55 percent.
	 */
	private void updateBufferingPercent() {
		mnFilledBufferNum = mPCMQueue.getFilledBufferNum();
		mbPCMQueueFull = mPCMQueue.IsQueueFull();
		if (mnFilledBufferNum > 0) {
			if (mnBufferingDataLen == 0) {
				mnBufferingPercent = 100;
			}
			else {
				mnBufferingPercent = mnFilledBufferNum*PlayerPCMQueue.PCM_BLOCK_SIZE*100/mnBufferingDataLen;
				if (mnBufferingPercent > 100) {
					mnBufferingPercent = 100;
				}
			}
		}
		// While a block is being written the display shows 100, so the reported percent does not
		// dip during normal playback.
		if (mbPCMOutWriting) {
			mnDisplayBufferingPercent = 100;
		}
		else {
			mnDisplayBufferingPercent = mnBufferingPercent;
		}
	}

	private volatile boolean mbPCMOutPause = false;

	public interface OnPCMOutBufferingTimeoutListener {
		void onTimerDisable();
		void onTimerEnable();
	}
	private OnPCMOutBufferingTimeoutListener mOnPCMOutBufferingTimeoutListener = null;
	public void setOnBufferingTimeoutListener(OnPCMOutBufferingTimeoutListener l) {
		mOnPCMOutBufferingTimeoutListener = l;
	}

	public interface OnPCMOutBufferingUpdateListener {
		void onPCMOutBufferingUpdate(int percent);
	}
	private OnPCMOutBufferingUpdateListener mOnPCMOutBufferingUpdateListener = null;
	public void setOnBufferingUpdateListener(OnPCMOutBufferingUpdateListener l) {
		mOnPCMOutBufferingUpdateListener = l;
	}

	public interface OnPCMOutputStartListener {
		void onPCMOutputStart();
	}
	private OnPCMOutputStartListener mOnPCMOutputStartListener = null;
	public void setOnPCMOutputStartListener(OnPCMOutputStartListener l) {
		mOnPCMOutputStartListener = l;
	}

	PlayerPCMOut() {
		mOutBuffer = null;
		mAT = null;
		mPCMQueue = null;
		mSampleRateInHz = 22050;
		mChannelConfig = 0;
		mAudioFormat = 16;
		mbPCMOutputStart = false;
		mbIsPCMOut = false;
		mbPCMOutWriting = false;
		mbPCMOutWaitforStopped = false;
		mbDecodeEndFlag = false;
		mPCMOutThread = null;
		mnBufferingTime = 2000;
		mnBufferingDataLen = 0;
		mnBufferingPercent = 0;
		mnDisplayBufferingPercent = 0;
		mnFilledBufferNum = 0;
		mbPCMQueueFull = false;
		mbPCMOutPause = false;
		mOnPCMOutBufferingUpdateListener = null;
		mOnPCMOutBufferingTimeoutListener = null;
		mOnPCMOutputStartListener = null;
	}

	public boolean init(int channels, int sample_rate, int bits) {
		mChannelConfig = channels;
		if (mChannelConfig == 1) {
            mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        else if(mChannelConfig == 2){
            mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }
        else {
        	mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
        }
		
		mSampleRateInHz = sample_rate;
		if (bits == 8) {
			mAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
		}
		else if (bits == 16) {
			mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		}
		else {
			mAudioFormat = AudioFormat.ENCODING_DEFAULT;
		}


		// Always counts 2 bytes per sample, and any channel config other than mono as two
		// channels. Example: 22050 Hz mono with 2000 ms gives 22050*2*1*2000/1000 = 88200 bytes.
		// The product is formed in int before dividing by 1000, so it stays exact only while
		// rate*4*time fits in an int (about 12 s at 44100 Hz stereo).
		mnBufferingDataLen = 
			mSampleRateInHz*16/8*
			(mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2)*
			mnBufferingTime/1000;
		return true;
	}

	/**
	 * Uses the current rate and channel config, so call it after init.
	 */
	public void setBufferingTime(int buffering_time_in_mili_sec) {
		mnBufferingTime = buffering_time_in_mili_sec;
		mnBufferingDataLen = 
			mSampleRateInHz*16/8*
			(mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2)*
			mnBufferingTime/1000;
	}

	/**
	 * Returns false while a previous output thread has not finished, or when the track cannot be
	 * created; otherwise it returns true, even if play or the thread start fails.
	 */
	public boolean startPlay() {
		if (mbPCMOutWaitforStopped) {
			return false;
		}

		if (mAT == null) {
			try {
				// The track is always opened as 16-bit, whatever bits init received, which matches
				// the 2-byte size used for the buffering length.
				mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
				int iMinBufSize = 
					AudioTrack.getMinBufferSize(
					mSampleRateInHz,
					mChannelConfig,
					mAudioFormat);
				if (iMinBufSize == AudioTrack.ERROR) {
					return false;
				}
				else if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
					return false;
				}
				else {
					mAT = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					mSampleRateInHz,
					mChannelConfig,
					mAudioFormat,
					iMinBufSize,
					AudioTrack.MODE_STREAM);
				}
			}
			catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				return false;
			}
		}
		if (null != mAT) {
			if (mAT.getState() == AudioTrack.STATE_INITIALIZED) {
				try {
					mAT.play();
				}
				catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

		// Both flags are set before the thread starts, so a stopPCMOut that runs right after this
		// call still waits for the thread.
		mbIsPCMOut = true;
		mbPCMOutWaitforStopped = true;
		if (null == mPCMOutThread) {
			mPCMOutThread = new PCMOutThread();
			mPCMOutThread.start();
		}
		else {
			// A thread that has already ended cannot be started again; start then throws, and both
			// flags are reset so a later startPlay is not blocked.
			Thread.State state = mPCMOutThread.getState();
			if (state == Thread.State.NEW ||
				state == Thread.State.TERMINATED){
				try {
					mPCMOutThread.start();
				}
				catch (IllegalThreadStateException e) {
					e.printStackTrace();
					mbIsPCMOut = false;
					mbPCMOutWaitforStopped = false;
				}
			} 				
		}
		return true;
	}

	/**
	 * Blocks the caller in 1 ms sleeps until the worker exits, and an interrupt does not end the
	 * wait. Muting first silences the track while the current write loop winds down. Waiting
	 * before release keeps the thread from writing to a released track.
	 */
	public void stopPCMOut() {
		mbIsPCMOut = false;

		if (null != mAT) {
			if (mAT.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				setMute();
			}
		}


		while (mbPCMOutWaitforStopped) {
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}

		if (null != mAT) {
			if (mAT.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				try {
					mAT.stop();
				}
				catch(IllegalStateException e) {
				}
			}
			mAT.release();
			mAT = null;
		}

		mPCMOutThread = null;
		// With the length at 0, updateBufferingPercent reports 100 as soon as any block is filled,
		// until init or setBufferingTime sets the length again.
		mnBufferingDataLen = 0;
	}

	public void setMute() {
		if (null != mAT) {
			mAT.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMinVolume());
		}
	}
	
	public void restoreVolume() {
		if (null != mAT) {
			mAT.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		}
	}
	
	private class PCMOutThread extends Thread {
		/**
		 * Runs once per thread; it resets the shared counters first, so values left from an
		 * earlier run do not affect the new one.
		 */
		public void startPCMOut() {
			mnDisplayBufferingPercent = 0;
			mnFilledBufferNum = 0;
			mbPCMOutputStart = false;
			int OutSize = 0;
			int nOldDisplayBufferingPercent = 0;
			mbPCMOutWriting = false;
			mnBufferingPercent = 0;
			// Also set by startPlay before the thread starts so stopPCMOut waits for it; cleared
			// only at the very end of this method.
			mbPCMOutWaitforStopped = true;
			mbDecodeEndFlag = false;
			if (mOnPCMOutBufferingTimeoutListener != null) {
				mOnPCMOutBufferingTimeoutListener.onTimerDisable();
			}

			while (mbIsPCMOut) {

				mbPCMOutWriting = false;

				nOldDisplayBufferingPercent = mnDisplayBufferingPercent;
				updateBufferingPercent();

				// Buffering continues until at least one block is filled and either the display
				// reaches 100, the queue is full, or decoding has ended.
				boolean bBuffering = true;
				if (mnFilledBufferNum > 0) {
					if (mnDisplayBufferingPercent >= 100 ||
						mbPCMQueueFull ||
						mbDecodeEndFlag) {
						bBuffering = false;							
					}
				}

				// The update listener fires only when the display percent changes, not on every
				// pass.
				if (mnDisplayBufferingPercent != nOldDisplayBufferingPercent) {
					if (mOnPCMOutBufferingUpdateListener != null) {
						mOnPCMOutBufferingUpdateListener.onPCMOutBufferingUpdate(mnDisplayBufferingPercent);
					}
				}

				//buffering
				mOutBuffer = null;
				// The timer enable callback and the yield repeat on every pass while buffering, so
				// the wait spins rather than sleeps.
				if (bBuffering) {
					if (mOnPCMOutBufferingTimeoutListener != null) {
						mOnPCMOutBufferingTimeoutListener.onTimerEnable();
					}
					Thread.yield();
					continue;
				}//end buffering

				if (mOnPCMOutBufferingTimeoutListener != null) {
					mOnPCMOutBufferingTimeoutListener.onTimerDisable();
				}

				// The start listener fires once per run of the thread, on the first pass that
				// leaves buffering.
				if (mbPCMOutputStart == false) {
					if (mOnPCMOutputStartListener != null) {
						mOnPCMOutputStartListener.onPCMOutputStart();
					}
					mbPCMOutputStart = true;
				}

				boolean bPCMQueueFull = true;
				int nFilledBufferNum = 0;
				int nBufferingPercent = 0;
ABC2:
				while (true) {
					mOutBuffer = mPCMQueue.GetDataBlock();
					if (mbIsPCMOut == false || mOutBuffer == null) {
						//end get pcm data
						break ABC2;
					}

					int writeTotalLen = 0;
					int writeLen = 0;
					// SetDataBlock leaves the buffer position at the end of the copied data, so
					// position() is the number of bytes to write from offset 0.
					OutSize = mOutBuffer.position();

					mbPCMOutWriting = true;
					while (mbIsPCMOut && writeTotalLen < OutSize) {
						// While paused, the block stays locked and unwritten; the thread yields
						// until the pause is lifted or output stops.
						if (mbPCMOutPause) {
							Thread.yield();
							continue ;
						}
						writeLen = 0;
						try {
							// A write may take fewer bytes than offered, so the loop resumes from
							// writeTotalLen until the whole block is written.
							writeLen = mAT.write(mOutBuffer.array(), writeTotalLen, OutSize-writeTotalLen );
						}
						catch (NullPointerException e) {
							//mAT maybe released
							break;
						}
						writeTotalLen += writeLen;
					}// end while

					// On stop, the block is not released and stays locked.
					if (mbIsPCMOut) {
						mPCMQueue.releaseOutDataBlock();
					}
					mOutBuffer = null;

					if (mbIsPCMOut == false) {
						break;
					}


					// While the queue is full, draining continues without checking the low mark.
					bPCMQueueFull = mPCMQueue.IsQueueFull();
					if (bPCMQueueFull) {
						continue;						
					}


					nFilledBufferNum = mPCMQueue.getFilledBufferNum();
					if (nFilledBufferNum > 0) {
						if (mnBufferingDataLen == 0) {
							nBufferingPercent = 100;
						}
						else {
							nBufferingPercent =
								mnFilledBufferNum*PlayerPCMQueue.PCM_BLOCK_SIZE*
								100/mnBufferingDataLen;
							if (nBufferingPercent > 100) {
								nBufferingPercent = 100;
							}
						}
						
						// Below the low mark the thread goes back to buffering, unless decoding
						// has ended, in which case it drains whatever is left.
						if (nBufferingPercent < mnMinLowPercent) {
							if (false == mbDecodeEndFlag) {
								//waiting buffering
								break ABC2;
							}
						}
					}//end chk percent
					else {
						// An empty queue also sends control back to the buffering phase of the
						// outer loop.
						break ABC2;
					}

				}//end while

				if (mbIsPCMOut == false) {
					break;
				}

			}//end main while

			if (mOnPCMOutBufferingTimeoutListener != null) {
				mOnPCMOutBufferingTimeoutListener.onTimerDisable();
			}

			mnDisplayBufferingPercent = 0;
			mbPCMOutWriting = false;
			// Cleared last, after all other cleanup, because clearing it lets stopPCMOut go on to
			// release the track.
			mbPCMOutWaitforStopped = false;
		}//end startPCMOut

		@Override
		public void run() {
			startPCMOut();

		}//end run

	}///end PCMOutThread

	/**
	 * The flag is volatile and checked between write calls, so a pause takes effect in the middle
	 * of a block.
	 */
	public void setPCMOutPause(boolean bPause) {
		mbPCMOutPause = bPause;
	}

}//end class
