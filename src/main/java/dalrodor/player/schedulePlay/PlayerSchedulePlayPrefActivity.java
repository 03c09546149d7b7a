/*
 * Edits the settings of a scheduled radio playback (on/off, status-bar display, station, start
 * time, duration, weekday repeat and volume) as a preference screen backed by the package's
 * private SharedPreferences. onCreate loads the stored values into member fields and preference
 * summaries. Clicks and dialogs change only those fields until the Save button writes them all
 * back and asks SchedulePlayReceiver to reschedule, while Cancel discards them. Choosing a station
 * builds a list from widget presets and the favorite table of a SQLite database, one row per
 * Handler message, then shows it in a dialog. Most edits also tick the enable box once a station
 * is set.
 */
package dalrodor.player.schedulePlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import dalrodor.player.ListAdapter;
import dalrodor.player.PlayerDBOperate;
import dalrodor.player.PlayerWidgetData;
import dalrodor.player.R;
import dalrodor.player.common.DB;
import dalrodor.player.common.Lan;
import dalrodor.player.common.Static;

/**
 * Implements the click, preference-change, time-change and seek-bar listener interfaces itself, so
 * the Save and Cancel buttons, the time picker and the volume seek bar all call back into this
 * instance.
 */
public class PlayerSchedulePlayPrefActivity extends PreferenceActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, TimePicker.OnTimeChangedListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Preference objects looked up in onCreate; the click listener, the dialogs and
	 * updatePrefScreenRepeat use them afterwards, so none of those may run before onCreate has
	 * assigned them.
	 */
	private CheckBoxPreference mCBPrefEnable = null;
	private CheckBoxPreference mCBPrefShowOnStatusBar = null;
	private Preference mPrefChooseStation = null;
	private Preference mPrefStartTime = null;
	private Preference mPrefDuration = null;
	private PreferenceScreen mPrefScreenRepeat = null;
	private Preference mPrefVolume = null;

	private Button mBtnSave = null;
	private Button mBtnCancel = null;

	/**
	 * Weekday boxes in Monday-to-Sunday order; index i in that order matches bit i of mnRepeat.
	 */
	private CheckBoxPreference mCBPrefMon = null;
	private CheckBoxPreference mCBPrefTue = null;
	private CheckBoxPreference mCBPrefWed = null;
	private CheckBoxPreference mCBPrefThu = null;
	private CheckBoxPreference mCBPrefFri = null;
	private CheckBoxPreference mCBPrefSat = null;
	private CheckBoxPreference mCBPrefSun = null;

	/**
	 * Working copy of the schedule, loaded in onCreate and written back only by Save; the dialogs
	 * and list clicks edit these fields, not the stored preferences.
	 */
	private boolean mbEnable = false;
	private boolean mbShowOnStatusBar = false;
	/**
	 * Station id; 0 means none chosen and keeps the enable box disabled. Negative ids come from
	 * widget preset entries rather than from the radio table.
	 */
	private int mnRadId = 0;
	private String msRadName = null;
	private String msURL = null;
	/**
	 * Start time in minutes; display uses only hour = value / 60 % 24 and minute = value % 60.
	 */
	private int mnStartTime = 0;
	/**
	 * Duration in minutes; 0 is shown as an infinity sign.
	 */
	private int mnDuration = 0;
	/**
	 * Weekday bit mask, bit 0 Monday through bit 6 Sunday; 0 means play once and 0x7f every day.
	 * Example: Monday, Wednesday and Friday give 1 + 4 + 16 = 21.
	 */
	private int mnRepeat = 0;
	/**
	 * Volume in percent, 0..100, with 60 when nothing is stored.
	 */
	private int mnVolume = 0;

	private TimePicker mTimePicker = null;
	private AlertDialog mTimeSetDialog = null;
	private AlertDialog mVolumeSetDialog = null;
	/**
	 * Selects what the shared time dialog edits: 0 the start time, 1 the duration. It is read
	 * again when the dialog's confirm button is pressed.
	 */
	private int mnTimePickerNum = 0;
	private TextView mTVVolume = null;
	private SeekBar mSeekBarVolume = null;

	private AlertDialog mNoStationAlertDlg = null;

	/**
	 * Routes clicks from the station, start time, duration and volume preferences to their
	 * dialogs, and turns weekday box clicks into bit changes in mnRepeat; returns false only for a
	 * preference it does not recognise.
	 */
	private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean rc = true;
			if (preference == mPrefChooseStation) {
				preShowWidgetPresetsDialog();
			}
			else if (preference == mPrefStartTime) {
				showTimeSetDialog(0);
			}
			else if (preference == mPrefDuration) {
				showTimeSetDialog(1);
			}
			else if (preference == mPrefVolume) {
				showVolumeSetDialog();
			}
			else {
				// The array order must match onCreate's so that index i is the same weekday bit.
				// Example: ticking Wednesday (i = 2) with mnRepeat 1 gives 1 | 4 = 5; unticking it
				// again gives 5 & ~4 = 1.
				CheckBoxPreference[] cbs = { mCBPrefMon, mCBPrefTue, mCBPrefWed, mCBPrefThu, mCBPrefFri, mCBPrefSat, mCBPrefSun };
				for (int i = 0; i < cbs.length; i++) {
					if (preference == cbs[i]) {
					    LogI("onPreferenceClick()-cbs-"+i+":"+cbs[i].isChecked());
						if (cbs[i].isChecked()) {
							mnRepeat |= 1 << i;
						}
						else {
							mnRepeat &= ~(1 << i);
						}
						// Refreshes the repeat summary at once and ticks the enable box when a
						// station exists; the return skips the rc = false below.
						updatePrefScreenRepeat();
						if (mCBPrefEnable.isEnabled()) {
                            mCBPrefEnable.setChecked(true);
                        }
						return true;
					}
				}
				rc = false;
			}    
			return rc;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_play_preferences_list_content);

        mLan = new Lan();
        mDB = new DB(this);

		addPreferencesFromResource(R.layout.schedule_play_preferences);
		PreferenceScreen prefScreen = getPreferenceScreen();
		SharedPreferences packagePrefs = getSharedPreferences (getPackageName(), Activity.MODE_PRIVATE);
		// Default start time: the current minutes since the epoch shifted by the zone's raw
		// offset, so value / 60 % 24 gives the local standard-time hour; daylight saving is not
		// included.
		int nDefaultStartTime = (int) (((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000 / 60));
		LogI("onCreate()-nDefaultStartTime="+nDefaultStartTime);

		// Defaults used when a key is absent: disabled, shown on the status bar, no station, the
		// not-set label as name, no URL, now as start, unlimited duration, play once and volume
		// 60.
		mbEnable = packagePrefs.getBoolean(getString(R.string.key_sp_on), false);
		mbShowOnStatusBar = packagePrefs.getBoolean(getString(R.string.key_sp_statbar_show), true);
		mnRadId = packagePrefs.getInt(getString(R.string.key_sp_id), 0);
		msRadName = packagePrefs.getString(getString(R.string.key_sp_station), getString(R.string.not_set));
		msURL = packagePrefs.getString(getString(R.string.key_sp_url), null);
		mnStartTime = packagePrefs.getInt(getString(R.string.key_sp_starttime), nDefaultStartTime);
		mnDuration = packagePrefs.getInt(getString(R.string.key_sp_duration), 0);
		mnRepeat = packagePrefs.getInt(getString(R.string.key_sp_repeat), 0);
		mnVolume = packagePrefs.getInt(getString(R.string.key_sp_volume), 60);

		mCBPrefEnable = (CheckBoxPreference) prefScreen.findPreference(getString(R.string.key_sp_on));
		mCBPrefEnable.setChecked(mbEnable);
		// The enable box can only be ticked once a station id is set; the other handlers check
		// isEnabled before auto-ticking it.
		mCBPrefEnable.setEnabled(mnRadId != 0 ? true : false);

		mCBPrefShowOnStatusBar = (CheckBoxPreference) prefScreen.findPreference(getString(R.string.key_sp_statbar_show));
		mCBPrefShowOnStatusBar.setChecked(mbShowOnStatusBar);
		// Changing the status-bar option counts as an edit and ticks the enable box; returning
		// true keeps the new checked state.
		mCBPrefShowOnStatusBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (mCBPrefEnable.isEnabled()) {
                    mCBPrefEnable.setChecked(true);
                }
                return true;
            }
        });

		mPrefChooseStation = prefScreen.findPreference(getString(R.string.key_sp_station));
		mPrefChooseStation.setSummary(msRadName);
		mPrefChooseStation.setOnPreferenceClickListener(mOnPreferenceClickListener);

		mPrefStartTime = prefScreen.findPreference(getString(R.string.key_sp_starttime));
		mPrefStartTime.setOnPreferenceClickListener(mOnPreferenceClickListener);
		// Splits the stored minute count into hour and minute for the summary. Example: 27000450
		// gives 450007 % 24 = 7 hours and 30 minutes, formatted by Static.getDisplayTime.
		updateSchedulePlayTime(mnStartTime / 60 % 24, mnStartTime % 60);

		mPrefDuration = prefScreen.findPreference(getString(R.string.key_sp_duration));
		String sDuration = "\u221e";
		if (mnDuration != 0) {
			// Example: 90 minutes formats as 01:30.
			sDuration = String.format("%02d:%02d", mnDuration / 60, mnDuration % 60);
		}
		mPrefDuration.setSummary(sDuration);
		mPrefDuration.setOnPreferenceClickListener(mOnPreferenceClickListener);

		mPrefScreenRepeat = (PreferenceScreen) prefScreen.findPreference(getString(R.string.key_sp_repeat));
		// Called after mCBPrefShowOnStatusBar is assigned, because updatePrefScreenRepeat toggles
		// that box to force a redraw.
		updatePrefScreenRepeat();
		mCBPrefMon = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_monday));
		mCBPrefTue = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_tuesday));
		mCBPrefWed = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_wednesday));
		mCBPrefThu = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_thursday));
		mCBPrefFri = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_friday));
		mCBPrefSat = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_saturday));
		mCBPrefSun = (CheckBoxPreference) mPrefScreenRepeat.findPreference(getString(R.string.key_days_sunday));
		// Sets each weekday box from its bit; for example, mnRepeat 21 ticks Monday, Wednesday and
		// Friday.
		CheckBoxPreference[] cbs = { mCBPrefMon, mCBPrefTue, mCBPrefWed, mCBPrefThu, mCBPrefFri, mCBPrefSat, mCBPrefSun };
		for (int i = 0; i < cbs.length; i++) {
			cbs[i].setChecked((mnRepeat & (1 << i)) != 0 ? true : false);
			cbs[i].setOnPreferenceClickListener(mOnPreferenceClickListener);
		}

		mPrefVolume = prefScreen.findPreference(getString(R.string.key_sp_volume));
		mPrefVolume.setSummary(String.format("%d%%", mnVolume));
		mPrefVolume.setOnPreferenceClickListener(mOnPreferenceClickListener);

		mBtnSave = findViewById(R.id.BtnSchedulePlaySave);
		mBtnSave.setOnClickListener(this);
		mBtnCancel = findViewById(R.id.BtnSchedulePlayCancel);
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this activity runs as a child of another activity, the first back press is passed
		// to the parent; otherwise the default key handling applies.
		return (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isChild()) ? getParent().onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnSave) {
			SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = packagePrefs.edit();
            
			// The stored enable flag is read before it is overwritten, so the reschedule below
			// also runs when an alarm that was on has just been turned off.
			boolean bEnable = packagePrefs.getBoolean(getString(R.string.key_sp_on), false);
			mbEnable = mCBPrefEnable.isChecked();
			editor.putBoolean(getString(R.string.key_sp_on), mbEnable);

			mbShowOnStatusBar = mCBPrefShowOnStatusBar.isChecked();
			editor.putBoolean(getString(R.string.key_sp_statbar_show), mbShowOnStatusBar);

			editor.putInt(getString(R.string.key_sp_id), mnRadId);
			editor.putString(getString(R.string.key_sp_station), msRadName);
			// A null URL removes the key instead of storing null, so a later read falls back to
			// its default.
			if (msURL == null) editor.remove(getString(R.string.key_sp_url));
			else editor.putString(getString(R.string.key_sp_url), msURL);
			// Recomputes the start time from only its hour and minute and the current repeat mask,
			// so a repeat change made after the time was picked is reflected. The returned
			// milliseconds are reduced to minutes.
			mnStartTime = (int) (SchedulePlayReceiver.getNewStartTime(mnStartTime / 60 % 24, mnStartTime % 60, mnRepeat, false) / 1000 / 60);
			editor.putInt(getString(R.string.key_sp_starttime), mnStartTime);
			editor.putInt(getString(R.string.key_sp_duration), mnDuration);
			editor.putInt(getString(R.string.key_sp_repeat), mnRepeat);
			editor.putInt(getString(R.string.key_sp_volume), mnVolume);
			// commit writes synchronously, so every value is stored before setAlarm is called.
			editor.commit();

			// Reschedule when the alarm was or is now enabled
			if (bEnable || mbEnable) {
			    LogI("onClick()");
				SchedulePlayReceiver.setAlarm(this, true, false);
			}

			finish();
		}
		else if (v == mBtnCancel) {
			finish();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/**
	 * Builds the repeat summary from mnRepeat: the once text for 0, the every-day text for all
	 * seven bits, otherwise the set weekday names in Monday-to-Sunday order. Does nothing before
	 * onCreate has looked up the repeat screen.
	 */
	private void updatePrefScreenRepeat() {
		if (mPrefScreenRepeat != null) {
			LogI("updatePrefScreenRepeat()-mnRepeat="+mnRepeat);
			if (mnRepeat == 0) {
                mPrefScreenRepeat.setSummary(R.string.once);
            }
			else if (mnRepeat == 0x7f) {
                mPrefScreenRepeat.setSummary(R.string.every_day);
            }
			else {
				String[] sWeekDays = { getString(R.string.mon), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat), getString(R.string.sun) };
				String sRepeat = null;
				// Example: mnRepeat 21 (bits 0, 2 and 4) yields the mon, wed and fri strings
				// joined by single spaces. sRepeat stays null until the first set bit, so no
				// leading space appears.
				for (int i = 0; i < sWeekDays.length; i++) {
					if ((mnRepeat & (1 << i)) != 0) {
						if (sRepeat != null) {
                            sRepeat += " ";
                        }
						else {
                            sRepeat = "";
                        }
						sRepeat += sWeekDays[i];
					}
				}
				LogI("updatePrefScreenRepeat()-sRepeat="+sRepeat);
				mPrefScreenRepeat.setSummary(sRepeat);
			}
			// Toggle a preference back and forth so the screen redraws the new summary
			boolean bChecked = mCBPrefShowOnStatusBar.isChecked();
			mCBPrefShowOnStatusBar.setChecked(!bChecked);
			mCBPrefShowOnStatusBar.setChecked(bChecked);
		}
	}

	/**
	 * Id of the indeterminate, cancelable wait dialog shown while the favorites list is being
	 * built.
	 */
	private final int DIALOG_PROGRESS = 0;
    
	private ProgressDialog mProgressDialog = null;
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
        case DIALOG_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            dialog = mProgressDialog;
	    }
	    return dialog;
	}
	
    /**
     * Drives the incremental list build: what 20 runs updateFavoriteStationList for one more row,
     * and what 30 finishes the update. Messages that arrive once the activity is finishing are
     * dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            if (msg == null) {
                return;
            }
            switch (msg.what) {
            case 20:
                updateFavoriteStationList();
                break;
            case 30:
                onFinishListUpdate(30);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    private AlertDialog mPresetsListAlertDialog = null;
	
    /**
     * Database helper, plus the handle and cursor held open across Handler messages while the
     * favorites list is built. closeDatabase releases both and nulls them, and a null handle is
     * how updateFavoriteStationList knows to start a new build.
     */
    private Lan mLan = null;
    private DB mDB = null;
    private SQLiteDatabase mDatabase = null;
    private Cursor mCursor = null;
    /**
     * The return value is always true; callers check mDatabase to see whether the open worked.
     */
    private boolean openDatabase() {
        mDatabase = mDB.openDatabase();
        return true;
    }
    
    private void closeDatabase() {
        mDB.closeCursor(mCursor);
        mCursor = null;
        mDB.closeDatabase();
        mDatabase = null;
    }
    
    /**
     * Ends a list build: releases the database, hides the wait dialog, moves the list to its first
     * row and refreshes the adapter. Then it shows the presets dialog, or the no-station alert
     * when the list is empty. The presets dialog is created once around mListView and reused.
     */
    private void onFinishListUpdate(int listType) {
        closeDatabase();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissDialog(DIALOG_PROGRESS);
        }
        
        if (mListView != null && !isFinishing()) {
            mListView.setFocusable(true);
            if (mListView.getCount() > 0) {
                mListView.setSelection(0);
            }
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }
        
        if (mPresetsListAlertDialog == null) {
            mPresetsListAlertDialog =  new AlertDialog.Builder(this)
            			.setTitle(R.string.select_from_presets)
            			.setView(mListView)
            			.create();
        }

        // mListView is created by preShowWidgetPresetsDialog before any build message is posted.
        if (mListView.getCount() == 0) {
            showNoStationAlertDialog();
        }
        else {
            mPresetsListAlertDialog.show();
        }
    }
    
    /**
     * Row count of the favorites cursor for the current build; 0 ends the build at once.
     */
    private int mCount = 0;
    /**
     * Rows behind the list adapter; each row is a map keyed by the key_menuitem_* strings.
     */
    private ArrayList<Map<String, Object>> mArrayList = null;
    private ListAdapter mAdapter = null;
    /**
     * Creates the list, adapter and binding on first use and empties the list on later builds;
     * bUpdate asks the adapter to redraw the list once it is empty.
     */
    private void initListView(boolean bUpdate) {
        if (mArrayList == null) {
            mArrayList  = new ArrayList<Map<String, Object>>();
            mAdapter = new ListAdapter(this, mArrayList);
            mListView.setAdapter(mAdapter);
        }
        else {
            mArrayList.clear();
        }
        
        if (mAdapter != null && bUpdate) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the position before the first row that has no widget number or whose widget number
     * exceeds nWidgetNo, or the list size when there is none. This keeps numbered rows in
     * ascending order at the front. Integer.hashCode is the int value itself. Example: widget
     * numbers 1 and 3, then an unnumbered favorite, with nWidgetNo 2 give index 1.
     */
    private int findWidgetInsertIndex(int nWidgetNo) {
        int nIndex = 0;
        int nArrayListSize = 0;
        if (mArrayList != null) {
            nArrayListSize = mArrayList.size();
            if (nArrayListSize != 0) {
                for (nIndex = 0; nIndex < nArrayListSize; nIndex++) {
                    Map<String, Object> item = mArrayList.get(nIndex);
                    if (item == null) {
                        break;
                    }
                    Object obj = item.get(getString(R.string.key_menuitem_widget_no));
                    if (obj == null) {
                        break;
                    }
                    if (obj.hashCode() > nWidgetNo) {
                        break;
                    }
                }
            }
        }
        return nIndex;
    }
    
    // Adds one favorite row per call and posts itself again until the cursor is exhausted
    private void updateFavoriteStationList() {
        int nRadID = 0;
        int nSubID = 0;
        String sName = null;
        String sLocAndGenre = null;
        String sLan_code = null;
        int nCount = 0;
        int nArrayListSize = 0;
        String SqlStr = null;
        
        // A null handle means a new build: show the wait dialog, clear the list and add the widget
        // preset entries that have negative ids before opening the database. Later messages find
        // the handle open and skip this block.
        if (mDatabase == null) {
            if (mProgressDialog == null || !mProgressDialog.isShowing() ) {
                showDialog(DIALOG_PROGRESS);
            }
            
            initListView(true);
            
            // While the lock flag is set elsewhere, the build is retried by posting message 20
            // again without touching the database; the list is cleared on each retry.
            if (PlayerDBOperate.mbDatabaseLocked) {
                mHandler.sendEmptyMessage(20);
                try {
                    Thread.sleep(0);
                } 
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            
            int[] nWidgetPresetsRadIds = PlayerWidgetData.getWidgetPresetsRadId(this);
            // Negative preset ids have their data in a tab-separated string. Only strings with
            // exactly four fields are used, taking the name from field 0 and the URL from field 3,
            // and the widget number is the preset index plus 1.
            for (int i = 0; i < nWidgetPresetsRadIds.length; i++) {
                if (nWidgetPresetsRadIds[i] < 0) {
                    String sPresetsEx = PlayerWidgetData.getPresetsEx(this, i);
                    if (sPresetsEx != null) {
                        String[] strs = sPresetsEx.split("\t");
                        if (strs != null && strs.length == 4) {
                            String sRadName = strs[0];
                            String sUrl = strs[3];
                            Map<String, Object> item = new HashMap<String, Object>();
                            item.put(getString(R.string.key_menuitem_title), sRadName);  
                            item.put(getString(R.string.key_menuitem_listtype), 15);
                            item.put(getString(R.string.key_menuitem_id), nWidgetPresetsRadIds[i]);  
                            item.put(getString(R.string.key_menuitem_subid), 0);  
                            item.put(getString(R.string.key_menuitem_url), sUrl);  
                            item.put(getString(R.string.key_menuitem_widget_no), i + 1);
                            mArrayList.add(item);
                        }
                    }
                }
            }
            
            openDatabase();
        }
        
        if (mDatabase != null) {
            // The favorites cursor is opened once per build. A disk I/O error also closes the
            // database, and any failure leaves mCount at 0 so the build ends below.
            if (mCursor == null) {
                SqlStr = "SELECT * FROM favorite ORDER BY time";
                try {
                    mCursor = mDatabase.rawQuery(SqlStr, null);
                }
                catch (SQLiteDiskIOException e) {
                    e.printStackTrace();
                    closeDatabase();
                }
                catch (SQLiteException e) {
                    e.printStackTrace();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                
                if (mCursor == null) {
                    mCount = 0;
                }
                else {
                    try {
                        mCount = mCursor.getCount();
                        mCursor.moveToFirst();
                    }
                    catch (SQLiteDiskIOException e) {
                        mCount = 0;
                        closeDatabase();
                    }
                    catch (SQLiteDatabaseCorruptException e) {
                        mCount = 0;
                        closeDatabase();
                    }
                }
            }
        }

        if (mCursor == null || mCount == 0) {
            onFinishListUpdate(30);
            return;
        }

        // Each message handles the row under the cursor and advances by one. Once the position has
        // moved past the last row (position equals count), the build finishes.
        if (mCursor.getPosition() != mCount) {
            nRadID = mCursor.getInt(mCursor.getColumnIndex("rad_id"));
            // A row with rad_id 0 is skipped but still advances the cursor.
            if (nRadID != 0) {
                boolean bAvailable = false;
                nSubID = 0;
                sName = null;
                nSubID = mCursor.getInt(mCursor.getColumnIndex("sub_id"));
                int nSamplerate = 0;
                sLocAndGenre = "";
                Cursor cur = null;
                // Looks up the station in the radio table. The name column is chosen from the
                // station's language code through Lan, and the sample-rate entry comes from
                // bit_rate. A favorite with no radio row is left out of the list.
                SqlStr = "SELECT * FROM radio WHERE rad_id = " + nRadID;
                try {
                    cur = mDatabase.rawQuery(SqlStr, null);
                }
                catch(SQLiteDiskIOException e) {
                    e.printStackTrace();
                }
                catch (SQLiteException e) {
                    e.printStackTrace();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cur != null) {
                    try {
                        nCount = cur.getCount();
                        if (nCount > 0) {
                            cur.moveToFirst();
                        }
                    }
                    catch (SQLiteDiskIOException e) {
                        nCount = 0;
                    }
                    catch (SQLiteDatabaseCorruptException e) {
                        nCount = 0;
                    }
                    if (nCount > 0) {
                        sLan_code = cur.getString(cur.getColumnIndex("lan_code"));
                        String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
                        sName = cur.getString(cur.getColumnIndex(sRadioColumnName));
                        nSamplerate = cur.getInt(cur.getColumnIndex("bit_rate"));
                        bAvailable = true;
                    }
                    cur.close();
    
                    if (bAvailable) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put(getString(R.string.key_menuitem_title), sName);  
                        item.put(getString(R.string.key_menuitem_listtype), 15);
                        item.put(getString(R.string.key_menuitem_id), nRadID);  
                        item.put(getString(R.string.key_menuitem_subid) , nSubID);  
                        item.put(getString(R.string.key_menuitem_locandgenre), sLocAndGenre);  
                        item.put(getString(R.string.key_menuitem_samplerate), nSamplerate);
                        // Favorites that are also widget presets get a widget number and are
                        // placed among the numbered rows in order; others are appended. Example:
                        // with rows numbered 1 and 4 at the front, a favorite at preset index 2
                        // gets number 3 and goes to index 1.
                        int nIndex = PlayerWidgetData.findInWidgetPresets(this, nRadID);
                        nArrayListSize = mArrayList.size();
                        int nInsertIndex = nArrayListSize;
                        if (nIndex >= 0) {
                            item.put(getString(R.string.key_menuitem_widget_no), nIndex + 1);  
                            nInsertIndex = findWidgetInsertIndex(nIndex + 1);
                        }
                        if (nInsertIndex >= nArrayListSize) {
                            mArrayList.add(item);
                        }
                        else {
                            mArrayList.add(nInsertIndex, item);
                        }
                    }
                }
            }

            // A disk error while advancing ends the build with the rows collected so far;
            // otherwise message 20 is posted for the next row.
            try {
                mCursor.moveToNext();
            }
            catch (SQLiteDiskIOException e) {
                onFinishListUpdate(30);
                return;
            }
            mHandler.sendEmptyMessage(20);
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            onFinishListUpdate(30);
        }        
    }
    
    /**
     * List shown inside the presets dialog; created once by preShowWidgetPresetsDialog and reused.
     */
    private ListView mListView = null;
    
    /**
     * Starts a list build by posting message 20; nothing happens for a null list.
     */
    private void updatePresetsListView(ListView lv) {
        if (lv != null) {
            mHandler.sendEmptyMessage(20);
        }
    }
    
	/**
	 * Creates the list view and its click handling only while no presets dialog exists, then
	 * starts a fresh list build, which ends by showing the dialog.
	 */
	public void preShowWidgetPresetsDialog() {
	    if (mPresetsListAlertDialog == null) {
            mListView = new ListView(this);
            if (mListView != null) {
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Only taps whose row view is a RelativeLayout are handled.
                        if (view instanceof RelativeLayout)
                        {
                            // The id is read through Integer.hashCode, which equals the stored
                            // int.
                            mnRadId = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
                            msRadName = (String)mArrayList.get(position).get(getString(R.string.key_menuitem_title));
                            msURL = (String)mArrayList.get(position).get(getString(R.string.key_menuitem_url));
                            // Picking a station with a nonzero id enables and ticks the enable
                            // box; an id of 0 disables it instead.
                            mCBPrefEnable.setEnabled(mnRadId != 0 ? true : false);
                            if (mCBPrefEnable.isEnabled()) {
                                mCBPrefEnable.setChecked(true);
                            }
                            // Positive ids are radio-table stations and are re-read from the
                            // database, replacing the row's name and URL with the
                            // language-specific name and url_play. Negative preset ids keep the
                            // row's values, and nothing is re-read while the lock flag is set.
                            if (mnRadId > 0 && !PlayerDBOperate.mbDatabaseLocked) {
                                openDatabase();
                            }
                            if (mDatabase != null) {
                                // The lock flag is raised for the lookup and lowered again once
                                // the database is closed below.
                                PlayerDBOperate.mbDatabaseLocked = true;
                                String sTableName = "radio";
                                String SqlStr = "SELECT * FROM " + sTableName + " WHERE rad_id = " + mnRadId;
                                try {
                                    mCursor = mDatabase.rawQuery(SqlStr, null);
                                }
                                catch (SQLiteException e) {
                                    e.printStackTrace();
                                    closeDatabase();
                                }
                                catch (SQLException e) {
                                    e.printStackTrace();
                                    closeDatabase();
                                }
                                if (mCursor == null) {
                                    closeDatabase();
                                }
                                int nCount = 0;
                                if (mCursor != null) {
                                    try {
                                        nCount = mCursor.getCount();
                                    }
                                    catch (SQLiteDiskIOException e) {
                                    }
                                    catch (SQLiteDatabaseCorruptException e) {
                                    }
                                }
                                if (nCount > 0) {
                                    mCursor.moveToFirst();
                                    String sLan_code = mCursor.getString(mCursor.getColumnIndex("lan_code"));
                                    String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
                                    mnRadId = mCursor.getInt(mCursor.getColumnIndex("rad_id"));
                                    msRadName = mCursor.getString(mCursor.getColumnIndex(sRadioColumnName));
                                    msURL = mCursor.getString(mCursor.getColumnIndex("url_play"));
                                }
                                closeDatabase();
                                PlayerDBOperate.mbDatabaseLocked = false;
                            }
                            // The summary shows the chosen name and the dialog closes; nothing is
                            // stored until Save.
                            mPrefChooseStation.setSummary(msRadName);
                            if (mPresetsListAlertDialog != null && mPresetsListAlertDialog.isShowing()) {
                                mPresetsListAlertDialog.dismiss();
                            }
                        }
                    }
                });
            }
	    }
	    updatePresetsListView(mListView);
	}

	/**
	 * One dialog serves both the start time (0) and the duration (1). It is built once, then its
	 * picker mode, value and title are reset on every call before it is shown.
	 */
	private void showTimeSetDialog(int nTimePickerNum) {
		mnTimePickerNum = nTimePickerNum;
		if (mTimeSetDialog == null) {
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getSystemService(inflater);
			LinearLayout ll = (LinearLayout) vi.inflate(R.layout.time_picker, null);

			if (ll != null) {
                mTimePicker = ll.findViewById(R.id.timePicker);
            }
			mTimePicker.setOnTimeChangedListener(this);
			
			mTimeSetDialog = new AlertDialog.Builder(this).setIcon(R.drawable.img_schedule_play_on).setTitle(R.string.start_time).setView(ll).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mTimePicker.clearFocus();
							int nHour = mTimePicker.getCurrentHour();
							int nMin =  mTimePicker.getCurrentMinute();
							String sTime = "\u221e";
							// Start time: store the next occurrence from getNewStartTime in
							// minutes and show its hour and minute. Duration: hours times 60 plus
							// minutes, so 1:30 gives 90, and 0 shows the infinity sign.
							if (mnTimePickerNum == 0) {
                                LogI("showTimeSetDialog()");
								mnStartTime = (int) (SchedulePlayReceiver.getNewStartTime(nHour, nMin, mnRepeat, false) / 1000 / 60);
								updateSchedulePlayTime(nHour, nMin);
							}
							else {
								sTime = String.format("%02d:%02d", nHour, nMin);
								mnDuration = nHour * 60 + nMin;
								if (mnDuration == 0) {
                                    sTime = "\u221e";
                                }
								mPrefDuration.setSummary(sTime);
							}
							if (mCBPrefEnable.isEnabled()) {
                                mCBPrefEnable.setChecked(true);
                            }
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}

		if (mnTimePickerNum == 0) {
            // The start time follows the system 12/24-hour setting and uses 24-hour when that
            // setting is unset. The duration always uses the 24-hour view so hours read as a plain
            // count.
            String sTimeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
            boolean bIs24Hour = true;
            if (sTimeFormat != null) {
                bIs24Hour = sTimeFormat.equals("24");
            }
            mTimePicker.setIs24HourView(bIs24Hour);
		}
		else {
            mTimePicker.setIs24HourView(true);
		}

		// A start time of zero or below shows the current clock time, otherwise the stored hour
		// and minute. A duration shows its whole hours and remaining minutes, so 90 gives 1 and
		// 30.
		if (mnTimePickerNum == 0 && mnStartTime <= 0) {
			Calendar cld = Calendar.getInstance();
			int nHour = cld.get(Calendar.HOUR_OF_DAY);
			int nMin = cld.get(Calendar.MINUTE);
			mTimePicker.setCurrentHour(nHour);
			mTimePicker.setCurrentMinute(nMin);
		}
		else if (mnTimePickerNum == 0) {
			mTimePicker.setCurrentHour(mnStartTime / 60 % 24);
			mTimePicker.setCurrentMinute(mnStartTime % 60);
		}
		else {
			mTimePicker.setCurrentHour(mnDuration / 60);
			mTimePicker.setCurrentMinute(mnDuration % 60);
		}

		int nTitleId = mnTimePickerNum == 0 ? R.string.start_time : R.string.duration;
		mTimeSetDialog.setTitle(nTitleId);
		mTimeSetDialog.show();
	}

	/**
	 * Sets the start-time summary from the formatted hour and minute; skipped before onCreate has
	 * found the preference.
	 */
	private void updateSchedulePlayTime(int nHour, int nMin) {
		if (mPrefStartTime != null ) {
			String str = Static.getDisplayTime(this, nHour, nMin);
			mPrefStartTime.setSummary(str);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Duration picker: keep hours within 0..11, wrapping 12 back to 0
		if (mTimeSetDialog != null && mnTimePickerNum == 1) {
            // Example: spinning up from 11 reaches 12, which becomes 0, and spinning down from 0
            // reaches 23, which becomes 11. A duration is therefore at most 11:59, or 719 minutes.
            // The start-time picker is left alone.
            if (hourOfDay > 11) {
                if (hourOfDay == 12) {
                    hourOfDay = 0;
                }
                else {
                    hourOfDay = 11;
                }
                view.setCurrentHour(hourOfDay);
            }
		}
	}

	/**
	 * The volume dialog is built once with a 0..100 seek bar. Each call resets the label and bar
	 * to the saved mnVolume, so a cancelled drag is discarded.
	 */
	private void showVolumeSetDialog() {
		if (mVolumeSetDialog == null) {
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getSystemService(inflater);
			LinearLayout ll = (LinearLayout) vi.inflate(R.layout.alarm_volume_setting, null);

			if (ll != null) {
				mTVVolume = ll.findViewById(R.id.TVVolume);
				mSeekBarVolume = ll.findViewById(R.id.SBVolume);
			}

			mSeekBarVolume.setMax(100);
			mSeekBarVolume.setOnSeekBarChangeListener(this);

			mVolumeSetDialog = new AlertDialog.Builder(this).setIcon(R.drawable.img_schedule_play_on).setTitle(R.string.alarm_volume).setView(ll).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only the confirm button copies the bar position into mnVolume and
							// the summary.
							mnVolume = mSeekBarVolume.getProgress();
							mPrefVolume.setSummary(String.format("%d%%", mnVolume));
							if (mCBPrefEnable.isEnabled()) {
                                mCBPrefEnable.setChecked(true);
                            }
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}

		mTVVolume.setText(String.format("%d%%", mnVolume));
		mSeekBarVolume.setProgress(mnVolume);
		mVolumeSetDialog.show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mTVVolume.setText(String.format("%d%%", progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

    /**
     * Shown when a list build finds no presets or favorites. It is built once, and its confirm
     * button only closes it.
     */
    private void showNoStationAlertDialog() {
        
        if (mNoStationAlertDlg == null) {
            mNoStationAlertDlg = new AlertDialog.Builder(this)
                            .setTitle(R.string.select_from_presets)
                            .setMessage(R.string.sp_no_presets_station_msg)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
        }
        
        mNoStationAlertDlg.show();
    }
	private void LogI(String s) {
	}
}
