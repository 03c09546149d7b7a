/*
 * Hosts the app's main tabbed screen and bridges it to PlayerControlMusicService, which does the
 * playback and database work. The four tabs run embedded PlayerList (twice), PlayerNowPlay and
 * PlayerPreference activities through a LocalActivityManager, and those children register
 * themselves back through setChild. onCreate starts and binds the service. Queries and favorite or
 * preset edits go straight through the IService binder, while play and account commands go out as
 * broadcasts built by sendCmd. Results come back as msAction_ToActivity broadcasts that
 * UpdateReceiver turns into dialogs or Handler messages. Exiting runs through exitAP and the
 * EXIT_* handler states, which wait for the service to go idle before the process ends.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

public class Player extends Activity implements TabHost.OnTabChangeListener {
	/**
	 * Intent action strings; the activity itself only registers for msAction_ToActivity, and every
	 * command it sends uses msAction_ToService.
	 */
	public static final String msAction_Schedule_Set_Alarm = "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM";
	
	public static final String msAction_Schedule_Play = "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY";
	public static final String msAction_Play = "dalrodor.player.INTENT_ACTION_PLAY";
	public static final String msAction_Stop = "dalrodor.player.INTENT_ACTION_STOP";
	public static final String msAction_Prev = "dalrodor.player.INTENT_ACTION_PREV";
	public static final String msAction_Next = "dalrodor.player.INTENT_ACTION_NEXT";
	
	/**
	 * Broadcast actions used as addresses. sendCmd always sets msAction_ToService, and
	 * UpdateReceiver accepts only msAction_ToActivity, compared ignoring case.
	 */
	public static final String msAction_ToService = "dalrodor.player.to_service";
	public static final String msAction_ToActivity = "dalrodor.player.to_activity";
	public static final String msAction_ToList = "dalrodor.player.to_list";
	public static final String msAction_ToFavoriteList = "dalrodor.player.to_favoritelist";
	public static final String msAction_ToNowPlay = "dalrodor.player.to_nowplay";
	
	/**
	 * Bundle keys. sendCmd writes the literal "cmd", which has the same value as msKey_Cmd, and it
	 * writes "play_from" with the same value as msKey_PlayFrom.
	 */
	public static final String msKey_Cmd = "cmd";
	public static final String msKey_Status = "status";
	public static final String msKey_Index = "index";
	public static final String msKey_License = "license";
	public static final String msKey_PlayFrom = "play_from";
	public static final String msKey_Percent = "percent";
	public static final String msKey_ArgOne = "argone";
	public static final String msKey_ArgTwo = "argtwo";
	public static final String msKey_ArgThree = "argthree";
	
	public static final String msKey_SleepTime = "sleeptime";
	/**
	 * msExtraData_SleepTimer and msExtraData_SleepTimer_Phrase hold the same string, so either
	 * name reads the same extra.
	 */
	public static final String msExtraData_SleepTimer = "dalrodor.player.sleeptimer_phrase";
	public static final String msKey_SongTitle = "songtitle";
	public static final String msKey_Artist = "artist";
	
	public static final String msKey_SP_SysAlarm = "sp_sysalarm";
	
	/**
	 * Extra names carried on msAction_ToActivity broadcasts. UpdateReceiver tests the license
	 * result first, then the DB result, then the widget, playlist, account and upgrade extras.
	 */
	public static final String msExtraData_Status = "dalrodor.player.status";
	public static final String msExtraData_Volume_Changed = "dalrodor.player.volume_changed";
	public static final String msExtraData_SP_Status_Changed = "dalrodor.player.sp_status_changed";
	public static final String msExtraData_OpParams = "dalrodor.player.opparams";
	public static final String msExtraData_Index = "dalrodor.player.index";
	
	public static final String msExtraData_Player_PlayInfo = "dalrodor.player.player.playinfo";
	public static final String msExtraData_Player_MymediaU = "dalrodor.player.player.mymediau";
	public static final String msExtraData_NowPlay_PlayInfo = "dalrodor.player.nowplay.playinfo";
	public static final String msExtraData_NowPlay_Req = "dalrodor.player.nowplay.req";
	public static final String msExtraData_NowPlay_Update_Favorite = "dalrodor.player.playernowplay.update_favorite";
	public static final String msExtraData_SleepTimer_Phrase = "dalrodor.player.sleeptimer_phrase";
	
	public static final String msExtraData_PlayList = "dalrodor.player.playlist";
	public static final String msExtraData_PlayList_Update_Favorite = "dalrodor.player.playerlist.update_favorite";
	
	public static final String msExtraData_DBUpdate_Result = "dalrodor.player.dboperate.result";
	public static final String msExtraData_DBUpdate_Launch_Result = "dalrodor.player.launch.dboperate.result";
	public static final String msExtraData_DBUpdate_Launch_Updating_Status = "dalrodor.player.launch.dboperate.updating_status";
	public static final String msExtraData_UpgradeHint = "dalrodor.player.UpgradeHint";
	public static final String msExtraData_LicenseCheck_Result = "dalrodor.player.licensecheck.result";
	
	public static final String msExtraData_Widget_OnUpdate = "dalrodor.player.Widget_OnUpdate";
	public static final String msExtraData_Widget_OnPlay = "dalrodor.player.Widget_OnPlay";
	
	public static final String msPackageName = "dalrodor.player";
	public static final String msAction_Custom_Main_Start_Service = "dalrodor.player.CUSTOM_MAIN_START_SERVICE";
	
	public static final String msAction_Custom_Launch_Start_Service = "dalrodor.player.CUSTOM_LAUNCH_START_SERVICE";
	public static final String msExtraData_PayPal_TransactionId = "dalrodor.player.launch.paypal_transactionid";
	public static final String msExtraData_PayPal_Check = "dalrodor.player.launch.paypal_check";

	public static final String msExtraData_PayPal_Check_Res = "dalrodor.player.launch.paypal_check_res";

	public static final String msExtraData_PayPal_Serial = "dalrodor.player.launch.paypal_serial";
	
    /**
     * Success value for the account operations; the handler compares msg.arg1 against it, and
     * every other value goes to showPrompt.
     */
    public static final int GET_MEDIA_U_OK = 0;
	
	/**
	 * Playback states as the service reports them.
	 */
	public static final int PLAYSTATE_STOPPED = 0;
	public static final int PLAYSTATE_URLPARSING = 1;
	public static final int PLAYSTATE_CONNECTING = 2;
	public static final int PLAYSTATE_BUFFERING = 3;
	public static final int PLAYSTATE_PLAYING = 4;
	public static final int PLAYSTATE_PAUSED = 5;
	public static final int PLAYSTATE_START_FAIL = 6;
	
	/**
	 * Stored in mnPlayFrom and sent as "play_from" with PLAY_START; a playlist bundle without that
	 * key resets it to PLAY_FROM_RADIO.
	 */
	public static final int PLAY_FROM_RADIO = 0;
	public static final int PLAY_FROM_TOP = 1;

	/**
	 * Important Cmds for UI and service msg communication.
	 */
	public static final int PLAY_START = 1;
	/**
	 * PLAY_START through PLAY_EXIT are the play commands that the handler passes to sendCmd, which
	 * then broadcasts them as "cmd".
	 */
	public static final int PLAY_PAUSE = 2;
	public static final int PLAY_RESUME = 3;
	public static final int PLAY_STOP = 4;
	public static final int PLAY_EXIT = 5;
	public static final int PLAY_START_PREV = 6;
	public static final int PLAY_START_NEXT = 7;
	public static final int PLAY_SP_START = 8;
	public static final int NOWPLAY_UPDATE_REQ = 9;
	
	/**
	 * Codes are not unique across groups, and both the handler and sendCmd switch on the number
	 * alone. DB_UPDATE (10) matches MOVE_DB_OK, DB_STOP (12) matches MOVE_DB_FAIL_NO_FILE, and
	 * DB_AUTO_UPDATE (11) equals MOVE_DB_FAIL_NO_SDCARD.
	 */
	public static final int DB_UPDATE = 10;
	public static final int DB_AUTO_UPDATE = 11;
	public static final int DB_STOP = 12;
	public static final int DB_AUTO_UPDATE_CHANGE = 13;
	public static final int MOVE_DB_FAIL_NO_SDCARD = 11;
	public static final int MOVE_DB_FAIL_NO_FILE = 12;
	public static final int MOVE_DB_FAIL_NO_ENOUGH_SPACE = 13;
	public static final int MOVE_DB_FAIL_OTHER = 14;
	
	/**
	 * License check commands, kept in the same numeric space as the other commands.
	 */
	public static final int LICENSE_CHECK_START = 15;
	public static final int LICENSE_CHECK_STOP = 16;
	
	public static final int LOG_REPORT = 20;
	public static final int LOG_REPORT_END = 21;
	
	public static final int LISTEN_LOG_START = 22;
	
	public static final int MY_DALRODOR_CHECK_START = 23;
	public static final int MY_DALRODOR_CHECK_END = 24;
	public static final int MY_DALRODOR_GET_START = 25;
	public static final int MY_DALRODOR_GET_END = 26;
	public static final int MY_DALRODOR_SYNC_START = 27;
	public static final int MY_DALRODOR_SYNC_END = 28;
	
	/**
	 * Handler-only code: stops playback, opens PlayerLaunch and finishes this activity.
	 */
	public static final int SWITCH_RELAUNCH = 30;
	public static final int AUTO_RECONNECT = 50;
	public static final int AUTO_RECONNECT_TIMEOUT = 51;
	public static final int AUTO_RECONNECT_CHANGE = 52;
	
	public static final int CHANGE_BUFFERING_TIME = 55;
	
	public static final int LAUNCH_INIT_START = 60;
	public static final int LAUNCH_INIT_CONTINUE = 61;
	
	public static final int OLD_VERSION_NEED_UPGRADE = 70;
	
	/**
	 * For sleep timer start and phrase notifications.
	 */
	public static final int SLEEP_TIMER_START = 41;
	/**
	 * Sleep timer commands and phase notifications; nothing in this class handles them, so they
	 * pass through the handler untouched.
	 */
	public static final int SLEEP_TIMER_CANCEL = 42;
	public static final int SLEEP_TIMER_PHASE_ONE = 43;
	public static final int SLEEP_TIMER_PHASE_TWO = 44;
	public static final int SLEEP_TIMER_PHASE_THREE = 45;
	public static final int SLEEP_TIMER_PHASE_END = 46;
	public static final int SP_STOP_TIMER = 47;
	public static final int SP_AUTO_RECONNECT_STATION_TIMEOUT = 48;
	
	/**
	 * For moving DB to sdcard
	 */
	public static final int MOVE_DB_START = 40;
	/**
	 * Shares the value 10 with DB_UPDATE, so both reach the same handler and sendCmd branch.
	 */
	public static final int MOVE_DB_OK = 10;
	
	/**
	 * For get my mymediaU account info.
	 */
	public static final int GET_MEDIA_U_ERR_ACCOUNT_EMPTY = 1;
	/**
	 * Failure codes for the account operations. showPrompt maps each one to a message string, and
	 * any code it does not list falls back to a generic failure text.
	 */
	public static final int GET_MEDIA_U_ERR_ACCOUNT_OR_PWD_INVLIAD = 2;
	public static final int GET_MEDIA_U_ERR_PWD_WRONG = 3;
	public static final int GET_MEDIA_U_ERR_INVALID_VALUE = 4;
	public static final int GET_MEDIA_U_ERR_NO_SDCARD = 5;
	public static final int GET_MEDIA_U_ERR_INVALID_FILE = 6;
	public static final int GET_MEDIA_U_ERR_OTHER = 7;
	
	/**
	 * Item ids for the options menu. onPrepareOptionsMenu adds the items and onOptionsItemSelected
	 * switches on the same ids.
	 */
	private final int OPTION_MENU_EXIT = 0;
	private final int OPTION_MENU_SYNC_MY_DALRODOR = 1;
	private final int OPTION_MENU_MANAGE_WIDGET_PRESETS = 2;
	private final int OPTION_MENU_RECOMMEND_STATION = 5;
	private final int OPTION_MENU_SORT_AND_FILTER = 6;
	
	/**
	 * Handler-only codes posted when the service connection drops or stops answering a ping.
	 */
	public static final int SERVICE_DISCONNECTED = 1005;
	public static final int SERVICE_UNNORMAL = 1010;
	
	//For using handler exit
	public static final int EXIT_START = 1000;
	/**
	 * States of the exit sequence: EXIT_START waits for the progress dialog, EXIT_IN_PROGRESS
	 * waits for the service to go idle, and EXIT_CONTINUE ends the process.
	 */
	public static final int EXIT_IN_PROGRESS = 1001;
	public static final int EXIT_CONTINUE = 1002;
	public static final int EXIT_SERVICE = 1011;
	
	static {
        // Runs once when the class is first loaded. If the native library cannot be loaded, the
        // process exits with status 0 before any activity code runs.
        try {
            System.loadLibrary("MPlayer");
        }
        catch(UnsatisfiedLinkError e) {
        	e.printStackTrace();
        	System.exit(0);
        }
	}
	
	/**
	 * Process-wide flags. mbBeta makes isFullVersion return true whatever the stored preference
	 * says.
	 */
	public static boolean mbDebug = false;
	public static boolean mbBeta = false;
	public static boolean mbCheckStorage = false;
	
	public static boolean mbAdmobSDKAvailableForAll = true;
	
	/**
	 * Parameters for the next PLAY_START. UpdateReceiver fills them from a playlist bundle, and
	 * sendCmd copies them into the outgoing command bundle.
	 */
	private int mnRadId = 0;
	private int mnSubId = 0;
	private String msRadName = null;
	private boolean mbEncrypted = false;
	private boolean mbParse = true;
	private int mnPlayFrom = PLAY_FROM_RADIO;
	/**
	 * Set to this activity in onCreate and cleared in onDestroy, so it is null before creation and
	 * after destruction.
	 */
	private Context mContext = null;
	private Intent mPlayerControlMusicServiceIntent = null;
	/**
	 * Set in onCreate; finish() only removes the waiting dialog and drops the handler once this is
	 * true.
	 */
	private boolean mbActivityInited = false;
	
	/**
	 * Reads "serial_verified" from the private preferences file named after the package,
	 * defaulting to false. mbBeta overrides the stored value.
	 */
	private boolean isFullVersion() {
		boolean bFullVersion = false;
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
		bFullVersion = prefs.getBoolean("serial_verified", false);
		
        if(mbBeta == true) {
        	bFullVersion = true;
        }
        
        return bFullVersion;
	}
	/**
	 * Starting path for PLAY_START, used only if a command is sent before any playlist bundle has
	 * set url_play.
	 */
	private String mOrgURL = "/sdcard/1.wma";
	
	private TabHost mTabHost = null;
	/**
	 * The tab that returnFromNowPlaying goes back to. onTabChanged updates it, and visiting the
	 * Now Playing tab leaves it unchanged.
	 */
	private int mnReturnFromNowPlayingIndex = 0;
	
	/**
	 * The true argument puts the manager in single mode, so only the child of the current tab is
	 * resumed. The lifecycle overrides below forward every host transition to it.
	 */
	protected LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);
	/**
	 * Child activities indexed by slot, filled through setChild. The code reads slot 1 as the
	 * favorite PlayerList, slot 2 as PlayerNowPlay and slot 3 as PlayerPreference, and the options
	 * menu reads the slot equal to the current tab.
	 */
	private Activity[] mChildActivitys = new Activity[5];
	
	/**
	 * Location and genre lists that initLocAndGen creates or empties. The getters return these
	 * same list objects, so callers fill them in place.
	 */
	private boolean mbLocAndGenInited = false;
	private ArrayList<Map<String, Object>> mArrayLocList = null;
	private ArrayList<Map<String, Object>> mArrayGenreList = null;
	
	/**
	 * Both stay null until onServiceConnected stores them and return to null on disconnect. Most
	 * calls also check mBinder.isBinderAlive() before using mIService.
	 */
	private IBinder mBinder = null;
	private IService mIService = null;
	/**
	 * Runs on the main thread once binding completes. If the database needs an update, the
	 * activity relaunches without keeping the binder. Otherwise it stores the binder, registers
	 * itself with the application, and enables the Now Playing tab only when the service already
	 * has a play path, switching to that tab if the service is playing or connecting.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
			// A callback that arrives while the activity is finishing is ignored, so the binder is
			// never stored in that case.
			if(!Player.this.isFinishing()) {				
				boolean bDBUpdate = PlayerDBOperate.isDBNeedUpdate(Player.this.mContext, Player.this.isFullVersion(), true);
				
				//If the database needs an update, relaunch.
				if(bDBUpdate) {
					// In this branch mBinder and mIService stay null. SWITCH_RELAUNCH then opens
					// PlayerLaunch and finishes this activity.
					Player.this.mHandler.sendEmptyMessage(SWITCH_RELAUNCH);
				}
				else {
					Player.this.mBinder = service;
			        if(service != null) {       	
			        	Player.this.mIService = IService.Stub.asInterface(service);
			        }
			        
					// checkServiceUnnoraml returns true, and posts SERVICE_UNNORMAL, when the
					// binder claims to be alive but does not answer a ping. The tab setup is then
					// skipped.
					if(Player.this.checkServiceUnnoraml() == false) {
						try {
							if(Player.this.mIService != null) {
								((MyApp)Player.this.getApplication()).setMainActivity(Player.this);
							}
							
							// Tab 2 is Now Playing, by the order in which createView adds the
							// tabs. It stays disabled when the service has no play path.
							if(Player.this.mIService != null && Player.this.mIService.getPlayPath() != null) {
								Player.this.mTabHost.getTabWidget().getChildAt(2).setFocusable(true);
								Player.this.mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
								
								if(Player.this.mIService.isPlaying()
										|| Player.this.mIService.isConnecting()) {
									Player.this.mTabHost.setCurrentTab(2);
								}
							}
							else {
								Player.this.mTabHost.getTabWidget().getChildAt(2).setFocusable(false);
								Player.this.mTabHost.getTabWidget().getChildAt(2).setEnabled(false);
							}
						}
						catch(RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
        }
        
        // Clears the binder references so that later calls fall back to reconnecting, then lets
        // the handler tell the Now Playing child.
        @Override public void onServiceDisconnected(ComponentName name) { 
        	Player.this.mBinder = null;
        	Player.this.mIService = null;
        	Player.this.mHandler.sendEmptyMessage(SERVICE_DISCONNECTED);
        }
	};
	
	/**
	 * One Intent and one Bundle, reused by every sendCmd call and rebuilt in place each time.
	 */
	Intent mIntent = null;
	Bundle mBundle = null;
	
	//Key for saving the state of the embedded activities
	private static final String STATES_KEY = "android:states";

	/**
	 * Receives service results on the main thread. The license result extra is checked first; when
	 * it is absent (-1) the DB result extra is checked; when that is absent too, the intent is
	 * treated as a widget, playlist, account or upgrade payload.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isFinishing()) {
				String sAction = intent.getAction();
				if(sAction != null && sAction.equalsIgnoreCase(Player.msAction_ToActivity)) {
					// -1 when the extra is missing, which falls through to the default branch and
					// the DB result lookup.
					int nStatus = intent.getIntExtra(Player.msExtraData_LicenseCheck_Result, -1);
					
					int nResId;
					String sError;
				    
					switch(nStatus) {
						// showDialogEx must run before setMessage. On first use showDialog calls
						// onCreateDialog, which assigns mAlertDlgRelaunchIfLite; if the dialog is
						// already showing, only its text changes.
						case 21:
							showDialogEx(ALERT_DIALOG_RELAUNCH_IF_LITE);
			
							mAlertDlgRelaunchIfLite.setMessage(getString(R.string.license_registered_to_current));
							
							break;
						case 20:
							showDialogEx(ALERT_DIALOG_RELAUNCH);
							
							mAlertDlgRelaunch.setMessage(getString(R.string.license_registered_switch_to_full_version));
							
							break;
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
							// Picks the message from the status and appends the error text from
							// PlayerLicenseCheck in parentheses. For example, 23 gives the
							// invalid-license text followed by "(" + error + ")", and 24, 25 and
							// 26 all share the check-failed text.
							if(nStatus == 22) {
								nResId = R.string.license_block_switch_to_lite_version;
							}
							else if(nStatus == 23) {
								nResId = R.string.license_invalid_switch_to_lite_version;
							}
							else if(nStatus == 24
									|| nStatus == 25
									|| nStatus == 26) {
								nResId = R.string.license_check_fail_switch_to_lite_version;
							}
							else {
								nResId = R.string.license_replaced_switch_to_lite_version;
							}
							
							sError = PlayerLicenseCheck.getErrorString(nStatus);
							
							sError = "(" + sError + ")";
							
							showDialogEx(ALERT_DIALOG_RELAUNCH);
							
							mAlertDlgRelaunch.setMessage(getString(nResId) + sError);
							
							break;
						default:
							// Reached only when no license result was present. A missing DB result
							// is -1 and goes to the payload branch.
							nStatus = intent.getIntExtra(Player.msExtraData_DBUpdate_Result, -1);
							switch(nStatus) {
								case 1:
									nResId = R.string.license_block_switch_to_lite_version;								
									sError = PlayerDBOperate.getErrorString(nStatus);
									
									sError = "(" + sError + ")";
									
									showDialogEx(ALERT_DIALOG_RELAUNCH);
									
									mAlertDlgRelaunch.setMessage(getString(nResId) + sError);
									
									break;
								case 2:
									nResId = R.string.license_invalid_switch_to_lite_version;								
									sError = PlayerDBOperate.getErrorString(nStatus);
									
									sError = "(" + sError + ")";
									
									showDialogEx(ALERT_DIALOG_RELAUNCH);
									
									mAlertDlgRelaunch.setMessage(getString(nResId) + sError);
									
									break;
								// Codes 13, 6 and 17 share the license-replaced message, with the
								// DB error text appended.
								case 13:
								case 6:
								case 17:
									nResId = R.string.license_replaced_switch_to_lite_version;								
									sError = PlayerDBOperate.getErrorString(nStatus);
									
									sError = "(" + sError + ")";
									
									showDialogEx(ALERT_DIALOG_RELAUNCH);
									
									mAlertDlgRelaunch.setMessage(getString(nResId) + sError);
									
									break;
								// Codes 20 to 22 show fixed texts with no error suffix. All of
								// them use the relaunch dialog, which relaunches on any dismissal.
								case 20:
					    			showDialogEx(ALERT_DIALOG_RELAUNCH);
					    			
					    			mAlertDlgRelaunch.setMessage(getString(R.string.license_empty_switch_to_lite_version));
					    			
					    			break;
								case 21:
					    			showDialogEx(ALERT_DIALOG_RELAUNCH);
					    			
					    			mAlertDlgRelaunch.setMessage(getString(R.string.license_registered_switch_to_full_version));
					    			
					    			break;
								case 22:					    					
					    			showDialogEx(ALERT_DIALOG_RELAUNCH);
				
									mAlertDlgRelaunch.setMessage(getString(R.string.license_registered_to_current));
									
									break;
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
									// Every listed code shows the database-update failure text
									// plus PlayerDBOperate's error string, then relaunches when
									// the dialog is dismissed.
									nResId = R.string.updating_database_fail;								
									sError = PlayerDBOperate.getErrorString(nStatus);
									
									sError = "(" + sError + ")";
									
									showDialogEx(ALERT_DIALOG_RELAUNCH);
									
									mAlertDlgRelaunch.setMessage(getString(nResId) + sError);
									
									break;
								default:
									// Payloads are tested in order, and only the first one present
									// is handled: widget play, playlist, account result, then
									// upgrade hint.
									Bundle bd;
									Message m;
									
									if(intent.getIntExtra(Player.msExtraData_Widget_OnPlay, -1) != -1) {
										onStartPlayByWidget();
									}
									else if((bd = intent.getBundleExtra(Player.msExtraData_PlayList)) != null) {
										// Missing keys give rad_id and sub_id 0 and play_from
										// PLAY_FROM_RADIO, while missing encrypt and parse keep
										// their previous values.
										mnRadId = bd.getInt("rad_id", 0);
										mnSubId = bd.getInt("sub_id", 0);
										msRadName = bd.getString("rad_name");
										mbEncrypted = bd.getBoolean("encrypt", mbEncrypted);
										mbParse = bd.getBoolean("parse", mbParse);
										mOrgURL = bd.getString("url_play");
										mnPlayFrom = bd.getInt("play_from", PLAY_FROM_RADIO);
										
										// The command goes through the handler, which calls
										// sendCmd; sendCmd packs these fields and switches to the
										// Now Playing tab.
										mHandler.sendEmptyMessage(PLAY_START);
									}
									else if((bd = intent.getBundleExtra(Player.msExtraData_Player_MymediaU)) != null) {
										int nFrom = bd.getInt(Player.msKey_ArgOne);
										int nResult = bd.getInt(Player.msKey_ArgTwo);
										boolean bAccountChanged = bd.getBoolean(Player.msKey_ArgThree);
										
										// Reposts the account result with what set to the
										// operation code (such as MY_DALRODOR_CHECK_END), arg1 set
										// to the result and arg2 set to 1 or 0 for an account
										// change. The handler branches on what and arg1.
										m = Player.this.mHandler.obtainMessage(nFrom, nResult, bAccountChanged ? 1: 0, null);
										Player.this.mHandler.sendMessage(m);
									}
									else {
										// Defaults to 0, so only an explicit
										// OLD_VERSION_NEED_UPGRADE value triggers the upgrade
										// hint.
										int nCmd = intent.getIntExtra(Player.msExtraData_UpgradeHint, 0);
										if(nCmd == OLD_VERSION_NEED_UPGRADE) {
											Player.this.mHandler.sendEmptyMessage(nCmd);
										}
									}
							}
					}
				}
			}
		}
	}
	private UpdateReceiver mUpdateReceiver = null;
	
	/**
	 * Serializes all follow-up work on the main thread. finish() sets this field to null, so a
	 * post that happens after finish has nowhere to go.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PLAY_START:
				case PLAY_PAUSE:
				case PLAY_RESUME:
				case PLAY_STOP:
				case PLAY_EXIT:
				// Forwarded to the service unchanged. Because of shared values, DB_UPDATE, DB_STOP
				// and DB_AUTO_UPDATE_CHANGE also arrive here.
				case MOVE_DB_OK:
				case MOVE_DB_FAIL_NO_FILE:
				case MOVE_DB_FAIL_NO_ENOUGH_SPACE:
					sendCmd(msg.what);
					break;
				case MY_DALRODOR_CHECK_END:
					if(mChildActivitys != null) {
						boolean bAccountChanged = false;
						// PlayerPreference reports whether the account changed; if the child is
						// not registered, that flag stays false.
						Activity playerPreference = mChildActivitys[3];
						
						if(playerPreference != null) {
							bAccountChanged = ((PlayerPreference)playerPreference).onCheckMyMymediaUComplete(msg.arg1);
						}

						dismissDialogEx(DIALOG_PROGRESS_WAITING);
						
						Activity playerList = mChildActivitys[1];

						// On success the activity moves to the favorite tab and asks the service
						// for the account's stations. The progress dialog is shown and the
						// account's widget presets are deleted only if the broadcast went out. The
						// break skips the list acknowledgement below.
						if(msg.arg1 == GET_MEDIA_U_OK) {
							if(mTabHost != null) {
								mTabHost.setCurrentTab(1);
							}

							if(sendCmd(Player.MY_DALRODOR_GET_START) == true) { //Recover the mymediaU stations
								showDialogEx(DIALOG_PROGRESS_WAITING);
								deleteAllMymediaUWidgetPresets();
							}
							break;
						}
						else if(msg.arg1 == GET_MEDIA_U_ERR_ACCOUNT_EMPTY) {
							// An empty account clears the account's widget presets. A changed
							// account shows a log-out toast; otherwise showPrompt, given
							// MY_DALRODOR_CHECK_END, shows a toast rather than the confirm dialog.
							deleteAllMymediaUWidgetPresets();

							if(bAccountChanged == true) {
								Toast.makeText(Player.this, R.string.log_out, Toast.LENGTH_SHORT).show();									
							}
							else {
								showPrompt(msg.what, msg.arg1);
							}
						}
						else {
							showPrompt(msg.what, msg.arg1);
						}
						
						
						if(playerList != null) {
							((PlayerList)playerList).onMyMymediaUAck(msg.what, msg.arg1);
						}
					}
					break;
				case MY_DALRODOR_GET_END:
				case MY_DALRODOR_SYNC_END:
					if(mChildActivitys != null) {
						Activity playerList = mChildActivitys[1];

						dismissDialogEx(DIALOG_PROGRESS_WAITING);

						if(msg.arg1 == GET_MEDIA_U_OK) {
							// On success the activity switches to tab 1 only if the favorite list
							// child has not registered yet. A registered list is updated through
							// onMyMymediaUAck below instead.
							if(playerList == null && mTabHost != null) {
								mTabHost.setCurrentTab(1);
							}
						}
						else {
							showPrompt(msg.what, msg.arg1);
						}

						if(playerList != null) {
							((PlayerList)playerList).onMyMymediaUAck(msg.what, msg.arg1);
						}
					}
					break;
				// Stops any playback first, then starts PlayerLaunch. A failure to start is
				// swallowed, so finish() always runs.
				case SWITCH_RELAUNCH: {
					if(mIService != null) {
						try {
							if(mIService.isPlaying() || mIService.isConnecting()) {
								mIService.stopMusic();
							}
						}
						catch(RemoteException e) {
							e.printStackTrace();
						}
					}
					
					Intent intent = new Intent();
					intent.setClass(Player.this, PlayerLaunch.class);
	    			try {
	    				startActivity(intent);
	    			}
	    			catch(Exception e) {
	    				
	    			}
	    			
	    			finish();
					
					break;
				}
				case OLD_VERSION_NEED_UPGRADE:
					showUpgradeHint();
					break;
				// Polls every 200 ms until the waiting dialog that exitAP showed is actually on
				// screen. It then tells the service to prepare for exit and moves on to
				// EXIT_IN_PROGRESS.
				case EXIT_START: {
					if(mProgressDialogWaiting != null && mProgressDialogWaiting.isShowing()) {
						this.sendEmptyMessageDelayed(Player.EXIT_IN_PROGRESS, 200);
						exitAPStart();
					}
					else {
						this.sendEmptyMessageDelayed(Player.EXIT_START, 200);
					}
					
					break;
				}
				// Polls every 200 ms while the service is playing, connecting or updating the
				// database. A dead binder or a RemoteException ends the wait, and EXIT_CONTINUE
				// follows after 100 ms.
				case EXIT_IN_PROGRESS: {
					if(mIService != null) {
						if(mBinder != null && mBinder.isBinderAlive()) {
							try {
								if(mIService.isPlaying() == true || mIService.isConnecting() == true || mIService.isDBUpdating() == true) {
									this.sendEmptyMessageDelayed(Player.EXIT_IN_PROGRESS, 200);
									return;
								}
							}
							catch(RemoteException e) {
								e.printStackTrace();
							}
						}
					}

					this.sendEmptyMessageDelayed(Player.EXIT_CONTINUE, 100);
					break;
				}
				case EXIT_CONTINUE:
					// This path passes false, so the widget deinit step in exitAPContinue is
					// skipped here, unlike the immediate exit in exitAP.
					exitAPContinue(false);
					break;
				case SERVICE_DISCONNECTED:
					if(mChildActivitys != null) {
						// Slot 2 holds the Now Playing child; nothing happens if it has not
						// registered.
						if(mChildActivitys[2] != null) {
							((PlayerNowPlay)mChildActivitys[2]).onServiceDisconnected();
						}
					}
					break;
				case SERVICE_UNNORMAL:
					showDialogEx(ALERT_DIALOG_SERVICE_UNNORMAL);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Dialog ids also serve as indexes into the arrays built in showDialogEx and dismissDialogEx.
	 * The order of those arrays must match these values, 0 to 5.
	 */
	public final int DIALOG_PROGRESS_WAITING = 0;
	public final int DIALOG_PROGRESS_MOVING_DB = 1;
	public final int ALERT_DIALOG_RELAUNCH = 2;
	public final int ALERT_DIALOG_RELAUNCH_IF_LITE = 3;
	private final int MY_DALRODOR_DIALOG_CONFIRM = 4;
	private final int ALERT_DIALOG_SERVICE_UNNORMAL = 5;
	private ProgressDialog mProgressDialogWaiting = null;
	private ProgressDialog mProgressDialogMovingDB = null;
	private AlertDialog mAlertDlgRelaunch = null;
	private AlertDialog mAlertDlgRelaunchIfLite = null;
	private AlertDialog mMyDalroDorConfirmDialog = null;
	private AlertDialog mAlertDilgServiceUnnormal = null;
	/**
	 * These two dialogs do not go through showDialog; they are built once on first use and shown
	 * again later.
	 */
	private AlertDialog mUpdateDBHintDlg = null;
	private AlertDialog mUpgradeHintDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView, or the
		// request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		Bundle state = null;
		// Restores the children's saved states, which onSaveInstanceState stores under STATES_KEY,
		// before the manager creates them.
		if(savedInstanceState != null) {
			state = savedInstanceState.getBundle(STATES_KEY);
		}

		mLocalActivityManager.dispatchCreate(state);
		
		mContext = this;
		
		mbActivityInited = true;
		
		if(mUpdateReceiver == null) {
			mUpdateReceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Player.msAction_ToActivity);
			// On API 33 and later the receiver is registered as not exported, so only broadcasts
			// sent from this app reach it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				registerReceiver(mUpdateReceiver, filter);
			}
		}
		
		// The binding result arrives later on the main thread, after onCreate returns. By then
		// createView has set mTabHost, which onServiceConnected uses.
		connectService();
		
		createView(null);
	}
	
	/**
	 * Records which tab returnFromNowPlaying should go back to. For example, choosing the favorite
	 * tab stores 1, while choosing Now Playing keeps the earlier value.
	 */
	@Override
	public void onTabChanged(String tagString) {
		if(tagString.equals(getString(R.string.tab_tag_setting))) {
			mTabHost.getTabWidget().setBackgroundColor(R.color.black);
		}
		else {
			mTabHost.getTabWidget().setBackgroundColor(R.color.white);
		}
		
		if(tagString.equals(getString(R.string.tab_tag_list))) {
			mnReturnFromNowPlayingIndex = 0;
		}
		else if(tagString.equals(getString(R.string.tab_tag_favorite))) {
			mnReturnFromNowPlayingIndex = 1;
		}
		else if(tagString.equals(getString(R.string.tab_tag_nowplay))) { //Keep the previous index
		}
		else if(tagString.equals(getString(R.string.tab_tag_setting))) {
			mnReturnFromNowPlayingIndex = 3;
		}
		else {
			// An unknown tag stores 4. With four tabs, returnFromNowPlaying clamps that to 0.
			mnReturnFromNowPlayingIndex = 4;
		}
	}
	
	/**
	 * Builds the four tabs in a fixed order: 0 list, 1 favorite, 2 now playing, 3 settings. Every
	 * getChildAt index and slot number in this class relies on that order. The newConfig argument
	 * is not used.
	 */
	private void createView(Configuration newConfig) {
		setContentView(R.layout.main);
		
		mTabHost = findViewById(R.id.tabhost);
		mTabHost.setup(mLocalActivityManager);
		
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, PlayerList.class);
		bundle.putString(getString(R.string.key_bundle_listtype), getString(R.string.tab_tag_list));
		intent.putExtras(bundle);

		TabHost.TabSpec spec = mTabHost.newTabSpec(getString(R.string.tab_tag_list)).setIndicator(getString(R.string.tab_name_list)).setContent(intent);
		mTabHost.addTab(spec);

		// The same Bundle is reused; putExtras copies its entries into the first intent at call
		// time, so that intent keeps the list type while this one gets the favorite type.
		Intent intent1 = new Intent(this, PlayerList.class);
		bundle.putString(getString(R.string.key_bundle_listtype), getString(R.string.tab_tag_favorite));
		intent1.putExtras(bundle);
		TabHost.TabSpec spec1 = mTabHost.newTabSpec(getString(R.string.tab_tag_favorite)).setIndicator(getString(R.string.tab_name_favorite)).setContent(intent1);
		mTabHost.addTab(spec1);

		TabHost.TabSpec spec2 = mTabHost.newTabSpec(getString(R.string.tab_tag_nowplay)).setIndicator(getString(R.string.tab_name_nowplay)).setContent(new Intent(this, PlayerNowPlay.class));
		mTabHost.addTab(spec2);

		TabHost.TabSpec spec3 = mTabHost.newTabSpec(getString(R.string.tab_tag_setting)).setIndicator(getString(R.string.tab_name_setting)).setContent(new Intent(this, PlayerPreference.class));
		mTabHost.addTab(spec3);
		
		mTabHost.getTabWidget().setBackgroundColor(R.color.white);
		
		mTabHost.setOnTabChangedListener(this);

		// Now Playing starts disabled. It is enabled by sendCmd(PLAY_START), widget play, or a
		// service that already has a play path.
		mTabHost.setCurrentTab(0);
		mTabHost.getTabWidget().getChildAt(2).setFocusable(false);
		mTabHost.getTabWidget().getChildAt(2).setEnabled(false);
		
		mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.custom_tab_list);
		mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.custom_tab_bookmark);
		mTabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.custom_tab_nowplaying);
		mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.custom_tab_setting);
	}
	
	/**
	 * The Now Playing child handles the change first, and if it begins finishing the host stops
	 * here. Otherwise each tab's background drawable is reloaded from XML in tab order.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        PlayerNowPlay nowPlayActivity = null;
    	if(mChildActivitys != null) {
    		if((nowPlayActivity = ((PlayerNowPlay)mChildActivitys[2])) != null) {
    			nowPlayActivity.onConfigurationChanged(newConfig);
    			if(nowPlayActivity.isFinishing() == true) {
    				return;
    			}
    		}
    	}
        
		if(isFinishing() == false) {
	        TabWidget tabWidget = mTabHost.getTabWidget();
	        if(tabWidget == null) {
	        	return;
	        }
	        
			int []nTabIdArray = {R.drawable.custom_tab_list, R.drawable.custom_tab_bookmark, R.drawable.custom_tab_nowplaying, R.drawable.custom_tab_setting};
			int nIndex = 0;
			View v;
   			for(int nTabId : nTabIdArray) {
   				v = tabWidget.getChildAt(nIndex);
   				if(v != null) {
   					try {
						XmlResourceParser xpp = getResources().getXml(nTabId);
						Drawable drawable = Drawable.createFromXml(getResources(), xpp);
						v.setBackgroundDrawable(drawable);
					}
					catch(OutOfMemoryError e) {
						e.printStackTrace();
						exitAP();
						return;
					}
					catch(Exception e) {
					}
   				}   			

   				// The index advances even when a tab view is missing, so drawables stay matched to
   				// their tab positions.
   				nIndex++;
   			}
		}
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bHandled = false;
    	
        // Back while the service is playing, connecting or running SP only finishes this activity,
        // and the started service keeps running. When the service is idle or not connected, the
        // whole app exits. A RemoteException leaves all three flags false, which also exits.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean bIsPlaying = false;
			boolean bIsConnecting = false;
			boolean bSPExecuting = false;
			if(mIService != null) {
				try {
					bIsPlaying = mIService.isPlaying();
					bIsConnecting = mIService.isConnecting();
					bSPExecuting = mIService.isSP();
				}
				catch(RemoteException e) {
					e.printStackTrace();
				}
			}
			
			if(bIsPlaying == true || bIsConnecting == true || bSPExecuting == true) {
				finish();
			}
			else {
				exitAP();
			}
			
			bHandled = true;
		}
		else {
			bHandled = super.onKeyDown(keyCode, event);
		}		
		
		return bHandled;
    }
    
    @Override
    public void finish() {
    	// Teardown happens before super.finish because unbinding and unregistering need this
    	// activity's context. checkServiceUnnoraml tests mHandler for null before posting.
    	if(mbActivityInited) {
    		if(mProgressDialogWaiting != null) {
    			removeDialog(DIALOG_PROGRESS_WAITING);
    			mProgressDialogWaiting = null;
    		}
    		
    		mHandler = null;
    	}
    	
    	try {
    		unbindService(mServiceConnection);
    	}
    	catch(IllegalArgumentException e) {
    	}
    	
    	if(mUpdateReceiver != null) {
    		try {
    			unregisterReceiver(mUpdateReceiver);
    			mUpdateReceiver = null;
    		}
    		catch(IllegalArgumentException e) {
    		}
    	}
    	
    	super.finish();
    }
    
    /**
     * Passes isFinishing so children know whether this is a final destroy. It also unregisters
     * this activity from the application, undoing the registration in onServiceConnected.
     */
    @Override
	protected void onDestroy() {
		if(mArrayLocList != null) {
			mArrayLocList.clear();
			mArrayLocList = null;
		}
		if(mArrayGenreList != null) {
			mArrayGenreList.clear();
			mArrayGenreList = null;
		}
		
		if(mLocalActivityManager != null) {
			mLocalActivityManager.dispatchDestroy(isFinishing());
			mLocalActivityManager = null;
		}
		
		mContext = null;
		msRadName = null;
		mPlayerControlMusicServiceIntent = null;
		mOrgURL = null;
		mTabHost = null;
		mChildActivitys = null;
		((MyApp)getApplication()).setMainActivity(null);
			
		super.onDestroy();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each lifecycle override forwards to the manager so that the embedded child activities
		// follow the host's state.
		mLocalActivityManager.dispatchResume();
	}
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the children's states under STATES_KEY; onCreate reads them back.
		Bundle state = mLocalActivityManager.saveInstanceState();
		
		if(state != null) {
			outState.putBundle(STATES_KEY, state);
		}
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		mLocalActivityManager.dispatchStop();
	}

	/**
	 * Rebuilds the menu each time it opens. Tab 0 gets recommend and sort; tab 1 gets manage
	 * presets and sync depending on which sublist the child is showing, with sync disabled unless
	 * isFullVersion. Exit is always added last.
	 */
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) { 
		if(isFinishing()) {
			return false;
		}
		
		MenuItem mi = null;
		Activity cActivity = null;
		PlayerList playerList = null;

		menu.clear();
		if(mTabHost != null && mTabHost.getCurrentTab() == 0 && mChildActivitys != null) {
			if((cActivity = mChildActivitys[mTabHost.getCurrentTab()]) != null) {
				mi = menu.add(0, OPTION_MENU_RECOMMEND_STATION, 0, R.string.recommend_station);
				if(mi != null) {
					mi.setIcon(android.R.drawable.ic_menu_add);
				}
				
				mi = menu.add(0, OPTION_MENU_SORT_AND_FILTER, 0, R.string.sort_and_filter);
				if(mi != null) {
					mi.setIcon(android.R.drawable.ic_menu_sort_by_size);
				}
			}
		}
		else if(mTabHost != null && mTabHost.getCurrentTab() == 1 && mChildActivitys != null) {
			if((cActivity = mChildActivitys[mTabHost.getCurrentTab()]) != null) {
				playerList = (PlayerList)cActivity;

				if(playerList.isInPresetsList() == true) {
					mi = menu.add(0, OPTION_MENU_MANAGE_WIDGET_PRESETS, 0, R.string.manage);
					if(mi != null) {
						mi.setIcon(android.R.drawable.ic_menu_manage);
					}
				}
				
				if(playerList.isInMymediaUList() == true) {
					mi = menu.add(0, OPTION_MENU_SYNC_MY_DALRODOR, 0, R.string.sync_my_dalrodor);
					if(mi != null) {
						mi.setEnabled(isFullVersion());
						mi.setIcon(R.drawable.ic_menu_refresh);
					}
				}
			}
		}
		
		try {
			if(mIService != null && (mIService.isPlaying() || mIService.isConnecting()) == true) {
				mi = menu.add(0, OPTION_MENU_EXIT, 0, R.string.stop_and_exit);
			}
			else {
				mi = menu.add(0, OPTION_MENU_EXIT, 0, R.string.exit);
			}
			
			if(mi != null) {
				mi.setIcon(R.drawable.ic_lock_power_off);
			}
			
			if(mIService != null && (mIService.isPlaying() || mIService.isConnecting()) == true) {
				// Exit is always the last item, so getItem(size - 1) reaches it whichever tab
				// items were added above.
				menu.getItem(menu.size() - 1).setTitle(R.string.stop_and_exit);
			}
			else {
				menu.getItem(menu.size() - 1).setTitle(R.string.exit);
			}	
		}
		catch(RemoteException e) {
			e.printStackTrace();
		}
		
		return true; 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning true keeps the menu enabled; its items are added in onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nId = item.getItemId();
		
		Activity cActivity = null;
		PlayerList playerList = null;
		switch(nId) {
			case OPTION_MENU_EXIT:
				exitAP();
				break;
			case OPTION_MENU_SYNC_MY_DALRODOR:
				syncMymediaU();
				break;
			case OPTION_MENU_MANAGE_WIDGET_PRESETS:
				if(mTabHost != null && mTabHost.getCurrentTab() == 1 && mChildActivitys != null) {
					if((cActivity = mChildActivitys[mTabHost.getCurrentTab()]) != null) {
						playerList = (PlayerList)cActivity;
						
						playerList.showManageWidgetPresetDialog();
					}
				}
				break;
			case OPTION_MENU_RECOMMEND_STATION:
				if(mTabHost != null && mTabHost.getCurrentTab() == 0 && mChildActivitys != null) {
					if((cActivity = mChildActivitys[mTabHost.getCurrentTab()]) != null) {
						((PlayerList)cActivity).showRecommendDialog();
					}
				}
				break;
			case OPTION_MENU_SORT_AND_FILTER:		
				if(mTabHost != null && mTabHost.getCurrentTab() == 0 && mChildActivitys != null) {
					// When the webcast data needs an update, a hint is shown instead of the
					// dialog. DB_UPDATE (10) then reaches the handler's MOVE_DB_OK case, and
					// sendCmd broadcasts it as cmd 10.
					if(PlayerDBOperate.isDBNeedUpdateForWebcast(mContext) == true) {
						showUpdateDBHintDlg();
						mHandler.sendEmptyMessage(DB_UPDATE);
					}
					else {
						if((cActivity = mChildActivitys[mTabHost.getCurrentTab()]) != null) {
							((PlayerList)cActivity).showSortAndFilterDlg();
						}
					}
				}
				break;
			default:
				return false;
		}
		return true;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
    /**
     * Chooses between a waited exit and an immediate one. If the service is busy, it shows the
     * waiting dialog and starts the EXIT_START polling. A dead binder, an idle service or a
     * RemoteException exits at once. With no service connection, exitAPContinue runs directly
     * without onPrepareAPExit.
     */
    public void exitAP() {
    	boolean bQuit = false;
    	if(mIService != null) {
    		if(mBinder != null && mBinder.isBinderAlive()) {
				try {
					if(mIService.isPlaying() == true || mIService.isConnecting() == true || mIService.isDBUpdating() == true) {
						showDialogEx(DIALOG_PROGRESS_WAITING);
						mHandler.sendEmptyMessage(EXIT_START);
					}
					else {
						bQuit = true;
					}
				} 
				catch (RemoteException e) {	
					e.printStackTrace();
					bQuit = true;
				}
    		}
    		else {
    			bQuit = true;
    		}
    	}
    	else {
    		exitAPContinue(true);
    	}
    	
    	if(bQuit == true) {
			exitAPStart();
			exitAPContinue(true);
    	}
	}
    
    public void exitAPStart() {
    	// The service is notified only when the binder is alive; otherwise this does nothing.
    	if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
			try {
				mIService.onPrepareAPExit();
			} 
			catch (RemoteException e) {	
				e.printStackTrace();
			}
    	}
    }
    
	/**
	 * When requested, widget deinit runs first. Then the service is asked to stop itself and the
	 * process ends with System.exit(0), so no code after this call runs. Every branch ends the
	 * same way.
	 */
	public void exitAPContinue(boolean bDeinitWidget) {
		if(bDeinitWidget == true) {
			if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
				try {
					mIService.deinitWidgetBeforeExitAP(true);
				} 
				catch (RemoteException e) {	
					e.printStackTrace();
				}
			}
		}
		
		if(Build.VERSION.SDK.equals("1") || Build.VERSION.SDK.equals("2") || Build.VERSION.SDK.equals("3")
				|| Build.VERSION.SDK.equals("4") || Build.VERSION.SDK.equals("5") || Build.VERSION.SDK.equals("6")
				|| Build.VERSION.SDK.equals("7")) {
			if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
				try {
					mIService.stopSelf();
				} catch (RemoteException e) {	
					e.printStackTrace();
				}
			}

			System.exit(0);
		}
		else {
			if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
				try {
					mIService.stopSelf();
				} 
				catch (RemoteException e) {	
					e.printStackTrace();
				}
			}
			
			System.exit(0);
		}
    }
	
	/**
	 * Used when playback starts from a widget: enables the Now Playing tab and switches to it.
	 */
	private void onStartPlayByWidget() {
		mTabHost.getTabWidget().getChildAt(2).setFocusable(true);
		mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
		
		mTabHost.setCurrentTab(2);
	}
	
    /**
     * Returns false when the activity is finishing, when the command is not one of those listed,
     * or when sendBroadcastToService could not reach the service. PLAY_START packs the current
     * playback fields, and every other listed command carries only "cmd"; for example, PLAY_PAUSE
     * sends a bundle holding just cmd 2.
     */
    private boolean sendCmd(int cmd) {
    	boolean bResult = false;
    	
		if(isFinishing()) {
			return bResult;
		}
		
		if(mIntent == null) {
			mIntent = new Intent();
		}
		else {
			mIntent.removeExtra(Player.msExtraData_OpParams); //Very important for update the parameter.
		}
		
		mIntent.setAction(Player.msAction_ToService);
		
		// Clearing the reused bundle drops fields from the previous command, so a pause never
		// carries stale PLAY_START data.
		if(mBundle == null) {
			mBundle = new Bundle();
		}
		else {
			mBundle.clear();
		}

		switch (cmd) {
		case PLAY_START:
			mBundle.putInt("rad_id", mnRadId);
			mBundle.putInt("sub_id", mnSubId);
			mBundle.putString("rad_name", msRadName);
			mBundle.putString("url_play", mOrgURL);
			mBundle.putBoolean("parse", mbParse);
			mBundle.putBoolean("encrypt", mbEncrypted);
			mBundle.putInt("play_from", mnPlayFrom);
			break;
		case PLAY_PAUSE:
		case PLAY_STOP:
		case PLAY_RESUME:
		case PLAY_EXIT:
		case MOVE_DB_OK:
		case MOVE_DB_FAIL_NO_FILE:
		case MOVE_DB_FAIL_NO_ENOUGH_SPACE:
		case MY_DALRODOR_GET_START:
		case MY_DALRODOR_SYNC_START:
			break;
		default:
			return bResult;
		}

		mBundle.putInt("cmd", cmd);
		mIntent.putExtra(Player.msExtraData_OpParams, mBundle);
		
		// The tab switches to Now Playing before sending, even if the broadcast then fails.
		if (cmd == PLAY_START) {
			mTabHost.getTabWidget().getChildAt(2).setFocusable(true);
			mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
			
			mTabHost.setCurrentTab(2);
		}
		
		bResult = sendBroadcastToService(mIntent);
		
		return bResult;
	}

	/**
	 * Calls showDialog only when the dialog was never created or is not showing, which prevents a
	 * second show. The array order must match the DIALOG_ and ALERT_DIALOG_ id values.
	 */
	public void showDialogEx(int nDialogId) {
		final Dialog []dlg = {mProgressDialogWaiting, mProgressDialogMovingDB, mAlertDlgRelaunch, mAlertDlgRelaunchIfLite, mMyDalroDorConfirmDialog, mAlertDilgServiceUnnormal};
		
		switch(nDialogId) {
			case DIALOG_PROGRESS_WAITING:
			case DIALOG_PROGRESS_MOVING_DB:
			case ALERT_DIALOG_RELAUNCH:
			case ALERT_DIALOG_RELAUNCH_IF_LITE:
			case MY_DALRODOR_DIALOG_CONFIRM:
			case ALERT_DIALOG_SERVICE_UNNORMAL:
				if(dlg[nDialogId] == null || dlg[nDialogId].isShowing() == false) {
					showDialog(nDialogId);
				}
				break;
		}
	}
	
	/**
	 * Dismisses only a dialog that exists and is showing. Activity.dismissDialog throws for an id
	 * that was never shown.
	 */
	public void dismissDialogEx(int nDialogId) {
		final Dialog []dlg = {mProgressDialogWaiting, mProgressDialogMovingDB, mAlertDlgRelaunch, mAlertDlgRelaunchIfLite, mMyDalroDorConfirmDialog, mAlertDilgServiceUnnormal};
		
		switch(nDialogId) {
			case DIALOG_PROGRESS_WAITING:
			case DIALOG_PROGRESS_MOVING_DB:
			case ALERT_DIALOG_RELAUNCH:
			case ALERT_DIALOG_RELAUNCH_IF_LITE:
			case MY_DALRODOR_DIALOG_CONFIRM:
			case ALERT_DIALOG_SERVICE_UNNORMAL:
				if(dlg[nDialogId] != null && dlg[nDialogId].isShowing() == true) {
					dismissDialog(nDialogId);
				}
				break;
		}
	}
	
	/**
	 * Maps a result code to a message. An empty account opens the confirm dialog, except for
	 * MY_DALRODOR_CHECK_END, which shows a toast. For example, (MY_DALRODOR_GET_END, 1) opens the
	 * dialog, while code 7 shows the generic failure toast.
	 */
	public void showPrompt(int nType, int nCode) {
		int nResId;
		switch(nCode) {
			case GET_MEDIA_U_ERR_ACCOUNT_EMPTY:
				nResId = R.string.get_my_dalrodor_account_or_pwd_invalid;
				break;
			case GET_MEDIA_U_ERR_ACCOUNT_OR_PWD_INVLIAD:
				nResId = R.string.get_my_dalrodor_account_or_pwd_invalid;
				break;
			case GET_MEDIA_U_ERR_PWD_WRONG:
				nResId = R.string.get_my_dalrodor_pwd_wrong;
				break;
			case GET_MEDIA_U_ERR_INVALID_VALUE:
				nResId = R.string.get_my_dalrodor_account_invalid;
				break;
			case GET_MEDIA_U_ERR_NO_SDCARD:
				nResId = R.string.no_sdcard;
				break;
			case GET_MEDIA_U_ERR_INVALID_FILE:
				nResId = R.string.get_my_dalrodor_file_invalid;
				break;
			default:
				nResId = R.string.get_my_dalrodor_fail;
				break;
		}
		
		if(nType != Player.MY_DALRODOR_CHECK_END && nCode == GET_MEDIA_U_ERR_ACCOUNT_EMPTY) {
			showDialogEx(MY_DALRODOR_DIALOG_CONFIRM);
		}
		else {
			Toast.makeText(Player.this, nResId, Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * showDialog calls this once per id, and the fields it assigns are what showDialogEx,
     * dismissDialogEx and UpdateReceiver later read. Both progress dialogs are not cancelable, so
     * only code can dismiss them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
        switch(id) {
            case DIALOG_PROGRESS_WAITING:
                mProgressDialogWaiting = new ProgressDialog(this);
                mProgressDialogWaiting.setMessage(getString(R.string.please_wait));
                mProgressDialogWaiting.setIndeterminate(true);
                mProgressDialogWaiting.setCancelable(false);
                dialog = mProgressDialogWaiting;
                break;
            case DIALOG_PROGRESS_MOVING_DB:
                mProgressDialogMovingDB = new ProgressDialog(this);
                mProgressDialogMovingDB.setMessage(getString(R.string.please_wait_moving_db));
                mProgressDialogMovingDB.setIndeterminate(true);
                mProgressDialogMovingDB.setCancelable(false);
                dialog = mProgressDialogMovingDB;
                break;
            case ALERT_DIALOG_RELAUNCH:
            	mAlertDlgRelaunch = new AlertDialog.Builder(this)
				.setMessage("")
                .setPositiveButton(R.string.confirm, null)
                .create();
            	
            	// Any dismissal, including the confirm button, triggers the relaunch.
            	mAlertDlgRelaunch.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
	            		mHandler.sendEmptyMessage(Player.SWITCH_RELAUNCH);
					}
				});
            	
            	dialog = mAlertDlgRelaunch;
                break;
            case ALERT_DIALOG_RELAUNCH_IF_LITE:
            	mAlertDlgRelaunchIfLite = new AlertDialog.Builder(this)
				.setMessage("")
                .setPositiveButton(R.string.confirm, null)
                .create();
            	
            	// This dialog relaunches only when the service reports a lite version. With no
            	// service connection, dismissing it does nothing.
            	mAlertDlgRelaunchIfLite.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							if(mIService != null && mIService.isFullVersion() == false) {
								mHandler.sendEmptyMessage(Player.SWITCH_RELAUNCH);
							}
						} 
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
            	
            	dialog = mAlertDlgRelaunchIfLite;
            	
            	break;
            case MY_DALRODOR_DIALOG_CONFIRM:
            	mMyDalroDorConfirmDialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.my_media_u)
            	.setMessage(R.string.get_my_dalrodor_account_empty)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
					
            	})
            	.create();
            	
            	dialog = mMyDalroDorConfirmDialog;
            	
            	break;
            case ALERT_DIALOG_SERVICE_UNNORMAL:
            	mAlertDilgServiceUnnormal = new AlertDialog.Builder(this)
            	.setTitle(R.string.service_unnormal)
            	.setMessage(R.string.service_unnormal_msg)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
					
            	})
            	.create();
            	
            	dialog = mAlertDilgServiceUnnormal;
            	
            	break;
        }
        
        return dialog;
    }
    
    /**
     * The hint dialog is built once and then reused; it only informs, and the DB update itself is
     * posted by the caller.
     */
    private void showUpdateDBHintDlg() {
    	if(mUpdateDBHintDlg == null) {
    		mUpdateDBHintDlg = new AlertDialog.Builder(this)
    		.setTitle(R.string.db_need_update_title)
    		.setMessage(R.string.db_need_update_content)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			})
    		.create();
    	}
    	
    	mUpdateDBHintDlg.show();
    }
    
    private void showUpgradeHint() {
    	if(mUpgradeHintDlg == null) {
    		mUpgradeHintDlg = new AlertDialog.Builder(this)
    		.setMessage(R.string.old_version_need_upgrade)
    		.setPositiveButton(android.R.string.ok, null)
    		.create();
    	}
    	
    	mUpgradeHintDlg.show();
    }
    
	/**
	 * The service is started before binding, so it keeps running after finish() unbinds. That is
	 * what lets Back leave playback going. sendBroadcastToService calls this again to reconnect.
	 */
	private void connectService() {
		//4.1 Start the service
		if(mPlayerControlMusicServiceIntent == null) {
    		mPlayerControlMusicServiceIntent = new Intent(Player.msAction_Custom_Main_Start_Service).setClass(this, PlayerControlMusicService.class);
		}
		startService(mPlayerControlMusicServiceIntent);
    	
    	//4.2 Bind to service.
    	bindService(mPlayerControlMusicServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

	/**
	 * Returns true only when the binder claims to be alive but fails a ping, and then posts the
	 * SERVICE_UNNORMAL dialog. A null or dead binder returns false.
	 */
	private boolean checkServiceUnnoraml() {
		boolean bResult = false;
    	
		if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
			if(!mBinder.pingBinder()) {
				if(mHandler != null) {
					mHandler.sendEmptyMessage(SERVICE_UNNORMAL);
				}
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	public void returnFromNowPlaying() {
		// Shows the tab bar again before switching to the remembered tab.
		TabWidget tw = mTabHost.getTabWidget();
		tw.setVisibility(View.VISIBLE);
		
		// Out-of-range indexes fall back to tab 0. For example, the 4 stored for an unknown tag
		// becomes 0, because there are four tabs.
		if(mnReturnFromNowPlayingIndex < 0 || mnReturnFromNowPlayingIndex >= mTabHost.getTabWidget().getChildCount()) {
			mnReturnFromNowPlayingIndex = 0;
		}
		
		mTabHost.setCurrentTab(mnReturnFromNowPlayingIndex);
	}

	/**
	 * Children register themselves into their slot; nIndex must be 0 to 4. After onDestroy the
	 * array is null and the call is ignored.
	 */
	public void setChild(Activity activity, int nIndex) {
		if(mChildActivitys != null) {
			mChildActivitys[nIndex] = activity;
		}
	}
	
	public boolean isLocAndGenInited() {
		return mbLocAndGenInited;
	}
	
	/**
	 * Creates the two lists or empties them, and marks them initialized. The flag is never cleared
	 * in this class.
	 */
	public void initLocAndGen() {
		if(mArrayLocList == null) {
			mArrayLocList = new ArrayList<Map<String, Object>>();
		}
		else {
			mArrayLocList.clear();
		}
		
		
		if(mArrayGenreList == null) {
			mArrayGenreList = new ArrayList<Map<String, Object>>();
		}
		else {
			mArrayGenreList.clear();
		}
		
		mbLocAndGenInited = true;
	}
	
	public ArrayList<Map<String, Object>> getLocListArray() {
		return mArrayLocList;
	}
	
	public ArrayList<Map<String, Object>> getGenListArray() {
		return mArrayGenreList;
	}
	
	public void syncMymediaU() {
    	// Works only from the favorite tab, and the progress dialog appears only if the sync
    	// broadcast was sent.
    	if(mTabHost != null && mTabHost.getCurrentTab() == 1) {
    		if(sendCmd(MY_DALRODOR_SYNC_START) == true) { //Sync my mymediaU account info
    			showDialogEx(DIALOG_PROGRESS_WAITING);
    		}
    	}
	}
	
	/**
	 * The binder wrappers below share one pattern: they return false when the service fails its
	 * ping, when no service is connected, or when the call throws RemoteException; otherwise they
	 * return the service's result.
	 */
	public boolean findInFavorite(int  nRadId, int nGenId, int nLocId, String sProvId, String sCityId) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.findInFavorite(nRadId, nGenId, nLocId, sProvId, sCityId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.addStationToFavorite(nRad_id, nSub_id, sRad_Name, lTime, nSequence);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.addLocationToFavorite(nLoc_id, sProv_id, sCity_id, lTime, nSequence);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.addGenreToFavorite(Gen_id, lTime, nSequence);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.deleteStationFromFavorite(nRad_id, nSub_id, sRad_Name);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.deleteLocationFromFavorite(nLoc_id, sProv_id, sCity_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean deleteGenreFromFavorite(int nGen_id) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.deleteGenreFromFavorite(nGen_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	/**
	 * Same pattern: false unless the service is connected, answers a ping, and reports success.
	 */
	public boolean addToWidgetPresets(int nIndex, int nRadId, String sName, String sURL) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.addToWidgetPresets(nIndex, nRadId, sName, sURL);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
	}
	
	public boolean moveWidgetPreset(int nIndexOne, int nIndexTwo) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.moveWidgetPreset(nIndexOne, nIndexTwo);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
		
	}
	
	public boolean deleteFromWidgetPresets(int nRadId) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.deleteFromWidgetPresets(nRadId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
		
	}
	
	/**
	 * Joins the preset ids into one comma-separated string and makes a single service call; for
	 * example, {3, 7, 9} becomes "3,7,9". A null array returns false without calling the service,
	 * while an empty array leaves str null and passes that.
	 */
	public boolean deleteFromWidgetPresets(int []nWidgetPresets) {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				if(nWidgetPresets != null) {
					String str = null;
					for(int i = 0; i < nWidgetPresets.length; i ++) {
						if(i == 0) {
							str = nWidgetPresets[i] + "";
						}
						else {
							str = str + "," + nWidgetPresets[i];
						}
					}
					
					try {
						bRes = mIService.deleteMultiFromWidgetPresets(str);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		return bRes;
		
	}
	
	/**
	 * Called before the account's stations are fetched again, so that stale presets from the
	 * account are removed.
	 */
	public boolean deleteAllMymediaUWidgetPresets() {
		boolean bRes = false;
		
		if(checkServiceUnnoraml() == true) {
			bRes = false;
		}
		else {
			if(mIService != null) {
				try {
					bRes = mIService.deleteAllMymediaUWidgetPresets();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bRes;
		
	}
    
    /**
     * With no live service, this starts a reconnect and returns false without sending or queuing
     * the intent, so callers must try again later. A true result means only that the broadcast was
     * sent.
     */
    public boolean sendBroadcastToService(Intent intent) {
    	boolean bRet = false;
    	
        if(mIService == null || mBinder == null || mBinder.isBinderAlive() == false) {
        	connectService();
        }
        else {
        	if(checkServiceUnnoraml() == true) {
        		bRet = false;
        	}
        	else {
        		sendBroadcast(intent);
        		bRet = true;
        	}
        }

        return bRet;
    }
}
