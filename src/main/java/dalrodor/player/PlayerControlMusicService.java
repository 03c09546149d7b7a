/*
 * Runs the radio playback service, which owns the native player, the current station, home-screen
 * widget state, the foreground notification and the background jobs for database updates, license
 * checks and log reports. Clients bind through the IService stub, or they send broadcasts and
 * start intents. Nearly every request becomes a numbered message on the single mHandler, so
 * playback starts, timers and retries run in posting order. The player, database, license and
 * account components report back through listener callbacks. These callbacks update shared flags
 * and rebroadcast state to the bound activities, the now-playing screen and the widgets. Every
 * timer is a delayed handler message, so cancelling one means removing its message code.
 */
package dalrodor.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import dalrodor.player.common.DB;
import dalrodor.player.common.PlayerNetwork;
import dalrodor.player.schedulePlay.SchedulePlayReceiver;

public class PlayerControlMusicService extends Service {

	static {
		try {
			// The library loads once, when the class loads. If it is missing, the whole process
			// exits, because the player and every PlayerJNI call depend on it.
			System.loadLibrary("MPlayer");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
	private Context mContext = null;
	/**
	 * Set by onBind and onRebind for the main-start action and cleared in onUnbind. Most UI
	 * broadcasts and every license check run only while this is true.
	 */
	private boolean mbMainBinded = false;
	private boolean mbLaunchBinded = false;
	/**
	 * Re-read from the serial_verified preference in several places, or forced true in beta
	 * builds, because verification can change while the service is alive.
	 */
	private boolean mbFullVersion = false;

	private MyPhoneStateListener mMyPhoneStateListener = null;
	/**
	 * Updated by the phone listener. Auto-reconnect retries are armed only while no call is
	 * active.
	 */
	private boolean mbCallIdle = true;
	private PlayerOperate mPlayerOperate = null;
	private PlayerMymediaU mPlayerMymediaU = null;
	/**
	 * Zero means no station is selected. Negative and positive ids both count as a station in most
	 * checks, but a logo is fetched only for ids above zero.
	 */
	private int mnRadId = 0;
	private int mnSubId = 0;
	private String msRadName = null;
	private boolean mbEncrypted = true;
	private boolean mbURLParse = false;
	private String mPlayPath = null;

	/**
	 * Rad id whose logo is loaded or being loaded, or 0 when no logo applies. It is compared with
	 * mnRadId to decide whether a reload is due.
	 */
	private int mnStationLogoRadId = 0;
	private PlayerFavorite mFavorite = null;
	private PlayerWidgetData mWidgetData = null;
	/**
	 * A logo is fetched as this prefix plus the rad id plus ".png". The name "default.png" is used
	 * when there is no positive id.
	 */
	private final String msLogoURLPrefix = "http://b1.radiologos.example/logo/radio_small/";
	private Bitmap mBmpSmallStationLogo = null;

	private final int MSG_LOAD_WIDGET_STATION_LOGO = 112;
	private final int MSG_UPDATE_WIDGET_STATION_LOGO = 113;
	/**
	 * 2000 ms before a posted logo load runs, and 1000 ms before play starts after a preset
	 * switch.
	 */
	private final int WIDGET_DELAY_LOAD_LOGO_TIME = 2 * 1000;
	private final int WIDGET_DELAY_PLAY_TIME = 1 * 1000;

	private PlayerListenHistory mListenHistory = null;
	private PlayerDBOperate mDBUpdate = null;
	/**
	 * Set when message 11 finds the player outside status 4. The status-4 callback then starts the
	 * postponed update.
	 */
	private boolean mbWaitForPlayingToAutoUpdateDB = false;
	/**
	 * Last result code from the database update listener. Command 10 replays it to the launch
	 * screen while an update is running.
	 */
	private int nDBUpdateRes = 0;
	/**
	 * 300000 ms (five minutes) is the retry interval, and 86400000 ms (one day) is the regular
	 * interval between update checks.
	 */
	private final int DB_UPDATE_DELAY_FIVE_MIN = 5 * 1000 * 60;
	private final int DB_UPDATE_DELAY_ONE_DAY = 24 * 1000 * 60 * 60;
	private boolean mbMovingDB = false;

	/**
	 * True from the moment a report starts until message 21 arrives, so the listeners don't queue
	 * a second report.
	 */
	private boolean mLogReporting = false;

	private final int LOG_REPORT_DELAY_TEN_SEC = 10 * 1000;
	private final int LOG_REPORT_DELAY_FIVE_MIN = 5 * 1000 * 60;

	private PlayerLicenseCheck mLicenseCheck = null;
	/**
	 * mbLicenseChecked stops further scheduled checks. mbNewLicenseChecking and msNewLicense hold
	 * a license that differs from the stored serial until its check result arrives.
	 */
	private boolean mbLicenseChecked = false;
	private boolean mbNewLicenseChecking = false;
	private String msNewLicense = null;

	/**
	 * Start and end stamps come from getListenLogTime and are sent with the listen log one minute
	 * after play starts.
	 */
	private String msListenLogStartTime = null;
	private String msListenLogEndTime = null;
	private int mnPlayFrom = 0;
	/**
	 * Cleared when message 1 starts play and set when status 3 is reported. It goes into the
	 * listen log.
	 */
	private boolean mbPlayResult = false;
	private final int LISTEN_LOG_DELAY_ONE_MIN = 1 * 60 * 1000;

	/**
	 * Last sleep-timer phase sent to the now-playing screen. The value 46 is the one
	 * cancelSleepTimer reports.
	 */
	private int mnSleepTimerPhrase = 46;
	private long mlSleepTime = 0;
	/**
	 * The sleep time is split into three phases of 60, 30 and 10 percent, which add up to the
	 * whole duration.
	 */
	private final float mfSleepTime_Percent_One = 0.6f;
	private final float mfSleepTime_Percent_Two = 0.3f;
	private final float mfSleepTime_Percent_Three = 0.1f;

	/**
	 * mbAutoReconnectSetting mirrors the auto_reconnect preference. mbAutoReconnect tells whether
	 * retries are currently armed.
	 */
	private boolean mbAutoReconnectSetting = true;
	private boolean mbAutoReconnect = false;
	/**
	 * Retries come every 5000 ms, and message 51 turns them off after 180000 ms.
	 */
	private final int mnAutoReconnectInterval = 5 * 1000;
	private final int mnAutoReconnectTime = 3 * 60 * 1000;

	/**
	 * Bluetooth action and extra names are plain strings and the states are literal ints, matching
	 * the platform constants noted beside them. The receiver compares incoming intents against
	 * these values directly.
	 */
	private final String msBTActionStateChanged = "android.bluetooth.adapter.action.STATE_CHANGED";
	private final String msBTState = "android.bluetooth.adapter.extra.STATE";
	private final int mnBTStateTurningOff = 13;
	private final int mnBTStateError = Integer.MIN_VALUE; // BluetoothAdapter.ERROR
	private final String msBTActionA2DPStateChanged = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
	private final String msBTA2DPState = "android.bluetooth.a2dp.extra.SINK_STATE";
	private final int mnBTA2DPStateDisconnected = 0; // BluetoothA2dp.STATE_DISCONNECTED
	private final int mnBTA2DPStateConnecting = 1; // BluetoothA2dp.STATE_CONNECTING
	private final int mnBTA2DPStateConnected = 2; // BluetoothA2dp.STATE_CONNECTED
	/**
	 * Last A2DP sink state seen. An adapter turn-off stops playback only while this state is not
	 * disconnected.
	 */
	private int mnBTA2DPState = mnBTA2DPStateDisconnected; // BluetoothA2dp.STATE_DISCONNECTED

	private final String msBTActionHeadsetStateChanged = "android.bluetooth.headset.action.STATE_CHANGED";
	private final String msBTHeadsetState = "android.bluetooth.headset.extra.STATE";
	private final int mnBTHeadsetStateError = -1; // BluetoothHeadset.ERROR
	private final int mnBTHeadsetStateDisconncted = 0;

	/**
	 * Schedule-play flags. mbSPExecuting is set while a session runs. mbAutoReconnectForSp forces
	 * reconnects regardless of the user setting. mbSPPlaySystemAlarm is set while the system alarm
	 * sound plays as fallback. mbSPAutoReconnectSystemAlarm is set once that fallback is allowed.
	 */
	private boolean mbSPExecuting = false;
	private boolean mbAutoReconnectForSp = false;
	private boolean mbSPPlaySystemAlarm = false;
	private boolean mbSPAutoReconnectSystemAlarm = false;
	/**
	 * 120000 ms pass before the alarm fallback is allowed (message 48). The screen wake lock lasts
	 * 300000 ms.
	 */
	private final int mnSPAutoReconnectStationTime = 2 * 60 * 1000;
	private final int mnSPScreenLightWakeLockTime = 5 * 60 * 1000;

	/**
	 * Records whether the foreground notification is up, so schedule-play cleanup can redraw it
	 * instead of cancelling it.
	 */
	private boolean mbNotifShowing = false;
	private DB mDB = null;
	private SQLiteDatabase mDatabase = null;
	private Cursor mCursor = null;

	/**
	 * Each stub method runs on a binder thread and calls the matching private method directly,
	 * without posting to mHandler, except stopSelf and onPrepareAPExit, which post messages.
	 */
	private IService.Stub mBinder = new IService.Stub() {
		private PlayerControlMusicService mService = PlayerControlMusicService.this;

		@Override
		public int getWidgetNo() throws RemoteException {
			return mService.getWidgetNo();
		}

		@Override
		public String getRadName() throws RemoteException {
			return mService.getRadName();
		}

		@Override
		public Bitmap getSmallStationLogo() throws RemoteException {
			return mService.getSmallStationLogo();
		}

		@Override
		public boolean playMusic() throws RemoteException {
			return mService.playMusic();
		}

		@Override
		public boolean playNext(boolean bLoop, boolean bFromCur)
				throws RemoteException {
			return mService.playNext(bLoop, bFromCur);
		}

		@Override
		public boolean stopMusic() throws RemoteException {
			return mService.stopMusic();
		}

		@Override
		public boolean exitMusic() throws RemoteException {
			return mService.exitMusic();
		}

		@Override
		public int getPlayStatus() throws RemoteException {
			return mService.getPlayStatus();
		}
		
		@Override
		public boolean isSP() throws RemoteException {
			return mService.isSP();
		}
		
		@Override
		public boolean isConnecting() throws RemoteException {
			return mService.isConnecting();
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return mService.isPlaying();
		}

		@Override
		public String getPlayPath() throws RemoteException {
			return mService.getPlayPath();
		}

		@Override
		public boolean isDBUpdating() throws RemoteException {
			return mService.isDBUpdating();
		}

		@Override
		public boolean isFullVersion() throws RemoteException {
			return mService.isFullVersion();
		}

		@Override
		public boolean isMainBinded() throws RemoteException {
			return mService.isMainBinded();
		}

		@Override
		public boolean findInFavorite(int nRadId, int nGenId, int nLocId,
				String sProvId, String sCityId) throws RemoteException {
			return mService.findInFavorite(nRadId, nGenId, nLocId, sProvId,
					sCityId);
		}

		@Override
		public boolean addStationToFavorite(int nRad_id, int nSub_id,
				String sRad_Name, long lTime, int nSequence)
				throws RemoteException {
			return mService.addStationToFavorite(nRad_id, nSub_id, sRad_Name,
					lTime, nSequence);
		}

		@Override
		public boolean addLocationToFavorite(int nLoc_id, String sProv_id,
				String sCity_id, long lTime, int nSequence)
				throws RemoteException {
			return mService.addLocationToFavorite(nLoc_id, sProv_id, sCity_id,
					lTime, nSequence);
		}

		@Override
		public boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence)
				throws RemoteException {
			return mService.addGenreToFavorite(Gen_id, lTime, nSequence);
		}

		@Override
		public boolean deleteStationFromFavorite(int nRad_id, int nSub_id,
				String sRad_Name) throws RemoteException {
			return mService
					.deleteStationFromFavorite(nRad_id, nSub_id, sRad_Name);
		}

		@Override
		public boolean deleteLocationFromFavorite(int nLoc_id,
				String sProv_id, String sCity_id) throws RemoteException {
			return mService.deleteLocationFromFavorite(nLoc_id, sProv_id, sCity_id);
		}

		@Override
		public boolean deleteGenreFromFavorite(int nGen_id)
				throws RemoteException {
			return mService.deleteGenreFromFavorite(nGen_id);
		}

		@Override
		public boolean addToWidgetPresets(int nIndex, int nRadId, String sName,
				String sURL) throws RemoteException {
			return mService.addToWidgetPresets(nIndex, nRadId, sName, sURL);
		}

		@Override
		public void deinitWidgetBeforeExitAP(boolean bDeinitWidget) throws RemoteException {
			mService.deinitWidgetBeforeExitAP(bDeinitWidget);
		}

		@Override
		public boolean deleteAllMymediaUWidgetPresets() throws RemoteException {
			return mService.deleteAllMymediaUWidgetPresets();
		}

		@Override
		public boolean deleteFromWidgetPresets(int nRadId)
				throws RemoteException {
			return mService.deleteFromWidgetPresets(nRadId);
		}

		@Override
		public boolean deleteMultiFromWidgetPresets(String sRadIds)
				throws RemoteException {
			// Parses a comma-separated id list. A null or empty string leaves nRadIds null, and
			// the array overload then returns true without deleting anything.
			int[] nRadIds = null;
			String[] sRadIdArray = null;
			if (sRadIds != null && sRadIds.length() > 0) {
				sRadIdArray = sRadIds.split(",");
			}
			if (sRadIdArray != null) {
				int nLen = sRadIdArray.length;
				if (nLen > 0) {
					nRadIds = new int[nLen];

					for (int i = 0; i < nLen; i++) {
						try {
							// An entry that fails to parse stays 0, which the array overload
							// skips. For example, "12,x,7" becomes {12, 0, 7}, and only 12 and 7
							// are deleted.
							nRadIds[i] = Integer.valueOf(sRadIdArray[i]);
						} catch (NumberFormatException e) {
						}
					}
				}
			}

			return mService.deleteFromWidgetPresets(nRadIds);
		}

		@Override
		public boolean moveWidgetPreset(int nIndexOne, int nIndexTwo)
				throws RemoteException {
			return mService.moveWidgetPreset(nIndexOne, nIndexTwo);
		}

		@Override
		public void onPrepareAPExit() throws RemoteException {
			mService.onPrepareAPExit();
		}

		@Override
		public void stopSelf() throws RemoteException {
			// Stops the service, then posts message 1011, whose handler ends the process with
			// System.exit.
			mService.stopSelf();
			if ((Build.VERSION.SDK.equals("1")) // SDK API Level 1
					|| (Build.VERSION.SDK.equals("2")) // SDK API Level 2
					|| (Build.VERSION.SDK.equals("3")) // SDK API Level 3
					|| (Build.VERSION.SDK.equals("4")) // SDK API Level 4
					|| (Build.VERSION.SDK.equals("5")) // SDK API Level 5
					|| (Build.VERSION.SDK.equals("6")) // SDK API Level 6
					|| (Build.VERSION.SDK.equals("7")) // SDK API Level 7
			) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1011);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1011);
				}
			}
		}
	};

	/**
	 * Stores the source that playMusic consumes. Callers set the station identity separately.
	 */
	private void setPlayPath(String sURL, boolean bParse, boolean bEncrypted) {
		mPlayPath = sURL;
		mbEncrypted = bEncrypted;
		mbURLParse = bParse;
	}

	/**
	 * Returns PlayerOperate's start result. The actual play state arrives later through
	 * MyOnStatusUpdateListener.
	 */
	private boolean playMusic() {
		return mPlayerOperate.startPlayer(mPlayPath, mbURLParse, mbEncrypted);
	}

	private boolean playNext(boolean bLoop, boolean bFromCur) {
		return mPlayerOperate.playNext(bLoop, bFromCur);
	}

	private boolean stopMusic() {
		return mPlayerOperate.stopPlayer();
	}

	private boolean exitMusic() {
		return mPlayerOperate.exit();
	}

	private int getPlayStatus() {
		return mPlayerOperate.getPlayStatus();
	}
	
	private boolean isSP() {
		return mbSPExecuting;
	}

	private boolean isConnecting() {
		return mPlayerOperate.isConnecting();
	}

	private boolean isPlaying() {
		return mPlayerOperate.isPlaying();
	}

	private String getPlayPath() {
		return mPlayPath;
	}

	private boolean isDBUpdating() {
		return mDBUpdate.isUpdating();
	}

	private boolean isFullVersion() {
		return mbFullVersion;
	}

	private boolean isMainBinded() {
		return mbMainBinded;
	}

	/**
	 * True only while a schedule play runs and its fallback alarm sound is playing. The getters
	 * below then report the alarm instead of the station.
	 */
	private boolean isSPPlaySystemAlarm() {
		return mbSPExecuting & mbSPPlaySystemAlarm;
	}

	private int getWidgetNo() {
		if (isSPPlaySystemAlarm())
			return 0;
		// The preset number is reported only when the widget data holds the current station;
		// otherwise this returns 0.
		return (mWidgetData.getRadId() == mnRadId) ? mWidgetData.getNo() : 0;
	}

	private String getRadName() {
		if (isSPPlaySystemAlarm())
			return getString(R.string.alarm_clock);
			
		return msRadName;
	}

	private Bitmap getSmallStationLogo() {
		if (isSPPlaySystemAlarm())
			return null;
			
		return mBmpSmallStationLogo;
	}

	private int getBufferingPercent() {
		// While the alarm fallback is in status 4, buffering reads as 100 instead of the player's
		// value.
		return (isSPPlaySystemAlarm() && getPlayStatus() == 4) ? 
			    100 : mPlayerOperate.getBufferingPercent();
	}

	/**
	 * Loads the license state, then schedules an automatic update (message 11) in five minutes,
	 * unless this is a debug build, autoupdate is off, an update is running, or message 10 or 11
	 * is already queued. Returns whether the update was scheduled.
	 */
	private boolean checkDBAutoUpdate() {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		boolean bAutoUpdate = prefs.getBoolean("autoupdate", true);

		if (Player.mbBeta) {
			mbFullVersion = true;
		} else {
			mbFullVersion = prefs.getBoolean("serial_verified", false);
		}
		
		// A non-full install needs no license check, so it is marked as checked at once.
		if (!mbFullVersion) {
			mbLicenseChecked = true;
		}

		mDBUpdate.setFullVersion(mbFullVersion);
		
		boolean bResult = false;
		if (!Player.mbDebug && bAutoUpdate) {
			if (!mDBUpdate.isUpdating()) {
				// Checking both queued codes keeps repeated calls from stacking update timers.
				if (!mHandler.hasMessages(10)
						&& !mHandler.hasMessages(11)) {
					mHandler.sendEmptyMessageDelayed(
							11, DB_UPDATE_DELAY_FIVE_MIN);
					bResult = true;
				}
			}
		}
		
		return bResult;
	}

	private boolean checkAutoReconnect() {
		boolean bAutoReconnectSetting = mContext
				.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("auto_reconnect", true);
		mbAutoReconnectSetting = bAutoReconnectSetting;

		return mbAutoReconnectSetting;
	}

	/**
	 * For a full version with no automatic update scheduled, a license check (message 15) is
	 * scheduled five minutes out instead.
	 */
	private void checkSetting() {
		boolean bcheckAutoUpdate = checkDBAutoUpdate();

		if (!Player.mbDebug && !bcheckAutoUpdate && mbFullVersion) {
			mHandler.sendEmptyMessageDelayed(15,
					DB_UPDATE_DELAY_FIVE_MIN);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The action tells the main activity apart from the launch activity. Each one has its own
		// bound flag.
		if (intent.getAction().equalsIgnoreCase(
				"dalrodor.player.CUSTOM_MAIN_START_SERVICE")) {
			mbMainBinded = true;
		} else if (intent.getAction().equalsIgnoreCase(
				"dalrodor.player.CUSTOM_LAUNCH_START_SERVICE")) {
			mbLaunchBinded = true;
		}

		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding the main client resets all license-check state. Returning true makes the
		// system call onRebind, rather than onBind, for the next bind with that intent.
		if (intent.getAction().equalsIgnoreCase(
				"dalrodor.player.CUSTOM_MAIN_START_SERVICE")) {
			mbMainBinded = false;
			mbNewLicenseChecking = false;
			mbLicenseChecked = false;
			msNewLicense = null;
		} else if (intent.getAction().equalsIgnoreCase(
				"dalrodor.player.CUSTOM_LAUNCH_START_SERVICE")) {
			mbLaunchBinded = false;
		}

		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		if (intent.getAction().equalsIgnoreCase(
				"dalrodor.player.CUSTOM_MAIN_START_SERVICE")) {
			mbMainBinded = true;
		} else if (intent.getAction().equalsIgnoreCase(
				"dalrodor.player.CUSTOM_LAUNCH_START_SERVICE")) {
			mbLaunchBinded = true;
		}
	}

	@Override
	public void onCreate() {
		// Setup order matters. The player and its listeners come first, then the database updater
		// and the license checker, then the license state, the foreground method lookup, the
		// widget and the scheduled jobs.
		super.onCreate();

		mContext = this;
		mDB = new DB(this);

		int nVersionCode = 0;
		try {
			// The version code stays 0 if the package lookup fails. It is passed to the native
			// layer, the account helper and the database updater.
			nVersionCode = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		try {
			PlayerJNI.setVersionCode(nVersionCode);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}

		cancelNotification();

		mCmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("dalrodor.player.to_service");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(msBTActionStateChanged);
		filter.addAction(msBTActionA2DPStateChanged);
		filter.addAction(msBTActionHeadsetStateChanged);
		// One receiver handles in-app commands together with wired headset and Bluetooth changes.
		// It is unregistered in prepareAPExit.
		registerReceiver(mCmdReceiver, filter);

		if (mPlayerOperate == null) {
			mPlayerOperate = new PlayerOperate();
		}
		if (mMyPhoneStateListener == null) {
			mMyPhoneStateListener = new MyPhoneStateListener();
			// Call-state changes mute the player, restore its volume and gate auto-reconnect.
			TelephonyManager mphonemanger = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			mphonemanger.listen(mMyPhoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}

		if (mPlayerMymediaU == null) {
			mPlayerMymediaU = new PlayerMymediaU(mContext, nVersionCode);
		}
		final MyOnMymediaUListener MymediaUListener = new MyOnMymediaUListener();
		mPlayerMymediaU.setOnMymediaUListener(MymediaUListener);

		final MyOnErrorListener ErrorListener = new MyOnErrorListener();
		mPlayerOperate.setOnErrorListener(ErrorListener);

		final MyOnStatusUpdateListener StatusUpdateListener = new MyOnStatusUpdateListener();
		mPlayerOperate.setOnStatusUpdateListener(StatusUpdateListener);

		final MyBufferingUpdateListener BufferingUpdateListener = new MyBufferingUpdateListener();
		mPlayerOperate.setOnBufferingUpdateListener(BufferingUpdateListener);

		final MyOnCompleteListener CompleteListener = new MyOnCompleteListener();
		mPlayerOperate.setOnCompletionListener(CompleteListener);

		mPlayerOperate.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

		if (mDBUpdate == null) {
			mDBUpdate = new PlayerDBOperate(mContext);
		}
		final MyOnDBUpdateListener DBUpdateListener = new MyOnDBUpdateListener();
		mDBUpdate.setOnDBUpdateListener(DBUpdateListener);
		mDBUpdate.deleteTempFiles();

		if (mLicenseCheck == null) {
			mLicenseCheck = new PlayerLicenseCheck(mContext);
		}

		final MyOnLicenseCheckListener LicenseCheckListener = new MyOnLicenseCheckListener();
		mLicenseCheck.setOnLicenseCheckListener(LicenseCheckListener);

		mDBUpdate.setVersionCode(nVersionCode);

		final SharedPreferences prefs = mContext.getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		
		if (Player.mbBeta) {
			mbFullVersion = true;
		} else {
			mbFullVersion = prefs.getBoolean("serial_verified", false);
		}
		
		mDBUpdate.setFullVersion(mbFullVersion);

		// API levels 1 to 4 have no startForeground, so they use the deprecated setForeground with
		// a manual notify. Newer levels look the methods up by reflection and leave both null if
		// they are absent.
		if ((Build.VERSION.SDK.equals("1")) // SDK API Level 1
				|| (Build.VERSION.SDK.equals("2")) // SDK API Level 2
				|| (Build.VERSION.SDK.equals("3")) // SDK API Level 3
				|| (Build.VERSION.SDK.equals("4")) // SDK API Level 4
		) {
			mbOldAPI = true;
		} else {
			mbOldAPI = false;
		}

		if (mbOldAPI) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		} else {
			try {
				mStartForeground = getClass().getMethod("startForeground",
						mStartForegroundSignature);
				mStopForeground = getClass().getMethod("stopForeground",
						mStopForegroundSignature);
			} catch (NoSuchMethodException e) {
				mStopForeground = null;
				mStartForeground = null;
			}
		}

		// The fault count is reset only after a successful report (message 21). A count of five or
		// more therefore means a report is still owed, so it is retried ten seconds after start.
		int nFaultTolerantCount = prefs
				.getInt("fault_tolerant_count", 0);
		if (nFaultTolerantCount >= 5) {
			mHandler.sendEmptyMessageDelayed(20,
					LOG_REPORT_DELAY_TEN_SEC);
		}

		// Listen history must exist before initWidget, which passes it to PlayerWidgetData.
		mListenHistory = new PlayerListenHistory(mContext);
		mFavorite = new PlayerFavorite(PlayerControlMusicService.this);
		initWidget(true);
		checkSetting();
		checkAutoReconnect();

		if (!isSP()) {
			cancelNotification();
		}

		// Re-registers the schedule-play alarm every time the service is created.
		SchedulePlayReceiver.setAlarm(this, true, true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		String sAction = (intent != null) ? intent.getAction() : null;

		// Status 0 outside a schedule play has nothing to show, so any leftover notification is
		// removed.
		if (getPlayStatus() == 0 && !isSP())  {
			cancelNotification();
		}

		// Both values go out under the same status extra as two broadcasts: first the player
		// status, then the updater's status.
		updateUI("dalrodor.player.status", getPlayStatus());
		updateUI("dalrodor.player.status", mDBUpdate.getStatus());

		if (sAction == null)
			return;
		if (sAction.equals("dalrodor.player.INTENT_ACTION_PLAY")
				|| sAction.equals("dalrodor.player.INTENT_ACTION_STOP")
				|| sAction.equals("dalrodor.player.INTENT_ACTION_PREV")
				|| sAction.equals("dalrodor.player.INTENT_ACTION_NEXT")
				|| sAction.equals("dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY")) {
			// Media actions require the full version. The preference is re-read because
			// verification may have happened after onCreate; otherwise a toast ends the request.
			if (!mbFullVersion) {
				SharedPreferences packetPrefs = mContext.getSharedPreferences(
						getPackageName(), Context.MODE_PRIVATE);
				if (Player.mbBeta) {
					mbFullVersion = true;
				} else {
					mbFullVersion = packetPrefs.getBoolean(
							"serial_verified", false);
				}

				if (!mbFullVersion) {
					Toast.makeText(mContext, R.string.only_available_on_full_versioin,
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			// Any media action ends a running schedule play. Its notification is kept only if a
			// station, rather than the alarm, is still playing.
			cancelSchedulePlay(!isPlaying() || isSPPlaySystemAlarm());
			setAutoReconnect(false);
		}

		if (sAction.equals("dalrodor.player.INTENT_ACTION_PLAY")) {
			int nPlayStatus = getPlayStatus();
			// Statuses 0, 5 and 6 count as idle here. Play starts the stored path, or switches to
			// the next preset when no path is known. Any other status only refreshes the widget.
			if (nPlayStatus == 0
					|| nPlayStatus == 5
					|| nPlayStatus == 6) {
				if (mPlayPath != null) {
					if (mbMainBinded) {
						updateUI("dalrodor.player.Widget_OnPlay", 1);
					}

					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(7);
				}
			} else {
				updateWidget(nPlayStatus, getBufferingPercent());
			}
		} else if (sAction.equals("dalrodor.player.INTENT_ACTION_STOP")) {
			int nPlayStatus = getPlayStatus();
			// Stop on an idle player only redraws the widget. Otherwise the sleep timer is
			// cancelled and message 4 stops playback.
			if (nPlayStatus == 0
					|| nPlayStatus == 5
					|| nPlayStatus == 6) {
				updateWidget(nPlayStatus, getBufferingPercent());
			} else {
				cancelSleepTimer();
				mHandler.sendEmptyMessage(4);
			}
		} else if (sAction.equals("dalrodor.player.INTENT_ACTION_PREV")) {
			mHandler.sendEmptyMessage(6);
		} else if (sAction.equals("dalrodor.player.INTENT_ACTION_NEXT")) {
			mHandler.sendEmptyMessage(7);
		} else if (sAction.equals("dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY")) {
			// The screen wake lock is released and re-acquired for five minutes before message 8
			// starts the scheduled station.
			SchedulePlayReceiver.releaseScreenLightWakeLock();
			SchedulePlayReceiver.acquireScreenLightWakeLock(this,
					mnSPScreenLightWakeLockTime);
			mHandler.sendEmptyMessage(8);
		}
	}

	@Override
	public void onDestroy() {
		// Cleanup runs before super.onDestroy. The binder's onPrepareAPExit runs the same cleanup
		// through message 1001 without destroying the service.
		prepareAPExit();
		super.onDestroy();
	}

	private void prepareAPExit() {

		// Steps in order: leave the foreground, stop listening for commands, stop database and
		// license work, drop queued play and listen-log messages, stop the player, disable
		// retries, save history and reset the widget, end any schedule play.
		stopForegroundCompat(R.string.play_background_notification);

		mMyPhoneStateListener = null;

		// The null check and the catch let prepareAPExit run twice, once through message 1001 and
		// again from onDestroy.
		if (mCmdReceiver != null) {
			try {
				unregisterReceiver(mCmdReceiver);
				mCmdReceiver = null;
			} catch (IllegalArgumentException e) {
				// already unregistered. do nothing.
			}
		}

		mDBUpdate.stop();
		mLicenseCheck.stop();

		// Queued play starts and listen-log sends are dropped before the stop, so nothing restarts
		// playback afterwards.
		mHandler.removeMessages(1);
		mHandler.removeMessages(22);

		stopMusic();

		setAutoReconnect(false);

		deinitWidgetBeforeExitAP(true);

		cancelSchedulePlay(true);

	}

	private void onPrepareAPExit() {
		mHandler.sendEmptyMessage(1001);
	}

	private void deinitWidgetBeforeExitAP(boolean bDeinitWidget) {
		// The current station is always written to the listen history first, even when the widget
		// is left alone.
		if (mnRadId != 0) {
			mListenHistory.writeListenHistory(mnRadId, msRadName, mPlayPath);
		}

		if (bDeinitWidget) {
			PlayerListenHistory.ListenHistory lh = mListenHistory.getListenHistory();
			// If the newest history entry doesn't name the current station, or there is none, all
			// station state and widget data are cleared and the widget shows status 0. Otherwise
			// the station is kept and only a non-idle widget is redrawn as status 0.
			if (lh == null || lh.msRadName == null
					|| !lh.msRadName.equals(msRadName)) {
				mnRadId = 0;
				msRadName = null;
				mPlayPath = null;
				if (mBmpSmallStationLogo != null) {
					mBmpSmallStationLogo = null;
				}
				mWidgetData.deinit();
				updateWidget(0, getBufferingPercent());
			} else {
				if (getPlayStatus() != 0) {
					updateWidget(0, getBufferingPercent());
				}
			}
		}
	}

	private void setAutoReconnect(boolean bAutoReconnect) {
		// Turning retries on is refused when the user setting is off, unless a schedule play
		// forces it. Turning them off always passes.
		if (!mbAutoReconnectSetting && bAutoReconnect && !mbAutoReconnectForSp)
			return;

		mbAutoReconnect = bAutoReconnect;
		mHandler.removeMessages(51);
		mHandler.removeMessages(50);

		// Old timers are cleared first. Message 50 retries after 5 s and message 51 switches
		// retries off after 3 min. During a call nothing is armed; the phone listener re-arms when
		// the call ends.
		if (mbCallIdle && mbAutoReconnect) {
			mHandler.sendEmptyMessageDelayed(50,
					mnAutoReconnectInterval);
			mHandler.sendEmptyMessageDelayed(
					51,
					mnAutoReconnectTime);
		}
	}

	/**
	 * Writes one fault slot: a numbered, timestamped error text plus the value that was sent, both
	 * under the slot's keys in msLogKey.
	 */
	private void saveLog(int nIndex, int nErrId, boolean bCommit) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		String sError = PlayerDBOperate.getErrorString(nErrId);

		@SuppressWarnings("deprecation")
		Date date = new Date();
		// Date counts years from 1900 and months from 0, hence the offsets.
		@SuppressWarnings("deprecation")
		String sNowTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", date
				.getYear() + 1900, date.getMonth() + 1, date.getDate(), date
				.getHours(), date.getMinutes(), date.getSeconds());
		// The slot index is zero-based but the text is numbered from 1. For example, index 2 is
		// stored under log_three as "3. <time> <error>".
		String sLog = String.valueOf(nIndex + 1) + ". " + sNowTime + " "
				+ sError;

		prefEditor.putString(msLogKey[nIndex][0], sLog);

		String sSent;
		// Error ids 1 to 7 store the transfer license that was sent; all other errors store the
		// cookie.
		if (nErrId >= 1 && nErrId <= 7) {
			sSent = mDBUpdate.getTransferLicense();
		} else {
			sSent = mDBUpdate.getCookie();
		}

		prefEditor.putString(msLogKey[nIndex][1], sSent);

		prefEditor.commit();
	}

	/**
	 * Collects the saved fault slots and sends them with the license and Wi-Fi details through
	 * PlayerJNI.reportLog, then reports the outcome to mHandler.
	 */
	private class ReportLogThread extends Thread {

		String msLicense = null;

		ReportLogThread(String sLicense) {
			msLicense = sLicense;
		}

		private boolean reportLog() {
			String sLog = "";
			String sSent = "";
			SharedPreferences prefs = mContext.getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
			int nFaultTolerantCount = prefs
					.getInt("fault_tolerant_count", 0);

			// The count is capped at the five slots. For example, a count of 3 yields "<log1> |
			// <log2> | <log3>", and the sent values are joined the same way.
			if (nFaultTolerantCount > msLogKey.length) {
				nFaultTolerantCount = msLogKey.length;
			}

			for (int i = 0; i < nFaultTolerantCount; i++) {
				sLog += prefs.getString(msLogKey[i][0], "");
				sSent += prefs.getString(msLogKey[i][1], "");
				if (i < nFaultTolerantCount - 1) {
					sLog += " | ";
					sSent += " | ";
				}

			}

			// Current Wi-Fi connection info goes to the native report alongside the logs.
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			return PlayerJNI
					.reportLog(mContext, msLicense, sLog, sSent, info);
		}

		@Override
		public void run() {
			boolean bRes = reportLog();
			// The outcome returns as message 21, with arg1 set to 1 for success and 0 for failure.
			Message m = mHandler.obtainMessage(
					21, (bRes) ? 1 : 0, 0,
					null);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Five preference key pairs (log text, sent value), indexed by the fault count minus one.
	 */
	final private String[][] msLogKey = { { "log_one", "sent_one" },
			{ "log_two", "sent_two" },
			{ "log_three", "sent_three" },
			{ "log_four", "sent_four" },
			{ "log_five", "sent_five" } };

	private NotificationManager mNM = null;
	private Method mStartForeground = null;
	private Method mStopForeground = null;
	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
	private boolean mbOldAPI = false;

	/**
	 * Posts the foreground notification showing the station name, or the alarm name during the
	 * fallback, through startForegroundCompat.
	 */
	@SuppressWarnings("deprecation")
	protected void showNotification(boolean bSPPreparing) {
		CharSequence message = getRadName();

		PendingIntent contentIntent;
		int nNotifIconId = R.drawable.icon_play_notification;

		// During schedule-play preparation or the alarm fallback, a tap sends STOP to this
		// service. Otherwise a tap opens PlayerLaunch.
		if (bSPPreparing || isSPPlaySystemAlarm()) {
			Intent intent = new Intent(this, PlayerControlMusicService.class);
			intent.setAction("dalrodor.player.INTENT_ACTION_STOP");
			contentIntent = PendingIntent.getService(this, 0, intent, 0);
			nNotifIconId = R.drawable.widegt_img_schedule_play;
		} else {
			Intent intent = new Intent(this, PlayerLaunch.class);
			contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		}

		CharSequence tickerText = "";
		Notification notif = new Notification(nNotifIconId, tickerText,
				System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		int nVisibility = View.GONE;

		// The schedule-play marker stays visible for the whole session, even after a station has
		// started.
		if (isSP()) {
			nVisibility = View.VISIBLE;
		}

		contentView.setViewVisibility(R.id.notif_sp_icon, nVisibility);

		contentView.setTextViewText(R.id.notif_title, message);

		// The hint line appears only in the schedule-play cases, with a separate text while
		// preparing.
		if (bSPPreparing || isSPPlaySystemAlarm()) {
			int nRes = R.string.tap_to_stop;
			if (bSPPreparing) {
				nRes = R.string.preparing_tap_to_stop;
			}

			contentView.setTextViewText(R.id.notif_content,
					mContext.getString(nRes));
			nVisibility = View.VISIBLE;
		} else {
			nVisibility = View.GONE;
		}

		contentView.setViewVisibility(R.id.notif_content, nVisibility);
		notif.contentView = contentView;
		notif.contentIntent = contentIntent;

		// The same id is used by stopForegroundCompat, so one call replaces or removes this
		// notification.
		startForegroundCompat(R.string.play_background_notification, notif);
		mbNotifShowing = true;
	}

	protected void cancelNotification() {
		stopForegroundCompat(R.string.play_background_notification);
		mbNotifShowing = false;
	}

	/**
	 * Reuses one argument array for each reflected method. Reflection failures are swallowed,
	 * which leaves the service out of the foreground.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mbOldAPI) {
			// If we have the old deprecated APIs, use them.
			setForeground(true);
			mNM.notify(id, notification);
		} else if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (NullPointerException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
	}

	void stopForegroundCompat(int id) {
		if (mbOldAPI) {
			// If we have the old deprecated APIs, use them.
			mNM.cancel(id);
			setForeground(false);
		} else if (mStopForeground != null) {
			// Passing true asks stopForeground to remove the notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (NullPointerException e) {
				// Ignore
			} catch (IllegalArgumentException e) {
				// Ignore
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
	}

	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private Intent mIntent = null;
	/**
	 * One Intent and one Bundle are reused for every broadcast. The listed extras are removed and
	 * the bundle cleared, so values from an earlier send don't carry over.
	 */
	private void initBroadCastIntent() {
		if (mIntent == null) {
			mIntent = new Intent();
		} else {
			mIntent.removeExtra("dalrodor.player.status");
			mIntent.removeExtra("dalrodor.player.dboperate.result");
			mIntent.removeExtra("dalrodor.player.launch.dboperate.updating_status");
			mIntent.removeExtra("dalrodor.player.launch.dboperate.result");
			mIntent.removeExtra("dalrodor.player.licensecheck.result");
			mIntent.removeExtra("dalrodor.player.player.playinfo");
			mIntent.removeExtra("dalrodor.player.nowplay.playinfo");
			mIntent.removeExtra("dalrodor.player.sleeptimer_phrase");
			mIntent.removeExtra("dalrodor.player.player.mymediau");
			mIntent.removeExtra("dalrodor.player.Widget_OnPlay");
			mIntent.removeExtra("dalrodor.player.UpgradeHint");
		}
		
		if (mBundle == null) {
			mBundle = new Bundle();
		} else {
			mBundle.clear();
		}
	}
	
	/**
	 * Broadcasts only while the main or launch activity is bound; with neither bound, the update
	 * is dropped.
	 */
	private void updateUI(String sExtraDataName, int status) {
		if (mbMainBinded || mbLaunchBinded) {
			initBroadCastIntent();
			
			mIntent.setAction("dalrodor.player.to_activity");
			mIntent.putExtra(sExtraDataName, status);
			sendBroadcast(mIntent);
		}
	}

	private Bundle mBundle = null;
	private String msMeta_Artist = null;
	private String msMeta_Songtitle = null;

	/**
	 * Sends the station, status, buffering and song metadata to the main activity and the
	 * now-playing screen, but only while the main activity is bound.
	 */
	private void updateNowPlayInfo(int status, int percent) {
		if (mbMainBinded) {
			initBroadCastIntent();

			// Ids are sent only for a selected station. The name is sent even when it is null.
			if (mnRadId != 0) {
				mBundle.putInt("rad_id", mnRadId);
				mBundle.putInt("sub_id", mnSubId);
			}
			mBundle.putString("rad_name", msRadName);
			mBundle.putInt("status", status);
			mBundle.putInt("percent", percent);
			mBundle.putBoolean("sp_sysalarm", isSPPlaySystemAlarm());

			if (msMeta_Artist != null) {
				mBundle.putString("artist", msMeta_Artist);
			}

			if (msMeta_Songtitle != null) {
				mBundle.putString("songtitle", msMeta_Songtitle);
			}

			mIntent.putExtra("dalrodor.player.player.playinfo", mBundle);
			mIntent.setAction("dalrodor.player.to_activity");
			sendBroadcast(mIntent);

			// Because the intent is reused, the second broadcast also still carries the
			// player.playinfo extra.
			mIntent.putExtra("dalrodor.player.nowplay.playinfo", mBundle);
			mIntent.setAction("dalrodor.player.to_nowplay");
			sendBroadcast(mIntent);
		}
	}

	/**
	 * The phase is recorded only when the broadcast goes out, so mnSleepTimerPhrase may lag while
	 * the main activity is unbound.
	 */
	private void updateNowPlaySleepTimer(int status) {
		if (mbMainBinded) {
			initBroadCastIntent();
			mIntent.putExtra("dalrodor.player.sleeptimer_phrase", status);
			mIntent.setAction("dalrodor.player.to_nowplay");
			sendBroadcast(mIntent);
			mnSleepTimerPhrase = status;
		}
	}

	private void updateNowPlayVolume() {
		if (mbMainBinded) {
			initBroadCastIntent();
			mIntent.putExtra("dalrodor.player.volume_changed", true);
			mIntent.setAction("dalrodor.player.to_nowplay");
			sendBroadcast(mIntent);
		}
	}

	private void updateSpStatus() {
		if (mbMainBinded) {
			initBroadCastIntent();
			mIntent.putExtra("dalrodor.player.sp_status_changed", true);
			mIntent.setAction("dalrodor.player.to_activity");
			sendBroadcast(mIntent);
		}
	}

	/**
	 * Unlike the other updates, this is sent whether or not any activity is bound.
	 */
	private void updateMymediaU(int status, int nRes, boolean bDeleted) {
		initBroadCastIntent();

		mBundle.putInt("argone", status);
		mBundle.putInt("argtwo", nRes);
		mBundle.putBoolean("argthree", bDeleted);

		mIntent.putExtra("dalrodor.player.player.mymediau", mBundle);
		mIntent.setAction("dalrodor.player.to_activity");
		sendBroadcast(mIntent);
	}

	/**
	 * Redraws each placed widget size with the current status. Only the larger PlayerWidget shows
	 * a logo, so only it can trigger a logo load.
	 */
	private void updateWidget(int nPlayStatus, int percent) {
		final AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(mContext);
		boolean bUpdate = false;
		
		if (appWidgetManager != null) {
			
			boolean bDisSPIcon = isSP();
			
			ComponentName pw4x1ComponentName = new ComponentName(
					getPackageName(), PlayerWidget4x1.class.getName());
			if (pw4x1ComponentName != null) {
				int[] nWidgetIds = appWidgetManager
						.getAppWidgetIds(pw4x1ComponentName);
				// A widget size with no placed instances is skipped entirely.
				if (nWidgetIds != null && nWidgetIds.length > 0) {
					new PlayerWidget4x1().updateWidget(mContext,
							getWidgetNo(), getRadName(), nPlayStatus, percent, bDisSPIcon);
				}
			}

			ComponentName pwComponentName = new ComponentName(getPackageName(),
					PlayerWidget.class.getName());
			if (pwComponentName != null) {
				int[] nWidgetIds = appWidgetManager
						.getAppWidgetIds(pwComponentName);
				if (nWidgetIds != null && nWidgetIds.length > 0) {
					bUpdate = true;
					new PlayerWidget().updateWidget(mContext,
							getWidgetNo(), getRadName(), nPlayStatus, percent, bDisSPIcon,
							getSmallStationLogo());
				}
			}
		}

		if (bUpdate) {
			// For example, with the logo for 0 and current station 57, the ids differ and one is
			// positive, so a load is posted 2 s later. If both ids are 0 or below, or a load is
			// already queued, nothing is posted.
			if ((mnStationLogoRadId != mnRadId)
					&& (mnStationLogoRadId > 0 || mnRadId > 0)
					&& !mHandler.hasMessages(MSG_LOAD_WIDGET_STATION_LOGO)) {
				mHandler.sendEmptyMessageDelayed(MSG_LOAD_WIDGET_STATION_LOGO,
						WIDGET_DELAY_LOAD_LOGO_TIME);
			}
		}
	}

	private void updateWidgetStationLogo(int nRadId) {
		boolean bDisSPIcon = isSP();
		new PlayerWidget().updateWidget(mContext, getWidgetNo(),
				getRadName(), getPlayStatus(), 
				getBufferingPercent(), bDisSPIcon, getSmallStationLogo());
	}

	/**
	 * Fetches the current station's logo in an updateLogoTask, or drops the logo when no fetch is
	 * possible.
	 */
	private void loadStationLogo() {
		String sDefaultLogoURL = msLogoURLPrefix + "default.png";
		String msCurrLogoURL;
		int nRadId;

		if (mnRadId <= 0) {
			msCurrLogoURL = sDefaultLogoURL;
			nRadId = 0;
		} else {
			msCurrLogoURL = msLogoURLPrefix + String.valueOf(mnRadId) + ".png";
			nRadId = mnRadId;
		}

		// A running task for the same URL is left alone. A task for another URL, or one whose URL
		// is already cleared, is stopped and cancelled.
		if (mUpdateLogoTask != null) {
			String sLogoURL = mUpdateLogoTask.getLogoURL();
			if (sLogoURL != null) {
				if (sLogoURL.equalsIgnoreCase(msCurrLogoURL)) {
					return;
				} else {
					mUpdateLogoTask.forceStop();
					mUpdateLogoTask.cancel(true);
					mUpdateLogoTask = null;
				}
			} else {
				mUpdateLogoTask.forceStop();
				mUpdateLogoTask.cancel(true);
				mUpdateLogoTask = null;
			}
		}

		mnStationLogoRadId = mnRadId;

		// With no network or no positive rad id, nothing is fetched: the logo is dropped and the
		// widget redrawn without it.
		if (!PlayerNetwork.isNetworkAvailable(mContext)) {
			mnStationLogoRadId = 0;
		}

		if (mnStationLogoRadId <= 0) {
			if (mBmpSmallStationLogo != null) {
				mBmpSmallStationLogo = null;
			}
			mHandler.sendEmptyMessage(MSG_UPDATE_WIDGET_STATION_LOGO);
		} else {
			mUpdateLogoTask = new updateLogoTask();
			mUpdateLogoTask.setLogoURL(msCurrLogoURL);
			mUpdateLogoTask.setRadId(nRadId);
			mUpdateLogoTask.execute();
		}
	}

	/**
	 * True when the given URL matches the player's path (ignoring case) and the status is 1 to 5.
	 * Always false during the alarm fallback or for a null URL.
	 */
	private boolean isSamePlayPathActive(String sNewPlayPath) {
		boolean bSamePlayPathActive = false;
		if (!isSPPlaySystemAlarm() && sNewPlayPath != null) {
			int nPlayStatus = getPlayStatus();
			String sPlayPath = mPlayerOperate.getPlayPath();
	
			if ((nPlayStatus == 4
					|| nPlayStatus == 3
					|| nPlayStatus == 5
					|| nPlayStatus == 1
					|| nPlayStatus == 2)
					&& sPlayPath != null
					&& sNewPlayPath.equalsIgnoreCase(sPlayPath)) {
				bSamePlayPathActive = true;
			}
		}
		
		return bSamePlayPathActive;
	}

	/**
	 * Selects a station and queues its start, unless the same stream is already active.
	 */
	private boolean playNewStation(String sURL, int nRadId, int nSubId,
			String sRadName, boolean bEncrypted, boolean bParse, int nPlayFrom) {
		boolean bResult = false;

		// When the same stream is already active nothing restarts; only a changed rad id updates
		// the identity and the UI.
		if (isSamePlayPathActive(sURL)) {
			if (mnRadId != nRadId) {
				mnRadId = nRadId;
				mnSubId = nSubId;
				msRadName = sRadName;

				if (mbMainBinded) {
					updateUI("dalrodor.player.Widget_OnPlay", 1);
				}

				updateNowPlayInfo(getPlayStatus(), getBufferingPercent());
			}
			bResult = true;
		} else {
			// A fallback alarm sound is stopped before switching stations.
			if (isSPPlaySystemAlarm()) {
				stopMusic();
			}

			// A null URL returns false and leaves all state untouched.
			if (sURL != null) {
				bResult = true;

				if (mnRadId == nRadId && mnSubId == nSubId && mnRadId <= 0) {
					if (msRadName != null && !msRadName.equalsIgnoreCase(sRadName)) {
						bResult = true;
					} else {
						if (msRadName == null) {
							bResult = true;
						}
					}
				}

				mnRadId = nRadId;
				mnSubId = nSubId;
				msRadName = sRadName;
				mnPlayFrom = nPlayFrom;

				setPlayPath(sURL, bParse, bEncrypted);
				// The actual start happens in message 1 on mHandler, after the identity and path
				// are stored.
				mHandler.sendEmptyMessage(1);

				if (mbMainBinded) {
					updateUI("dalrodor.player.Widget_OnPlay", 1);
				}
			}
		}

		return bResult;
	}

	private boolean findInFavorite(int nRadId, int nGenId, int nLocId,
			String sProvId, String sCityId) {
		return mFavorite.findInFavorite(nRadId, nGenId, nLocId, sProvId,
				sCityId);
	}

	private boolean addStationToFavorite(int nRad_id, int nSub_id,
			String sRad_Name, long lTime, int nSequence) {
		return mFavorite.addStationToFavorite(nRad_id, nSub_id,
				sRad_Name, lTime, nSequence);
	}

	private boolean addLocationToFavorite(int nLoc_id, String sProv_id,
			String sCity_id, long lTime, int nSequence) {
		return mFavorite.addLocationToFavorite(nLoc_id, sProv_id, sCity_id,
				lTime, nSequence);
	}

	private boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence) {
		return mFavorite.addGenreToFavorite(Gen_id, lTime, nSequence);
	}

	private boolean deleteStationFromFavorite(int nRad_id, int nSub_id,
			String sRad_Name) {
		return mFavorite.deleteStationFromFavorite(nRad_id, nSub_id,
				sRad_Name);
	}

	private boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id) {
		return mFavorite.deleteLocationFromFavorite(nLoc_id, sProv_id, sCity_id);
	}

	private boolean deleteGenreFromFavorite(int nGen_id) {
		return mFavorite.deleteGenreFromFavorite(nGen_id);
	}

	/**
	 * Creates the widget data once and, on its first successful init, copies the widget's station
	 * into the service fields. Returns false only if that init fails.
	 */
	private boolean initWidget(boolean bUpdateWidget) {
		if (mWidgetData == null) {
			mWidgetData = new PlayerWidgetData(mContext, mListenHistory);
		}

		if (mWidgetData.isInited()) {
			return true;
		} else {
			boolean bRet = mWidgetData.initWidget();
			if (!bRet) {
				return false;
			} else {
				// Rad id 0 means the widget has no station, so the service state stays unchanged.
				if (mWidgetData.getRadId() == 0) {
					return true;
				}

				if (mnRadId != mWidgetData.getRadId()) {
					mnRadId = mWidgetData.getRadId();
				}
				mnSubId = mWidgetData.getSubId();
				msRadName = mWidgetData.getRadName();
				mbEncrypted = mWidgetData.isEncrypted();
				mbURLParse = mWidgetData.isURLParsed();
				mPlayPath = mWidgetData.getPlayPath();
				mnPlayFrom = 0;

				if (bUpdateWidget) {
					updateWidget(0, getBufferingPercent());
				}

				return true;
			}
		}
	}

	/**
	 * Adds a preset, then keeps the widget data and service fields consistent with the new slot
	 * contents.
	 */
	private boolean addToWidgetPresets(int nIndex, int nRadId, String sName,
			String sURL) {
		// Preset ids are read before the add, so the station previously in the target slot can be
		// identified.
		int[] nRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
		int nAddIndex = PlayerWidgetData.addToWidgetPresets(mContext, nIndex,
				nRadId, sName, sURL);
		boolean bResult = (nAddIndex >= 0) ? true : false;

		if (bResult) {
			int nCurrWidgetNo = getWidgetNo();

			// If the slot held a different nonzero station, the widget data is told that station
			// was removed.
			if ((nRadIds != null) && (nRadIds.length > 0) && (nAddIndex >= 0)
					&& (nAddIndex < nRadIds.length) && (nRadIds[nAddIndex] != 0)
					&& (nRadIds[nAddIndex] != nRadId)) {
				mWidgetData.onDelete(nRadIds[nAddIndex], nAddIndex);
			}

			// When the current station is the widget station after the add, its stored details are
			// copied into the service.
			if (mWidgetData.onAdd(nRadId, nAddIndex)
					&& mnRadId == mWidgetData.getRadId()) {
				mnSubId = mWidgetData.getSubId();
				msRadName = mWidgetData.getRadName();
				mbEncrypted = mWidgetData.isEncrypted();
				mbURLParse = mWidgetData.isURLParsed();
				mPlayPath = mWidgetData.getPlayPath();
			}

			// The widget is redrawn only when the visible preset number changes.
			if (nCurrWidgetNo != getWidgetNo()) {
				updateWidget(getPlayStatus(), getBufferingPercent());
			}

		}
		return bResult;
	}

	/**
	 * Swaps two presets and redraws only when the shown preset number changes.
	 */
	private boolean moveWidgetPreset(int nIndexOne, int nIndexTwo) {
		boolean bRet = PlayerWidgetData.move(mContext, nIndexOne, nIndexTwo);

		if (bRet) {
			int nCurrWidgetNo = getWidgetNo();
			int nNewWidgetNo;

			mWidgetData.onMove(nIndexOne, nIndexTwo);

			nNewWidgetNo = getWidgetNo();
			if (nCurrWidgetNo != nNewWidgetNo) {
				updateWidget(getPlayStatus(), getBufferingPercent());
			}
		}

		return bRet;
	}

	/**
	 * Removes one preset by rad id. A negative index from the store means nothing was removed and
	 * false is returned.
	 */
	private boolean deleteFromWidgetPresets(int nRadId) {
		int nDelIndex = PlayerWidgetData.deleteFromWidgetPresets(mContext,
				nRadId);
		boolean bResult = (nDelIndex >= 0) ? true : false;

		if (bResult) {
			int nCurrWidgetNo = getWidgetNo();

			mWidgetData.onDelete(nRadId, nDelIndex);
			if (nCurrWidgetNo != getWidgetNo()) {
				updateWidget(getPlayStatus(), getBufferingPercent());
			}
		}

		return bResult;
	}

	/**
	 * Entries equal to 0 are skipped. The result is false if any deletion fails, and true for a
	 * null array.
	 */
	private boolean deleteFromWidgetPresets(int[] nRadIds) {
		boolean bRet = true;
		if (nRadIds != null) {
			for (int i = 0; i < nRadIds.length; i++) {
				if (nRadIds[i] != 0) {
					bRet &= deleteFromWidgetPresets(nRadIds[i]);
				}
			}
		} else {
			return true;
		}

		return bRet;
	}

	/**
	 * Presets with negative rad ids are removed one by one. The result is false if any deletion
	 * fails, and true when there are no presets.
	 */
	private boolean deleteAllMymediaUWidgetPresets() {
		boolean bRet = true;
		int[] nRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);

		if (nRadIds != null) {
			for (int i = 0; i < nRadIds.length; i++) {
				if (nRadIds[i] < 0) {
					bRet &= deleteFromWidgetPresets(nRadIds[i]);
				}
			}
		} else {
			return true;
		}

		return bRet;
	}

	/**
	 * Switches the widget to the next or previous preset and starts it after a short delay.
	 */
	private boolean playNextStation(boolean bNext, boolean bWidgetPresets,
			boolean bHardButton) {
		String sURL = null;
		int nRadId = 0;
		int nSubId = 0;
		String sRadName = null;
		boolean bEncrypted = true;
		boolean bParse = true;
		int nPlayFrom = 0;

		if (bWidgetPresets) {
			boolean bRet;

			if (bHardButton) {
				if (mWidgetData.isInited()) {
					bRet = mWidgetData.switchStation(bNext);
				} else {
					bRet = mWidgetData.switchStation(bNext);
				}
			} else {
				bRet = mWidgetData.switchStation(bNext);
			}

			// If the switch fails, the current station is restarted the same way, after a 1 s
			// delay, and false is returned.
			if (!bRet) {
				playNewStation(mPlayPath, mnRadId, mnSubId, msRadName,
						mbEncrypted, mbURLParse, mnPlayFrom);
				// The immediate message 1 posted by playNewStation is replaced by one delayed 1 s,
				// so quick repeated presses start only the last station.
				mHandler.removeMessages(1);
				mHandler.removeMessages(MSG_LOAD_WIDGET_STATION_LOGO);
				updateWidget(getPlayStatus(), getBufferingPercent());
				mHandler.sendEmptyMessageDelayed(1,
						WIDGET_DELAY_PLAY_TIME);
				return false;
			}

			nRadId = mWidgetData.getRadId();
			nSubId = mWidgetData.getSubId();
			sRadName = mWidgetData.getRadName();
			bEncrypted = mWidgetData.isEncrypted();
			bParse = mWidgetData.isURLParsed();
			sURL = mWidgetData.getPlayPath();
			nPlayFrom = 0;
		}

		playNewStation(sURL, nRadId, nSubId, sRadName, bEncrypted, bParse,
				nPlayFrom);

		mHandler.removeMessages(1);
		mHandler.removeMessages(MSG_LOAD_WIDGET_STATION_LOGO);

		// The previous station's logo is dropped before the redraw, so it isn't shown beside the
		// new name.
		if (mnStationLogoRadId != mnRadId) {
			if (mBmpSmallStationLogo != null) {
				mBmpSmallStationLogo = null;
			}

		}

		updateWidget(getPlayStatus(), getBufferingPercent());
		mHandler.sendEmptyMessageDelayed(1,
				WIDGET_DELAY_PLAY_TIME);

		return true;
	}

	/**
	 * Formats the current time as yyyy/MM/dd HH:mm:ss and percent-encodes '/', space and ':' as
	 * %2f, %20 and %3a.
	 */
	private String getListenLogTime() {
		@SuppressWarnings("deprecation")
		Date date = new Date();

		@SuppressWarnings("deprecation")
		String sResult = String.format("%04d/%02d/%02d %02d:%02d:%02d", date
				.getYear() + 1900, date.getMonth() + 1, date.getDate(), date
				.getHours(), date.getMinutes(), date.getSeconds())
				.replaceAll("/", "%2f").replaceAll(" ", "%20").replaceAll(":",
						"%3a");

		return sResult;
	}

	/**
	 * Removes all four phase messages and reports phase 46 to the now-playing screen.
	 */
	private void cancelSleepTimer() {
		mHandler.removeMessages(43);
		mHandler.removeMessages(44);
		mHandler.removeMessages(45);
		mHandler.removeMessages(46);
		updateNowPlaySleepTimer(46);
	}

	private void cancelSchedulePlayStopTimer() {
		mHandler.removeMessages(47);
	}

	/**
	 * Ends a schedule play: stops its timers, clears every schedule-play flag and, if a session
	 * was running, releases the screen wake lock and fixes the notification.
	 */
	private void cancelSchedulePlay(boolean bCancelNotification) {
		// The old value is saved because the flags are cleared first, yet the cleanup depends on
		// whether a session was running.
		boolean bSPExecuting = mbSPExecuting;

		cancelSchedulePlayStopTimer();
		mHandler.removeMessages(48);
		mbSPExecuting = false;
		mbAutoReconnectForSp = false;
		mbSPPlaySystemAlarm = false;
		mbSPAutoReconnectSystemAlarm = false;
		
		// When the notification is kept, it is redrawn without the schedule-play hint.
		if (bSPExecuting) {
			SchedulePlayReceiver.releaseScreenLightWakeLock();

			if (bCancelNotification) {
				cancelNotification();
			} else if (mbNotifShowing) {
				showNotification(false);
			}
		}
	}

	/**
	 * Handles in-app command broadcasts as well as wired and Bluetooth headset changes. Most
	 * commands are forwarded to mHandler under the same number.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();

			if (sAction == null)
				return;

			if (sAction.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				// A missing state defaults to 4, which matches no case. Only 0 (unplugged) stops
				// active playback.
				int state = intent.getIntExtra("state", 4);
				if (state == 0) {
					if (getPlayStatus() != 0) {
						Toast.makeText(context, R.string.headset_unplugged_stop,
								Toast.LENGTH_SHORT).show();
						cancelSleepTimer();
						cancelSchedulePlay(true);
						setAutoReconnect(false);
						mHandler.sendEmptyMessage(4);
					}
				}
			} else if (sAction
					.equalsIgnoreCase(msBTActionStateChanged)
					|| sAction
							.equalsIgnoreCase(msBTActionHeadsetStateChanged)) {
				boolean bStateOff = false;

				// An adapter turning off (13) stops playback only while an A2DP sink is not
				// disconnected. A headset disconnect always counts, and it also pauses PCM output
				// while A2DP is not disconnected.
				if (sAction.equalsIgnoreCase(msBTActionStateChanged)) {
					// Bluetooth
					int nState = intent.getIntExtra(msBTState, mnBTStateError);
					if (nState == mnBTStateTurningOff
							&& mnBTA2DPState != mnBTA2DPStateDisconnected) {
						bStateOff = true;

					}
				} else {
					// Bluetooth headset
					int nState = intent.getIntExtra(msBTHeadsetState,
							mnBTHeadsetStateError);
					if (nState == mnBTHeadsetStateDisconncted) {
						bStateOff = true;

						if (mnBTA2DPState != mnBTA2DPStateDisconnected) {
							mPlayerOperate.setPCMOutPause(true);
						}
					}
				}

				if (bStateOff) {
					if (getPlayStatus() != 0) {
						Toast.makeText(context, R.string.bluetooth_disconnected,
								Toast.LENGTH_SHORT).show();
						cancelSleepTimer();
						cancelSchedulePlay(true);
						setAutoReconnect(false);
						mHandler.sendEmptyMessage(4);
					}
				}
			} else if (sAction.equalsIgnoreCase(msBTActionA2DPStateChanged)) {
				int nState = intent.getIntExtra(msBTA2DPState,
						mnBTA2DPStateDisconnected);
				// A sink that is connecting pauses PCM output.
				if (nState == mnBTA2DPStateConnecting) {
					mPlayerOperate.setPCMOutPause(true);
				} else if (nState != mnBTA2DPStateConnected
						|| nState == mnBTA2DPStateConnected
						&& mPlayerOperate.getPlayStatus() != 4) {
					// Output is unpaused for every other state, except a connected sink while the
					// status is 4, where the pause flag is left as it was.
					mPlayerOperate.setPCMOutPause(false);
				}

				mnBTA2DPState = nState;
			} else {
				// A widget update request only redraws the widgets and ends handling.
				if (sAction.equalsIgnoreCase("dalrodor.player.to_service")) {
					int nWidgetType = intent.getIntExtra(
							"dalrodor.player.Widget_OnUpdate", -1);
					if (nWidgetType != -1) {
						updateWidget(getPlayStatus(), getBufferingPercent());
						return;
					}
				}

				// Commands arrive as a bundle with a "cmd" int. If the bundle is absent, the
				// now-playing request extra is tried, then the sleep-timer bundle.
				Bundle opParams = intent.getBundleExtra("dalrodor.player.opparams");
				if (opParams != null) {
					int cmd = opParams.getInt("cmd");
					switch (cmd) {
					case 1:
						String sURL = opParams
								.getString("url_play");
						int nRadId = opParams
								.getInt("rad_id",
										0);
						int nSubId = opParams
								.getInt("sub_id",
										0);
						String sRadName = opParams
								.getString("rad_name");
						boolean bEncrypted = opParams
								.getBoolean("encrypt");
						boolean bParse = opParams
								.getBoolean("parse");
						int nPlayFrom = opParams
								.getInt("play_from", 0);

						// The schedule-play notification is cancelled unless this same stream is
						// already playing.
						cancelSchedulePlay(!isSamePlayPathActive(sURL) || !isPlaying());
						setAutoReconnect(false);

						playNewStation(sURL, nRadId, nSubId, sRadName,
								bEncrypted, bParse, nPlayFrom);
						break;
					case 4:
						cancelSleepTimer();
						cancelSchedulePlay(true);
						setAutoReconnect(false);
						mHandler.sendEmptyMessage(cmd);
						break;
					case 10:
						SharedPreferences packetPrefs = mContext
								.getSharedPreferences(getPackageName(),
										Context.MODE_PRIVATE);
						if (Player.mbBeta) {
							mbFullVersion = true;
						} else {
							mbFullVersion = packetPrefs.getBoolean(
									"serial_verified", false);
						}

						// The stored update progress is replayed to the launch screen before a
						// forced update is queued.
						if (mDBUpdate.isUpdating() && mbLaunchBinded
								&& nDBUpdateRes >= 0
								&& nDBUpdateRes <= 12) {
							updateUI("dalrodor.player.launch.dboperate.updating_status",
									nDBUpdateRes);
						}
						mDBUpdate.setFullVersion(mbFullVersion);

						// Removing first keeps only one copy of the request queued.
						mHandler.removeMessages(cmd);
						mHandler.sendEmptyMessage(cmd);
						break;
					case 12:
						mHandler.removeMessages(cmd);
						mHandler.sendEmptyMessage(cmd);
						break;
					case 13:
						// With autoupdate on and no update running, an update is queued five
						// minutes out. With it off, the queued update is cancelled, and a license
						// check is scheduled if the license is unchecked and no check is running.
						if (!Player.mbDebug) {
							packetPrefs = mContext.getSharedPreferences(
									getPackageName(), Context.MODE_PRIVATE);
							boolean bAutoUpdate = packetPrefs.getBoolean(
									"autoupdate", true);
							if (bAutoUpdate) {
								if (mDBUpdate != null
										&& !mDBUpdate.isUpdating()) {
									mHandler.removeMessages(11);
									mHandler.sendEmptyMessageDelayed(11,
											DB_UPDATE_DELAY_FIVE_MIN);
								}
							} else {
								mbWaitForPlayingToAutoUpdateDB = false;
								mHandler.removeMessages(11);

								if (!mbLicenseChecked
										&& mLicenseCheck != null
										&& !mLicenseCheck.isChecking()) {
									mHandler.removeMessages(15);
									mHandler.sendEmptyMessageDelayed(15,
											DB_UPDATE_DELAY_FIVE_MIN);
								}
							}
						}
						break;
					case 15:
						packetPrefs = PlayerControlMusicService.this
								.getSharedPreferences(getPackageName(),
										Context.MODE_PRIVATE);
						String sSerial = packetPrefs.getString(
								"serial", "");
						msNewLicense = opParams.getString("license");

						// A license counts as new only if it differs from the stored serial,
						// ignoring case. For example, "ABC" against a stored "abc" is not new, and
						// a null license against an empty serial is not new either.
						if ((msNewLicense == null && sSerial.length() == 0)
								|| (msNewLicense != null && msNewLicense
										.equalsIgnoreCase(sSerial))) {
							mbNewLicenseChecking = false;
						} else {
							mbNewLicenseChecking = true;
						}

						mHandler.removeMessages(cmd);
						mHandler.sendEmptyMessage(cmd);
						break;
					case 16:
						mHandler.sendEmptyMessage(cmd);
						break;
					case 23:
						// The account string travels as the message object.
						String sMymediaU = opParams.getString("dalrodor");
						Message m = mHandler.obtainMessage(cmd, 0, 0, sMymediaU);
						mHandler.sendMessage(m);
						break;
					case 25:
					case 27:
						mHandler.sendEmptyMessage(cmd);
						break;
					// Ints travel as arg1 and arg2, each defaulting to -1 when absent.
					case 40:
						m = mHandler.obtainMessage(cmd, opParams
								.getInt("argone", -1), opParams
								.getInt("argtwo", -1));
						mHandler.sendMessage(m);
						break;
					// Re-reads the preference. Turning it off also stops any armed retries at
					// once.
					case 52:
						SharedPreferences prefs = mContext
								.getSharedPreferences(getPackageName(),
										Context.MODE_PRIVATE);
						boolean bAutoReconncet = prefs.getBoolean(
								"auto_reconnect", true);
						mbAutoReconnectSetting = bAutoReconncet;
						if (!bAutoReconncet) {
							setAutoReconnect(false);
						}
						break;
					case 55:
						m = mHandler.obtainMessage(cmd, opParams.getInt(
								"argone", -1), opParams
								.getInt("argtwo", -1));
						mHandler.sendMessage(m);
						break;
					}

				} else {
					// Now-playing requests: 9 returns the current info and sleep phase, 4 stops, 1
					// plays, and any other code is forwarded as a handler message.
					int nCmd = intent.getIntExtra(
							"dalrodor.player.nowplay.req", -1);

					if (nCmd != -1) {
						switch (nCmd) {
						case 9:
							updateNowPlayInfo(getPlayStatus(),
									getBufferingPercent());
							updateNowPlaySleepTimer(mnSleepTimerPhrase);
							break;
						// Case 4 falls through: its nCmd check in case 1 fails, so default posts
						// message 4.
						case 4:
							cancelSleepTimer();
							cancelSchedulePlay(true);
							setAutoReconnect(false);
						case 1:
							if (nCmd == 1) {
								int nPlayStatus = getPlayStatus();
								// Play is ignored while the status is 1 to 5. Otherwise the
								// play-from marker is reset, schedule play and retries are
								// cancelled, and control falls through to post message 1.
								if (nPlayStatus == 4
										|| nPlayStatus == 3
										|| nPlayStatus == 5
										|| nPlayStatus == 1
										|| nPlayStatus == 2) {
									break;
								}
								mnPlayFrom = 0;
								cancelSchedulePlay(true);
								setAutoReconnect(false);
							}
						default:
							mHandler.sendEmptyMessage(nCmd);
							break;
						}
					} else {
						opParams = intent
								.getBundleExtra("dalrodor.player.sleeptimer_phrase");
						if (opParams != null) {
							int cmd = opParams.getInt("cmd");
							switch (cmd) {
							// Replaces any running sleep timer and the schedule-play stop timer. A
							// sleeptime of -1 only reports the cancelled phase.
							case 41:
								int nTime = opParams.getInt("sleeptime", -1);

								mHandler.removeMessages(43);
								mHandler.removeMessages(44);
								mHandler.removeMessages(45);
								mHandler.removeMessages(46);
								cancelSchedulePlayStopTimer();

								if (nTime != -1) {
									// For example, 600 s gives 600000 ms: message 44 after 360000
									// ms, then 45 after another 180000, then 46 after another
									// 60000.
									mlSleepTime = nTime * 1000;
									mHandler.sendEmptyMessageDelayed(
											44,
											(long) (mlSleepTime * mfSleepTime_Percent_One));
									updateNowPlaySleepTimer(43);
								} else {
									updateNowPlaySleepTimer(46);
								}
								break;
							// Cancels both the sleep timer and the schedule-play stop timer.
							case 42:
								cancelSleepTimer();
								cancelSchedulePlayStopTimer();
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for every error; recovery is left to the status and completion callbacks.
	 */
	private class MyOnErrorListener implements
			PlayerOperate.OnErrorListener {
		public boolean onError(int what, int extra) {
			return false;
		}
	}

	private class MyOnStatusUpdateListener implements
			PlayerOperate.OnStatusUpdateListener {
		/**
		 * Shows or hides the notification as the player asks, updates the reconnect, listen-log
		 * and update state for the new status, then rebroadcasts the status.
		 */
		public boolean onStatusUpdate(int playStaus, int notification) {
			boolean bResult = false;
			boolean bSPPreparingNotifMethodOne = true;

			// Notification value 1 shows the normal notification. Value 2 hides it, except during
			// a schedule play that is still reconnecting, where the preparing version is shown
			// instead.
			if (notification == 1) {
				showNotification(false);
			} else if (notification == 2) {
				if (bSPPreparingNotifMethodOne && isSP() && mbAutoReconnectForSp) {
					if (!mbNotifShowing) {
						showNotification(true);
					}
				} else {
					cancelNotification();
				}
			}

			// Statuses 0 to 4 and 6 are rebroadcast. Status 5 and any other value return false and
			// send nothing.
			switch (playStaus) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				int nBufferingPercent = getBufferingPercent();

				// A listen log still pending is sent at once instead of waiting for its one-minute
				// delay.
				if (playStaus == 6) {
					if (mHandler
							.hasMessages(22)) {
						mHandler.removeMessages(22);
						mHandler.sendEmptyMessage(22);
					}

					if ((mbAutoReconnectSetting && mbAutoReconnect) || mbAutoReconnectForSp) {
						if (mbCallIdle) {
							mHandler.removeMessages(50);

							// The retry is delayed 5 s normally. It is posted at once only for a
							// schedule play whose alarm fallback is allowed but not yet sounding,
							// so the fallback starts without waiting.
							if (!mbAutoReconnectForSp
									|| mbSPPlaySystemAlarm
									|| !mbSPAutoReconnectSystemAlarm) {
								mHandler.sendEmptyMessageDelayed(
										50,
										mnAutoReconnectInterval);
							} else {
								mHandler.sendEmptyMessage(
										50);
							}
						}
					}
					// Status 6 ends any alarm-fallback state, so later getters report the station
					// again.
					mbSPPlaySystemAlarm = false;
				} else if (playStaus == 0) {
					// A pending listen log is dropped only when the player won't replay on its own
					// and is still at status 0.
					if (!mPlayerOperate.getAutoReplayFlag() && getPlayStatus() == 0) {
						mHandler.removeMessages(22);
					}
					mbSPPlaySystemAlarm = false;
				} else if (playStaus == 3) {
					// Status 3 marks the listen log as successful and ends all reconnect attempts.
					mbPlayResult = true;
					mbAutoReconnectForSp = false;
					setAutoReconnect(false);
				} else if (playStaus == 4) {
					// Status 4 starts an update that message 11 postponed, then ends reconnect
					// attempts.
					if (mbWaitForPlayingToAutoUpdateDB
							&& !mDBUpdate.isUpdating()) {
						mHandler.sendEmptyMessage(11);
					}
					mbAutoReconnectForSp = false;
					setAutoReconnect(false);
				} else if (playStaus == 2) {
					if (!bSPPreparingNotifMethodOne && isSP() && mbAutoReconnectForSp) {
						if (!mbNotifShowing) {
							showNotification(true);
						}
					}
				}

				// The same status goes to the activities, the widgets and the now-playing screen,
				// in that order.
				updateUI("dalrodor.player.status", playStaus);
				updateWidget(playStaus, nBufferingPercent);
				updateNowPlayInfo(playStaus, nBufferingPercent);
				bResult = true;
				break;
			default:
				break;
			}

			return bResult;

		}
	}

	private class MyBufferingUpdateListener implements
			PlayerOperate.OnBufferingUpdateListener {
		/**
		 * Status is read fresh from the player; only the percent comes from the callback.
		 */
		public void onBufferingUpdate(int percent) {
			updateWidget(getPlayStatus(), percent);
			updateNowPlayInfo(getPlayStatus(), percent);
		}
	}

	private class MyOnCompleteListener implements
			PlayerOperate.OnCompletionListener {
		/**
		 * Cause 1 moves on to the next source (looping) when auto-reconnect is on, or when the
		 * parsed URL produced more than one final URL and nArg2 isn't -2. It then falls through to
		 * cause 2, which arms auto-reconnect.
		 */
		public void onCompletion(int nCause, int nArg2) {
			switch (nCause) {
			case 1:
				if (mbAutoReconnectSetting
						|| (nArg2 != -2 && mbURLParse && PlayerJNI
								.getFinalURLCount() > 1)) {

					boolean bLoop = true;
					playNext(bLoop, false);
				}
			// Both causes end here, arming retries through setAutoReconnect(true).
			case 2:
				setAutoReconnect(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Any non-idle call state mutes the player. Ringing or off-hook also ends an alarm fallback,
	 * since that sound would otherwise keep playing through the call.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			mbCallIdle = false;

			if (state == TelephonyManager.CALL_STATE_IDLE) {
				mbCallIdle = true;

				mPlayerOperate.restoreVolume();

				// If retries are wanted and the status is 0 or 6, play restarts at once when a
				// network is up. A schedule play without a network falls back to the system sound
				// instead. Retries are then re-armed.
				if (((mbAutoReconnectSetting && mbAutoReconnect) || mbAutoReconnectForSp)
						&& (getPlayStatus() == 0 || getPlayStatus() == 6)) {
					if (PlayerNetwork.isNetworkAvailable(mContext)) {
						mHandler.sendEmptyMessage(1);
					} else if (mbAutoReconnectForSp) {
						mPlayerOperate.playSystemMusic();
					}	
					setAutoReconnect(true);
				}
			} else if ((state == TelephonyManager.CALL_STATE_RINGING)) {
				// A ringing call mutes the player; idle restores the volume.
				mPlayerOperate.setMute();

				if (mbSPPlaySystemAlarm) {
					cancelSchedulePlay(true);
					mHandler.sendEmptyMessage(4);
				}
			} else if ((state == TelephonyManager.CALL_STATE_OFFHOOK)) {
				mPlayerOperate.setMute();

				if (mbSPPlaySystemAlarm) {
					cancelSchedulePlay(true);
					mHandler.sendEmptyMessage(4);
				}
			}

			// The give-up timer is cancelled for the length of the call. setAutoReconnect(true) at
			// idle may arm a new one.
			if (mbAutoReconnectSetting && !mbCallIdle) {
				mHandler.removeMessages(51);
			}
		}
	}

	/**
	 * Handles database update progress and results, which also drive the fault counter and the
	 * revoking of the stored license.
	 */
	private class MyOnDBUpdateListener implements
			PlayerDBOperate.OnDBUpdateListener {
		public void onDBUpdate(int status, int nRes) {
			boolean bRelaunch = false;
			nDBUpdateRes = nRes;

			// Status 100 is progress. Only result codes 0 to 12 are passed to the bound launch
			// screen.
			if (status == 100) {
				if (mbLaunchBinded
						&& (nRes >= 0 && nRes <= 12)) {
					updateUI("dalrodor.player.launch.dboperate.updating_status", nRes);
				}
			} else if (status == 101) {
				// Status 101 is a finished update. The next check defaults to one day away unless
				// a case shortens it to five minutes.
				long lMilSec = DB_UPDATE_DELAY_ONE_DAY;
				final SharedPreferences prefs = mContext
						.getSharedPreferences(getPackageName(),
								Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				boolean bDeleteLicense = false;
				boolean bPrefChange = false;
				boolean bRecheck = true;

				switch (nRes) {
				// Success clears the fault counter and marks the license as checked while the main
				// activity is bound.
				case 0:
					if (mbFullVersion) {
						int nFaultTolerantCount = prefs.getInt(
								"fault_tolerant_count", 0);
						if (nFaultTolerantCount != 0) {
							prefEditor.remove("fault_tolerant_count");
							prefEditor.commit();
						}

						if (mbMainBinded) {
							mbLicenseChecked = true;
						}
					}
					break;
				// Codes 1, 6, 13 and 17 fall into the group below without counting a fault, so in
				// non-beta builds they go straight to deleting the license.
				case 1:
				case 6:
				case 13:
				case 17:
					bRecheck = false;
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 14:
				case 15:
				case 16:
					if (!Player.mbBeta) {
						if (mbFullVersion && bRecheck) {
							if (mbMainBinded) {
								mbLicenseChecked = true;
							}
							int nFaultTolerantCount = prefs.getInt(
									"fault_tolerant_count", 0);
							String sSerial = prefs.getString("serial", "");

							// For example, a stored count of 4 becomes 5 and its log goes to index
							// 4 (log_five). The five-minute retry is then skipped, a report is
							// queued and the license is deleted.
							if (nFaultTolerantCount < 5) {
								nFaultTolerantCount++;
								prefEditor.putInt("fault_tolerant_count",
										nFaultTolerantCount);
								bPrefChange = true;

								// first do this time corrected fault
								// tolerant, then save log

								saveLog(nFaultTolerantCount - 1, nRes, false);
							}

							// Below five faults, the break retries the update in five minutes
							// without touching the license.
							if (nFaultTolerantCount < 5) {
								lMilSec = DB_UPDATE_DELAY_FIVE_MIN;
								break;
							}

							// The license is passed with the message, because the serial may be
							// cleared before the report runs.
							if (!mLogReporting) {
								Message logMsg = mHandler.obtainMessage(
										20, 0, 0,
										sSerial);
								mHandler.sendMessage(logMsg);
							}
						}
						// Reached with five faults, for codes that skip counting, or whenever the
						// install isn't the full version.
						bDeleteLicense = true;

						// Telling the main activity sets bRelaunch, which suppresses rescheduling
						// and the generic status broadcast below.
						if (mbFullVersion && mbMainBinded) {
							updateUI("dalrodor.player.dboperate.result",
									nRes);
							bRelaunch = true;
						}
					}
					break;
				// Code 18 sends an upgrade hint, with value 70, to the activity.
				case 18:
					updateUI("dalrodor.player.UpgradeHint",
							70);
					break;
				// Codes 20 to 22 go to the main activity, in non-beta builds, and suppress
				// rescheduling.
				case 20:
				case 21:
				case 22:
					if (!Player.mbBeta && mbMainBinded) {
						updateUI("dalrodor.player.dboperate.result",
								nRes);
						bRelaunch = true;
					}
					break;
				// An unlisted code retries the update in five minutes.
				default:
					lMilSec = DB_UPDATE_DELAY_FIVE_MIN;
				}

				// Deletion resets serial_verified and clears the serial, writing only the values
				// that actually change.
				if (bDeleteLicense) {
					String sSerial = prefs.getString("serial", "");
					boolean bSerialVerified;
					if (Player.mbBeta) {
						bSerialVerified = true;
					} else {
						bSerialVerified = prefs.getBoolean("serial_verified",
								false);
					}
					if (bSerialVerified) {
						bPrefChange = true;
						prefEditor.putBoolean("serial_verified", false);
					}

					if (sSerial != null && sSerial.length() > 0) {
						bPrefChange = true;
						prefEditor.putString("serial", "");
					}
				}

				if (bPrefChange) {
					prefEditor.commit();
				}

				// The next automatic update is rescheduled with the chosen delay unless the
				// activity was told to relaunch, or this is a debug build.
				if (!bRelaunch && !Player.mbDebug) {
					boolean bAutoUpdate = prefs.getBoolean("autoupdate", true);
					mHandler.removeMessages(11);
					if (bAutoUpdate) {
						mHandler.sendEmptyMessageDelayed(11,
								lMilSec);
					} else {
						mbWaitForPlayingToAutoUpdateDB = false;
					}
				}

				// Without the main activity, the launch screen receives the result instead.
				if (!mbMainBinded && !bRelaunch) {
					updateUI("dalrodor.player.launch.dboperate.result",
							nRes);
				}
			}

			// The generic status broadcast goes out only to the main activity, and only when it
			// wasn't told to relaunch.
			if (!bRelaunch) {
				if (mbMainBinded) {
					updateUI("dalrodor.player.status", status);
				}
			}
		}
	}
	
	/**
	 * Applies license check results to the stored serial and the fault counter, and decides
	 * whether the app should switch between full and free versions.
	 */
	private class MyOnLicenseCheckListener implements
			PlayerLicenseCheck.OnLicenseCheckListener {
		public void onLicenseCheckUpdate(int status, int nRes) {
			boolean bSwitchVersion = false;

			if (status == 31) {
				if (!Player.mbBeta) {
					String sLicenseChecking = mLicenseCheck.getLicense();
					boolean bRecheck = false;

					// Codes 20 to 27 are final results: 20 and 21 mean valid; 22 and 27 end
					// checking; 23 to 26 count as faults.
					if (nRes == 20
							|| nRes == 21
							|| nRes == 22
							|| nRes == 27
							|| nRes == 23
							|| nRes == 24
							|| nRes == 25
							|| nRes == 26) {
						final SharedPreferences prefs = mContext
								.getSharedPreferences(getPackageName(), 
										Context.MODE_PRIVATE);
						boolean bSerialVerified = prefs.getBoolean(
								"serial_verified", false);
						String sSerial = prefs.getString("serial", "");
						SharedPreferences.Editor prefEditor = prefs.edit();
						boolean bChange = false;

						boolean bRes;
						if (nRes == 20
								|| nRes == 21) {
							bRes = true;
						} else {
							bRes = false;
						}

						// For the stored license, serial_verified follows the result: a valid
						// result stores the checked license, an invalid one clears the serial. If
						// the flag is unchanged, code 21 still rewrites the serial.
						if (!mbNewLicenseChecking) {
							if (bSerialVerified != bRes) {
								bChange = true;
								prefEditor.putBoolean("serial_verified", bRes);
								if (bRes == false) {
									if (sSerial != null && sSerial.length() > 0) {
										prefEditor.putString("serial", "");
									}
								} else {
									if (sLicenseChecking != null) {
										prefEditor.putString("serial",
												sLicenseChecking);
									}
								}
							} else {
								if (nRes == 21) {
									if (sLicenseChecking != null) {
										bChange = true;
										prefEditor.putString("serial",
												sLicenseChecking);
									}
								}
							}
						} else {
							// A newly entered license changes storage only when it is valid; an
							// invalid new license leaves the stored serial alone.
							if (bRes == true) {
								if (bSerialVerified == false) {
									bChange = true;
									prefEditor.putBoolean(
											"serial_verified", bRes);
								}

								if (!bSerialVerified
										|| nRes == 21) {
									if (sLicenseChecking != null) {
										bChange = true;
										prefEditor.putString("serial",
												sLicenseChecking);
									}
								}
							}
						}

						int nFaultTolerantCount = prefs.getInt(
								"fault_tolerant_count", 0);
						// Code 20 switches only a free install to full. Both valid codes clear the
						// fault counter.
						if (nRes == 20) {
							if (!mbFullVersion) {
								updateUI("dalrodor.player.licensecheck.result",
										nRes);
								bSwitchVersion = true;
							}

							if (nFaultTolerantCount != 0) {
								prefEditor.remove("fault_tolerant_count");
								bChange = true;
							}

						} else if (nRes == 21) {
							// Code 21 is always reported to the activity, whether or not the
							// version switches.
							updateUI("dalrodor.player.licensecheck.result",
									nRes);
							if (!mbFullVersion) {
								bSwitchVersion = true;
							}

							if (nFaultTolerantCount != 0) {
								prefEditor.remove("fault_tolerant_count");
								bChange = true;
							}
						} else {
							// Codes 22 and 27 stop rechecking and, for an existing full license,
							// switch the version. Codes 23 to 26 recheck only an existing full
							// license.
							if (nRes == 22 || nRes == 27) {
								bRecheck = false;
								if (!mbNewLicenseChecking && mbFullVersion) {
									bSwitchVersion = true;
								}
							} else {
								if (!mbNewLicenseChecking && mbFullVersion) {
									bRecheck = true;
								} else {
									bRecheck = false;
								}
							}

							// Each fault on an existing full license raises the counter. At five,
							// the license is revoked, the version switched, rechecking stopped and
							// a log report queued.
							if (!mbNewLicenseChecking && mbFullVersion && bRecheck) {
								if (nFaultTolerantCount < 5) {
									nFaultTolerantCount++;
									prefEditor.putInt("fault_tolerant_count",
											nFaultTolerantCount);
									bChange = true;

									// first do this time corrected fault tolerant,
									// then save log
									saveLog(nFaultTolerantCount - 1, nRes, false);
								}

								// For example, a stored count of 4 with code 24 becomes 5: the log
								// goes to index 4, then the license is revoked the same call.
								if (nFaultTolerantCount >= 5) {
									if (bSerialVerified) {
										bChange = true;
										prefEditor.putBoolean(
												"serial_verified", false);
									}

									if (sSerial != null && sSerial.length() > 0) {
										bChange = true;
										prefEditor.putString("serial", "");
									}

									bSwitchVersion = true;
									bRecheck = false;

									if (!mLogReporting) {
										Message logMsg = mHandler.obtainMessage(
												20, 0, 0,
												sSerial);
										mHandler.sendMessage(logMsg);
									}
								}
							}

							if (bSwitchVersion) {
								updateUI("dalrodor.player.licensecheck.result",
										nRes);
							}
						}

						if (bChange) {
							prefEditor.commit();
						}

						// A recheck runs in five minutes through message 15. Otherwise the license
						// is marked checked, unless a new license differed from the stored serial.
						if (bRecheck) {
							long lMilSec = DB_UPDATE_DELAY_FIVE_MIN;
							mHandler.sendEmptyMessageDelayed(15,
									lMilSec);
						} else {
							// The stored serial here is the value read before this call's edits.
							if (!mbNewLicenseChecking
									|| (sLicenseChecking == null
											&& sSerial.length() == 0) 
									|| (sLicenseChecking != null && sLicenseChecking
											.equalsIgnoreCase(sSerial))) {
								mbLicenseChecked = true;
							}
						}
					} else {
						// Any non-final code retries in five minutes while the main activity is
						// bound and the license is still unchecked.
						if (!Player.mbDebug && mbMainBinded && !mbLicenseChecked) {
							long lMilSec = DB_UPDATE_DELAY_FIVE_MIN;
							mHandler.sendEmptyMessageDelayed(15,
									lMilSec);
						}
					}

					// The new-license state is cleared after every status-31 result, valid or not.
					mbNewLicenseChecking = false;
					msNewLicense = null;
				}
			}

			// A version switch already sent its own result, so the status broadcast is skipped.
			// Status 30 sends itself; other statuses send nRes.
			if (!bSwitchVersion) {
				if (mbMainBinded) {
					if (status == 30) {
						updateUI("dalrodor.player.status",
								status);
					} else {
						updateUI("dalrodor.player.status",
								nRes);
					}
				}
			}
		}
	}

	/**
	 * Only statuses 24, 26 and 28 are passed on to the activity; all others are dropped.
	 */
	private class MyOnMymediaUListener implements
			PlayerMymediaU.OnMymediaUListener {
		public void onMymediaUUpdate(int status, int nRes, boolean bDeleted) {
			switch (status) {
			case 24:
			case 26:
			case 28:
				updateMymediaU(status, nRes, bDeleted);
				break;
			}
		}
	}

	/**
	 * Downloads one logo on a background thread and hands the bitmap to mHandler. forceStop and
	 * cancel abandon the result.
	 */
	private class updateLogoTask extends AsyncTask<Void, Integer, Boolean> {
		private boolean mbForceStop = false;
		private int mnRadId = -1;
		private String mLogoURL = null;

		private HttpURLConnection mConn = null;
		private InputStream mIs = null;

		/**
		 * Always returns true; the outcome is delivered through mHandler inside updateLogo.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			updateLogo();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
			}
		}

		/**
		 * Cancelling closes the stream and connection, so a blocked read can end early.
		 */
		@Override
		protected void onCancelled() {
			mbForceStop = true;
			stopUpdate();
		}

		/**
		 * Returns the decoded bitmap, or null on a bad URL, any network or decode failure, running
		 * out of memory, or a forced stop.
		 */
		private Bitmap returnBitMap() {
			URL myFileUrl = null;
			Bitmap bitmap = null;

			try {
				myFileUrl = new URL(mLogoURL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			try {
				mConn = (HttpURLConnection) myFileUrl.openConnection();

				if (mConn != null) {
					if (!mbForceStop) {
						// 2000 ms connect timeout. Each step checks mbForceStop, so a stop
						// requested mid-fetch skips the remaining steps.
						mConn.setConnectTimeout(2000); // 2 second
						mConn.setDoInput(true);
						mConn.connect();
					}
				}

				if (mConn != null) {
					if (!mbForceStop) {
						mIs = mConn.getInputStream();
					}
				}

				if (mIs != null) {
					if (!mbForceStop) {
						bitmap = BitmapFactory.decodeStream(mIs);
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			} catch (IncompatibleClassChangeError e) {
				e.printStackTrace();
				bitmap = null;
			}

			// The stream and connection are closed before the stop check. stopUpdate also clears
			// mLogoURL.
			stopUpdate();

			// A bitmap decoded after a forced stop is recycled rather than returned.
			if (mbForceStop) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}

			return bitmap;
		}

		/**
		 * Closes the stream and disconnects, nulling each only after it closes without error.
		 * mLogoURL is cleared too, so getLogoURL returns null afterwards.
		 */
		private void stopUpdate() {
			mLogoURL = null;
			if (mIs != null) {
				try {
					mIs.close();
					mIs = null;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (mConn != null) {
				try {
					mConn.disconnect();
					mConn = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void forceStop() {
			mbForceStop = true;
		}

		public void setRadId(int nRadId) {
			mnRadId = nRadId;
		}

		public void setLogoURL(String sLogoURL) {
			mLogoURL = sLogoURL;
		}

		public String getLogoURL() {
			return mLogoURL;
		}

		/**
		 * Runs in doInBackground. It clears the current logo, fetches the new one and, unless
		 * stopped, publishes it and asks mHandler for the final redraw.
		 */
		private void updateLogo() {
			if (mBmpSmallStationLogo != null) {
				mBmpSmallStationLogo = null;
			}

			// A redraw is posted 500 ms ahead so the widget loses the old logo even if the fetch
			// is slow. A fetch that isn't stopped removes that message and posts the final redraw.
			Message msg = mHandler.obtainMessage(
					MSG_UPDATE_WIDGET_STATION_LOGO, 0, 0);
			mHandler.sendMessageDelayed(msg, 500);

			String sDefaultLogoURL = msLogoURLPrefix + "default.png";
			Bitmap bmp = returnBitMap();
			if (bmp == null && mLogoURL != null
					&& !mLogoURL.equalsIgnoreCase(sDefaultLogoURL)) {
				setLogoURL(sDefaultLogoURL);
				setRadId(0);
				mLogoURL = sDefaultLogoURL;
			}

			// After a forced stop the task doesn't touch the shared logo or mUpdateLogoTask, since
			// another task may already own them.
			if (!mbForceStop) {
				mUpdateLogoTask = null;
				mBmpSmallStationLogo = bmp;
				mHandler.removeMessages(MSG_UPDATE_WIDGET_STATION_LOGO);
				msg = mHandler.obtainMessage(MSG_UPDATE_WIDGET_STATION_LOGO, 
						mnRadId, 0);
				mHandler.sendMessage(msg);
			}
		}
	}

	private updateLogoTask mUpdateLogoTask = null;

	/**
	 * Moves the station list between two locations off the main thread and reports the result code
	 * as a status.
	 */
	private class MoveDBThread extends Thread {
		int mnOrgLoc = 0;
		int mnDstLoc = 0;

		MoveDBThread(int nOrgLoc, int nDstLoc) {
			mnOrgLoc = nOrgLoc;
			mnDstLoc = nDstLoc;
		}

		@Override
		public void run() {
			// While a move is running or the database is locked, status 14 is reported and nothing
			// is moved.
			if (mbMovingDB) {
				updateUI("dalrodor.player.status", 14);
			} else if (PlayerDBOperate.mbDatabaseLocked) {
				updateUI("dalrodor.player.status", 14);
			} else {
				mbMovingDB = true;
				PlayerDBOperate.mbDatabaseLocked = true;
				int nRes = PlayerDBOperate.moveStationList(mContext, mnOrgLoc, mnDstLoc);
				PlayerDBOperate.mbDatabaseLocked = false;
				mbMovingDB = false;
				updateUI("dalrodor.player.status", nRes);
			}
		}
	};

	/**
	 * Always returns true; callers check mDatabase for null instead.
	 */
	private boolean openDatabase() {
		mDatabase = mDB.openDatabase();
		
		return true;
	}
	
	/**
	 * Closes the cursor and then the database, and nulls both fields, so the next lookup starts
	 * clean.
	 */
	private void closeDatabase() {
		mDB.closeCursor(mCursor);
		mCursor = null;
		mDB.closeDatabase();
		mDatabase = null;
	}

	/**
	 * Every message code is handled on the main thread that created the service, so posted work
	 * never overlaps. Delayed messages act as timers and are cancelled with removeMessages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 starts play: it stamps the listen-log start, queues the one-minute listen
			// log, writes history, syncs the widget data and starts the player.
			case 1:
				mbPlayResult = false;
				msListenLogStartTime = getListenLogTime();
				mHandler.removeMessages(22);
				if (mnRadId != 0) {
					mHandler.sendEmptyMessageDelayed(22,
							LISTEN_LOG_DELAY_ONE_MIN);
					mListenHistory.writeListenHistory(mnRadId, msRadName,
							mPlayPath);
				}

				if (mnRadId != 0) {
					// The preset index plus one is stored as the widget number.
					if (mnRadId != mWidgetData.getRadId()) {
						int nIndex = PlayerWidgetData.findInWidgetPresets(
								mContext, mnRadId);
						mWidgetData.setData(nIndex + 1, mnRadId, mnSubId, msRadName, 
								mbEncrypted, mbURLParse, mPlayPath);
					}
				}

				playMusic();

				break;
			// Message 4 stops the player after dropping any queued start and listen log.
			case 4:
				mHandler.removeMessages(1);
				mHandler.removeMessages(22);
				stopMusic();
				break;
			// Message 7 switches to the next preset and message 6 to the previous one.
			case 6:
			case 7:
				boolean bLoop = (msg.what == 7) ? true
						: false;
				playNextStation(bLoop, true, false);
				break;
			// Messages 23, 25 and 27 run account operations on PlayerMymediaU.
			case 23:
				String sMymediaU = (msg.obj != null) ? msg.obj.toString() : null;
				mPlayerMymediaU.checkMyDalroDorAccount(sMymediaU);
				break;
			case 25:
				mPlayerMymediaU.getMymediaU();
				break;
			case 27:
				mPlayerMymediaU.syncMymediaU();
				break;
			// Message 8 starts a schedule play: it reads the saved station, volume and duration,
			// refreshes the station from the database, sets the volume, starts play and arms the
			// stop, reconnect and fallback timers.
			case 8: {
				final SharedPreferences packetPrefs = getSharedPreferences(
						getPackageName(), Context.MODE_PRIVATE);
				int nRadId = packetPrefs.getInt(
						mContext.getString(R.string.key_sp_id), 0);
				String sRadName = packetPrefs.getString(
						mContext.getString(R.string.key_sp_station),
						getString(R.string.not_set));
				String sURL = packetPrefs.getString(
						mContext.getString(R.string.key_sp_url), "");
				int nSPVolPercent = packetPrefs.getInt(
						mContext.getString(R.string.key_sp_volume), 0);
				int nDuration = packetPrefs.getInt(
						mContext.getString(R.string.key_sp_duration), 0);

				// The lookup runs only for a positive id while the database isn't locked. The lock
				// is held from the query until the database is closed.
				if (nRadId > 0 && !PlayerDBOperate.mbDatabaseLocked) {
					openDatabase();
				}
				if (mDatabase != null) {
					PlayerDBOperate.mbDatabaseLocked = true;
					String sTableName = "radio";
					String SqlStr = "SELECT * FROM " + sTableName + " WHERE "
							+ "rad_id" + " = "
							+ nRadId;
					try {
						mCursor = mDatabase.rawQuery(SqlStr, null);
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
					}

					if (mCursor == null) {
						closeDatabase();
					}
					int nCount = 0;
					try {
						if (mCursor != null) {
							nCount = mCursor.getCount();
						}
					} catch (SQLiteDiskIOException e) {

					} catch (SQLiteDatabaseCorruptException e) {

					}
					// A matching row overrides the id, name and URL read from the preferences.
					// Without one, the preference values are used.
					if (nCount > 0) {
						mCursor.moveToFirst();
						nRadId = mCursor
								.getInt(mCursor
										.getColumnIndex("rad_id"));
						sRadName = mCursor
								.getString(mCursor
										.getColumnIndex("rad_name"));
						sURL = mCursor
								.getString(mCursor
										.getColumnIndex("url_play"));
					}
					// The cursor and database are closed before the lock is released.
					closeDatabase();
					PlayerDBOperate.mbDatabaseLocked = false;
				}

				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int nMaxVol = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int nCurrVol = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The volume is a percentage of the music stream's maximum, rounded down. For
				// example, a maximum of 15 at 50 percent gives 7.
				int nSPVol = nMaxVol * nSPVolPercent / 100;
				if (nSPVol != nCurrVol) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							nSPVol, 0);
					updateNowPlayVolume();
				}

				updateSpStatus();
				// Stations with a positive id are played as encrypted, and every schedule play is
				// URL-parsed.
				playNewStation(sURL, nRadId, 0, sRadName, nRadId > 0, true, 0);
				updateWidget(getPlayStatus(), getBufferingPercent());
				
				cancelSleepTimer();
				cancelSchedulePlayStopTimer();

				// The flags are set after playNewStation, so that call still sees the state from
				// before this session.
				mbSPExecuting = true;
				mbAutoReconnectForSp = true;
				mbSPAutoReconnectSystemAlarm = false;
				
				setAutoReconnect(true);

				// The preparing notification is shown unless this same stream is already playing.
				boolean bSPPreparingNotifMethodOne = !isSamePlayPathActive(sURL) 
						|| !isPlaying();

				showNotification(bSPPreparingNotifMethodOne);
				
				// A duration of 0 means no stop timer. For example, 30 minutes gives 1800000 ms
				// until message 47.
				if (nDuration != 0) {
					mHandler.sendEmptyMessageDelayed(
							47,
							nDuration * 60 * 1000);
				}
				
				// After two minutes, message 48 allows the alarm fallback on the next failed
				// reconnect.
				mHandler.sendEmptyMessageDelayed(
						48,
						mnSPAutoReconnectStationTime);
		
				break;
			}
			// Message 22 sends the listen log for the current station, with the start stamp from
			// message 1 and a fresh end stamp.
			case 22: {
				if (mnRadId != 0) {
					msListenLogEndTime = getListenLogTime();
					new PlayerListenLogThread(mContext, msListenLogStartTime,
							msListenLogEndTime, mnRadId, mnPlayFrom, 
							mbPlayResult)
						.start();
				}
				break;
			}

			// Message 10 forces an update now and cancels any queued automatic one.
			case 10:
				mbWaitForPlayingToAutoUpdateDB = false;
				mHandler.removeMessages(11);
				mDBUpdate.update();
				break;
			// Message 11 runs the automatic update only at status 4. Otherwise the wait flag stays
			// set, and the status-4 callback posts message 11 again.
			case 11:
				mbWaitForPlayingToAutoUpdateDB = true;
				SharedPreferences prefs = mContext.getSharedPreferences(
						getPackageName(), Context.MODE_PRIVATE);
				boolean bAutoUpdate = prefs.getBoolean("autoupdate", true);
				if (bAutoUpdate) {
					if (getPlayStatus() == 4) {
						mbWaitForPlayingToAutoUpdateDB = false;
						mHandler.removeMessages(11);
						mDBUpdate.update();
					}
				} else {
					mHandler.removeMessages(11);
					mbWaitForPlayingToAutoUpdateDB = false;
				}
				break;
			case 12:
				mDBUpdate.stop();
				break;
			// Message 15 checks the license only while the main activity is bound: a newly entered
			// license if one is pending, otherwise the stored serial.
			case 15: {
				if (mbMainBinded) {
					if (mbNewLicenseChecking) {
						mLicenseCheck.start(msNewLicense);
					} else {
						final SharedPreferences packetPrefs = mContext.getSharedPreferences(
								mContext.getPackageName(), Context.MODE_PRIVATE);
						String sLicense = packetPrefs.getString("serial", "");
						mLicenseCheck.start(sLicense);
					}
				}
				break;
			}
			case 16:
				mLicenseCheck.stop();
				break;
			// Message 20 reports only while five or more faults are recorded, using the license
			// carried in the message or else the stored serial.
			case 20:
				prefs = mContext.getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE);
				int nFaultTolerantCount = prefs.getInt("fault_tolerant_count", 0);
				if (nFaultTolerantCount >= 5) {
					String sLicense;

					if (msg.obj != null) {
						sLicense = msg.obj.toString();
					} else {
						sLicense = prefs.getString("serial", "");
					}

					mLogReporting = true;
					new ReportLogThread(sLicense).run();
				}
				break;
			// Message 21: a successful report resets the fault counter to 0, and a failed one
			// retries the report in five minutes.
			case 21: {
				mLogReporting = false;

				if (msg.arg1 == 1) {
					prefs = mContext.getSharedPreferences(getPackageName(),
							Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putInt("fault_tolerant_count", 0);
					prefEditor.commit();
				} else {
					mHandler.removeMessages(20);
					mHandler.sendEmptyMessageDelayed(20,
							LOG_REPORT_DELAY_FIVE_MIN);
				}
				break;
			}
			case MSG_UPDATE_WIDGET_STATION_LOGO:
				updateWidgetStationLogo(msg.arg1);
				break;
			case MSG_LOAD_WIDGET_STATION_LOGO:
				loadStationLogo();
				break;
			// Message 1011 ends the process; it is posted by the binder's stopSelf.
			case 1011:
				if ((Build.VERSION.SDK.equals("1")) // SDK API Level 1
						|| (Build.VERSION.SDK.equals("2")) // SDK API Level 2
						|| (Build.VERSION.SDK.equals("3")) // SDK API Level 3
						|| (Build.VERSION.SDK.equals("4")) // SDK API Level 4
						|| (Build.VERSION.SDK.equals("5")) // SDK API Level 5
						|| (Build.VERSION.SDK.equals("6")) // SDK API Level 6
						|| (Build.VERSION.SDK.equals("7")) // SDK API Level 7
				) {
					System.exit(0);
				} else {
					System.exit(0);
				}

				break;
			// Message 1001 runs the same cleanup as onDestroy without stopping the service.
			case 1001:
				prepareAPExit();
				break;
			// Sleep timer phases chain: 44 arms 45 after 30 percent of the time, 45 arms 46 after
			// 10 percent, and 46 stops playback.
			case 44:
				mHandler.sendEmptyMessageDelayed(
						45,
						(long) (mlSleepTime * mfSleepTime_Percent_Two));
				updateNowPlaySleepTimer(44);
				break;
			case 45:
				mHandler.sendEmptyMessageDelayed(
						46,
						(long) (mlSleepTime * mfSleepTime_Percent_Three));
				updateNowPlaySleepTimer(45);
				break;
			case 46:
				setAutoReconnect(false);
				mHandler.sendEmptyMessage(4);
				updateNowPlaySleepTimer(46);
				break;
			// Message 47, the schedule-play duration timer, ends the session and stops playback.
			// An idle player gets an extra widget refresh first.
			case 47:
				cancelSchedulePlay(true);
				
				setAutoReconnect(false);
				if (getPlayStatus() == 0
						|| getPlayStatus() == 6) {
					updateWidget(getPlayStatus(), getBufferingPercent());
				}
				
				mHandler.sendEmptyMessage(4);
				break;
			// Message 48 allows the alarm fallback once the two-minute reconnect window has
			// passed.
			case 48:
				mbSPAutoReconnectSystemAlarm = true;
				break;
			// Message 51 ends reconnect attempts after three minutes.
			case 51:
				setAutoReconnect(false);
				break;
			// Message 50 acts only if retries are still wanted, no call is active and the status
			// is 0 or 6.
			case 50:
				if (((mbAutoReconnectSetting && mbAutoReconnect) || mbAutoReconnectForSp)
						&& mbCallIdle
						&& (getPlayStatus() == 0 || getPlayStatus() == 6)) {
					if (mbAutoReconnectForSp) {
						// A schedule play with no play path allows the fallback at once instead of
						// waiting for message 48.
						String sUrl = mPlayerOperate.getPlayPath();
						if (sUrl == null || sUrl.length() == 0) {
							mHandler.removeMessages(48);
							mbSPAutoReconnectSystemAlarm = true;
						}
					}
					
					// When the fallback is allowed, the system sound plays instead of the stream.
					if (mbAutoReconnectForSp
							&& mbSPAutoReconnectSystemAlarm) {
						
						final SharedPreferences packetPrefs = getSharedPreferences(getPackageName(),
								Context.MODE_PRIVATE);
					
						final int nSPVolPercent = packetPrefs.getInt(
							mContext.getString(R.string.key_sp_volume), 0);
						final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						final int nMaxVol = mAudioManager
								.getStreamMaxVolume(AudioManager.STREAM_ALARM);
						final int nCurrVol = mAudioManager
								.getStreamVolume(AudioManager.STREAM_ALARM);
						// The same percentage as the station volume, applied to the alarm stream's
						// maximum and rounded down.
						final int nSPVol = nMaxVol * nSPVolPercent / 100;
						if (nSPVol != nCurrVol) {
							mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
									nSPVol, 0);
						}
					
						mbSPPlaySystemAlarm = true;
						mPlayerOperate.playSystemMusic();
					} else if (PlayerNetwork.isNetworkAvailable(mContext)) {
						playNext(true, true);
					} else {
						mHandler.sendEmptyMessageDelayed(
								50,
								mnAutoReconnectInterval);
					}
				}
				break;
			// Message 55 passes both buffering times straight to the player.
			case 55:
				mPlayerOperate.setBufferingTime(msg.arg1, msg.arg2);
				break;
			// Message 40 runs the station list move on its own thread, so the handler isn't
			// blocked.
			case 40: {
				MoveDBThread thread = new MoveDBThread(msg.arg1, msg.arg2);
				thread.start();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Set in onCreate and nulled after a successful unregister, so cleanup unregisters it only
	 * once.
	 */
	private CommandReceiver mCmdReceiver = null;
}
