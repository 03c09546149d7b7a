/*
 * Shows a settings row for scheduled playback: an on/off button, the start time, the station name
 * and the repeat days, all kept in the SharedPreferences file named after the package. onBindView
 * finds the views and calls checkSchedulePlayChanged, which reloads every value from those
 * preferences. Toggling the button or saving the time dialog commits new values and then calls
 * SchedulePlayReceiver.setAlarm. Tapping the row opens PlayerSchedulePlayPrefActivity. The on
 * state can only be switched while a non-zero station id is stored under key_sp_id.
 */
package dalrodor.player.schedulePlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import dalrodor.player.PlayerPreference;
import dalrodor.player.R;

public class PlayerSchedulePlayPref extends Preference implements View.OnClickListener {
	private Context mContext = null;// 上下文
			
	private ImageButton mImgSchedulePlayOn = null;// 定时播放开关按钮
	private TextView mTVSchedulePlayTime = null;// 定时播放时间
	private LinearLayout mLLSchedulePlay = null;// 定时播放设置布局
	
	private TextView mTVSchedulePlayRadName = null;// 定时播放电台文本
	private TextView mTVSchedulePlayRepeat = null;// 定时播放重复文本
	
	/**
	 * Mirrors the key_sp_on preference and decides which on/off image the button shows.
	 */
	private boolean mbSchedulePlayOn = false;	
	private String msRadName = null;
	/**
	 * Repeat-day bitmask: bit i selects the i-th day from Monday through Sunday. 0 means once and
	 * 0x7F means every day.
	 */
	private int mnRepeat = 0;
	/**
	 * Stored start time; the code reads it back as minutes (hour = value/60%24, minute =
	 * value%60), and a value of 0 or less counts as unset.
	 */
	private int mnStartTime = 0;
	
	private TimePicker mTimePicker = null;// 时间选择器
	
	private AlertDialog mTimeSetDialog = null;// 定时界面对话框
	
	public PlayerSchedulePlayPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		setWidgetLayoutResource(R.layout.pref_item_schedule_play);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mImgSchedulePlayOn = (ImageButton) view
				.findViewById(R.id.ImgSchedulePlayOn);
		mImgSchedulePlayOn.setOnClickListener(this);
		mTVSchedulePlayTime = (TextView) view
				.findViewById(R.id.TVSchedulePlayTime);
		mTVSchedulePlayTime.setOnClickListener(this);
		mLLSchedulePlay = view.findViewById(R.id.LLSchedulePlay);
		mLLSchedulePlay.setOnClickListener(this);
		
		mTVSchedulePlayRadName = view.findViewById(R.id.TVSchedulePlayRadName);
		mTVSchedulePlayRepeat = view.findViewById(R.id.TVSchedulePlayRepeat);
		
		// Must run after the lookups above, because the refresh does nothing while
		// mImgSchedulePlayOn is still null.
		checkSchedulePlayChanged();
	}

	@Override
	protected void onClick() {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an integer, or 0 if none is given.
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With nothing to restore, the default integer is written as the stored value.
		if (!restoreValue) {
			int value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	/** Saved State */
	@Override
	protected Parcelable onSaveInstanceState() {
		// A persistent preference returns only the base state. Otherwise the state is wrapped in
		// SavedState so onRestoreInstanceState can recognise it by class.
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State of any other class was not produced by onSaveInstanceState here, so it goes
		// straight to the base class.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Asks the framework to rebind the row so the views show the restored state.
		notifyChanged();
	}

	/**
	 * 事件监听分离
	 * */
	@Override
	public void onClick(View v) {
		// The toggle does nothing until a station id is stored. The flag is committed
		// synchronously before setAlarm runs, so the new value is already written when it is
		// called.
		if (v == mImgSchedulePlayOn) {// 定时播放开关按钮
			Context ctx = getContext();
			SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			if (packagePrefs.getInt(ctx.getString(R.string.key_sp_id), 0) != 0) {
				mbSchedulePlayOn = !mbSchedulePlayOn;
				if (mbSchedulePlayOn) {
					v.setBackgroundResource(R.drawable.img_schedule_play_on);
				} else {
					v.setBackgroundResource(R.drawable.img_schedule_play_off);
				}
				SharedPreferences.Editor edit = packagePrefs.edit();

				edit.putBoolean(ctx.getString(R.string.key_sp_on), mbSchedulePlayOn);
				edit.commit();
				
				LogI("onClick()-mImgSchedulePlayOn");
				SchedulePlayReceiver.setAlarm(ctx, true, false);
			}
		} else if (v == mTVSchedulePlayTime){
			LogI("onClick()-mTVSchedulePlayTime");
			showTimeSetDialog();
		} else if (v == mLLSchedulePlay){
			LogI("onClick()-mLLSchedulePlay");
			// The cast needs the hosting context to be a PlayerPreference; any other context
			// throws ClassCastException here.
			Intent intent = new Intent((PlayerPreference)getContext(),PlayerSchedulePlayPrefActivity.class);
			getContext().startActivity(intent);
		}
	}

	/**
	 * 定时播放时间设置对话框
	 */
	private void showTimeSetDialog() {
		// The dialog and mTimePicker are created on the first call and reused afterwards; only the
		// picker's mode and time are reset on each show.
		if (mTimeSetDialog == null) {
			LinearLayout ll = (LinearLayout) ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.time_picker, null);
			if (ll != null) {
				mTimePicker = ll.findViewById(R.id.timePicker);
			}
			mTimeSetDialog = new AlertDialog.Builder(getContext())
					.setIcon(R.drawable.img_schedule_play_on)
					.setTitle(R.string.start_time)
					.setView(ll)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 点击保存按钮，将时间结果显示在界面及sp文件中中
									mTimePicker.clearFocus();
									if (mTVSchedulePlayTime != null) {
										int nHour = mTimePicker
												.getCurrentHour();
										int nMin = mTimePicker
												.getCurrentMinute();
										LogI("showTimeSetDialog()-1");
										// Uses the repeat mask loaded by the last
										// checkSchedulePlayChanged. The result is divided by 1000
										// and then by 60, and stored as the value that is later
										// shown as hours and minutes.
										mnStartTime = (int) (SchedulePlayReceiver.getNewStartTime(
												nHour, nMin,
												mnRepeat, false) / 1000L / 60);
										// 更新界面定时播放时间
										updateSchedulePlayTime(nHour,
												nMin);

										// 保存到sp文件中
										Context ctx = getContext();
										SharedPreferences packagePrefs = ctx
												.getSharedPreferences(ctx
														.getPackageName(),
														Context.MODE_PRIVATE);
										SharedPreferences.Editor edit = packagePrefs
												.edit();
										
										// Saving a time switches scheduled play on, but only when
										// a station is already set. Otherwise only the time is
										// stored.
										if(packagePrefs.getInt(ctx.getString(R.string.key_sp_id), 0) != 0) {
											edit.putBoolean(
													ctx.getString(R.string.key_sp_on)
													, true);
											mbSchedulePlayOn = true; 
											if(mImgSchedulePlayOn != null)
												mImgSchedulePlayOn.setBackgroundResource(
														R.drawable.img_schedule_play_on);
										}										

										edit.putInt(ctx
												.getString(R.string.key_sp_starttime),
												mnStartTime);

										edit.commit();

										// Reads back the committed flag, so the alarm is set only
										// when scheduled play is on, whether it was just switched
										// on or was on already.
										if (packagePrefs
												.getBoolean(ctx
														.getString(R.string.key_sp_on),
														false)) {
											LogI("showTimeSetDialog()-1");
											SchedulePlayReceiver.setAlarm(ctx,
													true, false);
										}
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		// 初始化时间选择器显示
		boolean bIs24Hour = true;
		String sTimeFormat = android.provider.Settings.System.getString(
				mContext.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		if (sTimeFormat != null) {
			bIs24Hour = sTimeFormat.equals("24");
		}
		// The picker follows the system 12/24-hour setting, and this is applied again on every
		// show.
		mTimePicker.setIs24HourView(bIs24Hour);

		// 初始化时间
		if (mnStartTime <= 0) {
			// 获取系统时间
			Calendar cld = Calendar.getInstance();
			int nHour = cld.get(Calendar.HOUR_OF_DAY);
			int nMin = cld.get(Calendar.MINUTE);
			mTimePicker.setCurrentHour(nHour);
			mTimePicker.setCurrentMinute(nMin);
		} else {
			// 显示sp文件中保存的时间
			mTimePicker.setCurrentHour(mnStartTime / 60 % 24);
			mTimePicker.setCurrentMinute(mnStartTime % 60);
		}
		mTimeSetDialog.show();
	}

	/**
	 * 更新定时播放时间显示
	 * */
	private void updateSchedulePlayTime(int nHour, int nMin) {

		// Uses the same 12-hour rules as Static.getDisplayTime, but puts AM/PM on a second line,
		// e.g. hour 0 shows 12:00 over AM and 13:05 shows 01:05 over PM.
		if (mTVSchedulePlayTime != null) {
			boolean bIs24Hour = true;
			String sTimeFormat = android.provider.Settings.System
					.getString(mContext.getContentResolver(),
							android.provider.Settings.System.TIME_12_24);
			if (sTimeFormat != null) {
				bIs24Hour = sTimeFormat.equals("24");
			}
			if (bIs24Hour) {
				mTVSchedulePlayTime
						.setText(String.format("%02d:%02d", nHour, nMin));
			} else {
				boolean bAM = true;
				if (nHour < 0 || nHour >= 12) {
					bAM = false;
					nHour = nHour % 12;
				}
				String sTime = String.format("%02d:%02d", nHour == 0 ? 12
						: nHour, nMin);
				if (bAM) {
					sTime += "\nAM";
				} else {
					sTime += "\nPM";
				}
				mTVSchedulePlayTime.setText(sTime);
			}
		}
	}
	
	/**
	 * Refreshes only the button image from key_sp_on. It does nothing before the views are bound.
	 */
	public void checkSPStatusChanged(){
		if (mImgSchedulePlayOn != null){
			Context ctx = getContext();

			if (ctx != null) {
				SharedPreferences packagePrefs = ctx.getSharedPreferences(
						ctx.getPackageName(), Context.MODE_PRIVATE);					
				
				mbSchedulePlayOn = packagePrefs.getBoolean(
						ctx.getString(R.string.key_sp_on), false);
				
				if (mbSchedulePlayOn) {
					mImgSchedulePlayOn
							.setBackgroundResource(R.drawable.img_schedule_play_on);
				} else {
					mImgSchedulePlayOn
							.setBackgroundResource(R.drawable.img_schedule_play_off);
				}
			}
		}		
	}
	
	/**
	 * Reloads every displayed value from preferences. It runs on each bind and can also be called
	 * after the settings activity changes them.
	 */
	public void checkSchedulePlayChanged(){
		checkSPStatusChanged();
		if (mImgSchedulePlayOn != null){
			Context ctx = getContext();

			if (ctx != null) {
				SharedPreferences packagePrefs = ctx.getSharedPreferences(
						ctx.getPackageName(), Context.MODE_PRIVATE);
				
				// 在定时播放有设置过电台时才让定时播放按钮可操作
				int nRadId = packagePrefs.getInt(
						ctx.getString(R.string.key_sp_id), 0);

				// The button stays disabled until a station id is stored, which matches the id
				// check in onClick.
				mImgSchedulePlayOn.setEnabled(nRadId != 0);
				
				// Falls back to the not_set string when no station name is stored.
				msRadName = packagePrefs.getString(ctx.getString(R.string.key_sp_station), ctx.getString(R.string.not_set));
				mTVSchedulePlayRadName.setText(msRadName);
				
				mnRepeat = packagePrefs.getInt(ctx.getString(R.string.key_sp_repeat), 0);
				if(mnRepeat == 0) {
					mTVSchedulePlayRepeat.setText(R.string.once);
				} else if(mnRepeat == 0x7F) {
					mTVSchedulePlayRepeat.setText(R.string.every_day);
				} else {
					String[] sWeekDays = {ctx.getString(R.string.mon), ctx.getString(R.string.tue), ctx.getString(R.string.wed)
							, ctx.getString(R.string.thu), ctx.getString(R.string.fri), ctx.getString(R.string.sat), ctx.getString(R.string.sun)};
					String sRepeat = null;
					for(int i=0; i<sWeekDays.length; i++) {
						// Each set bit appends that day's name with a single space between names,
						// e.g. mnRepeat = 5 (bits 0 and 2) shows the mon and wed strings.
						if((mnRepeat & (1 << i)) != 0) {
							if(sRepeat != null) {
								sRepeat += " ";
							} else {
								sRepeat = "";
							}
							sRepeat += sWeekDays[i];
						}
					}
					mTVSchedulePlayRepeat.setText(sRepeat);
				}
				
				// A missing start time becomes -1. That value and 0 both display as 00:00, because
				// only positive values are decoded.
				mnStartTime = packagePrefs.getInt(ctx.getString(R.string.key_sp_starttime), -1);
				int nHour = 0;
				int nMin = 0;
				if(mnStartTime>0) {
					nHour = mnStartTime/60%24;
					nMin = mnStartTime%60;					
				}
				updateSchedulePlayTime(nHour, nMin);
			}
		}
	}
	
	private void LogI(String str) {
	}

	/**
	 * 状态类
	 * */
	private static class SavedState extends BaseSavedState {
		/**
		 * Written after the base state and read back in the same order, which the parcel format
		 * requires.
		 */
		int clickCounter;

		public SavedState(Parcel source) {
			super(source);
			clickCounter = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(clickCounter);
		}

		/**
		 * Required by Parcelable so the framework can rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}
}
