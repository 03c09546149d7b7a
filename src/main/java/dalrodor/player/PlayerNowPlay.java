/*
 * Shows the station that is playing now, as a child screen of the Player tab host: its name, logo,
 * play status, volume slider, sleep timer button and favourite toggle. Play info arrives as
 * broadcasts on the nowplay action. CommandReceiver stores what changed in dirty flags
 * (mbSwitchStation, mbChangePlaystatus, mbNeedUpdateFavorite) and calls updatePlayInfo.
 * updatePlayInfo redraws the status, looks the station up in the radio database and posts a logo
 * load. User actions go back to the service as broadcasts sent through the parent Player. Work
 * from timers, the ad listener and the background logo task is posted to mHandler so it reaches
 * the views on the main thread.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dalrodor.player.common.Lan;

public class PlayerNowPlay extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Message codes for mHandler; the receiver, the volume timer, the ad listener and the logo
	 * task post these instead of touching views directly.
	 */
	private final int MSG_UPDATE_PLAY_INFO = 0;
	private final int MSG_UPDATE_VOL_SEEKBAR = 1;
	private final int MSG_UPDATE_FAVORITE = 2;
	private final int MSG_LOAD_STATION_LOGO = 3;
	private final int MSG_UPDATE_STATION_LOGO = 4;
	private final int MSG_ADD_AD = 5;
	private final int MSG_RECEIVE_AD = 6;
	private Player mParentActivity = null;
	/**
	 * Becomes true after the first successful createView, so every later rebuild copies the
	 * current widget state into the new layout.
	 */
	private boolean mbRereated = false;
	private Lan mLan = null;
	private LinearLayout mLLAds = null;
	private AdView mAdView = null;
	private AdRequest mAdRequest = null;
	private TextView mTVRadioName = null;
	private ImageButton mImgBtnBackToList = null;
	private ImageButton mImgBtnSleepTimer = null;
	private ImageButton mImgBtnWebsite = null;
	private ImageButton mImgBtnAddToFavorite = null;
	private ImageView mImageStationLogo = null;
	private TextView mTVPlayStatus = null;
	private Button mBtnPlayOrStop = null;
	private SeekBar mSeekBarVolume = null;
	/**
	 * True for beta builds or when the "serial_verified" preference is set; it gates the sleep
	 * timer and decides whether ads are added.
	 */
	private boolean mbFullVersion = false;
	private String msRadioName = null;
	/**
	 * mnRadioId > 0 means a station with a database row and a logo file; ids <= 0 are compared by
	 * name instead and get the default logo.
	 */
	private int mnRadioId = 0;
	private int mnSubId = 0;
	private final String msLogoURLPrefix = "http://b1.radio-logos.example/logo/radio/";
	private boolean mbInFavorite = false;
	private String msWebURL = null;
	/**
	 * Status codes as handled here: 0 idle, 1 and 2 connecting, 3 buffering, 4 playing, 5 stopped,
	 * 6 failed; 0 and 6 are the only values treated as not playing by the play button and the
	 * sleep timer.
	 */
	private int mnPlaystatus = 0;
	/**
	 * Buffering percentage; it is shown only while the status is 3 or 4 and the value is below
	 * 100.
	 */
	private int mnPercent = 0;
	private boolean mbIsSysAlarm = false;
	private Timer mVolumeListenerTimer = null;
	private TimerTask mVolumeListenerTimerTask = null;
	/**
	 * Dirty flags set by the receiver and cleared by updatePlayInfo, so repeated broadcasts with
	 * nothing new do not redraw or query the database again.
	 */
	private boolean mbChangePlaystatus = false;
	private boolean mbSwitchStation = false;
	private boolean mbNeedUpdateFavorite = true;
	/**
	 * Orientation of the current layout; onResume and onConfigurationChanged rebuild only when the
	 * device orientation differs from it.
	 */
	private int mnNowPlayLayoutOrientation = 0;
	/**
	 * Sleep timer phase from the service; 46 means no timer, 43 to 45 select the green, yellow and
	 * red icons, and onClick treats any value other than 46 as a running timer.
	 */
	private int mnSleepTimerPhrase = 46;
	/**
	 * Set once the first ad arrives; from then on each rebuild hides the title bar instead of the
	 * ad strip.
	 */
	private boolean mbADReceived = false;
	/**
	 * openDatabase sets the shared PlayerDBOperate.mbDatabaseLocked flag and closeDatabase clears
	 * it, so these handles must always be released through closeDatabase.
	 */
	private SQLiteDatabase mDatabase = null;
	private Cursor mCuror = null;
	/**
	 * One intent and one bundle are reused for every outgoing broadcast; initBroadCastIntent
	 * strips the previous extras before each use.
	 */
	Intent mIntent = null;
	Bundle mBundle = null;
	private CommandReceiver mCmdReceiver = null;
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Delayed messages (ad, logo, volume polling) can still be delivered after the
			// activity starts finishing, when its views may no longer be valid.
			if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing()) //界面已销毁时不处理
				return;
			switch (msg.what)
			{
				case MSG_UPDATE_PLAY_INFO: //播放进度信息
					try
					{
						updatePlayInfo();					
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						mParentActivity.exitAP();
					}
					break;
				case MSG_UPDATE_VOL_SEEKBAR:
					// Only moves the slider when the value differs, because setProgress calls
					// onProgressChanged, which writes the volume back to the stream.
					int current = ((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
					int nProgress = mSeekBarVolume.getProgress();
					if (current != nProgress)
						mSeekBarVolume.setProgress(current);
					break;
				case MSG_UPDATE_FAVORITE:
					updateFavorite();
					break;
				case MSG_LOAD_STATION_LOGO:
					// obj carries the logo URL built in updatePlayInfo.
					if (msg.obj != null)
						loadStationLogo(msg.obj.toString());
					break;
				case MSG_UPDATE_STATION_LOGO:
					// A null mBmp means no downloaded logo: during the first 500 ms of a load,
					// after a failed download, or for stations with id <= 0. The default image is
					// shown in each case.
					if (mImageStationLogo != null)
						if (mBmp != null)
						{
							try
							{
								mImageStationLogo.setImageBitmap(mBmp);
							}
							catch (RuntimeException e)
							{
							}
						}
						else
						{
							mImageStationLogo.setImageResource(R.drawable.station_logo_default);
						}
					break;
				case MSG_ADD_AD:
					addAD();
					break;
				case MSG_RECEIVE_AD:
					// The first ad received replaces the title bar with the ad strip.
					mbADReceived = true;
					RelativeLayout RLNowplayTitle = findViewById(R.id.RLNowplayTitle);
					if (RLNowplayTitle != null)
						RLNowplayTitle.setVisibility(View.GONE);
					if (mLLAds != null)
						mLLAds.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	};
	
    private class CommandReceiver extends BroadcastReceiver
    {
		/**
		 * Only the nowplay action is handled. The intent kind is recognised by its extras, tested
		 * in this order: a playinfo bundle, a favourite update flag, a sleep timer phase, and a
		 * volume-changed flag.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			if (sAction == null)
				return;
			if (sAction.equalsIgnoreCase(msg_to_nowplay)) //RECEIVE_PLAYINFO
			{
				Bundle bd = intent.getBundleExtra("dalrodor.player.nowplay.playinfo");
				if (bd != null)
				{
					int nRadId = bd.getInt("rad_id", 0);
					int nSubId = bd.getInt("sub_id", 0);
					// A different id pair counts as a station switch. When both ids are <= 0, the
					// name is compared case-insensitively instead, so two streams with id 0 but
					// different names still trigger a redraw.
					if (mnRadioId != nRadId || mnSubId != nSubId)
					{
						mnRadioId = nRadId;
						mnSubId = nSubId;
						mbSwitchStation = true;
						msRadioName = bd.getString("rad_name");
					}
					else if (mnRadioId <= 0)
					{
						String sRadName = bd.getString("rad_name");
						if ((msRadioName != null && !msRadioName.equalsIgnoreCase(sRadName)) ||
							(msRadioName == null && sRadName != null))
						{
							mbSwitchStation = true;
							msRadioName = sRadName;
						}
					}
					int	nPlaystatus = bd.getInt("status");
					int nPercent = bd.getInt("percent");
					// A new status always marks the status as dirty. A repeated status 3 or 4 also
					// does, so the buffering percentage keeps updating, for example from 40% to
					// 55%.
					if (mnPlaystatus != nPlaystatus)
					{
						mbChangePlaystatus = true;
						mnPlaystatus = nPlaystatus;
						mnPercent = nPercent;
					}
					else if (nPlaystatus == 3 || nPlaystatus == 4) //判断缓冲百分比变化 
					{
						mbChangePlaystatus = true;
						mnPercent = nPercent;
					}		
					boolean bIsSysAlarm = bd.getBoolean("sp_sysalarm");
					if (mbIsSysAlarm != bIsSysAlarm)
						mbIsSysAlarm = bIsSysAlarm;
					try
					{
						// The redraw runs directly on the receiver's main thread; running out of
						// memory while drawing ends the whole app through the parent.
						updatePlayInfo();
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						mParentActivity.exitAP();
					}
				}
				else
				{
					if (intent.getBooleanExtra("dalrodor.player.playerlist.update_favorite", false))
					{
						// Only marks the favourite state as stale; the refresh happens on the next
						// updatePlayInfo or onResume.
						mbNeedUpdateFavorite = true;
					}
					else
					{
						// -1 is the default here and means the phase extra is absent.
						int nSleepTimerPhrase = intent.getIntExtra("dalrodor.player.sleeptimer_phrase", -1);
						if (nSleepTimerPhrase != -1)
						{
							mnSleepTimerPhrase = nSleepTimerPhrase;
							updateSleepTimerImage();
						}
						else
						{
							boolean bVolChanged = intent.getBooleanExtra("dalrodor.player.volume_changed", false);
							if (bVolChanged)
								mHandler.sendEmptyMessage(MSG_UPDATE_VOL_SEEKBAR);
						}
					}
				}
			}
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The screen works only when hosted by a Player activity; the parent is used for exiting,
        // favourites, widget presets and sending to the service.
        mParentActivity = (Player)getParent();
        mLan = new Lan();
        
        //注册广播
        mCmdReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(msg_to_nowplay);
        registerReceiver(mCmdReceiver, filter);
        
        // Request 9 asks the service to broadcast the current play info.
        sendRequest(9); //请求播放信息
        
        // On this first call mbRereated is false, so no state is copied. A failed layout inflate
        // exits the app; on success the screen registers with the parent as child 2.
        if (!createView(mbRereated))
        	mParentActivity.exitAP();
        else
        	mParentActivity.setChild(this, 2);
    }

    @Override 
    protected void onResume()
    {
    	super.onResume();
        TabHost tabHost = mParentActivity.findViewById(R.id.tabhost);
        // The tab bar stays hidden while this screen is in front.
        tabHost.getTabWidget().setVisibility(View.GONE);
        // createView runs only when the orientation changed, because of short-circuit evaluation.
        // The else branch resyncs the volume, which may have changed while the screen was away,
        // and applies any pending favourite refresh.
        if (getResources() != null &&
        	getResources().getConfiguration().orientation != mnNowPlayLayoutOrientation && //切换横竖屏
        	!createView(mbRereated))
        {
        	mParentActivity.exitAP();
        }
        else
        {
    		int current = ((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    		if (mSeekBarVolume.getProgress() != current)
    			mSeekBarVolume.setProgress(current);
        	if (mbNeedUpdateFavorite)
        		updateFavorite();
        }
    }
    
    @Override
	protected void onPause()
    {
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The timer is stopped first, so its thread cannot post volume messages after the activity
		// is gone.
		cancelVolumeListenerTimer();
		if (mAdView != null)
			mAdView.destroy();
		if (mBmp != null)
			mBmp = null;
		if (mCmdReceiver != null)
		{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is ignored.
			try
			{
				unregisterReceiver(mCmdReceiver);
				mCmdReceiver = null;
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
        if (getResources() != null &&
        	getResources().getConfiguration().orientation != mnNowPlayLayoutOrientation) //切换横竖屏
        {
        	if (!createView(mbRereated))
            	mParentActivity.exitAP();
        }
	}
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRes = false;
		// While a volume key is held, the slider is polled every 100 ms so it follows the system
		// volume; onKeyUp stops the polling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			setupVolumeListenerTimer();
        // The first Back press returns to the station list through the parent and consumes the
        // key; repeats and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isChild() == true)
        {
        	mParentActivity.returnFromNowPlaying();
            bRes = true;
        }
        else
        {
        	bRes = super.onKeyDown(keyCode, event);
        }
        return bRes;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// One last sync after polling stops catches the final volume step.
			cancelVolumeListenerTimer();
			mHandler.sendEmptyMessage(MSG_UPDATE_VOL_SEEKBAR);			
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	{
		// Writes the slider value to the music stream with flags 0. This runs for user drags and
		// for programmatic setProgress calls; the latter write back the same value.
		AudioManager mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		/* 设置0即可去掉音量对话框 */
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSeekBarVolume.getProgress(), 0);
	}
  
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	public void onClick(View v)
    {
        if (v == mImgBtnBackToList)
		{
        	mParentActivity.returnFromNowPlaying();
		}
        else if (v == mImgBtnSleepTimer)
        {
        	// The timer cannot be set while idle or after a failure, matching the disabled state
        	// set by updateSleepTimerImage.
        	if (mnPlaystatus == 0 || mnPlaystatus == 6)
        	{
        		return;
        	}
        	if (!mbFullVersion)
        	{
        		String sMessage = getString(R.string.sleep_timer) + "\n" + getString(R.string.only_available_on_full_versioin);
        		Toast.makeText(this, sMessage, Toast.LENGTH_SHORT).show();
        	}
        	else
        	{
        		// Any phase other than 46 counts as a running timer, so a second tap sends cancel
        		// command 42 instead of opening the dialog.
        		if (mnSleepTimerPhrase != 46) //timer已启动
        		{
        			sendCmd(42, 0, 0, null);
        			Toast.makeText(this, android.R.string.cancel, Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        			showDialog(SLEEP_TIMER_SET_DIALOG);
        		}
        	} 
        }
        else if (v == mImgBtnWebsite)
        {
        	if (msWebURL == null)
        	{
        		Toast.makeText(this, R.string.no_website, Toast.LENGTH_SHORT).show();
        	}
        	else
        	{
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msWebURL));
        		try
				{
        			startActivity(browserIntent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
        	}
        }
        else if (v == mImgBtnAddToFavorite)
        {
        	// The lock flag is shared with PlayerDBOperate; the toggle is refused while another
        	// database operation holds it.
        	if (PlayerDBOperate.mbDatabaseLocked)
        		Toast.makeText(this, R.string.database_unavailable, Toast.LENGTH_SHORT).show();
        	else
        	{
        		boolean bRes = false;
        		// Only stations with a positive id can be favourites; for others bRes stays false
        		// and the fail toast is shown.
        		if (mnRadioId > 0 && mnSubId >= 0)
        		{
					Date date = new Date();
					// Date.UTC reads the local date fields as if they were UTC, so the value is
					// local wall-clock time in seconds. For example, 12:00 local time gives the
					// epoch seconds of 12:00 UTC.
					long timeInSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()) / 1000;
            		if (mbInFavorite)
            		{
            			bRes = mParentActivity.deleteStationFromFavorite(mnRadioId, mnSubId, null);
            		}
            		else
                	{
            			bRes = mParentActivity.addStationToFavorite(mnRadioId, mnSubId, null, timeInSecs, 0);
                	}
        		}
        		if (bRes)
        		{
        			// mbInFavorite still holds the old state here, so this branch handles an add.
        			// Widget presets are kept in step with favourites.
        			if (!mbInFavorite)
        			{
        				if (mParentActivity != null)
        					mParentActivity.addToWidgetPresets(-1, mnRadioId, msRadioName, null);
        				Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
        				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
        			}
        			else
        			{
        				if (mParentActivity != null)
        					mParentActivity.deleteFromWidgetPresets(mnRadioId);
        				Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
        				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
        			}
            		// After flipping the state, the favourite list is told to refresh through its
            		// own broadcast action.
            		mbInFavorite = !mbInFavorite;
            		sendUpdateFavoriteCmd();
        		}
        		else
        			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
        	}
        }
        else if (v == mBtnPlayOrStop)
        {
        	// Idle or failed sends play request 1; any other status sends stop request 4. The
        	// button then stays disabled until updatePlayInfo handles the next status change and
        	// re-enables it.
        	if (mnPlaystatus == 0 || mnPlaystatus == 6)
        	{
        		sendRequest(1); //播放
        	}
        	else
        	{
        		if (sendRequest(4)) //停止
        			mBtnPlayOrStop.setEnabled(false); //防止重复点此按钮
        	}
        }
    }
	
	private Bitmap mBmp = null;
	/**
	 * Inflates the layout and binds all widgets. When bRecreate is true, the old widgets' text,
	 * logo, button state and volume are read before setContentView replaces them, then written
	 * into the new views. Returns false only when inflation fails.
	 */
	boolean createView(boolean bRecreate)
	{
		CharSequence sRadioName = null;
		CharSequence sPlayStatus = null;
		Drawable dStationLogo = null;
		boolean bBtnPlayOrStopEnable = true;
		int nVolume = 0;
		
		if (bRecreate)
		{
			sRadioName = mTVRadioName.getText();
			sPlayStatus = mTVPlayStatus.getText();
			dStationLogo = mImageStationLogo.getDrawable();
			bBtnPlayOrStopEnable = mBtnPlayOrStop.isEnabled();
			nVolume = mSeekBarVolume.getProgress();
			// The ad view is detached from the old container so addAD can attach it to the new
			// one; addView rejects a view that already has a parent.
			mLLAds.setVisibility(View.GONE);
			if (mAdView != null)
				mLLAds.removeView(mAdView);
		}
		
		try
		{
			setContentView(R.layout.tab_nowplay);//加载布局
        }
        catch (OutOfMemoryError e)
        {
        	e.printStackTrace();
        	return false;
        }
        catch (InflateException e)
        {
        	e.printStackTrace();
        	return false;
        }
		
        //检测是否免费版
		boolean bLowerSDKVersion = false;
		// SDK strings "1" to "4" count as old platforms; ads are added there only when the admob
		// flag allows all versions.
		if (Build.VERSION.SDK.equals("1") || Build.VERSION.SDK.equals("2") || 
			Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4"))
			bLowerSDKVersion = true;
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		if (Player.mbBeta)
		{
			mbFullVersion = true;
		}
		else
		{
			mbFullVersion = prefs.getBoolean("serial_verified", false);
		}
		
        //添加广告
        mLLAds = findViewById(R.id.incAds);
		// Ads appear for non-full versions and also for beta builds. The first build adds them
		// after 2 seconds through the handler; rebuilds add the existing view immediately.
		if (!mbFullVersion || Player.mbBeta)
		{
			if (!bLowerSDKVersion || Player.mbAdmobSDKAvailableForAll)
			{
				if (bRecreate)
				{
					addAD();
				}
				else
				{
					mHandler.sendEmptyMessageDelayed(MSG_ADD_AD, 2000);
				}
			}
		}
		if (mbADReceived)
		{
			RelativeLayout RLNowplayTitle = findViewById(R.id.RLNowplayTitle);
			if (RLNowplayTitle != null)
				RLNowplayTitle.setVisibility(View.GONE);
		}
		else
		{
			mLLAds.setVisibility(View.GONE);
		}
        
		//通过findViewById()获取布局中的控件
		mTVRadioName = findViewById(R.id.TextPlayRadioName);
		// A fresh layout starts blank; content comes from the recreate branch below or from the
		// next play info broadcast.
		mTVRadioName.setText("");
		mImgBtnAddToFavorite = findViewById(R.id.BtnAddToFavorite);
		mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
		mImgBtnAddToFavorite.setOnClickListener(this);
		mImgBtnBackToList = findViewById(R.id.BtnBackToList);
        mImgBtnBackToList.setOnClickListener(this);
        mImgBtnSleepTimer = findViewById(R.id.BtnSleepTimer);
        mImgBtnSleepTimer.setOnClickListener(this);
        mImgBtnWebsite = findViewById(R.id.BtnWebsite);
        mImgBtnWebsite.setOnClickListener(this);
        mImageStationLogo = findViewById(R.id.ImageStationLogo);
        mTVPlayStatus = findViewById(R.id.TextPlayStatus);
        mTVPlayStatus.setText("");
		mBtnPlayOrStop = findViewById(R.id.BtnPlayOrStop);
		mBtnPlayOrStop.setOnClickListener(this);
		mSeekBarVolume = findViewById(R.id.SeekBarVolume);
		mSeekBarVolume.setOnSeekBarChangeListener(this);
		
		// The slider range equals the music stream's maximum, so each progress step is one volume
		// index.
		int max = ((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSeekBarVolume.setMax(max);
		if (bRecreate)
		{
			mTVRadioName.setText(sRadioName);
			if (mbInFavorite)
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
			else
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
			mImgBtnAddToFavorite.setEnabled((mnRadioId > 0));
			if (mBmp != null)
			{
				try
				{
					mImageStationLogo.setImageBitmap(mBmp);
				}
				catch (RuntimeException e)
				{
				}
			}
			else if (dStationLogo != null)
			{
				mImageStationLogo.setImageDrawable(dStationLogo);
			}
			// Statuses 1 to 4 show the stop icon; 5, 6 and any other value show the play icon.
			int nDrawableResId;
			switch (mnPlaystatus)
			{
				case 1: //连接中
					nDrawableResId = R.drawable.custom_btn_stop;
					break;
				case 2: //连接中
					nDrawableResId = R.drawable.custom_btn_stop;
					break;
				case 3: //缓冲中
					nDrawableResId = R.drawable.custom_btn_stop;
					break;
				case 4: //播放中
					nDrawableResId = R.drawable.custom_btn_stop;
					break;
				case 5: //已停止
					nDrawableResId = R.drawable.custom_btn_play;
					break;
				case 6: //播放失败
					nDrawableResId = R.drawable.custom_btn_play;
					break;
				default:
					nDrawableResId = R.drawable.custom_btn_play;
					break;
			}
			mTVPlayStatus.setText(sPlayStatus);
			mBtnPlayOrStop.setBackgroundResource(nDrawableResId);
			mBtnPlayOrStop.setEnabled(bBtnPlayOrStopEnable);
			mSeekBarVolume.setProgress(nVolume);
		}	
		updateSleepTimerImage();
		// The orientation is recorded so later checks rebuild only on a real change.
		mnNowPlayLayoutOrientation = getResources().getConfiguration().orientation; //纪录屏幕方向
		mbRereated = true;
		return true;
	}
	
	/**
	 * Downloads one logo URL on a background thread. mbForceStop, set by forceStop or
	 * cancellation, is checked between steps so a superseded task does not publish its bitmap. The
	 * connection and stream are fields so stopUpdate can close them from either side.
	 */
	private class updateLogoTask extends AsyncTask<Void, Integer, Boolean>
	{
		private boolean mbForceStop = false;
		private String mLogoURL = null;
		private HttpURLConnection mConn = null;
		private InputStream mIs = null;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			updateLogo();
			return true;	
		}
		
	    @Override
	    protected void onPostExecute(Boolean result)
	    {
	    	if (!result)
	    	{
	    	}
	    }
		
		@Override
		protected void onCancelled()
		{
			mbForceStop = true;
			stopUpdate();
		}
		
		/**
		 * Uses a 2 second connect timeout, and any exception or out-of-memory error yields null.
		 * After the download, stopUpdate closes the resources and also clears mLogoURL. A bitmap
		 * decoded after a forced stop is recycled instead of returned.
		 */
		private Bitmap returnBitMap()
		{
			Bitmap bitmap = null;
			URL myFileUrl = null;
			try
			{
				myFileUrl = new URL(mLogoURL);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return null;
			}
	
			try
			{
				mConn = (HttpURLConnection)myFileUrl.openConnection();
				if (mConn != null && mbForceStop == false)
				{
					mConn.setConnectTimeout(2000);
					mConn.setDoInput(true);
					mConn.connect();
				}
				
				if (mConn != null && mbForceStop == false)
					mIs = mConn.getInputStream();
				if (mIs != null && mbForceStop == false)
					bitmap = BitmapFactory.decodeStream(mIs);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			catch (IncompatibleClassChangeError e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			stopUpdate();
			if (mbForceStop == true && bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			return bitmap;
		}
	
		private void forceStop()
		{
			mbForceStop = true;
		}

		private void stopUpdate()
		{
			// Clearing the URL makes getLogoURL return null once a download ends, which
			// loadStationLogo takes as "no task is busy with this URL".
			mLogoURL = null;
			if (mIs != null)
			{
				try
				{
					mIs.close();
					mIs = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (mConn != null)
			{
				try
				{
					mConn.disconnect();
					mConn = null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		public void setLogoURL(String sLogoURL)
		{
			mLogoURL = sLogoURL;
		}
		
		public String getLogoURL()
		{
			return mLogoURL;
		}

	    /**
	     * mBmp is cleared and the default logo is scheduled for 500 ms later, so a slow download
	     * shows the default meanwhile. A finished, unstopped task stores its bitmap in mBmp, drops
	     * the pending default message and posts an immediate update. mBmp and mUpdateLogoTask are
	     * written here, off the main thread.
	     */
	    private void updateLogo()
	    {
	    	if (mBmp != null)
	    		mBmp = null;
	    	mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATION_LOGO, 500); //先显示默认图标
	    	String sDefaultLogoURL = msLogoURLPrefix + "default.png";
			Bitmap bmp = returnBitMap(); //连接超时为2秒
			if (bmp == null && mLogoURL != null && !mLogoURL.equalsIgnoreCase(sDefaultLogoURL))
			{
				setLogoURL(sDefaultLogoURL);
			}
	    	if (mbForceStop == false)
	    	{
	    		mUpdateLogoTask = null;
	    		mBmp = bmp;
	    		mHandler.removeMessages(MSG_UPDATE_STATION_LOGO);
	    		mHandler.sendEmptyMessage(MSG_UPDATE_STATION_LOGO);
	    	}
	    }
	}
	
	private updateLogoTask mUpdateLogoTask = null;
	/**
	 * Starts a task when none exists, or when the current one has a different or null URL, after
	 * stopping it. A task already loading the same URL is left alone. For example, switching from
	 * 12.png to 15.png mid-download cancels the first and starts the second. Stations with id <= 0
	 * show the default logo without downloading.
	 */
	private void loadStationLogo(String msCurrLogoURL)
	{
		boolean bUpdate = false;
		if (mUpdateLogoTask != null)
		{
			String sLogoURL = mUpdateLogoTask.getLogoURL();
			if (sLogoURL != null)
			{
				if (!sLogoURL.equalsIgnoreCase(msCurrLogoURL))
				{
					mUpdateLogoTask.forceStop();
					mUpdateLogoTask.cancel(true);
					mUpdateLogoTask = null;
					bUpdate = true;
				}
			}
			else
			{
				mUpdateLogoTask.forceStop();
				mUpdateLogoTask.cancel(true);
				mUpdateLogoTask = null;
				bUpdate = true;
			}
		}
		else
		{
			bUpdate = true;
		}
		if (bUpdate)
		{
			if (mnRadioId <= 0)
			{
				if (mBmp != null)
					mBmp = null;
				mHandler.sendEmptyMessage(MSG_UPDATE_STATION_LOGO);
			}
			else
			{
				mUpdateLogoTask = new updateLogoTask();
				mUpdateLogoTask.setLogoURL(msCurrLogoURL);
				mUpdateLogoTask.execute();
			}
		}
	}
	
	private final int SLEEP_TIMER_SET_DIALOG = 0;
	private AlertDialog mSleepTimerSetDialog = null;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case SLEEP_TIMER_SET_DIALOG:
				// The item index maps to minutes and is sent in seconds. For example, item 2 gives
				// 45 × 60 = 2700 with command 41. The array order must match
				// R.array.sleep_timer_items.
				final int nTimeArray[] = {15, 30, 45, 60, 120, 180}; //单位为分钟
				mSleepTimerSetDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.btn_timer).setTitle(R.string.sleep_timer_settings)
					.setItems(R.array.sleep_timer_items, new DialogInterface.OnClickListener()
					{ 
					    public void onClick(DialogInterface dialog, int item)
					    {
			        		sendCmd(41, nTimeArray[item] * 60, 0, null);				        
			        		String sItem = getResources().getStringArray(R.array.sleep_timer_items)[item];
			        		Toast.makeText(getApplicationContext(), sItem, Toast.LENGTH_SHORT).show();
			        	}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
		    		    public void onClick(DialogInterface dialog, int whichButton)
		    		    {
		    		    	
		    		    }
		    		})
					.create();
				dialog = (Dialog)mSleepTimerSetDialog;
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
	private void updateSleepTimerImage()
	{
		switch (mnSleepTimerPhrase)
		{
			case 43: //timer已启动
				mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer_green);
				break;
			case 44: //timer提醒
				mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer_yellow);
				break;
			case 45: //timer停止中
				mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer_red);
				break;
			default:
				mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer);
				break;
		}
		// Idle or failed playback overrides the phase icon with the plain one and disables the
		// button.
		if (mnPlaystatus == 0 || mnPlaystatus == 6)
		{
			mImgBtnSleepTimer.setEnabled(false);
			mImgBtnSleepTimer.setBackgroundResource(R.drawable.custom_btn_timer);
		}
		else
		{
			mImgBtnSleepTimer.setEnabled(true);
		}
	}
	
	/**
	 * Has two independent parts driven by dirty flags: the status part redraws the text and
	 * buttons, and the station part reads the database, updates the favourite state and the name,
	 * and requests the logo.
	 */
	private void updatePlayInfo() //播放进度信息
	{
		if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing())
			return;
		boolean bOpenDatabase = true;
		int nCount = 0;
		if (mbChangePlaystatus)
		{	
			int nTextSrcId = R.string.stopped;
			switch (mnPlaystatus)
			{
				case 0:
					nTextSrcId = R.string.stopped;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_play);
					break;
				case 1:
					nTextSrcId = R.string.connecting;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
					break;
				case 2:
					nTextSrcId = R.string.connecting;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
					break;
				case 3:
					nTextSrcId = R.string.buffering;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
					break;
				case 4:
					if (mbIsSysAlarm)
						nTextSrcId = R.string.alarm_clock;
					else
						nTextSrcId = R.string.playing;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_stop);
					break;
				case 5:
					nTextSrcId = R.string.stopped;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_play);
					break;
				case 6:
					nTextSrcId = R.string.play_fail;
					mBtnPlayOrStop.setEnabled(true);
					mBtnPlayOrStop.setBackgroundResource(R.drawable.custom_btn_play);
					break;
				default:
					break;
			}
			// For example, status 4 at 37% shows the buffering string followed by "...37%"; status
			// 3 at 100% already shows "playing"; every other case shows the string chosen above.
			if ((mnPlaystatus == 3 || mnPlaystatus == 4) && mnPercent < 100)
				mTVPlayStatus.setText(getText(R.string.buffering) + "..." + mnPercent + "%");
			else if (mnPlaystatus == 3 && mnPercent >= 100)
				mTVPlayStatus.setText(R.string.playing);
			else
				mTVPlayStatus.setText(nTextSrcId);	
			updateSleepTimerImage();
			mbChangePlaystatus = false;
		}
		String SqlStr;
		if (mbSwitchStation)
		{
			mImgBtnAddToFavorite.setEnabled((mnRadioId > 0));
			// When another database user holds the lock, the method reposts itself and returns
			// with mbSwitchStation still set, so the lookup is retried on a later handler turn.
			// The status part has already cleared its flag and is not repeated.
			if (mnRadioId > 0 && PlayerDBOperate.mbDatabaseLocked)
			{
				mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_INFO);	
				try
				{
					Thread.sleep(0);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return;
			}
			if (mnRadioId <= 0)
			{
				msWebURL = null;
				mbInFavorite = false;
				bOpenDatabase = false;
			}
			if (bOpenDatabase)
			{
				if (openDatabase())
				{
					// The station name column depends on the row's lan_code, mapped to a column
					// name by Lan.
					SqlStr = "SELECT * FROM radio WHERE rad_id = " + mnRadioId;
					try
					{
						mCuror = mDatabase.rawQuery(SqlStr, null);
						if (mCuror != null)
							nCount = mCuror.getCount();
					}
					catch (SQLiteDiskIOException e)
					{
						closeDatabase();
						nCount = 0;
					}
					catch (SQLiteDatabaseCorruptException e)
					{
						closeDatabase();
						nCount = 0;
					}
					catch (SQLiteException e)
					{
						closeDatabase();
						nCount = 0;
					}
					catch (SQLException e)
					{
						closeDatabase();
						nCount = 0;
					}
					if (nCount == 0)
					{
						msWebURL = null;
						mbInFavorite = false;
					}
					else
					{
						mCuror.moveToFirst();
						String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
						String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
						msRadioName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
						msWebURL = mCuror.getString(mCuror.getColumnIndex("url_web"));
						mCuror.close();
						mCuror = null;
						// The database is closed, and the lock flag cleared, before asking the
						// parent about favourites. The closeDatabase call below is then a no-op
						// because of its null checks.
						closeDatabase();
						mbInFavorite = mParentActivity.findInFavorite(mnRadioId, 0, 0, null, null);
					}
					closeDatabase();
				}
				else
				{
					// If the database cannot be opened, the name is cleared too, so the title
					// shows blank.
					msRadioName = null;
					msWebURL = null;
					mbInFavorite = false;
				}
			}
			if (mbInFavorite)
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
			else
				mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
			// The favourite state was just computed, so pending retries and the stale flag are
			// dropped.
			mHandler.removeMessages(MSG_UPDATE_FAVORITE);
			mbNeedUpdateFavorite = false;
			if (msRadioName != null)
				mTVRadioName.setText(msRadioName);
			else
				mTVRadioName.setText("");
			
			String sDefaultLogoURL = msLogoURLPrefix + "default.png";
			String sCurrLogoURL;
			// For example, id 123 gives prefix + "123.png"; ids <= 0 use default.png. The load is
			// posted so it runs in a later handler turn.
			if (mnRadioId <= 0)
			{
				sCurrLogoURL = sDefaultLogoURL;
			}
			else
			{
				sCurrLogoURL = msLogoURLPrefix + String.valueOf(mnRadioId) + ".png";
			}
			Message message = mHandler.obtainMessage(MSG_LOAD_STATION_LOGO, 0, 0, sCurrLogoURL);
			mHandler.sendMessage(message);
			mbSwitchStation = false;
		}
		else if (mbNeedUpdateFavorite)
		{
			updateFavorite();	
		}
	}

	private boolean openDatabase()
	{
		boolean bOpened = false;
		try
        {
			SharedPreferences perferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// Storage setting 1 opens the app-private database; any other value opens the file on
			// external storage. Success sets the shared lock flag; on an exception it returns
			// false and the flag is left unchanged.
			int nLocation = perferences.getInt("set_storage_location", 0);
        	if (nLocation == 1) //手机内存
        	{
        		mDatabase = openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
        	}
        	else
        	{
	        	mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/dalrodor/radio.db", null);
        	}
        	bOpened = true;
			PlayerDBOperate.mbDatabaseLocked = true;	
        }
        catch (SQLiteDiskIOException e)
        {
			e.printStackTrace();
        }
        catch (SQLiteException e)
        {
        	e.printStackTrace();
        }
        catch (SQLException e)
        {
        	e.printStackTrace();
        }
        return bOpened;
	}
    
    private void closeDatabase()
    {
    	if (mCuror != null)
    	{
    		mCuror.close();
    		mCuror = null;
    	}
    	if (mDatabase != null)
    	{
			mDatabase.close();
			mDatabase = null;
			PlayerDBOperate.mbDatabaseLocked = false;
    	}
    }
    
	/**
	 * While the shared lock is held, the method reposts MSG_UPDATE_FAVORITE, which calls it again
	 * on each handler turn until the lock is released or the flag is cleared.
	 */
	private void updateFavorite() //同步收藏, 数据库被占用时稍后重试
	{
		if (mbNeedUpdateFavorite)
		{
			if (PlayerDBOperate.mbDatabaseLocked == true)
			{
				mHandler.sendEmptyMessage(MSG_UPDATE_FAVORITE);
				try
				{
					Thread.sleep(0);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mImgBtnAddToFavorite.setEnabled((mnRadioId > 0));
				mbInFavorite = mParentActivity.findInFavorite(mnRadioId, 0, 0, null, null);

				if (mbInFavorite)
					mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del);
				else
					mImgBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add);
				mbNeedUpdateFavorite = false;
			}
		}
	}
	
	/**
	 * Only one polling task exists at a time, so repeated key-down events while a key is held do
	 * not stack tasks. The task runs on the Timer thread and only posts to the handler.
	 */
	private void setupVolumeListenerTimer()
	{
		if (mVolumeListenerTimerTask == null)
		{
			if (mVolumeListenerTimer == null)
				mVolumeListenerTimer = new Timer();
			mVolumeListenerTimerTask = new TimerTask()
			{  
			    public void run()
			    {
		            mHandler.sendEmptyMessage(MSG_UPDATE_VOL_SEEKBAR);  
			    }  
			};
			try
			{
				// The first check is after 100 ms, then every 100 ms. The exceptions mean the
				// timer was already cancelled.
				mVolumeListenerTimer.schedule(mVolumeListenerTimerTask, 100, 100);
			}
			catch (IllegalArgumentException e)
			{
				//Timer已被取消
			}
			catch (IllegalStateException e)
			{
				//Timer已被取消
			}
		}
	}
	
	private void cancelVolumeListenerTimer()
	{
		// A cancelled Timer cannot be scheduled again, so it is nulled and the next setup creates
		// a new one.
		if (mVolumeListenerTimer != null)
		{
			mVolumeListenerTimer.cancel();
			mVolumeListenerTimer = null;
		}
		if (mVolumeListenerTimerTask != null)
		{
			mVolumeListenerTimerTask.cancel();
			mVolumeListenerTimerTask = null;
		}
	}
	
	/**
	 * Broadcast actions for the service, the favourite list, and this screen's own receiver.
	 */
	private final static String msg_to_service = "dalrodor.player.to_service";
	private final static String msg_to_favoritelist = "dalrodor.player.to_favoritelist";
	private final static String msg_to_nowplay = "dalrodor.player.to_nowplay";
	/**
	 * Removes only the extras this class puts, so the same intent can carry a request, a favourite
	 * update or a timer command without leftovers.
	 */
	private void initBroadCastIntent()
	{
		if (mIntent == null)
		{
			mIntent = new Intent();
		}
		else
		{
			mIntent.removeExtra("dalrodor.player.nowplay.req");
			mIntent.removeExtra("dalrodor.player.playernowplay.update_favorite");
			mIntent.removeExtra("dalrodor.player.sleeptimer_phrase");
		}
		if (mBundle == null)
			mBundle = new Bundle();
		else
			mBundle.clear();
	}
	
	private boolean sendBroadcastToService(Intent intent)
    {
    	boolean bRes = false;
    	if (mParentActivity != null)
    	{
    		bRes = mParentActivity.sendBroadcastToService(intent);
    	}
        return bRes;
    }
	
	/**
	 * Request codes used here are 1 play, 4 stop and 9 play info. Returns false when finishing or
	 * without a parent; otherwise it returns the parent's send result.
	 */
	private boolean sendRequest(int req)
	{
		if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing())
			return false;
		boolean bRes = false;
		initBroadCastIntent();
		mIntent.setAction(msg_to_service);
		mIntent.putExtra("dalrodor.player.nowplay.req", req);
		bRes = sendBroadcastToService(mIntent);
		return bRes;
	}
	
	/**
	 * Sent directly with sendBroadcast on the favourite list action, not through the parent's
	 * service path.
	 */
	private void sendUpdateFavoriteCmd()
	{
		initBroadCastIntent();
		mIntent.putExtra("dalrodor.player.playernowplay.update_favorite", true);
       	mIntent.setAction(msg_to_favoritelist);
       	sendBroadcast(mIntent);
	}
	
	private class MyAdListener implements AdListener //admob
	{
		public void onDismissScreen(Ad arg0)
		{
		}

		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
		{
		}

		public void onLeaveApplication(Ad arg0)
		{
		}

		public void onPresentScreen(Ad arg0)
		{
		}

		/**
		 * Only ad arrival is acted on, and only until mbADReceived is set on the main thread.
		 */
		public void onReceiveAd(Ad arg0)
		{
			if (!mbADReceived)
				mHandler.sendEmptyMessage(MSG_RECEIVE_AD);
		}
	}
	
	private void addAD()
	{
        // The ad view is created once and kept across layout rebuilds; the ad request is loaded
        // only on creation.
        if (mAdView == null) //添加admob的广告
		{
			mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			mAdView.setAdListener(new MyAdListener());
			if (mAdRequest == null)
			{
				mAdRequest = new AdRequest();
				mAdView.loadAd(mAdRequest);
			}
		}
		if (mAdView != null)
		{
			try
			{
				// IllegalStateException means the view still has a parent; it is ignored.
				mLLAds.addView(mAdView); //添加到布局管理器中
			}
			catch (IllegalStateException e)
			{
				//广告视图已有父布局
			}
		}
	}
	
	/**
	 * Command 41 sends the timer length in seconds under "sleeptime"; command 42 cancels it. Both
	 * travel in a bundle under the sleep timer extra. Any other command sends nothing and returns
	 * false.
	 */
	private boolean sendCmd(int cmd, int nArg1, int nArg2, Object obj)
	{
		if (PlayerNowPlay.this == null || PlayerNowPlay.this.isFinishing())
			return false;
		boolean bRes = false;
		initBroadCastIntent();
		mIntent.setAction(msg_to_service);
		switch (cmd)
		{
			case 41: //设置timer
				mBundle.putInt("cmd", 41);
				mBundle.putInt("sleeptime", nArg1);
				mIntent.putExtra("dalrodor.player.sleeptimer_phrase", mBundle);
				bRes = sendBroadcastToService(mIntent);
				break;
			case 42: //取消timer
				mBundle.putInt("cmd", 42);
				mIntent.putExtra("dalrodor.player.sleeptimer_phrase", mBundle);
				bRes = sendBroadcastToService(mIntent);
				break;
			default:
				break;
		}
		return bRes;
	}
	
	/**
	 * Forces status 0 so the screen shows stopped and re-enables play; nothing happens if the
	 * status is already 0.
	 */
	public void onServiceDisconnected()
	{
		if (mnPlaystatus != 0)
		{
			mbChangePlaystatus = true;
			mnPlaystatus = 0;
			updatePlayInfo();
		}
	}
}
