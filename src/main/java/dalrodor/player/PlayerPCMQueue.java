/*
 * Fixed ring of 30 buffers of 64 KiB each, allocated once, with separate indexes for the producer
 * and the consumer. SetDataBlock copies bytes into the slot at the in index and marks it filled.
 * GetDataBlock locks the filled slot at the out index and hands out that buffer itself, and
 * releaseOutDataBlock clears the slot and advances the index. All state lives in plain arrays with
 * no synchronization.
 */
package dalrodor.player;

import java.nio.ByteBuffer;

public class PlayerPCMQueue {
	/**
	 * Public, static and not final, so any code can change it, and that also changes the size used
	 * for newly built queues.
	 */
	public static int PCM_BLOCK_SIZE = 64*1024;
	private int PCM_QUEUE_SIZE = 30;
	private int mQueueInIndex = 0;
	private int mQueueOutIndex = 0;
	private boolean[] mbQueueFilled = null;
	private boolean[] mbQueueLock = null;

	private ByteBuffer[] mQueueBlock = null;

	PlayerPCMQueue() {
		mQueueInIndex = 0;
		mQueueOutIndex = 0;
		mbQueueFilled = null;
		mbQueueLock = null;
		mQueueBlock = null;

		mbQueueFilled = new boolean[PCM_QUEUE_SIZE];
		mbQueueLock = new boolean[PCM_QUEUE_SIZE];
		mQueueBlock = new ByteBuffer[PCM_QUEUE_SIZE];

		for (int i = 0; i<PCM_QUEUE_SIZE; i++) {
			mQueueBlock[i] = ByteBuffer.allocate(PCM_BLOCK_SIZE);
		}

		CleanupQueue();
	}

	public void CleanupQueue() {

		mQueueInIndex = 0;
		mQueueOutIndex = 0;

		for (int i = 0; i<PCM_QUEUE_SIZE; i++) {
			if (mQueueBlock[i] != null) {
				mbQueueFilled[i] = false;
				mbQueueLock[i] = false;

				mQueueBlock[i].clear();
			}
		}
	}

	/**
	 * Returns null when the slot is empty or already locked, so a second call before
	 * releaseOutDataBlock returns null.
	 */
	public ByteBuffer GetDataBlock() {
		if (mbQueueFilled[mQueueOutIndex] == false ||
			mbQueueLock[mQueueOutIndex]) {
			return null;
		}

		mbQueueLock[mQueueOutIndex] = true;//must set true here

		return mQueueBlock[mQueueOutIndex];
	}

	public void releaseOutDataBlock() {
		mbQueueFilled[mQueueOutIndex] = false;
		mbQueueLock[mQueueOutIndex] = false;

		mQueueOutIndex++;
		mQueueOutIndex = (mQueueOutIndex >= PCM_QUEUE_SIZE ? 0 : mQueueOutIndex);
	}

	/**
	 * Returns false when the next slot is still filled or locked, meaning the consumer is behind.
	 * A pcm_len above PCM_BLOCK_SIZE makes put throw before the slot is marked filled.
	 */
	public boolean SetDataBlock(byte[] pcm_buf, int pcm_len) {
		if (mbQueueFilled[mQueueInIndex] || mbQueueLock[mQueueInIndex]) {
			return false;
		}

		if (mQueueBlock[mQueueInIndex] == null) {
			return false;
		}

		// The buffer position is left at pcm_len, which the reader takes as the data length.
		mQueueBlock[mQueueInIndex].position(0);
		mQueueBlock[mQueueInIndex].put(pcm_buf, 0, pcm_len);
		mbQueueFilled[mQueueInIndex] = true;

		mQueueInIndex++;
		mQueueInIndex = (mQueueInIndex >= PCM_QUEUE_SIZE ? 0 : mQueueInIndex);

		return true;
	}

	public int getSpace() {
		int nSpace = 0;
		for (int i = 0; i< PCM_QUEUE_SIZE; i++) {
			if (!mbQueueFilled[i] && !mbQueueLock[i]) {
				nSpace++;
			}
		}

		return nSpace*PCM_BLOCK_SIZE;
	}

	/**
	 * A locked slot, which is being played, is not counted as filled.
	 */
	public int getFilledBufferNum() {
		int nFilledBuffer = 0;
		for (int i = 0; i< PCM_QUEUE_SIZE; i++) {
			if (mbQueueFilled[i] && !mbQueueLock[i]) {
				nFilledBuffer++;
			}
		}

		return nFilledBuffer;
	}

	public boolean IsQueueFull() {
		boolean bFull = true;
		for (int i = 0; i<PCM_QUEUE_SIZE; i++) {
			if (!mbQueueFilled[i] && !mbQueueLock[i]) {
				bFull = false;
				break;
			}
		}

		return bFull;
	}

}
