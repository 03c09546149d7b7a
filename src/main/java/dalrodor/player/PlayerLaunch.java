/*
 * Runs the launch screen that binds to PlayerControlMusicService and then either opens Player,
 * waits on a database update, or leaves a lite user at a hint screen with Continue and Buy
 * buttons. Binding is asynchronous, so onCreate draws a first screen and the real work starts when
 * onServiceConnected posts message 60 to mHandler. That message runs init, which checks for a
 * version change and then initContinue, which either schedules the launch timer or registers
 * UpdateReceiver and posts message 10 to start the update. Progress, results and storage-move
 * outcomes come back as broadcasts that UpdateReceiver sends to updateDBStatus, onDBUpdateComplete
 * or onDBMoveComplete. Shared preferences under the package name hold the storage location, stored
 * version and verified flag that these steps read and write.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener so all three buttons share one onClick. Most state is changed on
 * the main thread through mHandler, but the launch TimerTask calls launch and finish from the
 * Timer's own thread.
 */
public class PlayerLaunch extends Activity implements View.OnClickListener {
	//Define
	private Context mContext = null;
	
	/**
	 * View references cached in onCreate; setUIForSpecialVersion, updateDBStatus and the
	 * completion handlers change their visibility, text and progress.
	 */
	private RelativeLayout mRLLaunch = null;
	private LinearLayout mLLLaunchLogo = null;
	private TextView mTextUpdatingDB = null;
	private ProgressBar mPBUpdatingDB = null;
	private Button mBtnDownloadFinalVersion = null;
	
	private TextView mTextHintWelcome = null;
	private TextView mTextHintOne = null;
	private TextView mTextHintTwo = null;
	private Button mBtnContinue = null;
	private Button mBtnBuy = null;
	
	/**
	 * True only after a move command (cmd 40) was broadcast successfully and until
	 * onDBMoveComplete clears it; UpdateReceiver passes status extras to onDBMoveComplete only
	 * while this is set.
	 */
	private boolean mbSendMoveDBCmd = false;
	/**
	 * Built once by connectService and reused for every start and bind.
	 */
	private Intent mPlayerControlMusicServiceIntent = null;
	
	/**
	 * Last full-version value used to lay out the screen; onDBUpdateComplete compares a freshly
	 * read value against it to decide whether the layout must be rebuilt.
	 */
	private boolean mbFullVersion = false;
	/**
	 * Copy of the bUpdatingDB argument last given to setUIForSpecialVersion, so later code knows
	 * whether the progress layout is showing.
	 */
	private boolean mbUpdatingDB = false;
	/**
	 * Set while the version change dialog is up; while true no launch timer is scheduled, so the
	 * player cannot open behind the dialog. The dialog's OK button clears it and posts 61.
	 */
	private boolean mbShowVersionChangeListDialog = false;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; each must differ from the others. The dialog
	 * objects are kept so the handler and the completion methods can test isShowing.
	 */
	private final int DIALOG_EXIT_PROGRESS = 0;
	private ProgressDialog mExitProgressDialog = null;
	private final int DIALOG_CONFIRM = 1;
	private final int DIALOG_VERSION_CHANGE_LIST = 2;
	private final int DIALOG_PROGRESS_MOVING_DB = 3;
	private AlertDialog mConfirmDialog = null;
	private AlertDialog mVersionChangeListDialog = null;
	private ProgressDialog mProgressDialogMovingDB = null;
	
	/**
	 * Filled by mServiceConnection. onServiceDisconnected clears only mBinder, so mIService can
	 * stay non-null; the exit and send paths therefore also check mBinder.isBinderAlive before
	 * calling the service.
	 */
	private IBinder mBinder = null;
	private IService mIService = null;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Wraps the binder in the IService proxy and, unless the activity is already finishing,
        // posts message 60 so init runs on the main thread only once the service can be queried.
        public void onServiceConnected(ComponentName name, IBinder service) {
        	mBinder = service;
        	if(mBinder != null) {
        		mIService = IService.Stub.asInterface(service);
        	}
        	
        	if(mIService != null) {
        		if(!isFinishing()) {
        			mHandler.sendEmptyMessage(60); //start init
        		}
        	}
        }

        public void onServiceDisconnected(ComponentName name) {
        	mBinder = null;
        }
	};
	
	/**
	 * A single Timer reused across calls with at most one pending launch task; setupLaunchTimer
	 * replaces the task and cancelLaunchTimer drops both.
	 */
	private Timer mLaunchTimer = null;
	private TimerTask mLaunchTimerTask = null;
	
	/**
	 * Reused by sendCmd for every command; the bundle is cleared before each fill, so no extras
	 * carry over from the previous command.
	 */
	Intent mIntent = null;
	Bundle mBundle = null;
	
	// Library
	static {
		// Loads the native library when the class is first loaded; if it cannot be linked the
		// process exits before any activity code runs.
		try {
			System.loadLibrary("MPlayer");
		}catch(UnsatisfiedLinkError ule){
			ule.printStackTrace();
			System.exit(0);
		}
	}
	
//=============================================================================================================
	// Override Function
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps this activity as the context passed to the database and widget helpers.
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An OutOfMemoryError while inflating ends the whole app through exitAP, while any other
		// inflation failure only closes this activity; both return before the view lookups below
		// would fail on missing views.
		try {
			setContentView(R.layout.launch);
		} catch(OutOfMemoryError ome) {
			exitAP();
			return;
		} catch(Exception e) {
			finish();
			return;
		}
		
		mRLLaunch = findViewById(R.id.RLLaunch);
		mLLLaunchLogo = findViewById(R.id.LLLaunchLogo);
		mTextUpdatingDB = findViewById(R.id.TVLaunchUpdatingDB);
		mPBUpdatingDB = findViewById(R.id.PBLaunchUpdatingDB);
		mBtnDownloadFinalVersion = findViewById(R.id.BtnDownloadFinalVersion);
		mBtnDownloadFinalVersion.setOnClickListener(this);
		
		mTextHintWelcome = findViewById(R.id.TVHintWelcome);
		mTextHintOne = findViewById(R.id.TVHintOne);
		mTextHintTwo = findViewById(R.id.TVHintTwo);
		mBtnContinue = findViewById(R.id.BtnContinue);
		mBtnContinue.setOnClickListener(this);
		mBtnBuy = findViewById(R.id.BtnBuyNow);
		mBtnBuy.setOnClickListener(this);
		
		// The service is started and bound before initUI, but the connection arrives later, so
		// initUI draws the first screen from preferences and database checks alone, and init runs
		// afterwards from onServiceConnected.
		connectService();
        initUI();
	}
	
	@Override
	public void onClick(View v) {
		// Continue opens the player and closes this screen. The download button opens a market
		// search for this package, and Buy opens PlayerLaunchBuy and registers the receiver so a
		// later check-result broadcast can restart init through message 60.
		if(v == mBtnContinue) {
			launch();
			finish();
		} else if(v == mBtnDownloadFinalVersion) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);  
			marketIntent.setData(Uri.parse("market://search?q=pname:dalrodor.player"));  
			startActivity(marketIntent);
		} else if(v == mBtnBuy) {
			Intent buyIntent = new Intent(this, PlayerLaunchBuy.class);
			startActivity(buyIntent);
			registerReceiver();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			switch(resultCode) {
				case RESULT_OK:
					data.getBooleanExtra("dalrodor.player.launch.paypal_check", false);
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		// The repeat count of 0 limits this to the first press. If the service is idle, or cannot
		// be reached and all four flags stay false, the whole app exits; otherwise only this
		// activity finishes, so playback, connecting, the database update or the isSP work
		// continues in the service.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // filter long key press
			boolean bIsPlaying = false;
			boolean bIsConnecting = false;
			boolean bIsDBUpdating = false;
			boolean bSPExecuting = false;
			if(mIService != null) {
				try {
					bIsPlaying = mIService.isPlaying();
					bIsConnecting = mIService.isConnecting();
					bIsDBUpdating = mIService.isDBUpdating();
					bSPExecuting = mIService.isSP();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if(bIsPlaying == false && bIsConnecting == false && bSPExecuting == false && bIsDBUpdating == false) {
				exitAP();
			} else {
				finish();
			}
			bHandled = true;
		} else {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}
	
	@Override
	public void finish() {
		// Unbinds and unregisters before super.finish. finish can run from onClick, the back key
		// or the timer task, and the IllegalArgumentException thrown when nothing is bound or
		// registered is swallowed. Removing the exit dialog here keeps its window from outliving
		// the activity.
		try {
			unbindService(mServiceConnection);
		} catch(IllegalArgumentException iae) {
			; //nothing to do now
		}
		if(mUpdateReceiver != null) {
			try {
				unregisterReceiver(mUpdateReceiver);
				mUpdateReceiver = null;
			} catch(IllegalArgumentException iae) {
				; //nothing to do now
			}
		}
		if(mExitProgressDialog != null) {
			removeDialog(DIALOG_EXIT_PROGRESS);
			mExitProgressDialog = null;
		}
		super.finish();
	}
	
    @Override 
    protected void onDestroy() { 
		// Unregisters the receiver again for the case where the activity is destroyed without
		// finish having run first, then cancels the timer so a pending task cannot open the player
		// after destruction.
		if(mUpdateReceiver != null) {
			try {
				unregisterReceiver(mUpdateReceiver);
				mUpdateReceiver = null;
			} catch(IllegalArgumentException iae) {
				; //nothing to do now
			}
		}
    	cancelLaunchTimer();
    	super.onDestroy(); 
    } 
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and retitles item 0, because the service may have started
		// or stopped playing since onCreateOptionsMenu added it; it relies on that method having
		// added exactly that item.
		try {
			MenuItem mi = null;
			if(mIService != null && (mIService.isPlaying() || mIService.isConnecting())) {
				mi = menu.getItem(0).setTitle(R.string.stop_and_exit);
			} else {
				mi = menu.getItem(0).setTitle(R.string.exit);
			}
			if(mi != null) {
				mi.setIcon(R.drawable.ic_lock_power_off);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Adds a single item with id 0, which onOptionsItemSelected turns into exitAP; the
			// title only tells the user whether playback will be stopped.
			if(mIService != null && (mIService.isPlaying() || mIService.isConnecting())) {
				menu.add(Menu.NONE, 0, Menu.NONE, R.string.stop_and_exit);
			} else {
				menu.add(Menu.NONE, 0, Menu.NONE, R.string.exit);
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		// Only id 0 is handled; other ids return false so the framework can process them.
		switch(item.getItemId()) {
			case 0:
				exitAP();
				bHandled = true;
				break;
				
			default:
				break;
		}
		return bHandled;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        try {
			// Rebuilds the background drawable from its XML resource so it is inflated for the new
			// configuration; any failure keeps the old background.
			XmlResourceParser parser = getResources().getXml(R.drawable.custom_dlg_launch_bk);
        	Drawable drawable = Drawable.createFromXml(getResources(), parser);
        	mRLLaunch.setBackgroundDrawable(drawable);
		} catch (Exception e) {
			;//nothing to do now
		}
	}
//=============================================================================================================
	// Private Function
	private void launch() {
		// Opens Player; a failure to start it is ignored, so callers still finish this screen.
		Intent intent = new Intent();
		intent.setClass(this, Player.class);
		try {
	        startActivity(intent);
		} catch(Exception e) {
			;//nothing to do now
		}
	}
	
	public void exitAP() {
		// If the live service is playing, connecting or updating, exit is deferred: a
		// non-cancellable wait dialog is shown and message 1000 starts the handler chain 1000,
		// 1001, 1002, which polls every 200 ms. Otherwise exitAPStart and exitAPContinue(true) run
		// at once, and the true argument also tears down widgets, which the handler path does not
		// do because it passes false.
		if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
			try {
				if(mIService.isPlaying() || mIService.isConnecting() || mIService.isDBUpdating()) {
					// Keeps a second copy of the wait dialog from being requested when one is
					// already visible.
					if(mExitProgressDialog == null || mExitProgressDialog.isShowing() == false) {
						showDialog(DIALOG_EXIT_PROGRESS);
					}
					mHandler.sendEmptyMessage(1000);
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		exitAPStart();
		exitAPContinue(true);
	}
	
	public void exitAPStart() {
		// Tells the service to get ready for exit; a dead binder or a RemoteException simply skips
		// the call.
		if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
			try {
				mIService.onPrepareAPExit();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void exitAPContinue(boolean bDeinitWidget) {
		// Widget teardown runs only when requested and only while the binder is alive.
		if(bDeinitWidget) {
			if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
				try {
					mIService.deinitWidgetBeforeExitAP(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		// In either branch the live service is asked to stop itself and the process then ends with
		// System.exit(0), so nothing after a call to this method runs.
		if(!Build.VERSION.SDK.equals("1") && !Build.VERSION.SDK.equals("2") && !Build.VERSION.SDK.equals("3")
				&& !Build.VERSION.SDK.equals("4") && !Build.VERSION.SDK.equals("5") && !Build.VERSION.SDK.equals("6") && !Build.VERSION.SDK.equals("7")) {
			if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
				try {
					mIService.stopSelf();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			System.exit(0);
		} else {
			if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
				try {
					mIService.stopSelf();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			System.exit(0);
		}
	}
	
	private void registerReceiver() {
		// The null check keeps the receiver from being registered twice. From Android 13 the
		// RECEIVER_NOT_EXPORTED flag is given, which is required there for receivers of custom
		// actions and limits delivery to this app.
		if(mUpdateReceiver == null) {
			mUpdateReceiver = new UpdateReceiver();
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("dalrodor.player.to_activity");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mUpdateReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				registerReceiver(mUpdateReceiver, iFilter);
			}
		}
	}
	
	private boolean isFullVersion() {
		// A beta build always counts as full; otherwise the serial_verified preference decides,
		// and it is false when it was never written.
		boolean bFullVersion = false;
		SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
		if(Player.mbBeta) {
			bFullVersion = true;
		} else {
			bFullVersion = prefs.getBoolean("serial_verified", false);
		}
		return bFullVersion;
	}
	
	private void initUI() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// -1 marks a location that was never stored, so the first run writes 0 as the default;
		// later reads that default to 0 then agree with what is stored.
		int nDBStorageLocation = prefs.getInt("set_storage_location", -1);
		if(nDBStorageLocation == -1) {
			Editor prefEditor = prefs.edit();
			prefEditor.putInt("set_storage_location", 0); //save default location when first run
			prefEditor.commit();
		}

		mbFullVersion = isFullVersion();
		// An update is needed if either the main check or the webcast check reports one, so a
		// database that only lacks its default webcasts still triggers the update screen.
		boolean bDBUpdate = PlayerDBOperate.isDBNeedUpdate(mContext, mbFullVersion, true);
		if(bDBUpdate == false) { //if DB had insert default webcasts item, it will need update too
			bDBUpdate = PlayerDBOperate.isDBNeedUpdateForWebcast(mContext);
		}
		
		try {
			// An OutOfMemoryError while laying out the screen ends the app.
			setUIForSpecialVersion(mbFullVersion, bDBUpdate);
		} catch(OutOfMemoryError ome) {
			exitAP();
			return;
		}
	}
	
	private boolean checkVersionChange() {
		SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The stored version is null on the first run, so any installed version counts as a change
		// and the change list is shown then too.
		String sVersion = packagePrefs.getString("current_version", null);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			String sAPVersion = packageInfo.versionName;
			// The comparison ignores case. For example, a stored value of 1.3.0 against an
			// installed 1.4 first updates widget presets; if that fails the method returns false
			// without saving, so the next launch tries again. Otherwise the new version is saved,
			// the dialog is shown and the flag is set.
			if(sAPVersion != null && sAPVersion.equalsIgnoreCase(sVersion) == false) {
				// endsWith matches any stored version whose last characters are 1.3.0, not only
				// that exact string.
				if(sVersion != null && sVersion.endsWith("1.3.0")) { //update widget presets when upgrading from 1.3.0
					if(PlayerWidgetData.updateAllWidgetPresetsEx(mContext) == false) {
						return false;
					}
				}
				Editor editor = packagePrefs.edit();
				editor.putString("current_version", sAPVersion);
				editor.commit();
				showDialog(DIALOG_VERSION_CHANGE_LIST);
				mbShowVersionChangeListDialog = true;
				return true;
			}
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	private void init() {
		// Checking the version first means mbShowVersionChangeListDialog is already set when
		// initContinue decides whether to schedule the launch timer.
		if(isFinishing() == true) {
			return;
		}
		checkVersionChange();
		initContinue(true);
	}
	
	private void initContinue(boolean bInitial) {
		// bInitial is true when called from init and false when the version dialog's OK button
		// posts 61. Only the first call rebuilds the screen and starts an update, so closing the
		// dialog cannot start a second update.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = prefs.getInt("set_storage_location", -1);
		if(nDBStorageLocation == -1) {
			Editor prefEditor = prefs.edit();
			prefEditor.putInt("set_storage_location", 0); //save default location when first run
			prefEditor.commit();
		}
		
		mbFullVersion = isFullVersion();
		boolean bDBUpdate = PlayerDBOperate.isDBNeedUpdate(mContext, mbFullVersion, true);
		if(bDBUpdate == false) { //if DB had insert default webcasts item, it will need update too
			bDBUpdate = PlayerDBOperate.isDBNeedUpdateForWebcast(mContext);
		}
		
		if(bInitial) {
			try {
				setUIForSpecialVersion(mbFullVersion, bDBUpdate);
			} catch(OutOfMemoryError ome) {
				try {
					// Exit follows even when the low-memory message cannot be made.
					Toast.makeText(this, "Low memory", Toast.LENGTH_LONG);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				exitAP();
				return;
			}
		}

		// With no update due and no version dialog open, the player opens after 100 ms when the
		// service is playing, connecting or main-bound, after 1000 ms for a full version, and
		// otherwise a lite user stays on this screen until Continue is pressed.
		if(bDBUpdate == false) {
			if(mbShowVersionChangeListDialog == false) {
				try {
					if(mIService != null && (mIService.isPlaying() || mIService.isConnecting() || mIService.isMainBinded())) {
						setupLaunchTimer(100);
					} else if(mbFullVersion) {
						setupLaunchTimer(1000);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			// On the first call with an update due, the receiver is registered before message 10
			// is posted one second later, so the first progress broadcast cannot be missed.
			if(bInitial) {
				registerReceiver();
				mHandler.sendEmptyMessageDelayed(10, 1000);
			}
		}
	}
	
	private void setUIForSpecialVersion(boolean bFullVersion, boolean bUpdatingDB) {
		// This check uses false as its last argument and is kept apart from the caller's
		// bUpdatingDB flag; it only decides whether the lite screen shows the Continue button.
		boolean bIsDBNeedUpdate = PlayerDBOperate.isDBNeedUpdate(mContext, bFullVersion, false);
		if(bIsDBNeedUpdate == false) { //if DB had insert default webcasts item, it will need update too
			bIsDBNeedUpdate = PlayerDBOperate.isDBNeedUpdateForWebcast(mContext);
		}
		
		if(bFullVersion) {
			// The logo resource is chosen from the full-version flag alone.
			mLLLaunchLogo.setBackgroundResource(R.drawable.dlg_launch_logo);
		} else {
			mLLLaunchLogo.setBackgroundResource(R.drawable.dlg_launch_logo_lite);
		}
		
		// Update layout: hints one and two describe the update and Continue is hidden. The status
		// text names the target storage, using the first hint for location 0 and the internal hint
		// for any other value.
		if(bUpdatingDB) {
			mTextHintWelcome.setVisibility(View.GONE);
			mTextHintOne.setVisibility(View.VISIBLE);
			mTextHintOne.setText(R.string.launch_hint_init_one);
			mTextHintTwo.setVisibility(View.VISIBLE);
			mTextHintTwo.setText(R.string.launch_hint_init_two);
			mBtnContinue.setVisibility(View.GONE);
			mTextUpdatingDB.setVisibility(View.VISIBLE);
			mPBUpdatingDB.setVisibility(View.VISIBLE);
			SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			int nDBStorageLocation = preferences.getInt("set_storage_location", 0);
			if(nDBStorageLocation == 0) {
				mTextUpdatingDB.setText(R.string.updating_database_hint);
			} else {
				mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);
			}
			mPBUpdatingDB.setProgress(0); //rewind
			
			// Continue is disabled for lite users so it stays unusable even if it is made visible
			// before the update ends.
			if(bFullVersion == false) {
				mBtnContinue.setEnabled(false);
			}
		} else {
			// The beta hint is shown only on beta builds; a full, non-beta build shows just the
			// welcome text and the timer opens the player.
			if(bFullVersion) { //pure full version or full version after updated
				mTextHintWelcome.setVisibility(View.VISIBLE);
				if(Player.mbBeta == false) {
					mTextHintOne.setVisibility(View.GONE);
				} else {
					mTextHintOne.setVisibility(View.VISIBLE);
					mTextHintOne.setText(R.string.launch_hint_beta);
				}
				mTextHintTwo.setVisibility(View.GONE);
				mBtnContinue.setVisibility(View.GONE);
			} else { //pure lite version or lite version after updated
				mTextHintWelcome.setVisibility(View.VISIBLE);
				mTextHintOne.setVisibility(View.VISIBLE);
				mTextHintOne.setText(R.string.launch_hint_lite_one);
				mTextHintTwo.setVisibility(View.VISIBLE);
				mTextHintTwo.setText(R.string.launch_hint_lite_two);
				// A lite user gets Continue only when no update is pending.
				if(bIsDBNeedUpdate) {
					mBtnContinue.setVisibility(View.GONE);
				} else {
					mBtnContinue.setVisibility(View.VISIBLE);
					mBtnContinue.setEnabled(true);
				}
			}
		}
		
		// The progress views are hidden on any screen that is not updating.
		if(bUpdatingDB == false) {
			mTextUpdatingDB.setVisibility(View.GONE);
			mPBUpdatingDB.setVisibility(View.GONE);
		}
		
		// Buy appears only for a lite, non-beta build with no update running.
		if(bFullVersion == false && Player.mbBeta == false && bUpdatingDB == false) {
			mBtnBuy.setVisibility(View.VISIBLE);
		} else {
			mBtnBuy.setVisibility(View.GONE);
		}
		
		// Recorded so onDBUpdateComplete can tell whether the update layout still needs to be
		// replaced.
		mbUpdatingDB = bUpdatingDB;
	}
	
	private void updateDBStatus(int nError, int nStatus) {
		// Only the code 100 is handled, and UpdateReceiver always passes 100. Statuses 1 to 6 are
		// download steps and 7 to 12 are update steps, each with a fixed bar position; the bar
		// drops from 98 at step 6 to 5 at step 7 because each phase refills the bar. For example,
		// status 8 shows the updating text with (8/12) and sets the bar to 53. An unknown status
		// leaves the screen as it is.
		if(nError == 100) {
			switch(nStatus) {
				case 0:
					mTextUpdatingDB.setText(R.string.connecting_server);
					mPBUpdatingDB.setProgress(1);
					break;
					
				case 1:
					mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(1/12)");
					mPBUpdatingDB.setProgress(5);
					break;
					
				case 2:
					mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(2/12)");
					mPBUpdatingDB.setProgress(80);
					break;
					
				case 3:
					mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(3/12)");
					mPBUpdatingDB.setProgress(81);
					break;
					
				case 4:
					mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(4/12)");
					mPBUpdatingDB.setProgress(84);
					break;
					
				case 5:
					mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(5/12)");
					mPBUpdatingDB.setProgress(88);
					break;
					
				case 6:
					mTextUpdatingDB.setText(getString(R.string.db_downloading) + "(6/12)");
					mPBUpdatingDB.setProgress(98);
					break;
					
				case 7:
					mTextUpdatingDB.setText(getString(R.string.db_updating) + "(7/12)");
					mPBUpdatingDB.setProgress(5);
					break;
					
				case 8:
					mTextUpdatingDB.setText(getString(R.string.db_updating) + "(8/12)");
					mPBUpdatingDB.setProgress(53);
					break;
					
				case 9:
					mTextUpdatingDB.setText(getString(R.string.db_updating) + "(9/12)");
					mPBUpdatingDB.setProgress(54);
					break;
					
				case 10:
					mTextUpdatingDB.setText(getString(R.string.db_updating) + "(10/12)");
					mPBUpdatingDB.setProgress(55);
					break;
					
				case 11:
					mTextUpdatingDB.setText(getString(R.string.db_updating) + "(11/12)");
					mPBUpdatingDB.setProgress(58);
					break;
					
				case 12:
					mTextUpdatingDB.setText(getString(R.string.db_updating) + "(12/12)");
					mPBUpdatingDB.setProgress(70);
					break;
					
				default:
					break;
			}
		}
	}
	
	private void setupLaunchTimer(long lDelayTime) {
		// Cancels any pending task first, so at most one launch is queued; the Timer is created
		// lazily and kept for later calls.
		if(mLaunchTimerTask != null) {
			mLaunchTimerTask.cancel();
			mLaunchTimerTask = null;
		}
		if(mLaunchTimerTask == null) {
			if(mLaunchTimer == null) {
				mLaunchTimer = new Timer();
			}
	        mLaunchTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread. Clearing the field first keeps a later
					// setupLaunchTimer from cancelling a task that has already run.
					mLaunchTimerTask = null;
					launch();
					finish();
				}
	        };
	        try {
				// Beta builds replace every requested delay with 3000 ms; for example, a full
				// version's 1000 ms becomes 3000.
				if(Player.mbBeta) {
					lDelayTime = 3000; //fixed delay in beta version
				}
				// schedule throws IllegalStateException on a cancelled timer or task and
				// IllegalArgumentException on a negative delay; both are ignored, so in those
				// cases no launch happens.
				mLaunchTimer.schedule(mLaunchTimerTask, lDelayTime);
			} catch (IllegalArgumentException e) {
				;//nothing to do now
			} catch (IllegalStateException e) {
				;//nothing to do now
			}
		}
	}
	
	private void cancelLaunchTimer() {
		// Both are cancelled and set to null, so the next setupLaunchTimer builds a fresh Timer; a
		// cancelled Timer cannot accept new tasks.
		if(mLaunchTimerTask != null) {
			mLaunchTimerTask.cancel();
			mLaunchTimerTask = null;
		}
		if(mLaunchTimer != null) {
			mLaunchTimer.cancel();
			mLaunchTimer = null;
		}
	}
	
	private void connectService() {
		if(mPlayerControlMusicServiceIntent == null) {
			mPlayerControlMusicServiceIntent = new Intent("dalrodor.player.CUSTOM_LAUNCH_START_SERVICE").setClass(this, PlayerControlMusicService.class);
		}
		// startService keeps the service running after this activity unbinds; bindService with
		// BIND_AUTO_CREATE supplies the interface through mServiceConnection.
		startService(mPlayerControlMusicServiceIntent);
		bindService(mPlayerControlMusicServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private boolean sendBroadcastToService(Intent intent) {
		boolean bSended = false;
		// The broadcast goes out only while the binder is alive; otherwise the command is dropped,
		// a reconnect is started, and false is returned so the caller can tell.
		if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
			sendBroadcast(intent);
			bSended = true;
		} else {
			bSended = false;
			connectService();
		}
		return bSended;
	}
	
	private boolean sendCmd(int cmd, int nArg1, int nArg2, Object arg){
		boolean bSended = false;
		// Nothing is sent once the activity is finishing.
		if(isFinishing()) {
			return bSended;
		}
		if(mIntent == null) {
			mIntent = new Intent();
		}
		mIntent.setAction("dalrodor.player.to_service");
		if(mBundle == null) {
			mBundle = new Bundle();
		} else {
			mBundle.clear();
		}
		
		// Commands 10 and 12 carry only the command number; command 40 also carries the two
		// arguments, and its send result becomes mbSendMoveDBCmd. Any other number sends nothing
		// and returns false.
		switch(cmd) {
			case 10: //fall through
			case 12:
				mBundle.putInt("cmd", cmd);
				mIntent.putExtra("dalrodor.player.opparams", mBundle);
				bSended = sendBroadcastToService(mIntent);
				break;
				
			case 40:
				mBundle.putInt("cmd", cmd);
				mBundle.putInt("argone", nArg1);
				mBundle.putInt("argtwo", nArg2);
				mIntent.putExtra("dalrodor.player.opparams", mBundle);
				bSended = sendBroadcastToService(mIntent);
				mbSendMoveDBCmd = bSended;
				break;
				
			default:
				break;
		}
		
		return bSended;
	}
	
	private void onDBUpdateComplete(int nError) {
		// The full-version flag is read again because it can differ from mbFullVersion. A nError
		// of 0 means success: a full version schedules the launch unless the change list dialog is
		// open, while a lite version opens the player at once if the service is busy.
		boolean bFullVersion = isFullVersion();
		String sErrorID = null;
		if(nError == 0) {
			if(bFullVersion) { 
				if(mbShowVersionChangeListDialog == false) {
					setupLaunchTimer(1000);
				}
			} else {
				try {
					if(mIService != null && (mIService.isPlaying() || mIService.isConnecting() || mIService.isMainBinded())) {
						launch();
						finish();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// If neither the version nor the update layout changed, a lite user only needs
			// Continue enabled; otherwise the screen is rebuilt in the non-updating layout and the
			// new version flag is stored.
			if(mbFullVersion == bFullVersion && mbUpdatingDB == false) {
				if(bFullVersion == false) {
					mBtnContinue.setVisibility(View.VISIBLE);
					mBtnContinue.setEnabled(true);
				}
			} else {
				setUIForSpecialVersion(bFullVersion, false);
				mbFullVersion = bFullVersion;
			}
			
			mTextUpdatingDB.setVisibility(View.VISIBLE);
			mTextUpdatingDB.setText(R.string.update_database_complete);
			mPBUpdatingDB.setVisibility(View.GONE);
			mPBUpdatingDB.setProgress(0); //rewind
		} else {
			// On failure the screen leaves the update layout if needed, and the error code picks a
			// message; codes not listed keep the generic fail-and-try-later text. For example, 33
			// selects no_space, and a non-empty error id from getErrorString is appended in
			// parentheses after the message.
			sErrorID = PlayerDBOperate.getErrorString(nError);
			if(mbFullVersion != bFullVersion || mbUpdatingDB == true) {
				setUIForSpecialVersion(bFullVersion, false);
				mbFullVersion = bFullVersion;
			}
			
			int nResId = R.string.updating_database_fail_exit_try_later;
			switch(nError) {
				case 18:
					nResId = R.string.old_version_need_upgrade;
					break;
					
				case 1:
					nResId = R.string.license_block;
					break;
					
				case 2:
					nResId = R.string.license_invalid;
					break;
					
				case 6: //fall through
				case 13:
				case 17:
					nResId = R.string.license_replaced;
					break;
					
				case 3: //fall through
				case 4:
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 14:
				case 12:
				case 15:
				case 16:
					nResId = R.string.updating_database_fail;
					break;
					
				case 30:
					nResId = R.string.network_unavailable;
					break;
					
				case 31:
					nResId = R.string.server_unavailable;
					break;
					
				case 32:
					nResId = R.string.no_sdcard;
					break;
					
				case 33:
					nResId = R.string.no_space;
					break;
					
				case 34:
					nResId = R.string.low_memory;
					break;
					
				case 36:
					nResId = R.string.station_list_error;
					break;
					
				default:
					break;
			}
			mTextUpdatingDB.setVisibility(View.VISIBLE);
			if(sErrorID != null && sErrorID.length() > 0) {
				mTextUpdatingDB.setText(getString(nResId) + "(" + sErrorID + ")");
			} else {
				mTextUpdatingDB.setText(nResId);
			}
			mPBUpdatingDB.setVisibility(View.GONE);
			mPBUpdatingDB.setProgress(0); //rewind
		}
		
		// Buy is enabled only when the database is available, which undoes the disabling done by
		// handler message 10.
		if(mBtnBuy != null && mBtnBuy.getVisibility() == View.VISIBLE) {
			boolean bEnable = PlayerDBOperate.isDBAvailable(mContext);
			mBtnBuy.setEnabled(bEnable);
		}
	}
	
	private void onDBMoveComplete(int nError) {
		// The move progress dialog is closed first, whatever the outcome.
		if(mProgressDialogMovingDB != null && mProgressDialogMovingDB.isShowing()) {
			dismissDialog(DIALOG_PROGRESS_MOVING_DB);
		}
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = prefs.getInt("set_storage_location", 0);
		boolean bContinueRequest = true;
		boolean bDeleteSyncDate = false;
		// Codes 10 and 12 and any unlisted code switch the location, 12 also deletes the sync
		// file, 11 switches only from location 0 and then deletes the sync file, and 13 and 14
		// keep the current location. For example, location 0 with code 11 deletes the file and
		// stores 1.
		switch(nError) {
			case 10:
				bContinueRequest = true;
				break;
			
			case 11:
				if(nDBStorageLocation == 0) {
					bDeleteSyncDate = true;
					bContinueRequest = true;
				} else {
					bContinueRequest = false;
				}
				break;
				
			case 12:
				bDeleteSyncDate = true;
				bContinueRequest = true;
				break;
				
			case 13:
				bContinueRequest = false;
				break;
				
			case 14:
				bContinueRequest = false;
				break;
				
			default:
				break;
		}
		
		if(bDeleteSyncDate) {
			String fname = PlayerDBOperate.getSyncFileName(mContext);
			File fp = new File(fname);
			if(fp.exists()) {
				try {
					fp.delete();
				} catch(SecurityException se) {
					// A SecurityException while deleting cancels the switch, so the stored
					// location stays as it was.
					bContinueRequest = false;
				}
			}
		}
		
		if(bContinueRequest) {
			// Any value other than 1 becomes 1, and 1 becomes 0. The new value is saved before the
			// update restarts, so the service works at the new location.
			if(nDBStorageLocation != 1) {
				nDBStorageLocation = 1;
			} else {
				nDBStorageLocation = 0;
			}
			Editor prefEditor = prefs.edit();
			prefEditor.putInt("set_storage_location", nDBStorageLocation);
			prefEditor.commit();
			
			if(nDBStorageLocation != 1) {
				mTextUpdatingDB.setText(R.string.updating_database_hint);
			} else {
				mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);
			}
			mPBUpdatingDB.setProgress(0); //rewind
			
			// Command 10 is sent straight to the service, skipping the storage check in handler
			// message 10, after which the main activity is closed.
			sendCmd(10, 0, 0, null);
			((MyApp)getApplication()).closeMainActivity();
		} else {
			int nResId = R.string.move_db_fail;
			// Code 14 gets its own message only when PlayerDBOperate reports the database locked,
			// and 12 gets a missing-file message; all other failures show the generic move
			// failure.
			if(nError == 14 && PlayerDBOperate.mbDatabaseLocked == true) {
				nResId = R.string.can_not_change_location_while_updating_db;
			} else if(nError == 12) {
				nResId = R.string.move_db_fail_no_file;
			}
			Toast.makeText(this, nResId, Toast.LENGTH_LONG).show();
			
			if(nDBStorageLocation != 1) {
				mTextUpdatingDB.setText(R.string.updating_database_hint);
			} else {
				mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);
			}
			mPBUpdatingDB.setProgress(0); //rewind
			
			// Even when the move fails, the update restarts at the unchanged location.
			sendCmd(10, 0, 0, null);
			((MyApp)getApplication()).closeMainActivity();
		}
		
		mbSendMoveDBCmd = false;
	}
	
	private void onDismissConfirmDialog() { //start database update after the storage location prompt
		// Keeps the current location and starts the update. It is reached by the Cancel button or
		// by cancelling the dialog; any value other than 1, including the -1 default, shows the
		// first hint.
		SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = preferences.getInt("set_storage_location", -1);
		if(nDBStorageLocation != 1) {
			mTextUpdatingDB.setText(R.string.updating_database_hint);
		} else {
			mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);
		}
		mPBUpdatingDB.setProgress(0); //rewind
		
		sendCmd(10, 0, 0, null);
		((MyApp)getApplication()).closeMainActivity();
	}
	
//=============================================================================================================
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id and caches the dialog until removeDialog, so
		// handler message 10 changes the title and message on the cached confirm dialog before
		// each later showDialog.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_EXIT_PROGRESS:
				mExitProgressDialog = new ProgressDialog(this);
				mExitProgressDialog.setMessage(getString(R.string.please_wait));
				mExitProgressDialog.setIndeterminate(true);
				mExitProgressDialog.setCancelable(false);
				dialog = mExitProgressDialog;
			break;
			
			case DIALOG_CONFIRM:
				int nResId = 0;
				// A title is set only when Player.mbCheckStorage is false; otherwise the dialog
				// has none.
				if(Player.mbCheckStorage == false){
					nResId = R.string.save_to_flash;
				}
				mConfirmDialog = new AlertDialog.Builder(this)
					.setTitle(nResId != 0 ? getString(nResId) : null)
					.setMessage(R.string.change_statioin_list_stroage_location_req)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK posts message 40 with arguments from the current location: 1
							// gives (1, 0) and anything else gives (0, 1), so location 0 becomes
							// arg1 0 and arg2 1. A location of -1 posts nothing, but initUI and
							// initContinue write 0 on the first run.
							int nDBStorageLocation = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", -1);
							if(nDBStorageLocation != -1) {
								Message msg = mHandler.obtainMessage(40, (nDBStorageLocation == 1)?1:0, (nDBStorageLocation == 1)?0:1, null);
								mHandler.sendMessage(msg);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onDismissConfirmDialog();
						}
					})
					.create();
				// Cancelling the dialog without a button also starts the update. Cancel calls
				// onDismissConfirmDialog, and OK starts the move, which restarts the update when it
				// completes.
				mConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onDismissConfirmDialog();
					}
				});
				dialog =  mConfirmDialog;
			break;
			
			case DIALOG_VERSION_CHANGE_LIST:
				// The change list cannot be cancelled, so only OK closes it; OK clears the flag
				// and posts 61 to resume initContinue without a new update.
				mVersionChangeListDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.version_change_list_one)
					.setMessage(R.string.version_change_list_two)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mbShowVersionChangeListDialog = false;
							mHandler.sendEmptyMessage(61); //continue init
						}
					})
					.create();
				dialog =  mVersionChangeListDialog;
			break;
			
			case DIALOG_PROGRESS_MOVING_DB:
				// Not cancellable, so it stays until onDBMoveComplete dismisses it.
				mProgressDialogMovingDB = new ProgressDialog(this);
				mProgressDialogMovingDB.setMessage(getString(R.string.please_wait_moving_db));
				mProgressDialogMovingDB.setIndeterminate(true);
				mProgressDialogMovingDB.setCancelable(false);
				dialog = mProgressDialogMovingDB;
			break;
		}
		return dialog;
	}

//=============================================================================================================
	// Handler
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message is dropped once the activity is finishing, including ones posted
			// earlier.
			if(isFinishing()) {
				return;
			}
			switch(msg.what) {
			case 60: //start init
				init();
				break;
				
			case 61: //continue init
				initContinue(false);
				break;

			case 1000: //wait for the exit dialog, then prepare exit
				// Polls every 200 ms until the wait dialog is actually on screen, and only then
				// asks the service to prepare and queues 1001, so the user sees the dialog before
				// the exit work starts.
				if(mExitProgressDialog != null && mExitProgressDialog.isShowing()) {
					mHandler.sendEmptyMessageDelayed(1001, 200);
					exitAPStart();
				} else {
					mHandler.sendEmptyMessageDelayed(1000, 200);
				}
				break;
				
			case 1001: //wait until the service is idle
				// Keeps polling every 200 ms while the service is busy. A dead binder or a
				// RemoteException ends the wait, and 1002 follows 100 ms later.
				if(mIService != null && mBinder != null && mBinder.isBinderAlive()) {
					try {
						if(mIService.isPlaying() || mIService.isConnecting() || mIService.isDBUpdating()) {
							mHandler.sendEmptyMessageDelayed(1001, 200);
							break;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessageDelayed(1002, 100);
				break;
				
			case 1002: //finish exit
				// false skips widget teardown on this deferred exit path.
				exitAPContinue(false);
				break;

			case 12:
				// Forwards command 12 with no arguments.
				sendCmd(msg.what, (int)0, (int)0, null);
				break;
				
			case 40: //move station list
				// The move progress dialog appears only when the command was actually broadcast
				// and the dialog is not already showing.
				if(sendCmd(msg.what, msg.arg1, msg.arg2, msg.obj) && (mProgressDialogMovingDB == null || mProgressDialogMovingDB.isShowing() == false)) {
					showDialog(DIALOG_PROGRESS_MOVING_DB);
				}
				break;

			// Starts the database update. If the chosen storage is not ready but the other one is,
			// it asks to switch location (DIALOG_CONFIRM) and returns. The confirm dialog's
			// buttons or its cancellation then restart the flow.
			case 10: //start database update
				// Buy is disabled while the update runs; onDBUpdateComplete turns it back on if
				// the database is available.
				if(mBtnBuy != null && mBtnBuy.getVisibility() == View.VISIBLE && mBtnBuy.isEnabled()) {
					mBtnBuy.setEnabled(false); //it will delay to check again when return from buy page
				}
				SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				int nDBStorageLocation = preferences.getInt("set_storage_location", 0);
				// The argument is true for location 0. A result of 1 means ready. If the chosen
				// storage is not ready but the other one is, the confirm dialog is shown instead,
				// titled no_sdcard when the result is not 0. If neither is ready the update is
				// requested anyway and the service reports the error.
				int nRes = PlayerDBOperate.checkStorageState(nDBStorageLocation == 0);
				if(nRes != 1) {
					int nAnotherRes = PlayerDBOperate.checkStorageState(nDBStorageLocation != 0);
					if(nAnotherRes == 1) { //find the opposite one is ready
						if(mConfirmDialog != null) {
							if(nRes != 0) {
								mConfirmDialog.setTitle(R.string.no_sdcard);
							}
							mConfirmDialog.setMessage(getString(R.string.change_statioin_list_stroage_location_req));
						}
						showDialog(DIALOG_CONFIRM);
						return;
					} //else means both of two storage state are abnormal
				}
				
				int nVersion = PlayerDBOperate.getDBVersion(mContext, nDBStorageLocation == 1); //get current version
				int nSyncDate = PlayerDBOperate.getSyncDate(mContext);
				// When the recorded sync date is positive but differs from the database version,
				// and the storage can be reached, the database file and SyncDate.ini are deleted
				// and the got-database flag is cleared, so the update starts from scratch.
				// Location 1 uses the app's database path and any other location a fixed path on
				// external storage.
				if(nSyncDate > 0 && nSyncDate != nVersion && (nDBStorageLocation == 1 || PlayerDBOperate.isExternalStorageMounted()) ) {
					File fDb = null;
					if(nDBStorageLocation == 1) {
						fDb = getDatabasePath("radio.db");
					} else {
						fDb = new File("/sdcard/dalrodor/radio.db");
					}
					try {
						if(fDb != null && fDb.exists()) {
							fDb.delete();
						}
						String mDBPath = PlayerDBOperate.getInternalDBPath(mContext);
						String fname = mDBPath + "SyncDate.ini";
						File fSync = new File(fname);
						if(fSync != null && fSync.exists()) {
							fSync.delete();
						}
						
						boolean bHasEverGotDB = preferences.getBoolean("got database", false);
						if(bHasEverGotDB) {
							bHasEverGotDB = false;
							Editor prefEditor = preferences.edit();
							prefEditor.putBoolean("got database", bHasEverGotDB);
							prefEditor.commit();
						}
					} catch(SecurityException se) {
						// Failures while deleting are ignored, and the update is still requested.
						;//nothing to do now
					} catch(Exception e) {
						;//nothing to do now
					}
				}
				
				if(nDBStorageLocation != 1) {
					mTextUpdatingDB.setText(R.string.updating_database_hint);
				} else {
					mTextUpdatingDB.setText(R.string.updating_database_to_internal_hint);
				}
				mPBUpdatingDB.setProgress(0); //rewind
				
				((MyApp)getApplication()).closeMainActivity();
				// The main activity is closed just before this send; if the binder is not alive
				// the command is dropped and connectService reconnects.
				sendCmd(msg.what, 0, 0, null);
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
//=============================================================================================================
// Receive Message From Others
	private UpdateReceiver mUpdateReceiver = null;
	/**
	 * Reads the extras in a fixed order, with -1 meaning the extra is absent: a progress status
	 * goes to updateDBStatus, a result to onDBUpdateComplete, and a status of 10 to 14 to
	 * onDBMoveComplete, but only while a move is pending. If none of these applies, a true value
	 * in the boolean check-result extra restarts init through message 60.
	 */
	public class UpdateReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after finish has begun are ignored.
			if(isFinishing()) {
				return;
			}
			String sAction = intent.getAction();
			if(sAction != null && sAction.equalsIgnoreCase("dalrodor.player.to_activity")) {
				int nError = intent.getIntExtra("dalrodor.player.launch.dboperate.updating_status", -1);
				if(nError != -1) {
					updateDBStatus(100, nError);
				} else {
					nError = intent.getIntExtra("dalrodor.player.launch.dboperate.result", -1);
					if(nError != -1) {
						onDBUpdateComplete(nError);
					} else {
						nError = intent.getIntExtra("dalrodor.player.status", -1);
						// Other status values, or any status when no move is pending, fall through
						// to the check-result extra instead.
						if(mbSendMoveDBCmd && nError != -1) {
							if(nError == 10 //fall through
							|| nError == 11
							|| nError == 12
							|| nError == 13
							|| nError == 14
							){
								onDBMoveComplete(nError);
							}
						} else {
							boolean bPayPalCheckRes = intent.getBooleanExtra("dalrodor.player.launch.paypal_check_res", false);
							if(bPayPalCheckRes) {
								mHandler.sendEmptyMessage(60); //start init
							}
						}
					}
				}
			}
		}
	}

//=============================================================================================================
}
