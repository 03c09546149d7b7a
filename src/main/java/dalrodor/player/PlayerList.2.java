package dalrodor.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.ads.AdView;
import java.util.ArrayList;
import java.util.Map;

import dalrodor.player.common.Lan;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	private Context mContext = null;
	private boolean mbWinExist = false;
	private Player mParentActivity = null;
	private Lan mLan = null;

	private Button mBtnBack = null;
	private Button mBtnHome = null;
	private Button mBtnAddToFavorite = null;
	private Button mBtnSearch = null;
	private EditText mETSearch = null;
	private TextView mTVSearchResult = null;
	private TextView mTVSearchNoMatch = null;
	private LinearLayout mLLNewStation = null;
	private ImageView mImgLayoutTitleLogo = null;

	private Button mBtnRootOne = null;
	private Button mBtnRootTwo = null;
	private Button mBtnRootThree = null;
	private RelativeLayout mRLListRoot = null;
	
	private AdView mAdView = null;

	private ListView mListView = null;
	private ArrayList<Map<String, Object>> mArrayList = null;

	private boolean mbFullVersion = false;

	// per-level navigation state of the normal list
	private int[] mnListType = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private int[] mnGroupId = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private String[] msDirName = new String[8];
	private int mnCurrentLevel = 0;
	// per-level navigation state of the search list
	private int[] mnSearchListType = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private int[] mnSearchGroupId = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private String[] msSearchDirName = new String[8];
	/**
	 * The mnCurrent* references point at the normal-list arrays by default. Switching between
	 * normal and search browsing means repointing all three together, not copying them.
	 */
	private int[] mnCurrentListType = mnListType;
	private int[] mnCurrentGroupId = mnGroupId;
	private String[] msCurrentDirName = msDirName;

	private int[] mnContinentResId = {R.string.africa, R.string.asia, 
			R.string.europe, R.string.north_america, R.string.south_america, 
			R.string.middle_east, R.string.ocean_or_pacific, R.string.internet_only };
	/**
	 * This array is parallel to mnContinentResId by index, and its IDs are not in index order. For
	 * example, index 3 (north_america) maps to 6 and index 4 (south_america) maps to 4. Keep both
	 * arrays the same length and order.
	 */
	private int[] mnConID = { 1, 2, 3, 6, 4, 5, 7, 8 };

	enum DLG_TYPE {
		LIST, FAVORITE
	};

	private DLG_TYPE mDlgType;

	private ArrayList<Map<String, Object>> mArraySearchList;

	private WindowManager mWindowManager;

	private TextView mDialogText;

	private boolean mbReady;

	private TextView mTVStatus;

	// location
	private LocationManager mLocationManager = null;

	private boolean mbGetLocation;

	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Folder, mArrayList_MyDalroDor_Station;

	private final LocationListener mLocationListener;

	private AdapterView.OnItemClickListener mOnItemClickListener;

	private Handler mHandler;

	private View.OnCreateContextMenuListener mContextMenuListener;

	private ProgressDialog mProgressDialog;

	private CommandReceiver mCmdReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mbWinExist = true;
		mParentActivity = (Player) getParent();
		mLan = new Lan();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String sListType = bundle.getString(getString(R.string.key_bundle_listtype));
			// If the extra matches neither tab tag, mDlgType stays null and none of the LIST or
			// FAVORITE branches below run.
			if (sListType.equalsIgnoreCase(getString(R.string.tab_tag_list))) {
				mDlgType = DLG_TYPE.LIST;
			} else if (sListType.equalsIgnoreCase(getString(R.string.tab_tag_favorite))) {
				mDlgType = DLG_TYPE.FAVORITE;
			}
		}

		setContentView(R.layout.tab_list);

		mBtnBack = (Button) findViewById(R.id.BtnListBack);
		mBtnBack.setOnClickListener(this);
		mBtnHome = (Button) findViewById(R.id.BtnListHome);
		mBtnHome.setOnClickListener(this);
		mBtnAddToFavorite = (Button) findViewById(R.id.BtnListAddToFavorite);
		mBtnAddToFavorite.setOnClickListener(this);
		mBtnSearch = (Button) findViewById(R.id.BtnListSearch);
		mBtnSearch.setOnClickListener(this);
		mBtnSearch.setText("");
		mBtnSearch.setBackgroundResource(R.drawable.custom_btn_search);

		mETSearch = (EditText) findViewById(R.id.ETSearch);
		mETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bStatus = false;

				// The keyboard's search action is routed through the same path as tapping the
				// search button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onClick(mBtnSearch);
					bStatus = true;
				}

				return bStatus;
			}
		});

		mImgLayoutTitleLogo = (ImageView) findViewById(R.id.ImgLayoutTitleLogo);

		mTVSearchResult = (TextView) findViewById(R.id.TVSearchResult);
		mTVSearchNoMatch = (TextView) findViewById(R.id.TVSearchNoMatch);
		mLLNewStation = (LinearLayout) findViewById(R.id.LLNewStation);
		mLLNewStation.setOnClickListener(this);
		mTVStatus = (TextView) findViewById(R.id.TVStatus);
		mTVStatus.setText("");
		mTVStatus.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.ListView);
		mListView.setFastScrollEnabled(true);
		mBtnBack.setVisibility(View.GONE);
		mBtnHome.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mBtnRootOne = (Button) findViewById(R.id.BtnRootOne);
		mBtnRootOne.setOnClickListener(this);
		mBtnRootTwo = (Button) findViewById(R.id.BtnRootTwo);
		mBtnRootTwo.setOnClickListener(this);
		mBtnRootThree = (Button) findViewById(R.id.BtnRootThree);
		mBtnRootThree.setOnClickListener(this);
		mRLListRoot = (RelativeLayout) findViewById(R.id.RLListRoot);

		SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), 0);
		// A beta build is always treated as full; otherwise the stored serial_verified flag
		// decides, defaulting to false.
		if (Player.mbBeta)
			mbFullVersion = true;
		else
			mbFullVersion = prefs.getBoolean("serial_verified", false);

		if (mDlgType == DLG_TYPE.LIST) {
			mBtnRootOne.setText(R.string.location);
			mBtnRootTwo.setText(R.string.genre);
			if (!mbFullVersion)
				mBtnRootThree.setEnabled(false);
		} else if (mDlgType == DLG_TYPE.FAVORITE) {
			mBtnRootOne.setText(R.string.local);
			mBtnRootTwo.setText(R.string.my_media_u);
			mBtnRootThree.setVisibility(View.GONE);
			if (!mbFullVersion) {
				mBtnRootTwo.setEnabled(false);
				mHandler.sendEmptyMessageDelayed(200, 2000);
			}
		}

		if (mDlgType == DLG_TYPE.LIST || mDlgType == DLG_TYPE.FAVORITE) {
			mBtnAddToFavorite.setVisibility(View.GONE);
			mBtnAddToFavorite.setTag("");
			((RelativeLayout.LayoutParams) mBtnSearch.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((RelativeLayout.LayoutParams) mBtnSearch.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, -1);
		}

		if (mDlgType == DLG_TYPE.LIST || mDlgType == DLG_TYPE.FAVORITE) {
			mTVSearchResult.setVisibility(View.GONE);
			mTVSearchNoMatch.setVisibility(View.GONE);
			mLLNewStation.setVisibility(View.GONE);
		}
		((RelativeLayout.LayoutParams) mETSearch.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		((RelativeLayout.LayoutParams) mETSearch.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, -1);
		// register command receiver

		mCmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);

		if (mDlgType == DLG_TYPE.FAVORITE) {
			mBtnSearch.setVisibility(View.GONE);
			mETSearch.setVisibility(View.GONE);
			mImgLayoutTitleLogo.setVisibility(View.VISIBLE);
			// Each tab registers a different command action, so a broadcast reaches only the
			// matching list instance.
			filter.addAction("dalrodor.player.to_favoritelist");
		} else {
			filter.addAction("dalrodor.player.to_list");
		}
		registerReceiver(mCmdReceiver, filter);

		if (mListView.getCount() > 0)
			mListView.setSelection(0);

		OnGetLocAndGenreStart();

		if (mDlgType == DLG_TYPE.LIST) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The parent tracks the list tab as child 0 and the favorite tab as child 1.
			mParentActivity.setChild(this, 0);
		} else {
			mParentActivity.setChild(this, 1);
		}
	}

	private void requestLocationUpdate(long nTime) {
		if (mLocationManager != null && mLocationListener != null) {
			try {
				// nTime is the minimum interval in milliseconds with a 0 m distance filter. Any
				// failure, such as a missing permission or provider, is swallowed so the list
				// still works without location.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nTime, (float) 0, mLocationListener);
			} catch (SecurityException se) {
			} catch (IllegalArgumentException ie) {
			} catch (RuntimeException e) {
			}
		}
	}

	private void removeLocationUpdate() {
		if (mLocationManager != null && mLocationListener != null) {
			try {
				mLocationManager.removeUpdates(mLocationListener);
			} catch (IllegalArgumentException ie) {
			}
		}
	}

	private void resetLocationUpdateTimer() {
		if (mLocationManager != null && mLocationListener != null) {
			removeLocationUpdate();
			// Restarts updates at a slower 60000 ms (one minute) interval after the fast 1000 ms
			// request made in onResume.
			requestLocationUpdate(60000);
			mbGetLocation = false;
		}
	}

	private void OnGetLocAndGenreStart() {
		showDialog(0);
		// showDialog(0) must have created mProgressDialog before this call. It cannot be cancelled
		// while the loading thread runs.
		mProgressDialog.setCancelable(false);

		new GetLocAndGenreThread().start();
	}

	private void onFinishGetLocAndGenre() {
		// The loading thread can finish after the activity has started closing, so the UI is
		// touched only while it is still alive.
		if (!isFinishing()) {
			if (mProgressDialog != null) {
				mProgressDialog.setCancelable(true);
				try {
					// Dismissing a dialog that is not showing throws IllegalArgumentException;
					// this is logged and ignored.
					dismissDialog(0);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			// show Root list
			mnCurrentLevel = 0;
			// Level 0 is the root list with type 0 and no directory name.
			mnListType[mnCurrentLevel] = 0;
			if (mDlgType == DLG_TYPE.LIST)
				msCurrentDirName[mnCurrentLevel] = null;
			else
				msCurrentDirName[mnCurrentLevel] = null;
			updateWinStart(mnListType[mnCurrentLevel], false);

			mListView.setOnItemClickListener(mOnItemClickListener);
			mListView.setOnCreateContextMenuListener(mContextMenuListener);
			mListView.setOnScrollListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Location updates are dropped on pause and re-requested on resume only while
		// mbGetLocation is false.
		if (!mbGetLocation)
			removeLocationUpdate();
		removeWindow();
		// mbReady is false whenever the activity is not in the foreground.
		mbReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!mbGetLocation)
			requestLocationUpdate(1000);
		onPresetsChanged();
		mbReady = true;
	}

	@Override
	public void onDestroy() {
		// Cleared first so work still running can see that the window is gone before the fields
		// below are nulled.
		mbWinExist = false;

		if (mAdView != null)
			mAdView.destroy();
			
		removeAllMessages();
		onFinishListUpdate(30);

		if (mProgressDialog != null) {
			removeDialog(0);
			mProgressDialog = null;
		}

		removeLocationUpdate();
		mLocationManager = null;
		mbGetLocation = false;

		if (mCmdReceiver != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is ignored here.
				unregisterReceiver(mCmdReceiver);
				mCmdReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
		if (mArrayList != null) {
			mArrayList.clear();
			mArrayList = null;
		}
		if (mArraySearchList != null) {
			mArraySearchList.clear();
			mArraySearchList = null;
		}

		if (mArrayList_MyDalroDor_Folder != null) {
			mArrayList_MyDalroDor_Folder.clear();
			mArrayList_MyDalroDor_Folder = null;
		}
		if (mArrayList_MyDalroDor_Station != null) {
			mArrayList_MyDalroDor_Station.clear();
			mArrayList_MyDalroDor_Station = null;
		}

		// The overlay text view is removed from the window manager only if both it and the manager
		// were set up.
		if (mWindowManager != null && mDialogText != null)
			mWindowManager.removeView(mDialogText);

		mbReady = false;
		
		// All navigation arrays are nulled here, so nothing may index them after onDestroy.
		mnListType = null;
		mnGroupId = null;
		msDirName = null;

		mnSearchListType = null;
		mnSearchGroupId = null;
		msSearchDirName= null;

		mnCurrentListType = null;
		mnCurrentGroupId = null;
		msCurrentDirName = null;

		mnContinentResId = null;
		mnConID = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
