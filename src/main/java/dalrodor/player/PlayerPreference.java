/*
 * Runs a settings screen hosted inside a Player activity, building its preference tree in code and
 * keeping two stores: the screen's own shared preferences, which keyed preferences write to, and a
 * package-named store holding accepted values under the same key names. Edits reach
 * onSharedPreferenceChanged, which checks each one and either commits it to the package store at
 * once (buffering time) or sends a command broadcast through the parent to the service and waits.
 * Replies arrive as "dalrodor.player.to_activity" broadcasts handled by UpdateReceiver, and
 * through onCheckMyMymediaUComplete for the account and password pair. The flags
 * mbLicenseCheckReq, mbSendMoveDBCmd and mbUpdating tie each request to its result. The listener
 * and receiver are registered at the end of onCreate and released in onDestroy.
 */
package dalrodor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;

import dalrodor.player.common.PlayerNetwork;
import dalrodor.player.schedulePlay.PlayerSchedulePlayPref;

/**
 * onCreate casts getParent() to Player and calls setChild(this, 3) on it, and
 * sendBroadcastToService, the dialogs and the back key all go through that parent, so the screen
 * expects to be hosted by a Player.
 */
public class PlayerPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Fallbacks for when the package store has no value; a buffering time of 0 is also swapped for
	 * mBUFFERING_TIME_DEFAULT in onCreate and before it is sent to the service.
	 */
	public static final int mBUFFERING_TIME_DEFAULT = 2000;
	public static final boolean mAUTO_RECONNECT_DEFAULT = true;
	public static final boolean mDB_AUTO_UPDATE_DEFAULT = true;
	public static final int mFAULT_TOLERANT_MAX = 5;
	/**
	 * Keys into the package-named store. Serial, dalrodor, buffering_time and set_storage_location
	 * are also keys of screen preferences, so one key name holds the pending value in the screen
	 * store and the accepted value in the package store.
	 */
	public static final String msKey_SerialVerified = "serial_verified";
	public static final String msKey_Serial = "serial";
	public static final String msKey_DalroDor = "dalrodor";
	public static final String msKey_DalroDor_Show_Pwd = "dalrodor_show_pwd";
	public static final String msKey_Account = "account";
	public static final String msKey_Password = "password";
	public static final String msKey_ManageWidgetHint = "widget_hint";
	public static final String msKey_Listen_History = "listen_histroy";
	public static final String msKey_Log_One = "log_one";
	public static final String msKey_Log_Two = "log_two";
	public static final String msKey_Log_Three = "log_three";
	public static final String msKey_Log_Four = "log_four";
	public static final String msKey_Log_Five = "log_five";
	public static final String msKey_Sent_One = "sent_one";
	public static final String msKey_Sent_Two = "sent_two";
	public static final String msKey_Sent_Three = "sent_three";
	public static final String msKey_Sent_Four = "sent_four";
	public static final String msKey_Sent_Five = "sent_five";
	public static final String msKey_SetStationListFilter = "set_station_list_filter";
	public static final String msKey_SetStationListOrder = "set_station_list_order";
	public static final String msKey_SetStationListStorageLocation = "set_storage_location";
	public static final String msKey_BufferingTime = "buffering_time";
	public static final String msKey_fault_tolerant_count = "fault_tolerant_count";
	public static final String msKey_Auto_Reconnect = "auto_reconnect";
	public static final String msKey_AutoUpdate = "autoupdate";
	public static final String msKey_DBRelatedAPVersion = "db_ap_version";
	public static final String msKey_Widget_Presets = "widget_presets";
	public static final String msKey_Current_Version = "current_version";
	public static final String msKey_HavEverGotDB = "got database";
	public static final String msKey_StopAsHeadsetUnplugged = "StopAsHeadsetUnplugged";
	/**
	 * Keys for ten widget preset slots, indexed 0 to 9.
	 */
	public static final String[] msKey_Widget_Presets_ex = {"widget_presets_ex1", 
															"widget_presets_ex2",
															"widget_presets_ex3",
															"widget_presets_ex4",
															"widget_presets_ex5",
															"widget_presets_ex6",
															"widget_presets_ex7",
															"widget_presets_ex8",
															"widget_presets_ex9",
															"widget_presets_ex10"};

	/**
	 * Built once by createPreferenceHierarchy, which onCreate calls before touching any of these
	 * fields.
	 */
	private EditTextPreference mEtp_SerialNumber = null;
	private MultiEditTextPreference mEtp_MyDalroDor = null;
	private PlayerSchedulePlayPref mP_SchedulePlay = null;
	private ListPreference mPref_SetBuffering = null;
	private CheckBoxPreference mCheckBoxPref_AutoReconnect = null;
	private CheckBoxPreference mCheckBoxPref_AutoUpdateDB = null;
	private Preference mPref_ManualUpdateDB = null;
	private ListPreference mPref_SetStationListStorageLocation = null;
	private Preference mPref_About = null;

	/**
	 * Mirrors the package-store autoupdate flag; the manual update entry is enabled only while
	 * this and mbUpdating are both false.
	 */
	private boolean mbAutoUpdate = false;
	/**
	 * Set by status 100 and cleared by status 101 from the service; also blocks a storage location
	 * change.
	 */
	private boolean mbUpdating = false;
	/**
	 * True in beta builds, otherwise read from msKey_SerialVerified; gates the credential,
	 * buffering and schedule-play entries.
	 */
	private boolean mbLicenseVerified = false;
	/**
	 * True only while a license check sent from this screen awaits its result, so the receiver
	 * shows one toast per request and none for checks started elsewhere.
	 */
	private boolean mbLicenseCheckReq = false;
	/**
	 * True from a successful move request until onDBMoveComplete; move results arriving while it
	 * is false are ignored.
	 */
	private boolean mbSendMoveDBCmd = false;

	/**
	 * The tab-joined account and password typed into the screen, held until
	 * onCheckMyMymediaUComplete decides whether to store it.
	 */
	private String msCheckMyDalroDor = null;
	
	/**
	 * Returns true only for the entries it fully handles; returning false for the serial and list
	 * entries lets the framework still open their dialogs.
	 */
	private Preference.OnPreferenceClickListener mOnPreferenceClickListener = 
		new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				boolean bRet = false;
				
				if(preference == mEtp_SerialNumber)
				{
					// Empties the text box before the dialog opens, so an old serial is never
					// shown or resubmitted.
					mEtp_SerialNumber.getEditText().setText("");
				}
				else if(preference == mCheckBoxPref_AutoReconnect)
				{
					// The checkbox has no key, so its state lives only in the package store
					// written here.
					boolean bAutoReconnect = mCheckBoxPref_AutoReconnect.isChecked();

					SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean(msKey_Auto_Reconnect, bAutoReconnect);
			           prefEditor.commit();

			           mCheckBoxPref_AutoReconnect.setChecked(bAutoReconnect);

					// Command 52 carries no payload; sendCmd puts only the command number in the
					// bundle.
					sendCmd(52, 0, 0, null);

					bRet = true;
				}
				else if(preference == mCheckBoxPref_AutoUpdateDB)
				{
					// Kept in the field so the status 101 handler can re-enable manual update only
					// when auto update is off.
					mbAutoUpdate = mCheckBoxPref_AutoUpdateDB.isChecked();
					
					SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean(msKey_AutoUpdate, mbAutoUpdate);
			           prefEditor.commit();

					if(mPref_ManualUpdateDB != null)
					{
						// Example: auto update just turned off while no update is running gives
						// !false && !false, so manual update becomes available.
						mPref_ManualUpdateDB.setEnabled(!mbAutoUpdate && !mbUpdating);
					}
					
			           mCheckBoxPref_AutoUpdateDB.setChecked(mbAutoUpdate);

					sendCmd(13, 0, 0, null);

					bRet = true;
				}
				else if(preference == mPref_ManualUpdateDB)
				{
					// Asks the service for a database update; progress comes back as statuses 100
					// and 101, which retitle and disable this entry.
					sendCmd(10, 0, 0, null);

					bRet = true;
				}
				else if(preference == mPref_About)
				{
					Intent intent = new Intent();
			         
			         intent.setClass(PlayerPreference.this, PlayerAbout.class);
			         
			         // A failed start is swallowed and the click reports false.
			         try 
			         {
			        	 startActivity(intent);
			        	 
			        	 bRet = true;
			         }
			         catch(Exception e)
			         {
			         }
				}

				return bRet;
			}
		};

	// Handler to post message
	private Handler mHandler = new Handler()
	{
		// Only message 40 is handled; it is queued by onSharedPreferenceChanged once a storage
		// move passes its checks.
		@Override
	    public void handleMessage(Message msg) 
	    {
			switch(msg.what)
			{
				// Change the database storage location
				case 40:
					// sendCmd sends arg1 and arg2 as "argone" and "argtwo"; arg1 is 1 when the old
					// location was flash, and arg2 is its opposite.
					if( sendCmd(msg.what, msg.arg1, msg.arg2, msg.obj) )
					{
						// Set only when the broadcast went out, so a failed send leaves the list
						// enabled and no dialog shown.
						mbSendMoveDBCmd = true;
				        
						mPref_SetStationListStorageLocation.setEnabled(false);
				         
						// Dialog 1 stays up until onDBMoveComplete dismisses it.
						if(isChild())
						{
				        	Player parent = (Player)getParent();
				        	if(parent != null)
				        	{
				        		parent.showDialogEx(1);
						}
						}
					}
					break;
				default:
					super.handleMessage(msg);
			}
	    }
	};
	
	// Intent and bundle reused by sendCmd >>
	Intent mIntent = null;
	Bundle mBundle = null;
	// << Intent and bundle reused by sendCmd
	
	//Update receiver
	private UpdateReceiver mUpdateReceiver = null;
	/**
	 * Receives service results; assumes onCreate has built the preferences, since it uses them
	 * without checks.
	 */
	public class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts that arrive while the activity is finishing are dropped.
			if(!isFinishing())
			{
				String sAction = intent.getAction();
				if(sAction != null && sAction.equalsIgnoreCase("dalrodor.player.to_activity"))
				{
					// A schedule-play status change takes priority; the play status extra is not
					// read in that case.
					boolean bCheckSPStatus = intent.getBooleanExtra("dalrodor.player.sp_status_changed", false);
					if(bCheckSPStatus)
					{
						mP_SchedulePlay.checkSPStatusChanged();
					}
					else
					{
						// A missing status gives -1, which matches no case and changes nothing.
						int nPlayStatus = intent.getIntExtra("dalrodor.player.status", -1);
						switch(nPlayStatus)
						{
							// Results of moving the database
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Move results are acted on only if this screen asked for the
								// move.
								if(mbSendMoveDBCmd)
								{
									onDBMoveComplete(nPlayStatus);
								}
								break;
							// Results of the license check
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
							case 26:
							case 27:
							case 28:
								// In beta builds the serial field stays disabled, matching
								// onCreate.
								mEtp_SerialNumber.setEnabled(!Player.mbBeta);
								
								// Re-reads the verified flag because the service may have just
								// changed it in the package store.
								SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
								if(!Player.mbBeta)
								{
									mbLicenseVerified = prefs.getBoolean(msKey_SerialVerified, false);
								}
								else
								{
									mbLicenseVerified = true;
								}

								mP_SchedulePlay.setEnabled(mbLicenseVerified);

								// An empty stored serial shows the "enter" wording; any stored
								// serial shows the "modify" wording with no summary.
								String sSerial = prefs.getString(msKey_Serial, "");
								
								if(sSerial == null || sSerial.length() == 0)
								{
									mEtp_SerialNumber.setDialogTitle(R.string.enter_serial_number);
									mEtp_SerialNumber.setTitle(R.string.enter_serial_number);
									mEtp_SerialNumber.setSummary(R.string.enter_serial_number_summary);
								}
								else
								{
									mEtp_SerialNumber.setDialogTitle(R.string.modify_serial_number);
									mEtp_SerialNumber.setTitle(R.string.modify_serial_number);
									mEtp_SerialNumber.setSummary(null);
								}
								
								// Cleared before the toast so a later unrelated status does not
								// toast again.
								if(mbLicenseCheckReq)
								{
									mbLicenseCheckReq = false;
									
									// Status 20 gives license_registered, 23 gives
									// license_invalid, 24 to 26 and any unlisted status give fail.
									int nMsgID = 0;
									switch(nPlayStatus)
									{
										case 20:
											nMsgID = R.string.license_registered;
											break;
										case 21:
											nMsgID = R.string.license_registered_to_current;
											break;
										case 22:
											nMsgID = R.string.license_block;
											break;
										case 23:
											nMsgID = R.string.license_invalid;
											break;
										case 24:
										case 25:
										case 26:
											nMsgID = R.string.fail;
											break;
										case 27:
											nMsgID = R.string.license_replaced;
											break;
										default:
											nMsgID = R.string.fail;
											break;
									}
									
									// Server could not be reached
									if(nPlayStatus == 28)
									{
										// For status 28 the generic fail text is replaced by
										// network_unavailable when there is no network, else by
										// server_unavailable.
										boolean bNetworkAvailable = PlayerNetwork.isNetworkAvailable(PlayerPreference.this);
										if(!bNetworkAvailable)
										{
											nMsgID = R.string.network_unavailable;
										}
										else
										{
											nMsgID = R.string.server_unavailable;
										}
									}
									
									// A non-empty error code is appended in parentheses, for
									// example getString(nMsgID) + "(" + code + ")"; an empty or
									// null code shows the message alone.
									String sErrorID = PlayerLicenseCheck.getErrorString(nPlayStatus);
									if(sErrorID == null || sErrorID.length() <= 0)
									{
										Toast.makeText(PlayerPreference.this, nMsgID, Toast.LENGTH_LONG).show();
									}
									else
									{
										sErrorID = "(" + sErrorID + ")";
										Toast.makeText(PlayerPreference.this, getString(nMsgID) + sErrorID, Toast.LENGTH_LONG).show();
									}
								}

								break;
							// Status 30 disables serial entry and touches nothing else.
							case 30:
								mEtp_SerialNumber.setEnabled(false);
								break;
							// Database update started
							case 100:
								// Manual update is disabled for the whole run, whatever the auto
								// update setting.
								mbUpdating = true;
						
								mPref_ManualUpdateDB.setTitle(R.string.updating_database);
								mPref_ManualUpdateDB.setEnabled(false);
								break;
							// Database update finished
							case 101:
								// On finish, manual update is re-enabled only if auto update is
								// off.
								mbUpdating = false;

								mPref_ManualUpdateDB.setEnabled(!mbAutoUpdate);
								mPref_ManualUpdateDB.setTitle(R.string.manually_update_database);
								break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Order matters: read the package store, build the tree (whose schedule title depends on
	 * mbLicenseVerified), fill the widgets, and register the listener and receiver last, so the
	 * writes made during setup never reach onSharedPreferenceChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

		String sSerial = "";
		String sMyDalroDor = "";
		boolean bShowPwd = false;
		boolean bAutoReconnect = mAUTO_RECONNECT_DEFAULT;
		int nBufferingTime = mBUFFERING_TIME_DEFAULT;
		int nLocation = -1;
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// Beta builds treat the license as verified without reading the stored flag.
		if(Player.mbBeta)
		{
			mbLicenseVerified = true;
		}
		else
		{
			mbLicenseVerified = prefs.getBoolean(msKey_SerialVerified, false);
		}
		sSerial = prefs.getString(msKey_Serial, "");
		sMyDalroDor = prefs.getString(msKey_DalroDor, "");
		bShowPwd = prefs.getBoolean(msKey_DalroDor_Show_Pwd, false);
		mbAutoUpdate = prefs.getBoolean(msKey_AutoUpdate, mDB_AUTO_UPDATE_DEFAULT);
		nLocation = prefs.getInt(msKey_SetStationListStorageLocation, -1);
		bAutoReconnect = prefs.getBoolean(msKey_Auto_Reconnect, mAUTO_RECONNECT_DEFAULT);
		nBufferingTime = prefs.getInt(msKey_BufferingTime, mBUFFERING_TIME_DEFAULT);

		setPreferenceScreen(createPreferenceHierarchy());

		// A stored 0 is shown as the default; this happens after the read, so the stored 0 itself
		// is left as is.
		if(nBufferingTime == 0)
		{
			nBufferingTime = mBUFFERING_TIME_DEFAULT;
		}
		
		// The screen store, not the package store; serial, dalrodor, buffering and storage
		// location values typed into the screen land here.
		SharedPreferences prefsl = getPreferenceScreen().getSharedPreferences();
		SharedPreferences.Editor prefEditor = prefsl.edit();

		// Clear the serial kept by the preference screen
		String sEditSerial = prefsl.getString(msKey_Serial, "");
		// Emptied every time so each edit is compared with the package store from a blank start;
		// no listener is registered yet, so this commit triggers no check.
		if(sEditSerial != null && sEditSerial.length() > 0)
		{
			prefEditor.putString(msKey_Serial, "");
			prefEditor.commit();
		}
		// The stored serial is never shown; only the titles change to the "modify" wording.
		if(sSerial != null && sSerial.length() > 0)
		{
			mEtp_SerialNumber.setDialogTitle(R.string.modify_serial_number);
			mEtp_SerialNumber.setTitle(R.string.modify_serial_number);
			mEtp_SerialNumber.setSummary(null);
		}

		mEtp_SerialNumber.getEditText().setHint(R.string.case_sensitive);
		mEtp_SerialNumber.getEditText().setHintTextColor(R.color.light_grey);
		mEtp_SerialNumber.getEditText().setText("");
		mEtp_SerialNumber.getEditText().setSingleLine(true);
		if(Player.mbBeta)
		{
			mEtp_SerialNumber.setEnabled(false);
		}

		String sAccount = null;
		String sPwd = null;
		// The pair is stored tab-joined: "acct\tpw" gives ["acct","pw"]; "" gives [""] so sAccount
		// is "" and sPwd null; "acct\t" drops the trailing empty part so sPwd stays null.
		String[] sMyDalroDorArray = sMyDalroDor.split("\t");
		for(int i = 0; i < sMyDalroDorArray.length; i++)
		{
			if(i == 0)
			{
				sAccount = sMyDalroDorArray[i];
			}
			else if(i == 1)
			{
				sPwd = sMyDalroDorArray[i];
			}
			else
			{
				break;
			}
		}

		// An empty account shows the prompt summary, any account shows has_been_set.
		if(sAccount != null && sAccount.length() != 0)
		{
			mEtp_MyDalroDor.setSummary(R.string.has_been_set);
		}
		else
		{
			mEtp_MyDalroDor.setSummary(R.string.my_media_u_summary);
		}

		mEtp_MyDalroDor.setText(0, sAccount);
		mEtp_MyDalroDor.setText(1, sPwd);
		mEtp_MyDalroDor.setShowPassword(bShowPwd);

		// Account fields are editable only with a verified license; the receiver does not change
		// this later.
		mEtp_MyDalroDor.setEnabled(mbLicenseVerified);

		// Copies the stored pair into the screen store before the listener exists, so the copy
		// does not trigger a credential check.
		syncPreference(msKey_DalroDor);

		mP_SchedulePlay.setEnabled(mbLicenseVerified);
		
		Resources res = getResources();
		String[] sBuffering_times = null;
		String[] sBuffering_times_value = null;
		if(res != null)
		{
			sBuffering_times = res.getStringArray(R.array.buffering_time);;
			sBuffering_times_value = res.getStringArray(R.array.buffering_time_value);;
		}
		
		// Finds the list position of the stored time by parsing each value string; for 2000 it
		// stops at the entry whose value parses to 2000.
		int nIndex = 0;
		if(sBuffering_times_value != null)
		{
			for(nIndex = 0; nIndex < sBuffering_times_value.length; nIndex++)
			{
				int nValue = Integer.valueOf(sBuffering_times_value[nIndex]);
					if(nBufferingTime == nValue)
					{
					break;
					}
				}
			// A time missing from the list falls back to index 0.
			if(nIndex >= sBuffering_times_value.length)
				{
				nIndex = 0;
				}
			}

		if(sBuffering_times != null && nIndex < sBuffering_times.length)
		{
			mPref_SetBuffering.setSummary(sBuffering_times[nIndex]);
			}
		// Sets the list value for this index, so the screen store then holds the matching value
		// string.
		mPref_SetBuffering.setValueIndex(nIndex);
		mPref_SetBuffering.setEnabled(mbLicenseVerified);

		mCheckBoxPref_AutoReconnect.setChecked(bAutoReconnect);
		
		mCheckBoxPref_AutoUpdateDB.setChecked(mbAutoUpdate);

		mPref_ManualUpdateDB.setEnabled(!mbAutoUpdate && !mbUpdating);

		// -1 (never set) and 0 both show SD card at index 0; any other stored value shows flash at
		// index 1.
		if(nLocation != -1 && nLocation != 0)
		{
			mPref_SetStationListStorageLocation.setTitle(R.string.save_to_flash);
			mPref_SetStationListStorageLocation.setValueIndex(1);
	}
		else
		{
			mPref_SetStationListStorageLocation.setTitle(R.string.save_to_sdcard);
			mPref_SetStationListStorageLocation.setValueIndex(0);
		}
		
		// Registered only now; every later write to the screen store, including this class's own
		// setValue and syncPreference calls, comes back through onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        //Register to receive broadcast message >>
        mUpdateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dalrodor.player.to_activity");
        // From Android 13 the receiver must declare its export state; it is registered as not
        // exported, so only broadcasts from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUpdateReceiver, filter);
        }
        //<< Register to receive broadcast message
        
        ((Player)getParent()).setChild(this, 3);
	}

	/**
	 * Builds the root with serial, account, schedule play, a playing settings sub-screen, a
	 * general sub-screen and about. Only four entries have keys and so write to the screen store;
	 * the two checkboxes are keyless and are saved by the click listener.
	 */
	private PreferenceScreen createPreferenceHierarchy()
	{
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

			{		
			PreferenceCategory PrefCat_SerialNumber = new PreferenceCategory(this);	
			PrefCat_SerialNumber.setTitle(R.string.serial_number);
			root.addPreference(PrefCat_SerialNumber);
		    
			mEtp_SerialNumber = new EditTextPreference(this);
			mEtp_SerialNumber.setDialogTitle(R.string.enter_serial_number);
			mEtp_SerialNumber.setKey(msKey_Serial);
			mEtp_SerialNumber.setTitle(R.string.enter_serial_number);
			mEtp_SerialNumber.setSummary(R.string.enter_serial_number_summary);
			mEtp_SerialNumber.setPositiveButtonText(getString(R.string.save));
			mEtp_SerialNumber.setNegativeButtonText(getString(android.R.string.cancel));
			mEtp_SerialNumber.setOnPreferenceClickListener(mOnPreferenceClickListener);
			PrefCat_SerialNumber.addPreference(mEtp_SerialNumber);
			}

			{	
			PreferenceCategory PrefCat_MyDalroDor = new PreferenceCategory(this);
			PrefCat_MyDalroDor.setTitle(R.string.my_media_u);
			root.addPreference(PrefCat_MyDalroDor);
		    
			mEtp_MyDalroDor = new MultiEditTextPreference(this);
			mEtp_MyDalroDor.setDialogTitle(R.string.my_media_u);
			mEtp_MyDalroDor.setKey(msKey_DalroDor);
			mEtp_MyDalroDor.setTitle(R.string.my_media_u);
			mEtp_MyDalroDor.setSummary(R.string.my_media_u_summary);
			mEtp_MyDalroDor.setPositiveButtonText(getString(R.string.save));
			mEtp_MyDalroDor.setNegativeButtonText(getString(android.R.string.cancel));
			PrefCat_MyDalroDor.addPreference(mEtp_MyDalroDor);
			}

			{
			PreferenceCategory PrefCat_Schedule_Play = new PreferenceCategory(this);
			int nResID = R.string.schedule_play;
			// Chosen once from the license state read in onCreate; later license results do not
			// retitle the category.
			if(!mbLicenseVerified)
				nResID = R.string.schedule_play_lite;
			PrefCat_Schedule_Play.setTitle(nResID);
			root.addPreference(PrefCat_Schedule_Play);
		    
			mP_SchedulePlay = new PlayerSchedulePlayPref(this, null);
			PrefCat_Schedule_Play.addPreference(mP_SchedulePlay);
			}

		{
			PreferenceCategory PrefCat_PlayingSetting = new PreferenceCategory(this);
			PrefCat_PlayingSetting.setTitle(R.string.playing_setting);
			root.addPreference(PrefCat_PlayingSetting);
			
			PreferenceScreen prefS_PlayingSetting = getPreferenceManager().createPreferenceScreen(this);
			prefS_PlayingSetting.setTitle(R.string.playing_setting);
			PrefCat_PlayingSetting.addPreference(prefS_PlayingSetting);
			
			{
				PreferenceCategory PrefCat_Buffering = new PreferenceCategory(this);
				PrefCat_Buffering.setTitle(R.string.buffer_setting);
				prefS_PlayingSetting.addPreference(PrefCat_Buffering);
				
				mPref_SetBuffering = new ListPreference(this);
				mPref_SetBuffering.setTitle(R.string.buffer_length);
				mPref_SetBuffering.setEntries(R.array.buffering_time);
				mPref_SetBuffering.setEntryValues(R.array.buffering_time_value);
				mPref_SetBuffering.setDialogTitle(R.string.buffer_setting);
				// A ListPreference stores its value as a string, while the package store keeps an
				// int under the same key; onSharedPreferenceChanged converts between them.
				mPref_SetBuffering.setKey(msKey_BufferingTime);
				mPref_SetBuffering.setOnPreferenceClickListener(mOnPreferenceClickListener);
				PrefCat_Buffering.addPreference(mPref_SetBuffering);
			}

			{		
				PreferenceCategory PrefCat_AutoReconnect = new PreferenceCategory(this);			
				PrefCat_AutoReconnect.setTitle(R.string.auto_reconnect);
				prefS_PlayingSetting.addPreference(PrefCat_AutoReconnect);
				
				// No key is set, so this box writes nothing to the screen store and never reaches
				// onSharedPreferenceChanged.
				mCheckBoxPref_AutoReconnect = new CheckBoxPreference(this);
				mCheckBoxPref_AutoReconnect.setTitle(R.string.auto_reconnect);
				mCheckBoxPref_AutoReconnect.setSummary(R.string.auto_reconnect_summary);
				mCheckBoxPref_AutoReconnect.setOnPreferenceClickListener(mOnPreferenceClickListener);
				PrefCat_AutoReconnect.addPreference(mCheckBoxPref_AutoReconnect);
			}
		}
			
		{
			PreferenceCategory PrefCat_General = new PreferenceCategory(this);
			PrefCat_General.setTitle(R.string.General);
			root.addPreference(PrefCat_General);
			
			PreferenceScreen prefS_General = getPreferenceManager().createPreferenceScreen(this);
			prefS_General.setTitle(R.string.General);
			PrefCat_General.addPreference(prefS_General);
			
			{
				PreferenceCategory PrefCat_DBUdate = new PreferenceCategory(this);
				PrefCat_DBUdate.setTitle(R.string.update_database);
				prefS_General.addPreference(PrefCat_DBUdate);
				
				mCheckBoxPref_AutoUpdateDB = new CheckBoxPreference(this);
				mCheckBoxPref_AutoUpdateDB.setTitle(R.string.auto_update_database);
				mCheckBoxPref_AutoUpdateDB.setOnPreferenceClickListener(mOnPreferenceClickListener);
				PrefCat_DBUdate.addPreference(mCheckBoxPref_AutoUpdateDB);
				
				mPref_ManualUpdateDB = new Preference(this);
				mPref_ManualUpdateDB.setTitle(R.string.manually_update_database);
				mPref_ManualUpdateDB.setOnPreferenceClickListener(mOnPreferenceClickListener);
				PrefCat_DBUdate.addPreference(mPref_ManualUpdateDB);
			}
			
			{
				PreferenceCategory PrefCat_SetStationListStorageLocation = new PreferenceCategory(this);
				PrefCat_SetStationListStorageLocation.setTitle(R.string.set_station_list_storage_location);
				prefS_General.addPreference(PrefCat_SetStationListStorageLocation);
				
				mPref_SetStationListStorageLocation = new ListPreference(this);
				mPref_SetStationListStorageLocation.setTitle(R.string.save_to_sdcard);
				mPref_SetStationListStorageLocation.setSummary(R.string.set_storage_location_hint);
				mPref_SetStationListStorageLocation.setEntries(R.array.station_list_storage_location);
				mPref_SetStationListStorageLocation.setEntryValues(R.array.station_list_storage_location_value);
				mPref_SetStationListStorageLocation.setDialogTitle(R.string.set_station_list_storage_location);
				// Stored as a string in the screen store; onSharedPreferenceChanged parses it and
				// compares it with the int in the package store.
				mPref_SetStationListStorageLocation.setKey(msKey_SetStationListStorageLocation);
				mPref_SetStationListStorageLocation.setOnPreferenceClickListener(mOnPreferenceClickListener);
				PrefCat_SetStationListStorageLocation.addPreference(mPref_SetStationListStorageLocation);
			}
		}
		
		{	
			PreferenceCategory PrefCat_About = new PreferenceCategory(this);
			PrefCat_About.setTitle(R.string.about);
			root.addPreference(PrefCat_About);
			
			mPref_About = new Preference(this);
			mPref_About.setTitle(R.string.about);
			mPref_About.setOnPreferenceClickListener(mOnPreferenceClickListener);
			PrefCat_About.addPreference(mPref_About);
		}

		return root;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Lets the schedule-play entry refresh whatever changed while the screen was in the
		// background.
		if(mP_SchedulePlay != null)
			mP_SchedulePlay.checkSchedulePlayChanged();
	}
	
	@Override
	protected void  onDestroy()
	{
		//Unregister receiver >>
		if(mUpdateReceiver != null)
		{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that is caught, and the field is cleared only on success.
			try
			{
				unregisterReceiver(mUpdateReceiver);
				mUpdateReceiver = null;
			}
			catch(IllegalArgumentException e)
			{
			}
		}
        //<< Unregister receiver
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
	}
	
	/**
	 * A first back press (repeat count 0) is handed to the parent when this screen is embedded;
	 * repeats and other keys use the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(event.getRepeatCount() == 0)
			{
				if(isChild())
				{
					return getParent().onKeyDown(keyCode, event);
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles a move result: closes dialog 1, then either flips the stored location or restores
	 * the old one in the list, and finally re-enables the list and clears mbSendMoveDBCmd.
	 */
	private void onDBMoveComplete(int nStatus)
	{
		//Dismiss the Dialog
		if(isChild())
		{
			Player parent = (Player)getParent();
			if(parent != null)
			{
				parent.dismissDialogEx(1);
			}
		}

		boolean bLocationChanged = true;
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		int nDBStorageLocation = prefs.getInt(msKey_SetStationListStorageLocation, -1);
		boolean bDeleteSyncDate = false;

		// Only status 10 counts as a completed move; 11 to 14 leave the location unchanged.
		switch(nStatus)
		{
			case 10:
				bLocationChanged = true;
				break;
			case 11:
				bLocationChanged = false;
				break;
			case 12:
				bLocationChanged = false;
				break;
			case 13:
				bLocationChanged = false;
				break;
			case 14:
				bLocationChanged = false;
				break;
		}
		
		if(bDeleteSyncDate)
		{
			String mDBPath = PlayerDBOperate.getInternalDBPath(this);
			String fname = mDBPath + "SyncDate.ini";
			File fp = new File(fname);
			if(fp.exists())
			{
				try
				{
					fp.delete();
				}
				catch (SecurityException se)
				{
					bLocationChanged = false;
				}
			}
		}
		
		// 1 is flash, 0 is the SD card
		if(bLocationChanged)
		{
			// The stored value is flipped rather than read from the list: -1 or 0 become 1
			// (flash), and 1 becomes 0. Example: stored 0 and status 10 store 1 and retitle to
			// flash.
			if(nDBStorageLocation != 1)
			{
				nDBStorageLocation = 1;
				mPref_SetStationListStorageLocation.setTitle(R.string.save_to_flash);
			}
			else
			{
				nDBStorageLocation = 0;
				mPref_SetStationListStorageLocation.setTitle(R.string.save_to_sdcard);
			}
			prefEditor.putInt(msKey_SetStationListStorageLocation, nDBStorageLocation);
			prefEditor.commit();
		}
		else
		{
			// Restores the old choice: 1 stays 1, while -1 and 0 become 0; a -1 is also written so
			// the store holds a real value. setValue writes the screen store, and the listener
			// then sees equal values and does nothing.
			int nOldDBStorageLocation = nDBStorageLocation == 1 ? 1 : 0;
			if(nDBStorageLocation == -1)
			{
				prefEditor.putInt(msKey_SetStationListStorageLocation, nOldDBStorageLocation);
				prefEditor.commit();
			}
			mPref_SetStationListStorageLocation.setValue(String.valueOf(nOldDBStorageLocation));
			
			// Status 14 with the database locked gives the "updating" text, status 12 gives the
			// "no file" text, and all other failures give move_db_fail.
			int nMsgID = R.string.move_db_fail;
			if(nStatus == 14 && PlayerDBOperate.mbDatabaseLocked)
			{
				nMsgID = R.string.can_not_change_location_while_updating_db;
			}
			else if(nStatus == 12)
			{
				nMsgID = R.string.move_db_fail_no_file;
			}
			
			Toast.makeText(this, nMsgID, Toast.LENGTH_LONG).show();
		}
		
		// Cleared last so any further move results are ignored until a new move is sent.
		mbSendMoveDBCmd = false;
		
		mPref_SetStationListStorageLocation.setEnabled(true);
	}

	/**
	 * Returns false when there is no parent; otherwise returns whatever the parent's send reports.
	 */
	private boolean sendBroadcastToService(Intent intent)
	{
		Player parent = (Player)getParent();
		if(parent != null)
		{
			return parent.sendBroadcastToService(intent);
		}
		
		return false;
	}
	
	/**
	 * Builds a "dalrodor.player.to_service" intent whose "dalrodor.player.opparams" bundle holds
	 * "cmd" and any arguments. Returns true only if the parent reports the broadcast sent; it
	 * returns false while finishing or for an unknown command.
	 */
	private boolean sendCmd(int cmd, int nArg1, int nArg2, Object obj)
	{
		boolean bRet = false;

		if(isFinishing())
		{
			return false;
		}
		
		// The intent and bundle are reused across calls rather than built each time.
		if(mIntent == null)
		{
			mIntent = new Intent();
		}
		mIntent.setAction("dalrodor.player.to_service");
		
		if(mBundle == null)
		{
			mBundle = new Bundle();
		}
		else
		{
			// Cleared so keys from the previous command, such as "license" or "argone", do not
			// ride along.
			mBundle.clear();
		}

		switch(cmd)
		{
			// These commands take at most one string, made from obj.toString(); a null obj puts a
			// null string for 15 and 23.
			case 10:
			case 12:
			case 13:
			case 15:
			case 16:
			case 23:
			case 52:
			{
				String sParam = null;
				if(obj != null)
				{
					sParam = obj.toString();
				}
				
				mBundle.putInt("cmd", cmd);

				// Command 15 carries the serial under "license", and command 23 carries the
				// tab-joined pair under "dalrodor".
				if(cmd == 15)
				{
					mBundle.putString("license", sParam);
				}
				else if(cmd == 23)
				{
					mBundle.putString("dalrodor", sParam);
				}
				
				mIntent.putExtra("dalrodor.player.opparams", mBundle);

				bRet = sendBroadcastToService(mIntent);
				break;
			}
			// These commands carry two ints: 40 the old and new location flags, 55 the buffering
			// flag 1 and the time in ms.
			case 40:
			case 55:
			{
				mBundle.putInt("cmd", cmd);
				mBundle.putInt("argone", nArg1);
				mBundle.putInt("argtwo", nArg2);

				mIntent.putExtra("dalrodor.player.opparams", mBundle);

				bRet = sendBroadcastToService(mIntent);
				break;
			}
			// Any other command sends nothing and returns false.
			default:
				break;
		}

		return bRet;
	}

	/**
	 * Accepts 10 to 20 ASCII letters or digits only. Example: "ABCD123456" passes, "ABCD-12345"
	 * fails on '-', and "ABC123" fails on length.
	 */
	private boolean isLicenseValid(String sLicense)
	{
		boolean bValid = false;

		if(sLicense != null && sLicense.length() >= 10 && 
								sLicense.length() <= 20)
		{
			for(int i = 0; i < sLicense.length(); i++)
			{				
				char ch = sLicense.charAt(i);
				if( (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') )
				{
				}
				else
				{
					return false;
				}
			}
			bValid = true;
		}
		
		return bValid;
		}
	
	/**
	 * Reacts to writes in the screen store. The serial and credentials are sent to the service for
	 * checking, a storage location change is checked and then queued as message 40, and a
	 * buffering time is committed straight to the package store.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		boolean bSerialVerified = false;

		if(key.equals(msKey_Serial))
		{
			// The screen value was emptied in onCreate, so this is what the user just typed,
			// compared against the accepted serial in the package store.
			String sNewSerial = sharedPreferences.getString(key, "");
			
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			if(Player.mbBeta)
			{
				bSerialVerified = true;
			}
			else
			{
				bSerialVerified = prefs.getBoolean(msKey_SerialVerified, false);
			}
			
			String sOldSerial = prefs.getString(msKey_Serial, "");
			// A check is needed when a new serial differs from the stored one, when the same
			// serial is still unverified, or when the field is cleared while the stored serial is
			// unverified. Clearing only toasts license_empty; it sends nothing.
			if((sNewSerial.length() != 0 && !sOldSerial.equals(sNewSerial)) || 
			   (sNewSerial.length() != 0 && sOldSerial.equals(sNewSerial) && !bSerialVerified) || 
			   (sNewSerial.length() == 0 && sOldSerial.length() != 0 && !bSerialVerified))
			{
				if(sNewSerial.length() == 0)
				{
					Toast.makeText(this, R.string.license_empty, Toast.LENGTH_SHORT).show();
				}
				else 
				{
					// Example: a stored empty serial and new "ABCD123456" pass the first test and
					// the format check, so command 15 is sent.
					boolean bValid = isLicenseValid(sNewSerial);
					if(!bValid)
					{
						Toast.makeText(this, R.string.license_invalid, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Records whether the request actually went out, so the receiver shows a
						// result toast only for a sent request.
						mbLicenseCheckReq = sendCmd(15, 0, 0, sNewSerial);
					}
				}
			}
			else if(sNewSerial.length() == 0 && sOldSerial.length() == 0 && !bSerialVerified)
			{
				// Nothing stored and nothing typed.
				Toast.makeText(this, R.string.license_empty, Toast.LENGTH_SHORT).show();
			}
			else if(sNewSerial.length() != 0 && sOldSerial.equals(sNewSerial) && bSerialVerified)
			{
				// The verified serial was entered again, so it is reported as registered without
				// asking the service.
				Toast.makeText(this, R.string.license_registered, Toast.LENGTH_SHORT).show();
			}
			else if(sNewSerial.length() == 0 && sOldSerial.length() != 0 && bSerialVerified)
			{
				// Clearing a verified serial is refused with a toast; the package store keeps the
				// old serial.
				Toast.makeText(this, R.string.license_empty, Toast.LENGTH_SHORT).show();
			}
		}
		else if(key.equals(msKey_DalroDor))
		{
			// The package store holds the last accepted pair; msCheckMyDalroDor keeps the typed
			// one until the service replies.
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

			String sMyDalroDor = prefs.getString(msKey_DalroDor, "");
			msCheckMyDalroDor = sharedPreferences.getString(key, "");
			
			// Equal values, as happen after syncPreference, send nothing.
			if(!sMyDalroDor.equals(msCheckMyDalroDor))
			{
				//Need check MyDalroDor
				boolean bCheckUpdateRequest = sendCmd(23, 0, 0, msCheckMyDalroDor);
				// Dialog 0 on the parent is shown only when the check request went out.
				if(bCheckUpdateRequest)
				{
					if(isChild())
					{
						Player parent = (Player)getParent();
						if(parent != null)
						{
							parent.showDialogEx(0);
						}
					}
				}
			}
		}
		else if(key.equals(msKey_SetStationListStorageLocation))
		{
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			
			int nOldLocationInit = prefs.getInt(key, -1);
			int nOldLocation = nOldLocationInit;
			// A never-set location counts as 0 (SD card) for the comparison; nOldLocationInit
			// remembers whether it was unset.
			if(nOldLocation == -1)
			{
				nOldLocation = 0;
			}
			int nNewLocation = 0;
			
			// A missing or unparsable value counts as 0.
			String sNewLocation = sharedPreferences.getString(key, null);
			if(sNewLocation != null)
			{
				try
				{
					nNewLocation = Integer.valueOf(sNewLocation);
				}
				catch (NumberFormatException e)
				{
				}
			}

			if(nOldLocation != nNewLocation)
			{
				boolean bLocationChanged = true;
				
				// A move is refused while an update runs here or the database is locked.
				if(mbUpdating || PlayerDBOperate.mbDatabaseLocked)
				{
					Toast.makeText(this, R.string.can_not_change_location_while_updating_db, Toast.LENGTH_SHORT).show();
					bLocationChanged = false;
				}
				else
				{
					// Asks about the SD card when the target is 0; only state 1 allows the move,
					// -1 shows no_sdcard, and any other state refuses it silently.
					int nState = PlayerDBOperate.checkStorageState(nNewLocation == 0);
					if(nState != 1)
					{
						if(nState == -1)
						{
							Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
						}

						bLocationChanged = false;
					}
				}

				if(bLocationChanged)
				{
					// Example: old 0 and new 1 give message (40, 0, 1); old 1 and new 0 give (40,
					// 1, 0).
					Message msg = mHandler.obtainMessage(40, nOldLocation == 1 ? 1 : 0 , nOldLocation != 1 ? 1 : 0, null);
					mHandler.sendMessage(msg);
				}
				else
				{
					// Writes 0 in place of an unset -1 before setValue, so the listener call that
					// setValue triggers reads the repaired value and sees no change.
					if(nOldLocationInit == -1)
					{
						SharedPreferences.Editor prefEditor = prefs.edit();
						prefEditor.putInt(key, nOldLocation);
			           prefEditor.commit();
					}
					mPref_SetStationListStorageLocation.setValue(String.valueOf(nOldLocation));
				}
			}
		}
		else if(key.equals(msKey_BufferingTime))
		{
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			// A missing stored time reads as 0, so the first pick of any non-zero value counts as
			// a change.
			int nOldValue = prefs.getInt(key, 0);
			int nNewValue = 0;
			String sNewValue = sharedPreferences.getString(key, null);
			if(sNewValue != null)
			{
				try
				{
					nNewValue = Integer.valueOf(sNewValue);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					// An unparsable list value stops the update before anything is stored.
					return;
				}
			}
			
			// Example: stored 2000 and new "3000" commit 3000, update the summary, and send
			// command 55 with (1, 3000).
			if(nOldValue != nNewValue)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putInt(key, nNewValue);
		           if( prefEditor.commit() )
		           {
		   			// The same index search as onCreate, now for the new value, with fallback to
		   			// index 0.
		   			Resources res = getResources();
		   			String[] sBuffering_times = null;
		   			String[] sBuffering_times_value = null;
		   			if(res != null)
		   			{
		   				sBuffering_times = res.getStringArray(R.array.buffering_time);;
		   				sBuffering_times_value = res.getStringArray(R.array.buffering_time_value);;
		   			}
		   			
		   			int nIndex = 0;
		   			if(sBuffering_times_value != null)
		   			{
		   				for(nIndex = 0; nIndex < sBuffering_times_value.length; nIndex++)
		   				{
		   					int nValue;
		   					try
		   					{
		   						nValue = Integer.valueOf(sBuffering_times_value[nIndex]);
		   					}
		   					catch (NumberFormatException e)
		   					{
		   						e.printStackTrace();
		   						return;
		   					}

							if(nNewValue == nValue)
							{
								break;
							}
						}

						if(nIndex >= sBuffering_times_value.length)
						{
							nIndex = 0;
						}
					}

					// 0 is stored as is, but the service is sent the default 2000.
					if(nNewValue == 0)
					{
						nNewValue = mBUFFERING_TIME_DEFAULT;
					}

					if(sBuffering_times != null && nIndex < sBuffering_times.length)
					{
						mPref_SetBuffering.setSummary(sBuffering_times[nIndex]);
					}
					
					sendCmd(55, 1, nNewValue, null);
				}
			}
		}
	}
	
	/**
	 * Takes the service verdict on the pending pair: 0 stores msCheckMyDalroDor, or removes the
	 * key when it is empty; 1 clears the stored pair; any other value stores nothing and
	 * redisplays the stored pair. Returns true when the stored pair changed.
	 */
	public boolean onCheckMyMymediaUComplete(int nAuth)
	{
		boolean bSettingChanged = false;
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		String sMyDalroDor = prefs.getString(msKey_DalroDor, "");
		SharedPreferences.Editor prefEditor = prefs.edit();

		String sAccount = null;
		String sPwd = null;

		if(nAuth == 0 || nAuth == 1)
		{
			if(nAuth == 1)
			{
				msCheckMyDalroDor = "";
			}
			
			// For auth 1 this takes the removal branch, because msCheckMyDalroDor was just
			// emptied.
			if(msCheckMyDalroDor != null && msCheckMyDalroDor.length() > 0)
			{
				prefEditor.putString(msKey_DalroDor, msCheckMyDalroDor);
				bSettingChanged = true;
			}
			else
			{
				prefEditor.remove(msKey_DalroDor);
				// Removing counts as a change only if something real was stored; "" and a lone tab
				// both mean unset.
				if(sMyDalroDor != null && sMyDalroDor.length() != 0 && !sMyDalroDor.equals("\t"))
				{
					bSettingChanged = true;
				}
				else
				{
					bSettingChanged = false;
				}
			}
			prefEditor.commit();

			// If msCheckMyDalroDor is still null here, the split below throws; it is set only by a
			// DalroDor preference change.
			sMyDalroDor = msCheckMyDalroDor;
		}

		String[] sMyDalroDorArray = sMyDalroDor.split("\t");

		// Splits the pair in the same way as onCreate; with nothing stored the account becomes ""
		// or stays null.
		for(int i = 0; i < sMyDalroDorArray.length; i++)
		{
			if(i == 0)
			{
				sAccount = sMyDalroDorArray[i];
			}
			else if(i == 1)
			{
				sPwd = sMyDalroDorArray[i];
			}
			else
			{
				break;
			}
		}

		// The summary is updated only when the stored pair changed; the text fields are refreshed
		// either way.
		if(bSettingChanged)
		{
			if(sAccount != null && sAccount.length() > 0)
			{
				mEtp_MyDalroDor.setSummary(R.string.has_been_set);
		}
		else
		{
			mEtp_MyDalroDor.setSummary(R.string.my_media_u_summary);
		}
		}
		
		mEtp_MyDalroDor.setText(0, sAccount);
		mEtp_MyDalroDor.setText(1, sPwd);

		// Brings the screen store into line with the outcome; the listener then sees both stores
		// equal and sends no new check.
		syncPreference(msKey_DalroDor);

		// True for a newly stored pair or for a real pair removed; false for other auth values or
		// when nothing was stored.
		return bSettingChanged;
	}
	
	// Copy the package preference value into the preference screen's preferences
	private void syncPreference(String sKey)
	{
		// A missing package value reads as "", which removes the key from the screen store.
		String sPackagePref = "";
		SharedPreferences packagePrefs = null;

		packagePrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if(packagePrefs != null)
		{
			sPackagePref = packagePrefs.getString(sKey, "");
		}

		PreferenceScreen PS = getPreferenceScreen();
		if(PS != null)
		{
			SharedPreferences prefs = PS.getSharedPreferences();
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				String sUIPref = prefs.getString(sKey, "");
				// Writes only when the stores differ, so an equal value produces no commit and no
				// listener call.
				if( !sUIPref.equals(sPackagePref))
				{
					// An empty package value removes the key rather than storing "", so both
					// stores read "" afterwards.
					if(sPackagePref != null && sPackagePref.length() > 0)
				{
						editor.putString(sKey, sPackagePref);
					}
					else
					{
						editor.remove(sKey);
					}
					editor.commit();
				}
			}
		}
	}
}
