/*
 * Runs a streaming audio player in which native code opens the stream and decodes it, while Java
 * moves PCM blocks into a PlayerPCMQueue that a PlayerPCMOut plays. startPlayer stores the URL and
 * starts a PlayerStartThread, which connects through PlayerJNI and then starts the output and a
 * PlayerDecodeThread. mPlayStatus holds the lifecycle state. Every change of state, completion,
 * error and buffering update is posted to a Handler so that listeners run on the handler's thread.
 * stopPlayer tears the pipeline down by raising a native force-stop and spin-waiting until the
 * worker threads clear their "waitfor" flags. setWakeMode is the only method here that sets mCtx,
 * which play() and the network checks use.
 */
package dalrodor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import dalrodor.player.common.PlayerNetwork;

public class PlayerOperate
{
	/**
	 * Completion reasons, passed as arg1 of MEDIA_PLAYBACK_COMPLETE and then to
	 * OnCompletionListener.onCompletion.
	 */
	public static final int MEDIA_PLAY_END_NORMAL = 0;
	public static final int MEDIA_PLAY_END_ERROR = 1;
	public static final int MEDIA_PLAY_END_NETWORK_UNAVAILABLE = 2;
	/**
	 * Delay in milliseconds (30 s) between PCM output enabling its buffering timer and
	 * MSG_BUFFERING_TIME_OUT firing, unless the timer is disabled first.
	 */
	private static final int BUFFERING_TIME_OUT_TIME = 30000;

	// 0: idle, 1: parsing, 2: connecting, 3: buffering, 4: playing, 5: playing, 6: undefined
	private int mPlayStatus = 0;

	/**
	 * Set by StartDecode and DecodeProc and cleared by StopDecode; the decode loop runs only while
	 * it is true.
	 */
	private boolean mbIsDecoding = false;
	
	private boolean mbURLParseWaitforStopped = false;
	/**
	 * True while play() is inside the native Play or PlayNext call; in status 2, stopPlayer polls
	 * until it clears.
	 */
	private boolean mbPlayStartWaitforStopped = false;
	/**
	 * True while DecodeProc's loop runs. StartDecode will not start a thread while it is set, and
	 * StopDecode waits for it to clear.
	 */
	private boolean mbDecodeWaitforStopped = false;
	
	/**
	 * Both buffers are one queue block in size. mOutBufferTemp receives each native decode result,
	 * and mOutBuffer collects those results until a full block can be handed to the queue.
	 */
	private int OUTPUT_BUFFER_SIZE_TEMP = PlayerPCMQueue.PCM_BLOCK_SIZE;
	private int OUTPUT_BUFFER_SIZE = PlayerPCMQueue.PCM_BLOCK_SIZE;
	private ByteBuffer	mOutBuffer = null;
	private ByteBuffer	mOutBufferTemp = null;
	
	private PlayerPCMQueue 	mPCMQueue = null;
	private PlayerPCMOut		mPCMOut = null;
	private PlayerDecodeThread mDecodeThd = null;							
	/**
	 * True makes play() open mOrgURL afresh with PlayerJNI.Play. playNext clears it so play()
	 * calls PlayNext instead, and play() sets it back after one use.
	 */
	private boolean	mbNewplay = true;
	private boolean	mbPlayFromCur = false;
	private boolean	mbLoop = true;
	
	/**
	 * Re-entrancy guard for stopPlayer; the worker loops and the timeout handler also read it to
	 * stop work or skip their own stop.
	 */
	private boolean mbIsStopping = false;
	/**
	 * Remembered so startBuffering can re-apply mute to a fresh output after a restart.
	 */
	private boolean mbForceMute = false;
	/**
	 * Set true when playback ends through error or timeout while the network is available;
	 * startPlayer clears it.
	 */
	private boolean mbAutoReplayFlag = false;
	private boolean mbEncrypted = false;
	private boolean mbParse = true;
	private String		mOrgURL = null;

	/**
	 * Non-null while a start is pending, and startPlayer does not spawn a second thread while it
	 * is set. PlayerStartProc and stopPlayer clear it.
	 */
	private PlayerStartThread mPlayerSrartThd = null;
	
	private WakeLock 	mWakeLock = null;
	private WifiLock mWifiLock = null;

	private MediaPlayer mMediaPlayer = null;
	Context mCtx = null;

	// for callbacks
	private static final int MEDIA_NOP = 0; // interface test message
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;
	// for callbacks
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_STATUS_UPDATE = 6;
	private static final int MSG_BUFFERING_TIME_OUT = 1000;
	/**
	 * Static so postEventFromNative can reach it. Each constructor replaces it, so events go to
	 * the most recently constructed instance.
	 */
	private static EventHandler mEventHandler = null;
	private OnStatusUpdateListener mOnStatusUpdateListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnCompletionListener mOnCompletionListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnSeekCompleteListener mOnSeekCompleteListener = null;
	private OnInfoListener mOnInfoListener = null;

	/**
	 * Delivers posted events to the registered listeners on the thread whose Looper the
	 * no-argument Handler constructor picked, so the constructor must run on a thread that has a
	 * Looper.
	 */
	private class EventHandler extends Handler {

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MEDIA_PLAYBACK_COMPLETE:
				{
					if (mOnCompletionListener != null)
					{
						mOnCompletionListener.onCompletion(msg.arg1, msg.arg2);
					}
				}
				break;
	
			case MEDIA_INFO:
				{
					if (mOnInfoListener != null)
					{
						mOnInfoListener.onInfo(msg.arg1, msg.arg2);
					}
				}
				break;
	
				case MEDIA_NOP:
				{
					Object	obj;
					obj	= msg.obj;
	
				}
				break;

				// If the error listener returns true, the error is considered handled and no
				// completion follows; otherwise completion fires with MEDIA_PLAY_END_ERROR and the
				// error's extra code.
				case MEDIA_ERROR:
				{
					boolean error_was_handled = false;
					
					if (mOnErrorListener != null)
					{
						error_was_handled = mOnErrorListener.onError(msg.arg1, msg.arg2);
					}

					if (mOnCompletionListener != null && ! error_was_handled)
					{
						mOnCompletionListener.onCompletion(MEDIA_PLAY_END_ERROR, msg.arg2);
					}
				}
				break;

				case MEDIA_STATUS_UPDATE:
				{
					if (mOnStatusUpdateListener != null)
					{
						mOnStatusUpdateListener.onStatusUpdate(msg.arg1, msg.arg2);
					}
				}
				break;
				
				case MEDIA_SEEK_COMPLETE:
				{	
					if (mOnSeekCompleteListener != null)
					{
						mOnSeekCompleteListener.onSeekComplete();
					}
				}
				break;
				
				case MEDIA_BUFFERING_UPDATE:
				{
					if (mOnBufferingUpdateListener != null)
					{
						mOnBufferingUpdateListener.onBufferingUpdate(msg.arg1);
					}
				}
				break;
	
				// Buffering has not finished within BUFFERING_TIME_OUT_TIME. The player is stopped
				// and completion is reported with extra -2; with network available the reason is
				// ERROR and the auto-replay flag is set, otherwise NETWORK_UNAVAILABLE. Nothing
				// happens if a stop is already running.
				case MSG_BUFFERING_TIME_OUT:
				{
					if (!mbIsStopping)
					{
						boolean bNetworkAvailable = PlayerNetwork.isNetworkAvailable(mCtx);
						if (bNetworkAvailable)
							mbAutoReplayFlag = true;
						else
							mbAutoReplayFlag = false;
				
						// This runs on the handler thread, and stopPlayer can block there while it
						// waits on the worker flags.
						stopPlayer();
		
						if (bNetworkAvailable)
							postEventMessage(PlayerOperate.MEDIA_PLAYBACK_COMPLETE, MEDIA_PLAY_END_ERROR, -2, 0);
						else
							postEventMessage(PlayerOperate.MEDIA_PLAYBACK_COMPLETE, MEDIA_PLAY_END_NETWORK_UNAVAILABLE, -2, 0);
					}
				}
				break;
				}
			}
	}

	PlayerOperate()
	{
		mEventHandler = new EventHandler();
	}

	
	public boolean exitMusic()
	{
		return exit();
	}

	public int getPlayStatus()
	{
		return mPlayStatus;
	}

	/**
	 * nWhich is ignored. The call is a no-op before play() creates mPCMOut, and play() then
	 * applies the stored preference instead.
	 */
	public void setBufferingTime(int nWhich, int nTimeInMs)
	{
		if (mPCMOut != null)
		{
			mPCMOut.setBufferingTime(nTimeInMs);
		}
	}
	
	public int getBufferingPercent()
	{
		// Returns 0 until the first play() has created the output.
		return mPCMOut == null ? 0 : mPCMOut.getBufferingPercent();
	}
	
	public boolean isConnecting()
	{
		return mPlayStatus == 2;
	}
	
	/**
	 * Buffering (3) and states 4 and 5 count as playing; connecting (2) does not.
	 */
	public boolean isPlaying()
	{		
		return (mPlayStatus == 4) 
			|| (mPlayStatus == 3) 
			|| (mPlayStatus == 5);
	}

	/**
	 * Clearing mbForceMute also stops startBuffering from muting later outputs.
	 */
	public void restoreVolume()
	{
		mbForceMute = false;
		
		if (mPCMOut != null)
		{
			mPCMOut.restoreVolume();
		}
	}

	/**
	 * The flag outlives the current output, so startBuffering mutes every later output too.
	 */
	public void setMute()
	{
		mbForceMute = true;
		
		if (mPCMOut != null)
		{
			mPCMOut.setMute();
		}
	}

	public boolean getAutoReplayFlag()
	{
		return mbAutoReplayFlag;
	}

	public String getPlayPath()
	{
		return mOrgURL;
	}
	
	public void SetPCMQueue(PlayerPCMQueue queue)
	{
		mPCMQueue = queue;
	}

	/**
	 * Lazily allocates both buffers and the thread. The thread starts only when it is not alive
	 * and the previous decode loop has finished. A Thread can be started only once, so StopDecode
	 * drops the reference and the next call builds a new one.
	 */
	private void StartDecode()
	{
		if (mOutBuffer == null)
		{
			mOutBuffer = ByteBuffer.allocate(OUTPUT_BUFFER_SIZE);
		}
		
		if (mOutBufferTemp == null)
		{
			mOutBufferTemp = ByteBuffer.allocate(OUTPUT_BUFFER_SIZE_TEMP);
		}

		if (mDecodeThd == null)
		{
			mDecodeThd = new PlayerDecodeThread();
		}
		
		if (!mDecodeThd.isAlive() && !mbDecodeWaitforStopped)
		{
			try
			{
				mDecodeThd.start();
				mbIsDecoding = true;
			}
			catch (IllegalThreadStateException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requires mPCMQueue to be set, either through SetPCMQueue or by an earlier play().
	 */
	public int getSpace()
	{
		return mPCMQueue.getSpace();
	}

	/**
	 * Clearing mbIsDecoding makes DecodeProc leave its loop. The method then polls every 1 ms
	 * until DecodeProc clears mbDecodeWaitforStopped, so it blocks the caller until the decode
	 * thread has finished.
	 */
	private void StopDecode()
	{
		if (mbIsDecoding)
		{
			mbIsDecoding = false;
		}

		while (mbDecodeWaitforStopped)
		{
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (mDecodeThd != null)
			mDecodeThd = null;
	}

	/**
	 * Prepares the queue and output, sets status 2 (connecting), holds the wake and wifi locks,
	 * and calls native code to open either the URL or the next entry. Returns the native result,
	 * and on failure it stops native playback and releases the locks.
	 */
	private boolean play(byte[] URL)
	{
		if (mPCMQueue == null)
		{
			mPCMQueue = new PlayerPCMQueue();
			if (mPCMQueue == null)
			{
				return false;
			}
		}
		
		// Data left over from a previous stream is dropped before the new stream begins.
		mPCMQueue.CleanupQueue();
		if (mPCMOut == null)
		{
			// The output and its three listeners are created only once and reused by later plays.
			mPCMOut	= new PlayerPCMOut();
			mPCMOut.SetPCMQueue(mPCMQueue);

			PlayerPCMOut.OnPCMOutBufferingUpdateListener PCMOutBufferingUpdateListener = new MyPCMOutBufferingUpdateListener();
			mPCMOut.setOnBufferingUpdateListener(PCMOutBufferingUpdateListener);
			
			PlayerPCMOut.OnPCMOutBufferingTimeoutListener PCMOutBufferingTimeoutListener = new MyPCMOutBufferingTimeoutListener();
			mPCMOut.setOnBufferingTimeoutListener(PCMOutBufferingTimeoutListener);
			
			PlayerPCMOut.OnPCMOutputStartListener PCMOutputStartListener = new MyPCMOutputStartListener();
			mPCMOut.setOnPCMOutputStartListener(PCMOutputStartListener);
			
			if (mPCMOut != null)
			{
				// The buffering time comes from a private preferences file named after the
				// package, defaulting to 2000 ms.
				SharedPreferences SP = mCtx.getSharedPreferences(mCtx.getPackageName(), Context.MODE_PRIVATE);
				int	nBufferingTime = SP.getInt("buffering_time", 2000);

				// A stored 0 is treated as unset and replaced with 2000 ms.
				if (nBufferingTime == 0)
					nBufferingTime = 2000;

				mPCMOut.setBufferingTime(nBufferingTime);
			}
		}
		
		mPlayStatus = 2;
		postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, 0, 0);

		stayAwake(true);

		// Makes stopPlayer in status 2 wait until the native call below has returned.
		mbPlayStartWaitforStopped = true;

		// past the last URL: start over as a new play
		if (!mbNewplay && ((PlayerJNI.getPlayURLIndex() + 1) >= PlayerJNI.getFinalURLCount()))
		{
			// Example: with 5 final URLs and current index 4, 4 + 1 >= 5, so play() falls back to
			// a fresh Play of the original URL instead of PlayNext.
			mbNewplay = true;
		}

		boolean bRT;

		if (mbNewplay)
		{
			// The fourth native argument is the inverse of mbParse.
			bRT = PlayerJNI.Play(URL, URL.length, mPCMOut, !mbParse,  mbEncrypted);
		}
		else
		{
			// Reset so that a plain startPlayer after this call opens the URL afresh.
			mbNewplay = true;
			bRT = PlayerJNI.PlayNext(mPCMOut, mbLoop, mbPlayFromCur);
		}
		
		// Status stays at 2 on failure; PlayerStartProc then resets it to 0 and reports status 6.
		if (bRT == false)
		{
			PlayerJNI.PStop();
			mbPlayStartWaitforStopped = false;

			stayAwake(false);
			return false;
		}
		else	
		{		
			mbPlayStartWaitforStopped = false;
			
			return true;
		}
	}

	/**
	 * Starts PCM output, re-applies a forced mute to it and reports status 3 with extra 1, then
	 * launches decoding. Status 4 follows only when MyPCMOutputStartListener reports that output
	 * has started.
	 */
	private boolean startBuffering()
	{
		mPCMOut.startPlay();
		if (mbForceMute)
		{
			setMute();
		}
		mPlayStatus = 3;
		postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, 1, 0);
		StartDecode();
		
		return true;
	}
	
	/**
	 * Any exception from play() counts as failure. Buffering starts only if the status is still 2
	 * and no stop is running: a stopPlayer during the native call resets the status to 0, and this
	 * check then keeps a decode thread from starting after the stop.
	 */
	private boolean startPlay(byte[] path)
	{
		boolean bRT = false;
		
		try
		{
			bRT = play(path);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (bRT && (mPlayStatus == 2) && (mbIsStopping == false))
		{
			startBuffering();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Asynchronous. An empty URL stops everything and posts status 6. While the player is active,
	 * a request for the same URL (compared case-insensitively), or any request after playNext
	 * cleared mbNewplay, returns true without restarting; any other URL stops the current stream
	 * first. A true result only means a start is pending, and connection failures arrive later as
	 * status 6.
	 */
	public boolean startPlayer(String sURL, boolean bParse,  boolean bEncrypted)
	{
		// Kept so that a request ignored as a duplicate leaves the auto-replay flag as it was.
		boolean bAutoReplayFlag = mbAutoReplayFlag;
		
		mbAutoReplayFlag = false;
		
		if (sURL == null || sURL.length() == 0)
		{
			stopPlayer();
			postEventMessage(MEDIA_STATUS_UPDATE, 6, 0, 0);
			return false;
		}

		if (isPlaying() || getPlayStatus() == 2 || getPlayStatus() == 1)
		{
			String sPlayPath = getPlayPath();

			if (!mbNewplay || ((sPlayPath != null) && sPlayPath.equalsIgnoreCase(sURL)))
			{
				mbNewplay = true;
				mbAutoReplayFlag = bAutoReplayFlag;
				return true;
			}
			else
			{
				stopPlayer();
				if (mPlayStatus != 0)
				{
				}
			}
		}

		mOrgURL = sURL;
		mbParse = bParse;
		mbEncrypted = bEncrypted;

		if (mOrgURL == null || mOrgURL.length() == 0)
		{
			postEventMessage(MEDIA_STATUS_UPDATE, 6, 0, 0);
			return false;
		}
		
		// While a start thread is pending, the new fields are stored but no second thread is
		// started.
		if (mPlayerSrartThd == null)
		{
			mPlayerSrartThd = new PlayerStartThread();
			try
			{
				mPlayerSrartThd.start();
			}
			catch (IllegalThreadStateException e)
			{
			}
		}
		return true;
	}

	/**
	 * Always ends alarm playback first. When idle, it only reposts status 0. Otherwise it raises
	 * the native force-stop, waits for the work of the current state to finish, stops native
	 * playback, releases the locks, sets status 0 and empties the queue.
	 */
	public boolean stopPlayer()
	{
		stopSystemMusic();
		
		if (!mbIsStopping)
		{
			if (mPlayStatus == 0)
			{
				postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, 0, 0);
			}
			else
			{
				mbIsStopping = true;
				// Force-stop is raised only when a worker is blocked in native code, so that the
				// call returns and clears the flag the loops below wait on.
				PlayerJNI.SetForceStop(mbURLParseWaitforStopped || mbPlayStartWaitforStopped || mbDecodeWaitforStopped);
				if (mPlayStatus == 1)
				{
					while (mbURLParseWaitforStopped)
					{
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (mPlayerSrartThd != null)
					{
						mPlayerSrartThd = null;
					}
					PlayerJNI.SetForceStop(false);

					mPlayStatus = 0;
				}
				else
				if (mPlayStatus == 2
					|| mPlayStatus == 3
					|| mPlayStatus == 4
					|| mPlayStatus == 5)
				{
					boolean CancelNotification = false;
					// Output and decoding are running only from status 3 on; in status 2 only the
					// native Play call must be waited out.
					if (mPlayStatus == 3
						|| mPlayStatus == 4
						|| mPlayStatus == 5)
					{
						CancelNotification = true;
						mPCMOut.stopPCMOut();
						StopDecode();
					}
					else
					{
						while (mbPlayStartWaitforStopped)
						{
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					PlayerJNI.SetForceStop(false);

					PlayerJNI.PStop();

					
					stayAwake(false);

					mPlayStatus = 0;

					// Extra 2 tells the listener that output had been running, and 0 that the
					// player was only connecting.
					postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, CancelNotification ? 2 : 0, 0);
				}
				else
				{
					// Other states, such as 6, leave the status unchanged and only clear the
					// force-stop.
					PlayerJNI.SetForceStop(false);
				}

				if (mPCMQueue != null)
				{
					mPCMQueue.CleanupQueue();
				}
				// While this flag was set, calls from the decode thread or the timeout handler saw
				// a stop in progress and skipped their own stop.
				mbIsStopping = false;
			}
		}

		return true;
	}

	/**
	 * If the player is idle, play() will use PlayNext with these options, unless the last URL has
	 * already been reached. If the player is active, startPlayer returns early and simply resets
	 * mbNewplay.
	 */
	public boolean playNext(boolean bLoop, boolean bFromCur)
	{
		mbNewplay = false;
		mbLoop = bLoop;
		mbPlayFromCur = bFromCur;
		return startPlayer(mOrgURL, mbParse, mbEncrypted);
	}

	/**
	 * Native exit is called only after stopPlayer has finished tearing the pipeline down.
	 */
	public boolean exit()
	{
		stopPlayer();
		PlayerJNI.PExit();
		return true;
	}

	public void setPCMOutPause(boolean bPause)
	{
		if (mPCMOut != null)
			mPCMOut.setPCMOutPause(bPause);
	}

	/**
	 * Acquires or releases the wake lock and the wifi lock, if they have been created by setWakeMode.
	 *
	 * @param awake -
	 *            true to acquire the locks, false to release them
	 */
	private void stayAwake(boolean awake)
	{
		if (mWakeLock != null)
		{
			if (awake && !mWakeLock.isHeld())
			{
				mWakeLock.acquire();
			}
			else
				if (!awake && mWakeLock.isHeld())
				{
					mWakeLock.release();
				}
		}

		if (mWifiLock != null)
		{
			if (awake && !mWifiLock.isHeld())
			{
				mWifiLock.acquire();
			}
			else
				if (!awake && mWifiLock.isHeld())
				{
					mWifiLock.release();
				}
		}
	}

	/**
	 * Replaces both locks and re-acquires each new lock if its predecessor was held. The locks are
	 * not reference-counted, so a single release frees them however often they were acquired. An
	 * invalid mode leaves no wake lock, and stayAwake then skips it.
	 */
	public void setWakeMode(Context context, int mode)
	{
		mCtx = context;
		boolean washeld = false;

		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld())
			{
				washeld = true;
				mWakeLock.release();
			}
			mWakeLock = null;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		try
		{
			mWakeLock = pm.newWakeLock(mode, getClass().getName());
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			mWakeLock = null;
		}
		
		if (mWakeLock != null)
		{
			mWakeLock.setReferenceCounted(false);
			if (washeld)
			{
				mWakeLock.acquire();
			}
		}

		washeld = false;

		if (mWifiLock != null)
		{
			if (mWifiLock.isHeld())
			{
				washeld = true;
				mWifiLock.release();
			}
			mWifiLock = null;
		}

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifi.createWifiLock("WIFILOCK_KEY");

		if (mWifiLock != null)
		{
			mWifiLock.setReferenceCounted(false);
			if (washeld)
			{
				mWifiLock.acquire();
			}
		}
	}

	/**
	 * Stops streaming and plays the default alarm tone, or the ringtone if there is none, looping
	 * on the alarm stream. It reports status 4 on success; on failure it releases the player and
	 * reports status 6.
	 */
	public boolean playSystemMusic()
	{
		boolean bRT = true;

		stopPlayer();

		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

		if (alert == null)
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
		if (mMediaPlayer == null)
		{
			mMediaPlayer = new MediaPlayer();
			// On a MediaPlayer error the player is released and dropped, and any status other than
			// 0 or 6 is reset to 0 and reported.
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					try
					{
						mp.stop();
					}
					catch (IllegalStateException e)
					{
					}

					mp.release();
					mMediaPlayer = null;
					if (mPlayStatus != 0 && mPlayStatus	!= 6)
					{
						mPlayStatus = 0;
						postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, 0, null);
					}
					return true;
				}
			});
		}

		try
		{
			mMediaPlayer.setDataSource(mCtx, alert);

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			bRT = false;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			bRT = false;
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			bRT = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			bRT = false;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			bRT = false;
		}

		AudioManager audioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
		// The tone is prepared and started only when setting the data source worked and the alarm
		// stream volume is not zero.
		if (bRT == true && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
		{
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true);

			try
			{
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				bRT = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				bRT = false;
			}
		}

		if (!bRT)
		{
			stopSystemMusic();
			mPlayStatus = 6;
		}
		else
		{
			mPlayStatus = 4;
		}
		postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, 1, null);

		return bRT;
	}

	/**
	 * stop() throws if the player never started, and that is ignored. Reset and release always
	 * run, and the field is nulled so the next playSystemMusic builds a new player.
	 */
	private boolean stopSystemMusic()
	{
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
			}

			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		return true;
	}

	private void postEventMessage(int what, int arg1, int arg2, Object obj)
	{
		if (mEventHandler != null)
		{
			Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(m);
		}
	}	
	/**
	 * Static counterpart of postEventMessage that goes through the shared static handler. The
	 * string built from arg1 and obj is not used.
	 */
	@SuppressWarnings("unused")
	private static void postEventFromNative(int what, int arg1, int arg2, Object obj)
	{
		String	str = String.valueOf(arg1);
		if (obj != null)
		{
			str += ", " + obj.toString();
		}

		if (mEventHandler != null)
		{
			Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(m);
		}
	}
	
	private void  removeCallbacksAndMessages()
	{
		// remove all pending messages
		mEventHandler.removeCallbacksAndMessages((Object) null);
	}
	/**
	 * Interface definition of a callback to be invoked when the player status changes.
	 */
	public interface OnStatusUpdateListener
	{
		/**
		 * Called to indicate a status change.
		 *
		 * @param what -
		 *            the new player status
		 *
		 * @param extra -
		 *            an extra code, specific to the status.
		 *            1: Buffering thread successfully started
		 *
		 * @return ignored by the player
		 */
		boolean onStatusUpdate(int what, int extra);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate errors.
	 */
	public interface OnErrorListener
	{
		/**
		 * Called to indicate an error.
		 *
		 * @param what -
		 *            the type of error that has occurred
		 *
		 * @param extra -
		 *            an extra code, specific to the error. Typically implementation dependant. N/A
		 *
		 * @return True if the method handled the error, false if it didn't. Returning false, or not having an OnErrorListener at all, will cause the
		 *         OnCompletionListener to be called.
		 */
		boolean onError(int what, int extra);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate the completion.
	 */
	public interface OnCompletionListener
	{
		/**
		 * Called when playback has ended.
		 *
		 * @param what -
		 *            the type of completion that has occurred: + MEDIA_PLAY_END_NORMAL
		 *
		 * @param extra -
		 *            an extra code, specific to the completion. Typically implementation dependant. N/A
		 */
		void onCompletion(int what, int extra);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate the seek completion.
	 */
	public interface OnSeekCompleteListener
	{
		/**
		 * Called to indicate the completion of a seek operation.
		 */
		void onSeekComplete();
	}

	/**
	 * Interface definition of a callback to be invoked to communicate the buffering.
	 */
	public interface OnBufferingUpdateListener
	{
		/**
		 * Called to indicate the buffering progress.
		 *
		 * @param percent -
		 *            the percentage buffered
		 */
		void onBufferingUpdate(int percent);
	}

	/**
	 * Interface definition of a callback to be invoked for current song information update.
	 */
	public interface OnInfoListener
	{
		/**
		 * Called to deliver information about the current media.
		 *
		 * @param what -
		 *            the type of information that has occurred N/A
		 *
		 * @param extra -
		 *            an extra code, specific to the info. Typically implementation dependant. N/A
		 *
		 * @return True if the method handled the info, false if it didn't. N/A
		 */
		boolean onInfo(int what, int extra);
	}

	/**
	 * Register a callback to be invoked when the player status changed.
	 */
	public void setOnStatusUpdateListener(OnStatusUpdateListener listener)
	{
		mOnStatusUpdateListener = listener;
	}

	/**
	 * Register a callback to be invoked when an error happens during an asynchronous operation.
	 */
	public void setOnErrorListener(OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}

	/**
	 * Register a callback to be invoked when playback has ended.
	 */
	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	/**
	 * Register a callback to be invoked when the status of a network stream's buffer has changed.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
		mOnBufferingUpdateListener = listener;
	}

	/**
	 * Register a callback to be invoked when a seek operation has been completed.
	 */
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
	{
		mOnSeekCompleteListener = listener;
	}

	/**
	 * Register a callback to be invoked for current song information update.
	 */
	public void setOnInfoListener(OnInfoListener listener)
	{
		mOnInfoListener = listener;
	}

	private class PlayerDecodeThread extends Thread
	{
		/**
		 * Set after a negative decode result on an empty queue; it ends DecodeProc's loop.
		 */
		boolean mbReadyToStop = false;
		/**
		 * Starts at 1. A result of 0 or below is stored here; once a negative value is stored, the
		 * native decoder is no longer called and that value is reused on every pass.
		 */
		int		mnNoDataRetValue = 1;
		
		/**
		 * Hands the first nPCMSize bytes of mOutBuffer, capped at OUTPUT_BUFFER_SIZE, to the queue
		 * and rewinds the buffer on success. On refusal it yields, and the callers retry in a loop
		 * while decoding continues.
		 */
		public boolean SetDataBlock(int nPCMSize)
		{
			boolean bSuccess = mPCMQueue.SetDataBlock(mOutBuffer.array(), nPCMSize > OUTPUT_BUFFER_SIZE ? OUTPUT_BUFFER_SIZE : nPCMSize);

			if (!bSuccess)
			{
				Thread.yield();
			}
			else
			{
				((Buffer) mOutBuffer).position(0);
			}
			
			return bSuccess;
		}

		/**
		 * Returns true when new PCM was produced. A non-positive result marks decode end. If that
		 * result is negative and the queue has drained, the decode loop stops, the player stops
		 * and completion is posted.
		 */
		public boolean Decode()
		{
			boolean bRT = false;
			int decode_len;
			
			if (mnNoDataRetValue >= 0)
			{
				// Each call decodes up to the capacity of mOutBufferTemp, which equals one block.
				decode_len = PlayerJNI.C_fill_audio_out_buffers(mOutBufferTemp, mOutBufferTemp.capacity());
			}
			else
			{
				// decoder already reported no more data; reuse that result
				decode_len = mnNoDataRetValue;
			}
			
			// When decoding was cancelled or a stop is running, the decoded bytes are discarded.
			if (!mbIsDecoding || mbIsStopping)
			{
				bRT = decode_len > 0;
			}
			else
			if (decode_len > 0)
			{
				mPCMOut.setDecodeEndFlag(false);

				// Example: with a capacity of 4096, position 3000 and 1500 new bytes, 4500 > 4096,
				// so the else branch queues the 3000 bytes first and the 1500 bytes start the next
				// block. An exact fill is queued at once.
				if (mOutBuffer.capacity() >= mOutBuffer.position() + decode_len)	// Stored to PCM out buffer
				{
					mOutBuffer.put(mOutBufferTemp.array(), 0, decode_len);

					if (mOutBuffer.capacity() == mOutBuffer.position())
					{
						
						while (mbIsDecoding && !mbIsStopping && !SetDataBlock(mOutBuffer.position()));
					}
				}
				else	// store pending remained
				{
					while (mbIsDecoding && !mbIsStopping && !SetDataBlock(mOutBuffer.position()));

					if (mbIsDecoding && !mbIsStopping)
						mOutBuffer.put(mOutBufferTemp.array(), 0, decode_len);
				}

				bRT = true;
			}
			else
			{
				// Tells the output that no further data is coming for now.
				mPCMOut.setDecodeEndFlag(true);
				if (mnNoDataRetValue >= 0)
				{
					mnNoDataRetValue = decode_len;
				}

				// wait until the queued PCM data has been played
				if (mPCMQueue.getFilledBufferNum() > 0)
				{
				}
				else	// queue empty - stop the player on a decode error
				{
					// Reached only when the queue has drained. A result of 0 sets the auto-replay
					// flag but does not stop anything, so the loop keeps retrying; only a negative
					// result ends playback.
					boolean bNetworkAvailable = false;
					boolean bIsStopping = mbIsStopping;
					
					if (!bIsStopping)
					{
						bNetworkAvailable = PlayerNetwork.isNetworkAvailable(mCtx);
						if (bNetworkAvailable)
							mbAutoReplayFlag = true;
						else
							mbAutoReplayFlag = false;
					}
					
					if (decode_len < 0)
					{
						mbReadyToStop = true;
						if (!bIsStopping)
						{
							// This code runs on the decode thread. stopPlayer calls StopDecode,
							// which spins until this flag is false, so it must be cleared first or
							// the thread would wait on itself forever.
							mbDecodeWaitforStopped = false;
							stopPlayer();
						}

						if (!bIsStopping)
						{
							// The negative decode result is passed as extra so the listener can
							// see the native reason.
							if (bNetworkAvailable)
								postEventMessage(PlayerOperate.MEDIA_PLAYBACK_COMPLETE, MEDIA_PLAY_END_ERROR, decode_len, 0);
							else
								postEventMessage(PlayerOperate.MEDIA_PLAYBACK_COMPLETE, MEDIA_PLAY_END_NETWORK_UNAVAILABLE, decode_len, 0);			
						}
						bRT = false;
					}
				}
			}

			return bRT;
		}
		
		/**
		 * Loops until decoding is cancelled, a stop begins or a terminal error occurs, yielding
		 * while the queue is full or nothing was decoded. On exit it clears mOutBuffer and
		 * mbDecodeWaitforStopped, which releases StopDecode.
		 */
		public void DecodeProc()
		{
			if (!mbIsDecoding)
			{
				mbIsDecoding	= true;
			}

			mbDecodeWaitforStopped	= true;

			mbReadyToStop	= false;

			while (mbIsDecoding && !mbIsStopping && !mbReadyToStop)
			{
				if (mPCMQueue.IsQueueFull())
				{
					Thread.yield();
				}
				else
				{
					if (!Decode())
					{
						Thread.yield();
					}
				}
			}
			
			((Buffer) mOutBuffer).clear();
			// Both are reset so that a new decode run starts from a clean state.
			mbReadyToStop = false;
			mbDecodeWaitforStopped = false;
		}
		
	    @Override
		public void run()
		{
	    	mnNoDataRetValue = 1;
			DecodeProc();
		}
	}

	private class PlayerStartThread extends Thread
	{
		/**
		 * Runs the blocking connect and start off the caller's thread, then drops its own
		 * reference so a later startPlayer can spawn a new thread. A failure not caused by a stop
		 * posts status 6: with extra 0 after resetting a connecting state, or with extra 3 when no
		 * queue exists.
		 */
		private void PlayerStartProc()
		{
			boolean bRT = startPlay(mOrgURL.getBytes());
			
			if (mPlayerSrartThd != null)
			{
				mPlayerSrartThd = null;
			}
			
			if (!bRT && !mbIsStopping)
			{
				if (mPlayStatus == 1 || mPlayStatus == 2)
				{
					mPlayStatus = 0;
					postEventMessage(MEDIA_STATUS_UPDATE, 6, 0, 0);
				}
				else if (mPCMQueue == null)
				{
					postEventMessage(MEDIA_STATUS_UPDATE, 6, 3, 0);
				}
			}
		}

		@Override
		public void run()
		{
			PlayerStartProc();
		}
	}

	private class MyPCMOutputStartListener implements
			PlayerPCMOut.OnPCMOutputStartListener
	{

		@Override
		public void onPCMOutputStart()
		{

			// Status 4 is set here, once output has actually started, not when buffering begins.
			mPlayStatus = 4;
			postEventMessage(MEDIA_STATUS_UPDATE, mPlayStatus, 0, null);
		}

	}

	private class MyPCMOutBufferingUpdateListener implements
			PlayerPCMOut.OnPCMOutBufferingUpdateListener
	{

		@Override
		public void onPCMOutBufferingUpdate(int percent)
		{

			postEventMessage(MEDIA_BUFFERING_UPDATE, percent, 0, null);
		}

	}

	private class MyPCMOutBufferingTimeoutListener implements
			PlayerPCMOut.OnPCMOutBufferingTimeoutListener
	{

		@Override
		public void onTimerEnable()
		{
			// The hasMessages check keeps a single pending timeout, so repeated enables keep the
			// earliest deadline rather than pushing it back.
			if (!mEventHandler.hasMessages(MSG_BUFFERING_TIME_OUT))
			{
				mEventHandler.sendEmptyMessageDelayed(MSG_BUFFERING_TIME_OUT, BUFFERING_TIME_OUT_TIME);
			}
		}

		@Override
		public void onTimerDisable()
		{
			if (mEventHandler.hasMessages(MSG_BUFFERING_TIME_OUT))
			{
				// Cancels the pending timeout, for example when buffering finishes in time.
				mEventHandler.removeMessages(MSG_BUFFERING_TIME_OUT);
			}
		}

	}
}
