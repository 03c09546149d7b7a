package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dalrodor.player.common.Lan;
import dalrodor.player.common.RecommendStation;

/**
 * Screen that lists stations, genres and locations by level, plays the chosen item and adds or
 * removes favorites and widget presets through the parent Player activity.
 *
 * Activity for the station browser and the favorites view; navigation depth is kept per level in
 * the list-type, group-id and directory-name arrays, indexed by the current level.
 *
 * Lists are built incrementally: each handler message adds one row and re-posts itself, so the UI
 * thread stays responsive while a cursor is walked.
 */
public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Message codes for the delayed banner insertion and the first received ad; mHandler handles
	 * them by name, so they never reach updateListView as list types.
	 */
	private static final int MSG_ADD_AD      = 200;
	private static final int MSG_RECEIVE_AD  = 201;
	
	/**
	 * Which tab this instance serves, taken from the launch extras in onCreate: LIST browses and
	 * searches the station database, FAVORITE shows local favorites and My Media U.
	 */
	enum DLG_TYPE {
		LIST,
		FAVORITE,
	}
	
	/**
	 * Handler codes posted by the worker threads and the sync paths; where used, arg1 carries a
	 * result code and arg2 the sync flag, as read in mHandler.
	 */
	public static final int GET_LOCANDGENRE_END          = 50;
	public static final int GET_MEDIA_U_LIST_SUCCESS     = 51;
	public static final int GET_MEDIA_U_LIST_FAIL        = 52;
	public static final int MY_MEDIA_U_SYNC_WIDGET_PRESETS = 53;
	public static final int GET_MY_LOCATION_START        = 55;
	public static final int GET_MY_LOCATION_END          = 56;
	
	/**
	 * Codes for opening the recommend-station form and for sending its contents on a worker
	 * thread.
	 */
	public static final int SHOW_RECOMMEND_STATION_DIALOG = 100;
	public static final int RECOMMEND_STATION             = 101;
	
	/**
	 * List-type codes. Each is stored per level in the history arrays and in every row's listtype
	 * key, and doubles as the mHandler message code that builds that list, so updateListView maps
	 * a code straight to its builder. The browse path runs root 0, continent 1, locations 2,
	 * provinces 3, and from there to the station lists 6 to 12.
	 */
	public static final int LIST_ROOT                      = 0;
	public static final int LIST_CONTINENT                 = 1;
	public static final int LIST_LOCATION                  = 2;
	public static final int LIST_PROVINCE                  = 3;
	public static final int LIST_CITY                      = 4;
	public static final int LIST_GENRE                     = 5;
	public static final int LIST_LOC_STATION               = 6;
	public static final int LIST_PROVINCE_STATION          = 7;
	public static final int LIST_CITY_STATION              = 8;
	public static final int LIST_GEN_STATION               = 9;
	public static final int LIST_GEN_AND_LOC_STATION     = 10;
	public static final int LIST_GEN_AND_PROV_STATION    = 11;
	public static final int LIST_GEN_AND_CITY_STATION    = 12;
	/**
	 * Station rows carry 15 as their list type; a click on such a row plays the station instead of
	 * opening a new level.
	 */
	public static final int LIST_NULL                      = 15;
	/**
	 * Local favorites (20) and the My Media U root and sublists (21 to 27) are built only in the
	 * favorites tab.
	 */
	public static final int LIST_FAVORITE_LOCAL            = 20;
	public static final int LIST_MEDIA_U_ROOT              = 21;
	public static final int LIST_MEDIA_U_FAVORITE_STATION  = 22;
	public static final int LIST_MEDIA_U_FAVORITE_STATION_SUB = 23;
	public static final int LIST_MEDIA_U_FAVORITE_GEN_AND_LOC = 24;
	public static final int LIST_MEDIA_U_ADDED_FOLDER      = 26;
	public static final int LIST_MEDIA_U_ADDED_STATION     = 27;
	/**
	 * LIST_REFRESH asks for the current station list to be rebuilt after a sort or filter change;
	 * 30 is passed to onFinishListUpdate by callers outside the search chain, so a search in
	 * progress ends and keeps what it found.
	 */
	public static final int LIST_REFRESH                   = 40;
	public static final int LIST_END                       = 30;

	private Context mContext  = null;
	/**
	 * Cleared in onDestroy; the My Media U parser thread checks it before every line and stops
	 * reading once it goes false.
	 */
	private boolean mbWinExist  = false;
	/**
	 * Tab host cast from getParent(); it owns the favorites, the widget presets and the shared
	 * location and genre arrays.
	 */
	private Player mParentActivity = null;
	private Lan mLan          = null;
	/**
	 * Open only between openDatabase and closeDatabase; the builders also use it as their
	 * first-pass marker, starting a new list whenever they find it null.
	 */
	private SQLiteDatabase mDatabase     = null;
	private Button mBtnBack   = null;
	private Button mBtnHome   = null;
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
	private AdRequest mAdRequest = null;
	private ListView mListView   = null;
	/**
	 * Row count of mCuror; a builder keeps stepping while the cursor position differs from it, and
	 * position equals count once the last row was read.
	 */
	private int mCount        = 0;
	/**
	 * The one cursor every builder walks; a new query is made only while it is null, so a non-null
	 * cursor means a build is under way and must be closed before another list starts.
	 */
	private Cursor mCuror     = null;
	/**
	 * Rows shown in mListView; the builders append or insert into it and the adapter reads from
	 * it, so it must only change on the UI thread.
	 */
	private ArrayList<Map<String, Object>> mArrayList = null;
	private ListAdapter mAdapter         = null;
	/**
	 * Set from the stored serial flag or the beta flag; without it the My location button (list
	 * tab) and the My Media U button (favorites tab) are disabled.
	 */
	private boolean mbFullVersion = false;
	// Navigation history, one entry per list level (8 levels deep).
	private int[] mnListType = {-1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Group id per level: the continent, location, genre or My Media U folder whose children that
	 * level lists.
	 */
	private int[] mnGroupId = {-1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Title per level; updateBackBtnText shows the title of the level below on the back button.
	 */
	private String[] msDirName = new String[8];
	/**
	 * Index of the browse level on show; level 0 is the root with its three buttons.
	 */
	private int mnCurrentLevel = 0;
	// Navigation history used while showing search results.
	private int[] mnSearchListType = {-1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Search history: level 0 is the result list itself, and opening a result row pushes level 1
	 * and onward, independent of the browse levels underneath.
	 */
	private int[] mnSearchGroupId = {-1, -1, -1, -1, -1, -1, -1, -1};
	private String[] msSearchDirName = new String[8];
	private int mnSearchCurrentLevel = 0;
	/**
	 * True while the search arrays are active; Home, or Back from search level 0, clears it and
	 * points the aliases back at the browse arrays.
	 */
	private boolean mbIsSearchRes = false;
	/**
	 * Aliases of the active history. Entering or leaving search swaps them between the browse and
	 * search arrays, so code indexing these always works on the history on show.
	 */
	private int[] mnCurrentListType = mnListType;
	private int[] mnCurrentGroupId = mnGroupId;
	private String[] msCurrentDirName = msDirName;
	/**
	 * Location and genre ids read from the clicked row; updateGenAndLocStationList uses the
	 * location id for genre-within-location lists (type 10).
	 */
	private int mnCurrentLocId  = 0;
	private int mnCurrentGenId  = 0;
	/**
	 * Province and city ids of the list being shown, set from the clicked row or by
	 * getMyLocationData; used in station queries and in favorite operations for types 4, 7 and 8.
	 */
	private String msCurrentProvId = null;
	private String msCurrentCityId = null;
	/**
	 * Sent with every play command: 1 when one of the first ten rows of a country or genre station
	 * list is played, otherwise 0.
	 */
	private int mnPlayFrom      = 0;

	/**
	 * Titles of the eight continent rows built by updateContinentList; the row at index i gets its
	 * id from mnConID at the same index.
	 */
	private int[] mnContinentResId = { R.string.africa,
			R.string.asia,
			R.string.europe,
			R.string.north_america,
			R.string.south_america,
			R.string.middle_east,
			R.string.ocean_or_pacific,
			R.string.internet_only
	}; 

	// Continent ids, in the same order as mnContinentResId.
	private int[] mnConID = { 1, 
							  2, 
							  3,
							  6,
							  4,
							  5,
							  7,
							  8
	}; 
	/**
	 * Number of home-country stations already moved to the top of the current genre station list,
	 * which is also the index where the next one is inserted.
	 */
	private int mnGenAndCounTopCount = 0;
	// At most this many home-country stations are moved to the top of a genre station list.
	private final int mnMaxGenAndCounTopCount = 10;


	private DLG_TYPE mDlgType;
	/**
	 * Copy of the finished search results; Back to search level 0 refills the list from it instead
	 * of searching again.
	 */
	private ArrayList<Map<String, Object>> mArraySearchList;
	/**
	 * True while the location, genre and station search stages run one after another;
	 * onFinishListUpdate clears it after the station stage.
	 */
	private boolean mbSearching;
	/**
	 * Search text with one trailing space removed; used in the LIKE patterns and as the suggested
	 * name in the recommend form.
	 */
	private String msQueryStr;
	
	/**
	 * Set when favorites or presets may have changed; onPresetsChanged acts on it and
	 * onFinishListUpdate clears it after any rebuild.
	 */
	private boolean mbNeedUpdateAsPresestChanged;
	/**
	 * Row that the context menu, the preset chooser and the confirm dialog act on; set when the
	 * menu opens and again when an item is picked.
	 */
	private int mnMenuItemSelectedIndex;
	/**
	 * Context-menu item ids; onContextItemSelected compares the picked item with the same values 0
	 * to 4.
	 */
	private final int ContextMenuItemID_PLAY = 0;
	private final int ContextMenuItemID_ADD = 1;
	private final int ContextMenuItemID_DELETE = 2;
	private final int ContextMenuItemID_WIDGET_PRESETS_ADD = 3;
	private final int ContextMenuItemID_WIDGET_PRESETS_DELETE = 4;

	/**
	 * Tags on the favorite button telling whether a press adds the list or asks to delete it; the
	 * handlers compare with the same literals add and del.
	 */
	private final String msBtnFavoriteTag_Add = "add";
	private final String msBtnFavoriteTag_Del = "del";
	/**
	 * Source of a pending favorite or preset action: 0 the title-bar button on the current list, 1
	 * a favorite item in the row menu, 2 a preset item in the row menu, 3 bulk removal from the
	 * manage presets dialog. The confirm dialog uses it to pick the operation, and
	 * onItemLongClickOperation uses it to choose between the row and the current list.
	 */
	private int mnAddOrDelFromMenuItem;
	/**
	 * Hides the letter overlay; posted two seconds after the last scroll event and whenever a list
	 * is rebuilt.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	/**
	 * Posts the overlay tasks; kept apart from mHandler so removeAllMessages leaves them alone.
	 */
	private Handler mSrcollHandler = new Handler();
	private WindowManager mWindowManager;
	
	/**
	 * Large letter overlay added straight to the window on first scroll; shows the first letter of
	 * the top visible row.
	 */
	private TextView mDialogText;
	/**
	 * mbShowing is true while the overlay is visible; mbReady is true once the activity is resumed
	 * and the overlay attached, and updates wait for it.
	 */
	private boolean mbShowing;
	private boolean mbReady;
	/**
	 * Letter last shown; the overlay is made visible again only when the top row starts with a
	 * different letter.
	 */
	private char mPrevLetter;
	/**
	 * Whether the current list uses the letter overlay: on for location and genre lists outside
	 * search, off for station lists, favorites and search results.
	 */
	private boolean mbShow;
	private TextView mTVStatus;
	private final int mnGenreCount = 0;
	/**
	 * Location and genre rows taken from the parent, each a map from column name to value;
	 * builders use them to turn loc_id and gen_id into names and to find a location's three-letter
	 * code.
	 */
	private ArrayList<Map<String, Object>> mArrayLocList;
	private ArrayList<Map<String, Object>> mArrayGenreList;
	/**
	 * Name of the place chosen by getMyLocationData, shown above the My location station list.
	 */
	private String msMyLocation;
	private LocationManager mLocationManager;
	/**
	 * True while a geocoding task runs; onPause and onResume then leave the location updates as
	 * they are.
	 */
	private boolean mbGetLocation;
	private GetLocationTask mGetLocationTask;
	/**
	 * Address parts from the geocoder; any one that is non-null counts as a found location in
	 * hasGotLocationFromGeocoder.
	 */
	private String msCountryCode;
	private String msProvEnName;
	private String msCityEnName;
	private String msLocalityEnName;
	/**
	 * My Media U list file; a new File is made only when the stored path changes.
	 */
	private File mFileMyDalroDor;
	/**
	 * True once the list file was parsed; until then a press on the My Media U button loads it
	 * first instead of opening it.
	 */
	private boolean mbGetMyDalroDorData;
	/**
	 * Parsed My Media U rows: roots from T lines, folders from D lines and stations from F and S
	 * lines, the last two linked to their owner through parent_index.
	 */
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Root;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Folder;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Station;

	/**
	 * Runnable wrapper so the same object can be posted and removed from mSrcollHandler.
	 */
	private final class RemoveWindow implements Runnable {
		public void run() {
			PlayerList.this.removeWindow();
		}
	}
	
	/**
	 * One entry per widget preset slot, in slot order, built by updateWidgetPresetsArrayList for
	 * the chooser and the manage dialog.
	 */
	private ArrayList<Map<String, Object>> mWidgetPresetsArrayList;
	private WidgetPresetsListAdapter mWidgetPresetsAdapter;
	/**
	 * Slot index picked by a long press in the manage presets dialog; the move buttons act on it.
	 */
	private int mnWgSelectedIndex;
	/**
	 * Set on the first ad received so the ad layout is revealed once.
	 */
	private boolean mbADReceived;
	private Dialog mRecommendDlg;
	/**
	 * Recommend form fields, kept between showings and sent by the RECOMMEND_STATION message.
	 */
	private String mRecommendStationName;
	private String mRecommendStationUrlWeb;
	private String mRecommendStationUrlPlay;
	private RecommendStation mRecommendStation;
	private AlertDialog mSortAndFilterDlg;
	private AlertDialog mSortListDlg;
	private AlertDialog mFilterListDlg;
	// Keeps network fixes coming while the list is shown, so GetLocationTask finds a recent
	// last known location; the fixes themselves are read there.
	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	/**
	 * A station row (type 15) plays. Any other row opens the list below it as the next level,
	 * taking its type, id, title and the location and genre keys it carries.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List types are stored as Integer values, whose hashCode is the int itself, so
			// hashCode() reads the type back.
			Map<String, Object> map = mArrayList.get(position);
			int nListType = map.get(getString(R.string.key_menuitem_listtype)).hashCode();
			if (nListType == 15) {
				onItemClickToPlay(position);
				return;
			}
			// Stops any build still posting steps and releases the cursor and database before the
			// next level starts; with 30 a running search ends and keeps its partial results.
			removeAllMessages();
			onFinishListUpdate(30);
			// The new level goes into whichever history is active, one above the level on show.
			int nLevel = (mbIsSearchRes ? mnSearchCurrentLevel : mnCurrentLevel) + 1;
			// Country station lists read the group id as a loc_id and genre station lists as a
			// gen_id, so those keys win over the row id when the row has them.
			Object obj = null;
			if (nListType == 6)
				obj = map.get(getString(R.string.key_menuitem_loc_id));
			else if (nListType == 9)
				obj = map.get(getString(R.string.key_menuitem_gen_id));
			if (obj == null)
				obj = map.get(getString(R.string.key_menuitem_id));
			// A row carrying none of these keys gets -1 as its group id.
			mnCurrentGroupId[nLevel] = (obj != null) ? obj.hashCode() : -1;
			mnCurrentListType[nLevel] = nListType;
			msCurrentDirName[nLevel] = map.get(getString(R.string.key_menuitem_title)).toString();
			// Province, city, location and genre keys are copied only when present, so a row
			// without them leaves the earlier values in place for deeper levels.
			obj = map.get(getString(R.string.key_menuitem_prov_id));
			if (obj != null)
				msCurrentProvId = obj.toString();
			obj = map.get(getString(R.string.key_menuitem_city_id));
			if (obj != null)
				msCurrentCityId = obj.toString();
			obj = map.get(getString(R.string.key_menuitem_loc_id));
			if (obj != null)
				mnCurrentLocId = obj.hashCode();
			obj = map.get(getString(R.string.key_menuitem_gen_id));
			if (obj != null)
				mnCurrentGenId = obj.hashCode();
			// Only the active history's level moves; the other keeps its place for when search
			// ends or resumes.
			if (!mbIsSearchRes)
				mnCurrentLevel = nLevel;
			else
				mnSearchCurrentLevel = nLevel;
			mTVSearchResult.setVisibility(View.GONE);
			mTVSearchNoMatch.setVisibility(View.GONE);
			mLLNewStation.setVisibility(View.GONE);
			// false: the first build step is posted rather than run inside the click.
			updateWinStart(nListType, false);
			updateAdapterCurrGroupListType();
		}
	};
	// Rows of the manage presets list carry index + 1 as their view id.
	private View.OnLongClickListener mOnWidgetListLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			mnWgSelectedIndex = v.getId() - 1;
			showManageWidgetPresetListOpDialog();
			return true;
		}
	};
	private UpdateMyDalroDorListThread mUpdateMyDalroDorListThread;
	/**
	 * Message pump of the list: list build steps (codes are the list types), refresh after a sort
	 * or filter change, the end of the location and genre load, My Media U list results, the
	 * geocoding start and end, the recommend dialog and request, and the ad.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages left over once the activity is finishing are dropped.
			if (isFinishing())
				return;
			switch (msg.what) {
			case LIST_REFRESH:
				// Only the station lists depend on the sort and filter settings.
				int nLevel = mbIsSearchRes ? mnSearchCurrentLevel : mnCurrentLevel;
				// Types 6 to 12 are the station lists; the running build is cancelled and the
				// database closed so the builder starts over with a query using the new settings.
				if (mnCurrentListType[nLevel] >= LIST_LOC_STATION && mnCurrentListType[nLevel] <= LIST_GEN_AND_CITY_STATION) {
					removeAllMessages();
					if (mDatabase != null)
						closeDatabase();
					updateWinStart(mnCurrentListType[nLevel], false);
				}
				break;
			// Posted by GetLocAndGenreThread once the location and genre arrays are filled, or
			// once loading gave up.
			case GET_LOCANDGENRE_END:
				onFinishGetLocAndGenre();
				break;
			case GET_MEDIA_U_LIST_SUCCESS:
				// After a sync (arg2 1) the presets and the scheduled station follow the new list.
				if (msg.arg2 == 1) {
					syncWidgetPresets();
					syncSchedulePlay();
				}
				// arg2 tells a sync result from a plain load; updateWinOnMymediaUListChanged
				// refreshes differently for the two.
				updateWinOnMymediaUListChanged(msg.arg2 == 1);
				break;
			case GET_MEDIA_U_LIST_FAIL:
				// A failed load hides the progress and lets the parent show the error prompt.
				if (mProgressDialog != null && mProgressDialog.isShowing())
					dismissDialog(0);
				// arg1 carries the Player.GET_MEDIA_U_ERR_* code.
				Activity a = getParent();
				if (a != null)
					((Player)a).showPrompt(26, msg.arg1);
				break;
			// Posted after the My Media U caches were cleared, so presets and the scheduled
			// station drop entries that no longer exist.
			case MY_MEDIA_U_SYNC_WIDGET_PRESETS:
				syncWidgetPresets();
				syncSchedulePlay();
				break;
			case GET_MY_LOCATION_START:
				// A request while a task is running is ignored.
				if (mGetLocationTask == null) {
					showDialog(0);
					// Marks a geocode in progress so onPause keeps location updates running for
					// the task.
					mbGetLocation = true;
					mGetLocationTask = new GetLocationTask();
					mGetLocationTask.execute();
				}
				break;
			case GET_MY_LOCATION_END:
				// Lets a later request start a new task and slows location updates to one a
				// minute.
				mGetLocationTask = null;
				resetLocationUpdateTimer();
				if (mProgressDialog != null && mProgressDialog.isShowing())
					dismissDialog(0);
				// With a location the "My location" button is pressed again.
				if (msg.arg1 == 1) {
					// Only while the root list is still shown; the user may have moved on.
					if (mnCurrentLevel == 0 && !mbIsSearchRes)
						onClick(mBtnRootThree);
				} else
					Toast.makeText(PlayerList.this, R.string.get_my_location_fail, Toast.LENGTH_LONG).show();
				break;
			case SHOW_RECOMMEND_STATION_DIALOG:
				showRecommendDialog();
				break;
			case RECOMMEND_STATION:
				// One RecommendStation is created on first use and reused for later submissions.
				if (mRecommendStation == null)
					mRecommendStation = new RecommendStation();
				// send() waits on the network, so it runs on its own thread.
				new Thread() {
					public void run() {
						final int nRes = mRecommendStation.send(mRecommendStationName, mRecommendStationUrlWeb, mRecommendStationUrlPlay);
						runOnUiThread(new Runnable() {
							public void run() {
								// The result toast is posted back to the UI thread, since the send
								// runs on a worker thread.
								Toast.makeText(PlayerList.this, (nRes == RecommendStation.RECOMMEND_SUCCESS) ? R.string.rc_submit : R.string.error_submit, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.start();
				break;
			case MSG_ADD_AD:
				// Posted two seconds after onCreate in the favorites tab when the serial flag is
				// not set.
				addAD();
				break;
			case MSG_RECEIVE_AD:
				mbADReceived = true;
				View vAds = findViewById(R.id.incAds);
				if (vAds != null)
					vAds.setVisibility(View.VISIBLE);
				// The ad takes the place of the title logo.
				mImgLayoutTitleLogo.setVisibility(View.GONE);
				break;
			default:
				// Every other code is a list type; updateListView runs one build step for it.
				updateListView(msg.what);
				break;
			}
		}
	};
	/**
	 * Long press on a row: stations offer play, favorite and widget preset items, location and
	 * genre folders the favorite item only. Ids are those onContextItemSelected handles.
	 */
	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Stored so the item handler, isInFavorite and the dialogs all act on the same row.
			mnMenuItemSelectedIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			Map<String, Object> map = mArrayList.get(mnMenuItemSelectedIndex);
			int nListType = map.get(getString(R.string.key_menuitem_listtype)).hashCode();
			// Only stations (15), location and city folders (3, 4) and the station lists 6 to 9
			// get a menu; other rows open none.
			if (nListType != 15 && nListType != 3 && nListType != 4 && (nListType < 6 || nListType > 9))
				return;
			if (nListType == 15)
				menu.add(0, ContextMenuItemID_PLAY, 0, R.string.play);
			// true: the ids come from the pressed row, not from the current level.
			if (isInFavorite(nListType, true))
				menu.add(0, ContextMenuItemID_DELETE, 0, R.string.remove_fav);
			else
				menu.add(0, ContextMenuItemID_ADD, 0, R.string.add_fav);
			if (nListType == 15) {
				// A slot index of 0 or more means the station already is a widget preset, so the
				// remove item is offered.
				if (PlayerWidgetData.findInWidgetPresets(mContext, map.get(getString(R.string.key_menuitem_id)).hashCode()) >= 0)
					menu.add(0, ContextMenuItemID_WIDGET_PRESETS_DELETE, 0, R.string.remove_from_widget_presets);
				else
					menu.add(0, ContextMenuItemID_WIDGET_PRESETS_ADD, 0, R.string.add_to_widget_presets);
			}
		}
	};
	/**
	 * Dialog ids; showDialog, dismissDialog and onCreateDialog use the same numbers as literals.
	 */
	private final int DIALOG_PROGRESS = 0;
	private final int DIALOG_LIST_WIDGET_PRESETS = 1;
	private final int DIALOG_CONFIRM = 2;
	private ProgressDialog mProgressDialog;
	private AlertDialog mWidgetPresetsListAlertDialog;
	private AlertDialog mConfirmDialog;
	private final int DIALOG_MANAGE_WIDGET_PRESETS = 4;
	private AlertDialog mManageWidgetPresetsAlertDialog;
	private final int DIALOG_MANAGE_WIDGET_PRESETS_LIST_OP = 5;
	private Dialog mManageWidgetPresetsListOpDialog;
	private final int DIALOG_HINT = 6;
	private AlertDialog mHintDialog;
	
	/**
	 * Broadcast intent and bundle reused for every command; initBroadCastIntent strips the extras
	 * of the last one first.
	 */
	Intent mIntent;
	Bundle mBundle;
	/**
	 * Reacts to storage removal and to favorite-change notices from the other tab.
	 */
	private CommandReceiver mCmdReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mbWinExist = true;
		mParentActivity = (Player) getParent();
		mLan = new Lan();

		// The launch extras name the tab; with no extras mDlgType stays null and neither tab's
		// setup below runs.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String sListType = bundle.getString(getString(R.string.key_bundle_listtype));
			if (sListType.equalsIgnoreCase(getString(R.string.tab_tag_list))) {
				mDlgType = DLG_TYPE.LIST;
			} else if (sListType.equalsIgnoreCase(getString(R.string.tab_tag_favorite))) {
				mDlgType = DLG_TYPE.FAVORITE;
			}
		}

		setContentView(R.layout.tab_list);

		mBtnBack = findViewById(R.id.BtnListBack);
		mBtnBack.setOnClickListener(this);
		mBtnHome = findViewById(R.id.BtnListHome);
		mBtnHome.setOnClickListener(this);
		mBtnAddToFavorite = findViewById(R.id.BtnListAddToFavorite);
		mBtnAddToFavorite.setOnClickListener(this);
		mBtnSearch = findViewById(R.id.BtnListSearch);
		mBtnSearch.setOnClickListener(this);
		mBtnSearch.setText(R.string.search);
		mBtnSearch.setBackgroundResource(R.drawable.custom_btn_search);

		mETSearch = findViewById(R.id.ETSearch);
		// The keyboard's search action does the same as the search button.
		mETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bStatus = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onClick(mBtnSearch);
					bStatus = true;
				}

				return bStatus;
			}
		});

		mImgLayoutTitleLogo = findViewById(R.id.ImgLayoutTitleLogo);

		mTVSearchResult = findViewById(R.id.TVSearchResult);
		mTVSearchNoMatch = findViewById(R.id.TVSearchNoMatch);
		mLLNewStation = findViewById(R.id.LLNewStation);
		mLLNewStation.setOnClickListener(this);
		mTVStatus = findViewById(R.id.TVStatus);
		mTVStatus.setText("");
		mTVStatus.setVisibility(View.GONE);
		mListView = findViewById(R.id.ListView);
		mListView.setFastScrollEnabled(true);
		mBtnBack.setVisibility(View.GONE);
		mBtnHome.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mBtnRootOne = findViewById(R.id.BtnRootOne);
		mBtnRootOne.setOnClickListener(this);
		mBtnRootTwo = findViewById(R.id.BtnRootTwo);
		mBtnRootTwo.setOnClickListener(this);
		mBtnRootThree = findViewById(R.id.BtnRootThree);
		mBtnRootThree.setOnClickListener(this);
		mRLListRoot = findViewById(R.id.RLListRoot);

		// Package-private preferences hold the serial flag, storage location, list order, list
		// filter, hint flag and schedule keys.
		SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), 0);
		if (Player.mbBeta)
			mbFullVersion = true;
		else
			mbFullVersion = prefs.getBoolean("serial_verified", false);

		// LIST shows Location, Genre and My location; FAVORITE shows Local and My Media U and
		// hides the third button.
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
				// Message 200 is MSG_ADD_AD, so the banner is added after two seconds.
				mHandler.sendEmptyMessageDelayed(200, 2000);
			}
		}

		if (mDlgType == DLG_TYPE.LIST || mDlgType == DLG_TYPE.FAVORITE) {
			// The favorite button starts hidden and untagged in both tabs; updateWinStart shows it
			// for lists that can be saved.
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
		// Storage removal actions let the tab leave a list read from external storage; the tab's
		// own action carries favorite-change notices from the other tab.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);

		if (mDlgType == DLG_TYPE.FAVORITE) {
			mBtnSearch.setVisibility(View.GONE);
			mETSearch.setVisibility(View.GONE);
			mImgLayoutTitleLogo.setVisibility(View.VISIBLE);
			filter.addAction("dalrodor.player.to_favoritelist");
		} else {
			filter.addAction("dalrodor.player.to_list");
		}
		registerReceiver(mCmdReceiver, filter);

		if (mListView.getCount() > 0)
			mListView.setSelection(0);

		// Loads the location and genre arrays in the background; the root list and the list
		// listeners follow when it finishes.
		OnGetLocAndGenreStart();

		// Only the list tab uses location; each tab registers with the parent under its own index,
		// 0 for the list and 1 for favorites.
		if (mDlgType == DLG_TYPE.LIST) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mParentActivity.setChild(this, 0);
		} else {
			mParentActivity.setChild(this, 1);
		}
	}

	/**
	 * Asks for network location updates every nTime ms with no distance limit; a missing
	 * permission or provider is ignored.
	 */
	private void requestLocationUpdate(long nTime) {
		if (mLocationManager != null && mLocationListener != null) {
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nTime, (float) 0, mLocationListener);
			} catch (SecurityException se) {
			} catch (IllegalArgumentException ie) {
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Stops the network updates; a listener that was never registered is ignored.
	 */
	private void removeLocationUpdate() {
		if (mLocationManager != null && mLocationListener != null) {
			try {
				mLocationManager.removeUpdates(mLocationListener);
			} catch (IllegalArgumentException ie) {
			}
		}
	}

	/**
	 * After a geocode the update rate drops to one a minute and the in-progress flag is cleared.
	 */
	private void resetLocationUpdateTimer() {
		if (mLocationManager != null && mLocationListener != null) {
			removeLocationUpdate();
			requestLocationUpdate(60000);
			mbGetLocation = false;
		}
	}

	private void OnGetLocAndGenreStart() {
		// The progress dialog cannot be cancelled while the arrays load, so the user waits for the
		// root list.
		showDialog(0);
		mProgressDialog.setCancelable(false);

		new GetLocAndGenreThread().start();
	}

	/**
	 * Runs on the UI thread from message 50 and is skipped once the activity is finishing.
	 */
	private void onFinishGetLocAndGenre() {
		if (!isFinishing()) {
			if (mProgressDialog != null) {
				mProgressDialog.setCancelable(true);
				// dismissDialog throws IllegalArgumentException when no dialog with that id was
				// shown through showDialog; that case is logged.
				try {
					dismissDialog(0);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			// show Root list
			mnCurrentLevel = 0;
			// Browse level 0 holds the root type, and its title is null so the back button falls
			// back to its default text.
			mnListType[mnCurrentLevel] = 0;
			if (mDlgType == DLG_TYPE.LIST)
				msCurrentDirName[mnCurrentLevel] = null;
			else
				msCurrentDirName[mnCurrentLevel] = null;
			updateWinStart(mnListType[mnCurrentLevel], false);

			// Listeners are attached only now, so taps before the arrays exist do nothing.
			mListView.setOnItemClickListener(mOnItemClickListener);
			mListView.setOnCreateContextMenuListener(mContextMenuListener);
			mListView.setOnScrollListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// While a geocode runs the updates are kept so the task finds a recent position; the
		// overlay is hidden and marked not ready.
		if (!mbGetLocation)
			removeLocationUpdate();
		removeWindow();
		mbReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fast updates while the tab is shown give the geocoder a recent position; then a favorite
		// change noted while away is applied.
		if (!mbGetLocation)
			requestLocationUpdate(1000);
		onPresetsChanged();
		mbReady = true;
	}

	@Override
	public void onDestroy() {
		// Stops the My Media U parser loop if it is still reading.
		mbWinExist = false;

		if (mAdView != null)
			mAdView.destroy();
			
		// Pending build steps are dropped and the cursor and database closed before the dialog and
		// lists go away.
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
				unregisterReceiver(mCmdReceiver);
				mCmdReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
		// The cached lists are emptied and dropped before the activity goes.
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

		// The overlay was added to the window manager directly, so it has to be removed by hand.
		if (mWindowManager != null && mDialogText != null)
			mWindowManager.removeView(mDialogText);

		mbReady = false;
		
		// The history arrays are dropped; messages arriving later are dropped by the isFinishing
		// check in mHandler.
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

    private void onPresetsChanged() {
		// Applies a pending favorite or preset change. In favorites it rebuilds local favorites
		// (20) or a My Media U station folder (27) when one is shown, since those rows carry
		// preset numbers; in the list tab it only refreshes the favorite button.
		if(mbNeedUpdateAsPresestChanged == false){
			return;
		}
		if(mDlgType == DLG_TYPE.FAVORITE) {
			if(mnListType[mnCurrentLevel] == 20 || mnListType[mnCurrentLevel] == 27){
				// The flag stays set here and is cleared by onFinishListUpdate when the rebuild
				// ends.
				updateWinStart(mnListType[mnCurrentLevel], false);
			} else {
				mbNeedUpdateAsPresestChanged = false;
			}
		} else {
			// The button stands for the current list, so only its icon and tag change.
			if (mBtnAddToFavorite.getVisibility() == View.VISIBLE) {
				int nLevel = 0;
				if(mbIsSearchRes == false){
					nLevel = mnCurrentLevel;
				} else {
					nLevel = mnSearchCurrentLevel;
				}

				boolean inFavorite = isInFavorite(mnCurrentListType[nLevel], false);
				if (inFavorite) {
					if (mBtnAddToFavorite.getTag().toString()
							.equalsIgnoreCase("add")) {
						mBtnAddToFavorite
								.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
						mBtnAddToFavorite.setTag("del");
					}
				} else {
					if (mBtnAddToFavorite.getTag().toString()
							.equalsIgnoreCase("del")) {
						mBtnAddToFavorite
								.setBackgroundResource(R.drawable.custom_btn_add_bookmark);
						mBtnAddToFavorite.setTag("add");
					}
				}
			}
			mbNeedUpdateAsPresestChanged = false;
		}
	}

    private void initListView(boolean bUpdate){
    	// Creates the row list and adapter once; later calls clear the rows in place so the
    	// adapter keeps the same list object. bUpdate also refreshes the view at once.
    	if(mArrayList == null) {
    		mArrayList = new ArrayList<Map<String, Object>>(); 
		    mAdapter = new ListAdapter(this, mArrayList);
		    mListView.setAdapter(mAdapter); 
		} else {
			mArrayList.clear();
		}
    	if(mAdapter != null && bUpdate == true) {
    		mAdapter.notifyDataSetChanged();
    	}
    }

    // While the database is locked the answer is bRegardLockAs; otherwise list types
    // backed by the station database need a database file larger than 1 MB
    private boolean isStationListAvailable(boolean bRegardLockAs, int nListType){
    	// Starts as the caller's answer for a locked database; the callers pass true so the
    	// builder, which waits out the lock itself, still gets the chance.
    	boolean bAvailable = bRegardLockAs;
		if (!PlayerDBOperate.mbDatabaseLocked)
		{
			switch(nListType){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 20:
				// The database is opened just to learn its path and closed again. Example: a 900
				// KB file gives false and the caller goes home with a prompt, a 2 MB file gives
				// true.
				if(openDatabase() == true){
					String sPath = mDatabase.getPath();
					closeDatabase();
					File fDB = new File(sPath);
					if(fDB.length() > 1048576L){
						bAvailable = true;
					} else {
						bAvailable = false;
					}
				} else {
					bAvailable = false;
				}
				break;
			// Root, continent, station rows and My Media U types need no file check.
			default:
				bAvailable = true;
				break;
				}
			}
		return bAvailable;
	}

    private void promptOnDBMissing(){
		// Tells why the database is unusable: a missing card when external storage is chosen and
		// not mounted, otherwise a missing file.
		int nRes = R.string.move_db_fail_no_file;
		int nLocation = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", 0);
		// Storage location 1 is internal storage
		if(nLocation != 1){
			if(PlayerDBOperate.isExternalStorageMounted() == false) {
				nRes = R.string.no_sdcard;
			}
		}
		Toast.makeText(this, nRes, Toast.LENGTH_LONG).show();
    }

    private boolean openDatabase() {
		// Opens the station database in internal storage when set_storage_location is 1, otherwise
		// on external storage, and takes the shared lock. Returns false without opening when the
		// lock is held; every successful call must be matched by closeDatabase or the lock stays
		// set for every builder.
		boolean bOpen = false;
		if (PlayerDBOperate.mbDatabaseLocked) {
				bOpen = false;
		} else {
			try {
				int nLocation = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", 0);
				if(nLocation == 1){
					mDatabase = mContext.openOrCreateDatabase("radio.db", 0, null);			
				}else{
					mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/dalrodor/radio.db", null);
				}				
				 
				// Set only after the open succeeded; a failed open leaves the lock free.
				PlayerDBOperate.mbDatabaseLocked = true;
				bOpen = true;
			} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
				bOpen = false;
			} catch (SQLiteException e) {
				e.printStackTrace();
				bOpen = false;
			} catch (SQLException e) {
				e.printStackTrace();
				bOpen = false;
			}
		}
		return bOpen;
	}

    private void closeDatabase() {
    	// Closes the shared cursor before the database; the lock is released only if this instance
    	// had the database open.
    	if(mCuror != null) {		    	
    		try{
    			mCuror.close(); 
    		} catch(ArrayIndexOutOfBoundsException e){
    			e.printStackTrace();
    		} catch(SQLiteException e){
    			e.printStackTrace();
    		} catch(SQLException e){
    			e.printStackTrace();
    		}

    		mCuror = null;
    	}
    	
    	if(mDatabase != null){    		
    		try{
    			mDatabase.close();
    		} catch(SQLiteException e){
    			e.printStackTrace();
    		} catch(SQLException e){
    			e.printStackTrace();
    		}
    		
    		mDatabase = null;
    		
    		PlayerDBOperate.mbDatabaseLocked = false;
    	}
    }

    private void onFinishListUpdate(int nMyListType){
    	// Ends a build step chain. While searching, nMyListType names the stage that finished: 2
    	// (locations) posts the genre stage, 5 (genres) posts the station stage, and 9 ends the
    	// search. Outside a search, and after the last stage, it closes the database, hides the
    	// progress and shows the list.
    	if(mbSearching == true){
    		if(mCuror != null) {    	
    			try{
    				mCuror.close();
    			}catch(ArrayIndexOutOfBoundsException e){
    				e.printStackTrace();
    			} catch(SQLiteException e){
    				e.printStackTrace();
    			} catch(SQLException e){
    				e.printStackTrace();
    			}
    			mCuror = null;
    		}
			// Stages 2 and 5 return here with only the cursor closed, so the next builder finds
			// the database open, skips its first-pass reset and appends to the same rows.
			switch (nMyListType) {
			case 6:
			case 9:				
				// No rows from all three stages shows the no-match notice and the link for
				// recommending a new station.
				if (mArrayList != null && mArrayList.size() == 0) {
					mTVSearchNoMatch.setVisibility(View.VISIBLE);
					mLLNewStation.setVisibility(View.VISIBLE);
				} else {
					mTVSearchNoMatch.setVisibility(View.GONE);
					mLLNewStation.setVisibility(View.GONE);
				}
				break;
			case 2:
				mHandler.sendEmptyMessage(5);				
				return;
			case 5:
				mHandler.sendEmptyMessage(9);				
				return;
			default:
				break;
			}			
			mbSearching = false;					
			setProgressBarIndeterminateVisibility(false);
			// The finished results are kept so Back from a result row can restore them without
			// searching again.
			if(mArrayList != null && !isFinishing()) {	
				if(mArraySearchList == null){
					mArraySearchList = (ArrayList<Map<String, Object>>)mArrayList.clone();
				} else {
					int i,nSize = mArrayList.size();
					mArraySearchList.clear();
					for(i=0; i<nSize; i++){
						mArraySearchList.add(mArrayList.get(i));
					}					
				}
			}
		}
    	
	    // Releases the database and the shared lock for the next build.
	    closeDatabase();
	    
	    if(mProgressDialog != null && mProgressDialog.isShowing()) {	    
	    	dismissDialog(0);
	    }
	    
    	if(mListView != null && !isFinishing()) {	    	
    		// The root level shows the three buttons in mRLListRoot instead of the list.
    		if(mnCurrentLevel == 0 && mbIsSearchRes == false){
    			if(mRLListRoot != null){
	    			mListView.setVisibility(View.GONE);
    			} else {
    				mListView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			mListView.setVisibility(View.VISIBLE);
    		}    		
	        mListView.setFocusable(true);
	    	if(mListView.getCount() > 0)
	    		mListView.setSelection(0);
	    	if(mAdapter != null) {
	    		mAdapter.notifyDataSetChanged();
	    	}
    	}
    	
    	// Every rebuild ends with the current favorite state, so a pending change counts as
    	// applied.
    	mbNeedUpdateAsPresestChanged = false;
    }

	@Override
	public void onClick(View v) {
		int nLevel;
		// Back: stops the running build, then pops one level of the active history; popping from
		// search level 0 leaves search and returns to the browse level that was under it.
		if(v == mBtnBack){
			removeAllMessages();
			
			if(mDatabase != null) {	    	
				closeDatabase();
			}			
			
			if(mbIsSearchRes == false){
				// Browse Back stops at level 0.
				if(mnCurrentLevel > 0){
					mnCurrentLevel--;
				}	
				nLevel = mnCurrentLevel;
			}else {
				// Search level 0 is the result list; Back from it points the aliases at the browse
				// arrays again.
				if(mnSearchCurrentLevel == 0) {
					mbIsSearchRes = false;
					mnCurrentListType = mnListType;
					mnCurrentGroupId = mnGroupId;
					msCurrentDirName = msDirName;
					nLevel = mnCurrentLevel;
					
					mTVSearchResult.setVisibility(View.GONE);
					mTVSearchNoMatch.setVisibility(View.GONE);
					mLLNewStation.setVisibility(View.GONE);
				} else {
					mnSearchCurrentLevel--;
					nLevel = mnSearchCurrentLevel;
				}
			}

			// Back onto search level 0 restores the cached results instead of searching again.
			if(mbIsSearchRes == true && nLevel == 0){
				mTVSearchResult.setVisibility(View.VISIBLE);
				
				boolean bHome = true;
				// Same rule as updateWinStart: no Home button on browse level 1 or on search level
				// 0.
				if(mnCurrentLevel == 1 && mbIsSearchRes == false
					|| mnCurrentLevel == 0 && mbIsSearchRes == true && mnSearchCurrentLevel  == 0) {
					bHome = false;
				} 

				mBtnAddToFavorite.setVisibility(View.GONE);
				mBtnAddToFavorite.setTag("");
				
				if(bHome == true) {
					mBtnHome.setVisibility(View.VISIBLE);						
					((RelativeLayout.LayoutParams) mBtnHome.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);						
					((RelativeLayout.LayoutParams) mBtnBack.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.BtnListHome);	
				} else {
					mBtnHome.setVisibility(View.GONE);
				}
				
				updateBackBtnText();
				
				// Restore the cached search results
				if(mArraySearchList != null) {
					mbShow = false;
					// false: the rows are refilled before the adapter is told.
					initListView(false);
					int i, nSize = mArraySearchList.size();
					for(i=0; i<nSize; i++){
						mArrayList.add(mArraySearchList.get(i));
					}
					if(mRLListRoot != null){
						mRLListRoot.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					mListView.setFocusable(true);
			    	if(mListView.getCount() > 0)
			    		mListView.setSelection(0);				
			    	
			    	mnSearchCurrentLevel = 0;
				}
				
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
				
				updateAdapterCurrGroupListType();
			} else {
				// If the database went missing meanwhile, fall back to the root and say why.
				if(isStationListAvailable(true, mnCurrentListType[nLevel]) == false){
					onClick(mBtnHome);	
					promptOnDBMissing();
				}else{
					// A My location station list at browse level 1 shows the place name again
					// above the list.
					if(mbIsSearchRes == false && nLevel == 1 && (mnCurrentListType[nLevel] == 6
							|| mnCurrentListType[nLevel] == 7
							|| mnCurrentListType[nLevel] == 8)){
						mTVSearchResult.setVisibility(View.VISIBLE);
						mTVSearchResult.setText(msMyLocation);
					} else {
						mTVSearchResult.setVisibility(View.GONE);
						mTVSearchNoMatch.setVisibility(View.GONE);
						mLLNewStation.setVisibility(View.GONE);
					}
					// true: the first build step runs now instead of being posted.
					updateWinStart(mnCurrentListType[nLevel], true);
					updateAdapterCurrGroupListType();
				}
			}
		} else if(v == mBtnHome){
			// Home: stops the build and returns to browse level 0, leaving search if it is active.
			removeAllMessages();
			
			if(mDatabase != null) {	    	
				closeDatabase();
			}
		
			if(mbIsSearchRes == false){
				nLevel = 0;
				mnCurrentLevel = nLevel;
			} else {
				mbIsSearchRes = false;
				mnCurrentListType = mnListType;
				mnCurrentGroupId = mnGroupId;
				msCurrentDirName = msDirName;
				mnCurrentLevel  = 0;
				nLevel = 0;
				mnSearchCurrentLevel = 0;
			}
			
			mTVSearchResult.setVisibility(View.GONE);
			mTVSearchNoMatch.setVisibility(View.GONE);
			mLLNewStation.setVisibility(View.GONE);
			
		    if(mDlgType == DLG_TYPE.LIST) {
				msCurrentDirName[nLevel] = null;
			} else {
				msCurrentDirName[nLevel] = null;
			}

			// Browse level 0 holds the root type, so this rebuilds the root buttons.
			updateWinStart(mnCurrentListType[nLevel], true);

			updateAdapterCurrGroupListType();
		} else if(v == mBtnAddToFavorite){
			Date date = new Date();
			// Time stored with the favorite: the local date fields read as if they were UTC, in
			// seconds.
			long timeInSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()) / 1000;
			if(mbIsSearchRes == false){
				nLevel = mnCurrentLevel;
			}else{
				nLevel = mnSearchCurrentLevel;
			}

			// Location, province and city lists save a location favorite; genre station lists (9)
			// save a genre; other lists show no button.
			switch(mnCurrentListType[nLevel]) {
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
				mnAddOrDelFromMenuItem = 0; 
				// A button tagged del asks for confirmation; the dialog then deletes through
				// onItemLongClickOperation(2).
				if (mBtnAddToFavorite.getTag().toString()
						.equalsIgnoreCase("del")) {
					// Dialog 2 is built once, so an existing one gets its title and message
					// replaced before showing.
					if (mConfirmDialog != null) {
						mConfirmDialog.setTitle(msCurrentDirName[nLevel]);
						mConfirmDialog
								.setMessage(getString(R.string.delete_from_favorite_req));
					}
					showDialog(2);
				} else {					
					int nLocId = 0;
					String sProvId = null;
					String sCityId = null;
					// Types 3 and 6 save the location id kept in the group stack, types 4 and 7
					// save the province id, and the other types save the city id.
					if(mnCurrentListType[nLevel] != 6 && mnCurrentListType[nLevel] != 3){
						if(mnCurrentListType[nLevel] != 7 && mnCurrentListType[nLevel] != 4){
							sCityId = msCurrentCityId;
						} else {
							sProvId = msCurrentProvId;
						}
					} else {
						nLocId = mnCurrentGroupId[nLevel];
					}					
					if(mParentActivity.addLocationToFavorite(nLocId, sProvId, sCityId, timeInSecs, 0)) {
						Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
						// false: a folder changed, so the other tab is told rather than the
						// now-playing screen.
						sendUpdateFavoriteCmd(false);

						if (mnAddOrDelFromMenuItem == 0) {
							mBtnAddToFavorite
									.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
							mBtnAddToFavorite.setTag("del");
						}
					} else {
						Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
					}
				}
				break;				
			case 9:
				mnAddOrDelFromMenuItem = 0;
				
				if (mBtnAddToFavorite.getTag().toString()
						.equalsIgnoreCase("del")) {
					if (mConfirmDialog != null) {
						mConfirmDialog.setTitle(msCurrentDirName[nLevel]);
						mConfirmDialog
								.setMessage(getString(R.string.delete_from_favorite_req));
					}
					showDialog(2);
				} else {
					// The group id of a genre station list is the genre id.
					if (mParentActivity.addGenreToFavorite(
						mnCurrentGroupId[nLevel], timeInSecs, 0)) {
						Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
						sendUpdateFavoriteCmd(false);
						if (mnAddOrDelFromMenuItem == 0) {
							mBtnAddToFavorite
									.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
							mBtnAddToFavorite.setTag("del");
						}
					} else{
						Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
					}
				}
				break;				
			default:
				break;
			}
		} else if(v == mBtnSearch){
			// A search reads the location table, so the database is checked as for a location
			// list.
			if(isStationListAvailable(true, 2) == false) {
				onClick(mBtnHome);
				promptOnDBMissing();
			}else {
				if(mDlgType == DLG_TYPE.LIST) {
					msQueryStr = mETSearch.getText().toString();
					
					// An empty query does nothing.
					if(msQueryStr==null || msQueryStr.length() < 1) {
						return;
					}
					
					// One trailing space is dropped, so a query of "rock " searches for "rock"; a
					// single character is kept as it is.
					if(msQueryStr.length() > 1 && msQueryStr.endsWith(" ")) {
						msQueryStr = msQueryStr.substring(0, msQueryStr.length() - 1);
					}
					
					hideSoftInput();
				
					// A build still holding the database is ended first.
					if(mDatabase != null) {	    	
						removeAllMessages();
						
						onFinishListUpdate(30);
					}
					
					if(mRLListRoot != null) {
						mRLListRoot.setVisibility(View.GONE);
					}

					// Entering search swaps the aliases to the search arrays; a repeated search
					// keeps them and just hides the old notices.
					if(mbIsSearchRes == false){
							mbIsSearchRes = true;
							mnCurrentListType = mnSearchListType;
							mnCurrentGroupId = mnSearchGroupId;
							msCurrentDirName = msSearchDirName;
					}else {							
						mTVSearchNoMatch.setVisibility(View.GONE);
						mLLNewStation.setVisibility(View.GONE);
					}
					mnSearchCurrentLevel = 0;
					mTVSearchResult.setVisibility(View.VISIBLE);
					// mbSearching makes the builders run their search queries; with the search
					// aliases active, updateWinStart(0) reaches updateRootList, which hands over
					// to updateLocList as the first stage.
					mbSearching = true;
					setProgressBarIndeterminateVisibility(true);
						
					// Search level 0 is titled so deeper result levels can name it on the back
					// button.
					msCurrentDirName[mnSearchCurrentLevel] = getString(R.string.search_result);
						
					updateWinStart(0, true);
						
					updateAdapterCurrGroupListType();
				}
			}
		} else if(v == mLLNewStation){
			// The new-station link pre-fills the recommend form with the query.
			mRecommendStationName = msQueryStr;
			mHandler.sendEmptyMessage(100);
		} else if(v == mBtnRootOne  || v == mBtnRootTwo  || v == mBtnRootThree){
			int nMenuItem = 0;
			if(v == mBtnRootOne){
				nMenuItem = 0;
			} else if(v == mBtnRootTwo){
				nMenuItem = 1;
			} else if(v == mBtnRootThree){
				nMenuItem = 2;
				// Without a geocoded address a lookup task starts; when it finds one, mHandler
				// presses this button again.
				if(hasGotLocationFromGeocoder() == false) {					
					mHandler.sendEmptyMessage(55);
					return;
				}
				
				// Turns the address into database ids and rewrites root row 2 into a city,
				// province or country station list.
				if(getMyLocationData() == false) {
					Toast.makeText(this, R.string.get_my_location_fail, Toast.LENGTH_LONG).show();
					return;
				}
				
				mTVSearchResult.setVisibility(View.VISIBLE);
				mTVSearchResult.setText(msMyLocation);
			}
			
			Map<String, Object> map = null;
			Object obj = null;
			
			// A root list with fewer rows than the button index does nothing, for example before
			// the root list was built.
			if(mArrayList != null && mArrayList.size() > nMenuItem) {
				map = mArrayList.get(nMenuItem);
			}
			
			if(map != null) {
				obj = map.get(getString(R.string.key_menuitem_listtype));
			}
			
			if(obj == null){
				return;
			}
			
			int nListType = obj.hashCode();
			
			// The My Media U root needs the parsed file; the load posts its result and
			// updateWinOnMymediaUListChanged opens the list from there.
			if(nListType == 21 && mbGetMyDalroDorData == false){
				loadMyDalroDorData(false);				
				return;
			}
			
			if(nListType != 15){
				// Any running build ends and the root buttons hide before the next level.
				removeAllMessages();
				
				onFinishListUpdate(30);
				
				if(mRLListRoot != null) {
					mRLListRoot.setVisibility(View.GONE);
				}
			}			
			
			nLevel = mnCurrentLevel;
			
			if(isStationListAvailable(true, nListType) == false){
				onClick(mBtnHome);
				promptOnDBMissing();
			} else {						
				// Only root row types open a level here, and only while the current level is still
				// the root.
				switch(nListType){
				case 1:
				case 5:
				case 6:
				case 7:
				case 8:
				case 20:
				case 21:
					if(mnCurrentListType[nLevel] == 0){
						nLevel++;		
						// The row id becomes the group id; for My location as a country list this
						// is the location id written by getMyLocationData.
						mnCurrentGroupId[nLevel] = mArrayList.get(nMenuItem).get(getString(R.string.key_menuitem_id)).hashCode(); 
						mnCurrentListType[nLevel] = nListType;
						if(mbIsSearchRes == false){
							mnCurrentLevel = nLevel;
						} else {
							mnSearchCurrentLevel = nLevel;
						}
						// The button caption becomes the level's title.
						msCurrentDirName[nLevel] = ((Button)v).getText().toString();
						updateWinStart(mnCurrentListType[nLevel], false);
						updateAdapterCurrGroupListType();
					}							
					break;				
				default:
					break;
				}
			}
		} 
	}

	/**
	 * Description: update presets List ArrayList information
	 * @param nStyle presets ListView style. it will have two values , 1: only display settings name, 2: display the CheckBox on the left-hand side.
	 * 
	 */
	private void updateWidgetPresetsArrayList(int nStyle)
	{
		String SqlStr;
		if (mWidgetPresetsArrayList == null)
		{
			mWidgetPresetsArrayList = new ArrayList<Map<String, Object>>();
		}
		else
		{
			mWidgetPresetsArrayList.clear();
		}
		// The list is rebuilt from the stored slot ids; when the database is locked it is left
		// empty.
		if (!PlayerDBOperate.mbDatabaseLocked)
		{
			if (mDatabase == null)
			{
				if (PlayerDBOperate.mbDatabaseLocked)
				{
					return;
				}
				openDatabase();
			}
			if (mDatabase != null)
			{
				// One entry per slot: positive ids are stations in the radio table, negative ids
				// are stations stored with the preset, and 0 is an empty slot.
				int[] nPresetsRadId = PlayerWidgetData.getWidgetPresetsRadId(mContext);
				for (int i = 0; i < nPresetsRadId.length; i++)
				{
					// Only positive ids are looked up in the radio table.
					if (nPresetsRadId[i] > 0)
					{
						SqlStr = "SELECT rad_name, rad_ename, lan_code FROM radio WHERE rad_id = "+nPresetsRadId[i];
						try
						{
							mCuror = mDatabase.rawQuery(SqlStr, null);
						}
						catch (SQLException e1)
						{
						}
						if (null == mCuror)
						{
							mCount = 0;
						}
						else
						{
							try
							{
								mCount = mCuror.getCount();
								mCuror.moveToFirst();
							}
							catch (SQLiteDiskIOException diskError)
							{
								mCount = 0;
							}
							catch (SQLiteDatabaseCorruptException diskError)
							{
								mCount = 0;
							}
						}
					}
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(getString(R.string.key_menuitem_id), nPresetsRadId[i]);
					if ((mCuror != null) && (mCount != 0))
					{
						// The name column is chosen from the station's own language code.
						String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
						String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
						String sRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));;
						item.put(getString(R.string.key_menuitem_title), sRadName);
					}
					else
					{
						// Negative ids take the name stored with the preset; an empty slot shows
						// the not-set text.
						if (nPresetsRadId[i] != 0)
						{
							String	sPresetsEx = PlayerWidgetData.getPresetsEx(mContext, i);
							String sLan_code = PlayerWidgetData.getLanCode(sPresetsEx);
							String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
							String sRadName = PlayerWidgetData.getDispRadName(sPresetsEx, sRadioColumnName);
							if (sRadName==null)
							{
								sRadName = "";
							}
							item.put(getString(R.string.key_menuitem_title), sRadName);
						}
						else
						{
							item.put(getString(R.string.key_menuitem_title), getString(R.string.not_set));
						}
					}
					// Style 2 adds the unchecked state used by the manage dialog.
					if (nStyle==2)
					{
						item.put(getString(R.string.key_menuitem_check), false);
					}
					mWidgetPresetsArrayList.add(item);
					// Closed per slot so the next slot starts without a cursor.
					if (mCuror!=null)
					{
						mCuror.close();
						mCuror = null;
					}
					
					try
					{
						Thread.sleep(0);
					}
					catch (InterruptedException e)
					{
					}
				}
				// The database opened here is closed again, releasing the lock.
				closeDatabase();
				return;
			}
		}
	}

	/**
	 * Description: update presets ListView
	 * @param lv presets ListView
	 * 
	 */
	private void updateWidgetPresetsListView(ListView lv)
	{
		if (lv!=null)
		{
			updateWidgetPresetsArrayList(1);
			if (mWidgetPresetsAdapter == null)
			{
				mWidgetPresetsAdapter = new WidgetPresetsListAdapter(this, mWidgetPresetsArrayList);
			}
			lv.setAdapter(mWidgetPresetsAdapter);
			if (lv.getAdapter() != null)
			{
				((WidgetPresetsListAdapter)lv.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Description: get the checked Presets count
	 * @return get the checked Presets count
	 */
	private int getWidgetPresestCheckedCount()
	{
		// Counts entries whose check key is true; entries without the key count as unchecked.
		int nCount = 0;
		if (mWidgetPresetsArrayList != null)
		{
			Map<String, Object> item = null;
			Object obj = null;
			int nSize = mWidgetPresetsArrayList.size();
			for (int i=0;i<nSize;i++)
			{
				item = mWidgetPresetsArrayList.get(i);
				obj = item.get(mContext.getString(R.string.key_menuitem_check));
				if (obj!=null&&(Boolean)obj)
				{
					nCount++;
				}
			}
			return nCount;
		}
		return nCount;
	}

	/** 
	 * Description: update the rows of the manage presets list
	 * @param llParent layout holding one row per preset
	 * 
	 */
	private void updateManageWidgetPresetsListView(LinearLayout llParent)
	{
		if (llParent!=null)
		{
			// Rows are rebuilt only when their count changed; otherwise the existing rows are
			// reset, boxes unchecked and names refreshed.
			int nIndex = 0;
			// Style 2 resets every check flag to false, in line with the unchecked boxes below.
			updateWidgetPresetsArrayList(2);
			boolean bRecreate = false;
			if (llParent.getChildCount() != mWidgetPresetsArrayList.size())
			{
				llParent.removeAllViews();
				bRecreate = true;
			}
			for (int i=0;i<mWidgetPresetsArrayList.size();i++)
			{
				LinearLayout ll = null;
				CheckBox cb = null;
				TextView tvNo = null;
				TextView tvName = null;
				if (bRecreate)
				{
					// Each row is inflated from manage_widget_presets_item with the box, number
					// and name as its first three children.
					final String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater li = (LayoutInflater)mContext.getSystemService(inflater);
					ll = (LinearLayout)li.inflate(R.layout.manage_widget_presets_item, null);
					if (ll!=null)
					{
						cb = (CheckBox)ll.getChildAt(0);
						tvNo = (TextView)ll.getChildAt(1);
						tvName = (TextView)ll.getChildAt(2);
					}
					if ((tvNo!=null)&&(tvName!=null))
					{
						Map<String, Object> item = mWidgetPresetsArrayList.get(i);
						Object obj = item.get(mContext.getString(R.string.key_menuitem_check));
						
						if ((cb!=null) && (cb.isChecked()))
						{
							if (obj!=null&&(Boolean)obj)
								cb.setChecked(true);
							else
								cb.setChecked(false);
						}
						obj = item.get(mContext.getString(R.string.key_menuitem_id));
						if (cb!=null)
						{
							// Empty slots cannot be checked.
							if (obj!=null&&obj.hashCode()!=0)
								cb.setEnabled(true);
							else
								cb.setEnabled(false);
						}
						// Box and row ids are the slot index plus one; the listeners subtract one
						// to get the slot back.
						cb.setId(i+1);
						cb.setOnCheckedChangeListener
								(
									new CompoundButton.OnCheckedChangeListener()
									{
										public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
										{
											// Example: the box with id 3 updates slot 2.
											int nIndex = buttonView.getId()-1;
											Map<String, Object> item = mWidgetPresetsArrayList.get(nIndex);
											item.put(mContext.getString(R.string.key_menuitem_check), isChecked);
											mWidgetPresetsArrayList.set(nIndex, item);
											// Remove is enabled only while at least one box is
											// checked.
											Button btn = mManageWidgetPresetsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
											if (btn!=null)
											{
												btn.setEnabled(getWidgetPresestCheckedCount()>0);
											}
										}
									}
								);
						tvNo.setText(String.valueOf(i+1));
						tvName.setText((String)mWidgetPresetsArrayList.get(i).get(mContext.getString(R.string.key_menuitem_title)));
						ll.setId(i+1);
						ll.setClickable(true);
						ll.setFocusable(true);
						ll.setFocusableInTouchMode(true);
						// A long press opens the move dialog for that slot.
						ll.setOnLongClickListener(mOnWidgetListLongClickListener);
						ll.setOnFocusChangeListener
								(
									new View.OnFocusChangeListener()
									{
										public void onFocusChange(View v,boolean hasFocus)
										{
											// Focus is shown as selection so the moved row stays
											// marked.
											v.setSelected(hasFocus);
										}
									}
								);
						llParent.addView(ll, i);
					}
					else
					{
						// A row without its text views stops the rebuild.
						return;
					}
				}
				else
				{
					ll = (LinearLayout)llParent.getChildAt(i);
					if (ll!=null)
					{
						nIndex = 0;
						cb = (CheckBox)ll.getChildAt(nIndex);
						tvNo = (TextView)ll.getChildAt(++nIndex);
						tvName = (TextView)ll.getChildAt(++nIndex);
					}
					// Reused rows start unchecked, in line with the reset check flags.
					if ((cb!=null) && (cb.isChecked()))
					{
						cb.setChecked(false);
					}
					Map<String, Object> item = mWidgetPresetsArrayList.get(i);
					Object obj = item.get(mContext.getString(R.string.key_menuitem_id));
					if (cb!=null)
					{
						if (obj!=null&&obj.hashCode()!=0)
							cb.setEnabled(true);
						else
							cb.setEnabled(false);
					}
					if (tvName!=null)
					{
						tvName.setText((String)item.get(mContext.getString(R.string.key_menuitem_title)));
					}
				}
				// Only filled slots take long presses, so empty ones cannot be moved.
				if (cb.isEnabled())
				{
					ll.setOnLongClickListener(mOnWidgetListLongClickListener);
					tvNo.setBackgroundResource(R.drawable.img_menuitem_wg_station);
				}
				else
				{
					ll.setOnLongClickListener(null);
					tvNo.setBackgroundResource(R.drawable.img_menuitem_wg_station);
				}
			}
		}
	}

	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount)
	{
		// Acts only on lists longer than the screen; the overlay shows the first letter of the top
		// row and hides two seconds after the last scroll event.
		if((visibleItemCount != 0) && (visibleItemCount < totalItemCount))
		{
			// Creates and attaches the overlay on first use.
			scrollPostRunnalbe();
			if (mbReady)
			{
				Map<String,Object> item = null;
				if((mArrayList != null) && (mArrayList.size()>firstVisibleItem))
				{
					item = mArrayList.get(firstVisibleItem);
				}
				if((item != null) && (mDialogText != null))
				{
					if (this.mbShow)
					{
						// The letter is the first character of the top row's title, for example B
						// for a row titled Berlin.
						char firstLetter = ((String)item.get(getString(R.string.key_menuitem_title))).charAt(0);
						// The overlay appears only when the letter differs from the last one
						// shown.
						if (!mbShowing && (firstLetter != mPrevLetter))
						{
							mbShowing = true;
							mDialogText.setVisibility(View.VISIBLE);
						}
						mDialogText.setText(Character.valueOf(firstLetter).toString());
						mPrevLetter = firstLetter;
					}
					// Each scroll event pushes the hide back by another two seconds.
					mSrcollHandler.removeCallbacks(mRemoveWindow);
					mSrcollHandler.postDelayed(mRemoveWindow, 2000);
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView listView, int scrollState)
	{
		 // When scrolling stops, the visible rows get the text that was left for later, marked by
		 // a tag on each view.
		 switch (scrollState)
		 {
		 	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		 	{
		 		int first = listView.getFirstVisiblePosition();
		 		int count = listView.getChildCount();
		 		int nArrayListSize = mArrayList.size();
		 		// Visible view i shows row first + i; the bound stops at the end of the list.
		 		for (int i=0; i<count && first+i<nArrayListSize; i++)
		 		{
		 			TextView sampleRate = null;
		 			TextView locOrGenre = null;
		 			TextView name = null;
		 			RelativeLayout rLayout = (RelativeLayout)listView.getChildAt(i);
		 			
		 			// Finds the name, rate and location-genre views either directly in the row or
		 			// one level down in its LinearLayout.
		 			for(int k=0; k<rLayout.getChildCount(); k++)
		 			{
		 				View v = rLayout.getChildAt(k);
		 				switch (v.getId())
		 				{
			 				case R.id.TVName:
			 				{
			 					name = (TextView)v;
			 					break;
			 				}
			 				case R.id.TVSamplerate:
			 				{
			 					sampleRate = (TextView)v;
			 					break;
			 				}
			 				case R.id.LinearLayout:
			 				{
			 					LinearLayout ll = (LinearLayout)v;
			 					 
			 					 for(int j=0; j<ll.getChildCount(); j++)
			 					 {
			 						 v = ll.getChildAt(j);
			 						 switch(v.getId())
			 						 {
				 						 case R.id.TVName:
				 						 {
				 							 name = (TextView)v;
				 							 break;
				 						 }
				 						 case R.id.TVLocandGenre:
				 						 {
				 							 locOrGenre = (TextView)v;
				 							 break;
				 						 }
			 						 }
			 					 }
			 					 break;
			 				}
		 				}
		 			}
		 			
		 			if(sampleRate != null)
		 			{
		 				// A tag still on the view marks text not yet set; it is cleared once
		 				// filled, so a view is filled once.
		 				if(sampleRate.getTag() != null)
		 				{
		 					// Shown in K: 128000 becomes 128K, and a rate below 1000 gives just K.
		 					int nSampleRateInKps = mArrayList.get(first+i).get(getString(R.string.key_menuitem_samplerate)).hashCode() / 1000;
		 					String sSampleRateInKps;
		 					if(nSampleRateInKps == 0)
		 					{
		 						sSampleRateInKps  = "K";
		 					}
		 					else
		 					{
		 						sSampleRateInKps = String.valueOf(nSampleRateInKps)+"K";
		 					}
		 					sampleRate.setText(sSampleRateInKps);
		 					sampleRate.setTag(null);
		 				}		 				
		 			}
		 			
		 			if(locOrGenre != null)
		 			{
		 				if(locOrGenre.getTag() != null)
		 				{
		 					locOrGenre.setText(
		 							(String)mArrayList.get(
		 									first+i).get(
		 											getString(R.string.key_menuitem_locandgenre)));
		 					locOrGenre.setTag(null);
		 				}	 				
		 			}
		 			
		 			if(name != null)
		 			{
		 				if(name.getTag() != null)
		 				{
		 					name.setText(
		 							(String)mArrayList.get(
		 									first+i).get(
		 											getString(R.string.key_menuitem_title)));
		 					name.setTag(null);
		 				}
		 			}
		 		}
		 		break;
		 	} 
	
		 	default:
		 	{
		 		break;
		 	}
		 }
	}

	void scrollPostRunnalbe()
	{
		// Creates the overlay once; adding it to the window is posted to run after the current
		// event, and only then is mbReady set.
		if (mDialogText == null)
		{
			mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			mDialogText = new TextView(this);
			mDialogText.setTextSize(50);
			mDialogText.setGravity(Gravity.CENTER);
			mDialogText.setMaxWidth(70);
			mDialogText.setMinWidth(70);
			mDialogText.setFadingEdgeLength(10);
			mDialogText.setVisibility(View.INVISIBLE);
			mSrcollHandler.post
								(
									new Runnable()
									{
										public void run()
										{
											mbReady = true;
											// A translucent window that takes no touches or focus,
											// so the list keeps receiving the scroll.
											WindowManager.LayoutParams lp = new WindowManager.LayoutParams
																							(
																								WindowManager.LayoutParams.WRAP_CONTENT,
																								WindowManager.LayoutParams.WRAP_CONTENT,
																								WindowManager.LayoutParams.TYPE_APPLICATION,
																								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
																										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
																								PixelFormat.TRANSLUCENT
																							);
											mWindowManager.addView(mDialogText, lp);
										}
									}
								);
		}
	}

	private void removeWindow()
	{
		// Hides the overlay if shown; it stays attached for reuse.
		if(mbShowing)
		{
			mbShowing = false;
			if(mDialogText != null)
			{
				mDialogText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Description: update Continent List
	 * 
	 */
	private void updateContinentList()
	{
		// Two steps: the first call shows progress, clears the list and posts message 1; the
		// second finds the progress showing, adds the eight continents at once and finishes. The
		// progress dialog marks which step is due.
		if ((mProgressDialog != null)&&(mProgressDialog.isShowing()))
		{
			for (int i = 0; i < mnContinentResId.length; i++)
			{
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(getString(R.string.key_menuitem_title),getString(mnContinentResId[i]));
				// Each continent row opens a location list (type 2) filtered by its con_id.
				item.put(getString(R.string.key_menuitem_listtype),2);
				item.put(getString(R.string.key_menuitem_id), mnConID[i]);
				mArrayList.add(item);
			}
			onFinishListUpdate(30);
		}
		else
		{
			showDialog(0);
			mbShow = false;// hide the scroll letter indicator
			if(mSrcollHandler != null && mRemoveWindow != null)
	        {
	        	mSrcollHandler.removeCallbacks(mRemoveWindow);
	        	mSrcollHandler.post(mRemoveWindow);
	        }
			initListView(true);
			setTitle(R.string.continent);
			mHandler.sendEmptyMessage(1);
			try
			{
				Thread.sleep(0);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Description: update Root List
	 * 
	 */
	private void updateRootList()
	{
		// The list tab's root is built here only outside search; in search, level 0 is the result
		// list, so the work passes to updateLocList as the first search stage.
		if (((mDlgType == DLG_TYPE.LIST) && !mbIsSearchRes) || (mDlgType == DLG_TYPE.FAVORITE))
		{
			mbShow = false;// hide the scroll letter indicator
			if(mSrcollHandler != null && mRemoveWindow != null)
	        {
	        	mSrcollHandler.removeCallbacks(mRemoveWindow);
	        	mSrcollHandler.post(mRemoveWindow);
	        }
			initListView(false);
			
			// Row order matters: rows 0 to 2 back the three root buttons in onClick, and
			// getMyLocationData rewrites row 2.
			Map<String, Object> item = new HashMap<String, Object>();
			if (mDlgType != DLG_TYPE.FAVORITE)
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.location));
				// Location opens the continent list (1); Local opens local favorites (20).
				item.put(getString(R.string.key_menuitem_listtype),1);
			}
			else
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.local));
				item.put(getString(R.string.key_menuitem_listtype),20);
			}
			item.put(getString(R.string.key_menuitem_id), 0);
			mArrayList.add(item);
	
			item = new HashMap<String, Object>();
			if (mDlgType != DLG_TYPE.FAVORITE)
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.genre));
				// Genre opens the genre list (5); My Media U opens type 21.
				item.put(getString(R.string.key_menuitem_listtype),5);
			}
			else
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.my_media_u));
				item.put(getString(R.string.key_menuitem_listtype),21);
			}
			item.put(getString(R.string.key_menuitem_id), 1);
			mArrayList.add(item);
	
			if (mDlgType != DLG_TYPE.FAVORITE)
			{
				item = new HashMap<String, Object>();
				item.put(getString(R.string.key_menuitem_title),getString(R.string.my_location));
				// Starts as a country list with id 2; getMyLocationData sets the real type and ids
				// before the row is opened.
				item.put(getString(R.string.key_menuitem_listtype),6);
				item.put(getString(R.string.key_menuitem_id), 2);
				mArrayList.add(item);
			}
	
			// The root level shows the buttons, not the list.
			if (mRLListRoot != null)
			{
				mRLListRoot.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			mListView.setFocusable(true);
			if (mListView.getCount() > 0)
			{
				mListView.setSelection(0);
			}
			mnCurrentLevel = 0;
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
		else if (mbIsSearchRes)
		{
			updateLocList();
		}
	}

	private void updateLocList()
	{
		// Builds location lists one row per step: continent to locations (2), location to
		// provinces (3), province to cities (4), and the location stage of a search. The first
		// call clears the list, opens the database and runs the query; later calls add one row
		// each. Rows whose place has no station are left out by a one-row radio query.
		boolean bInit = false;
		
		if(mDatabase == null)
		{
			//for UI Change
			if((mProgressDialog==null || !mProgressDialog.isShowing()))
	        	showDialog(0);

			// The letter overlay is used for location lists but not for search results.
			if (mbSearching)
			{
				mbShow = false;
			}
			else
			{
				mbShow = true;
			}
			
			if(null != mSrcollHandler && null != mRemoveWindow){
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}
			
			//初始化ListView
			initListView(true);

			bInit = true;
			
			// Another user holds the database: the stage is posted again and retried on the next
			// pass, still with no database open.
			if (PlayerDBOperate.mbDatabaseLocked)
			{
				mHandler.sendEmptyMessage(2);
				
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return ;
			}
			else
			{
				openDatabase();
			}
		}
		int nCurrentLevel = (!mbIsSearchRes)?mnCurrentLevel:mnSearchCurrentLevel;
		
		// The query runs on the pass that opened the database, and again only after the cursor was
		// cleared by closeDatabase or onFinishListUpdate.
		if(mDatabase != null && mCuror == null)
		{
		    String sTable = null;
		    String sColumnName = mLan.GetDspISO3LanColumnName();
	        String[] sColumnArray = null;
		    // A search matches the query anywhere in any search-language name column, ORed
		    // together. Example with columns a and b: a LIKE ? OR b LIKE ?, both arguments
		    // %query%.
		    if(true == mbSearching)
		    {
		        String[] sColumnArray1 = {"loc_id","con_id",sColumnName};
		        String[] sLanGroup = mLan.getSearchISO3LanGroups();
		        String   selection = null;
	            String[] selectionArgs = new String[sLanGroup.length];
		        for (int i = 0; i < selectionArgs.length; i++) 
		        {
		            if (i == 0) 
		            {
		                selection = sLanGroup[i] + " LIKE ?";
		            }
		            else 
		            {
		                selection = selection + " OR " +sLanGroup[i] + " LIKE ?";
		            }
		            selectionArgs[i]="%" + msQueryStr + "%";
                }
		        try 
		        {
            		mCuror = mDatabase.query("location",
            								 sColumnArray1,
            	                             selection,
            	                             selectionArgs,
            	                             null,
            	                             null,
            	                             sLanGroup[0] + " COLLATE NOCASE");
                    
		        }
	        	catch(SQLiteDiskIOException e)
	        	{
	        		e.printStackTrace();
	        	}
	        	catch(SQLiteException e)
	        	{
	        		e.printStackTrace();
	        	}
	        	catch(android.database.SQLException e)
	        	{
	        		e.printStackTrace();
	        	}
                
	        }
			else 
			{			
				String selection = null;
				String[] selectionArgs = null;
				
				if (mnCurrentListType[nCurrentLevel]== 2)
				{
					sTable = "location";
					sColumnArray = new String[]{"loc_id","con_id",sColumnName};//用于存放DB选择的列名
					selection = "con_id = ?";
					// Continent lists read the browse history directly, since continents are only
					// reached outside search.
					selectionArgs = new String[]{String.valueOf(mnGroupId[mnCurrentLevel])};
				}
				else if (mnCurrentListType[nCurrentLevel]== 3)
				{
					sTable = "province";
					sColumnArray = new String[]{"prov_id","loc_id",sColumnName};
					
					selection = "loc_id = ?";
					selectionArgs = new String[]{String.valueOf(mnCurrentGroupId[nCurrentLevel])};
					
					//在省份列表前加入“全部”和“按类型”两项
					Map<String, Object> item = new HashMap<String,Object>();
					// All opens the whole location's station list (6, with loc_id); By genre opens
					// the genre list (5), and the province list under it makes isByGenre true
					// there.
					item.put(getString(R.string.key_menuitem_title), getString(R.string.all));
					item.put(getString(R.string.key_menuitem_listtype), 6);
					item.put(getString(R.string.key_menuitem_loc_id), mnCurrentGroupId[nCurrentLevel]);
					mArrayList.add(item);
					
					Map<String, Object> item2 = new HashMap<String,Object>();
					item2.put(getString(R.string.key_menuitem_title), getString(R.string.by_genre));
					item2.put(getString(R.string.key_menuitem_listtype), 5);
					item2.put(getString(R.string.key_menuitem_id), mnCurrentGroupId[nCurrentLevel]);
					mArrayList.add(item2);
				}
				else if (mnCurrentListType[nCurrentLevel]== 4)
				{
					sTable = "city";
					sColumnArray = new String[]{"city_id","prov_id",sColumnName};
					selection = "prov_id = ?";
					// The province id comes from the clicked row.
					selectionArgs = new String[]{msCurrentProvId};
				}
					
				try 
				{
		    		mCuror = mDatabase.query(sTable,
		    								 sColumnArray,
		                                     selection,
		                                     selectionArgs,
		                                     null,
		                                     null,
		                                     sColumnName + " COLLATE NOCASE");
				} 
				catch (SQLiteDiskIOException e) 
				{
					e.printStackTrace();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
			}

			// A query error leaves no cursor, so the list finishes empty.
			if(mCuror == null)
			{
				mCount = 0;
			}
            else
            {
            	try
            	{
            		mCount = mCuror.getCount();
            		mCuror.moveToFirst();
            	}
            	catch (SQLiteDiskIOException e)
        		{
        			mCount = 0;
        			closeDatabase();
        		}
				catch(SQLiteDatabaseCorruptException e)
				{
					mCount = 0;
					closeDatabase();
				}
            }
			if(mbSearching == true) 
			{
				// Starts the search summary with the location count; later stages append theirs,
				// giving for example Location-2, Genre-1, Station-14.
				mTVSearchResult.setText(getString(R.string.location)+"-"+Integer.toString(mCount));
			}
		} 
		
		// Outside search, a province list whose query returns exactly one row skips the rows and
		// finishes, leaving only All and By genre.
		if(mCuror != null && mCount != 0 && !(!mbSearching && mCount == 1 && mnCurrentListType[nCurrentLevel] == 3))
		{
			if (bInit)
			{
				// The first pass only posts the next step; rows start with the next message.
				if(mbSearching)
					mHandler.sendEmptyMessage(2);
				else
					mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
			}
			else if(mCuror.getPosition()!=mCount)
			{
                String sColumnName = mLan.GetDspISO3LanColumnName();
				String sLocation = mCuror.getString(mCuror.getColumnIndex(sColumnName));
				Map<String, Object> item = new HashMap<String, Object>();
				//只加入有电台的项
				if( (!mbSearching) && (mnCurrentListType[nCurrentLevel] != 2) )
				{
					// Provinces become province station lists (7) only if some station has that
					// prov_id; the one-row limit is enough to know.
					if(mnCurrentListType[nCurrentLevel] == 3)
					{
						String sProvID = mCuror.getString(mCuror.getColumnIndex("prov_id"));
		        		Cursor cur = null;
		        		
		        		try {
		        			cur = mDatabase.query("radio",
		        								  new String[]{"rad_id"},
		  			                              "prov_id = ?",
		  			                              new String[]{sProvID},
		  			                              null, null, null, "1");
		        		} catch (SQLiteDiskIOException e) {
		        			e.printStackTrace();
		        		} catch (SQLiteException e) {
		        			e.printStackTrace();
		        		} catch (android.database.SQLException e) {
		        			e.printStackTrace();
		        		}
		        		if(cur != null)
		        		{
		        			int nCount = 0;
		        			
				            try
			            	{
		        				nCount = cur.getCount();
			            	}
			            	catch (SQLiteDiskIOException e){}
							catch(SQLiteDatabaseCorruptException e){}
		        			
		        			if(nCount > 0)
		        			{
		        				item.put(getString(R.string.key_menuitem_listtype), 7);
		        				item.put(getString(R.string.key_menuitem_prov_id), sProvID);
		        			}
		        			
		        			cur.close();
		        		}
					}
					else if(mnCurrentListType[nCurrentLevel] == 4)
					{
						// Cities likewise become city station lists (8) only when they have a
						// station.
						String sCityID = mCuror.getString(mCuror.getColumnIndex("city_id"));
						
		        		Cursor cur = null;
		        		
		        		try 
		        		{
		        			cur = mDatabase.query("radio",
		        								  new String[]{"rad_id"},
		  			                              "city_id = ?",
		  			                              new String[]{sCityID},
		  			                              null, null, null, "1");
		        		} 
			        	catch (SQLiteDiskIOException e) 
			        	{
			        		e.printStackTrace();
			        	} 
			        	catch (SQLiteException e) 
			        	{
			        		e.printStackTrace();
			        	} 
			        	catch (android.database.SQLException e) 
			        	{
			        		e.printStackTrace();
			        	}
				        	
		        		if(cur != null)
		        		{
		        			int nCount = 0;
		        			
				            try
			            	{
		        				nCount = cur.getCount();
			            	}
			            	catch (SQLiteDiskIOException e){}
							catch(SQLiteDatabaseCorruptException e){}
		        			
		        			if(nCount > 0)
		        			{
		        				item.put(getString(R.string.key_menuitem_listtype), 8);
		        				item.put(getString(R.string.key_menuitem_city_id), sCityID);
		        			}
		        			
		        			cur.close();
		        		}
					}
				}
				else
				{
					// Locations from a continent list or a search become province lists (3) when
					// they have a station.
					int nLocID = mCuror.getInt(mCuror.getColumnIndex("loc_id"));
	        		Cursor cur = null;
	        		try 
	        		{
	        			cur = mDatabase.query("radio",
	        								  new String[]{"rad_id"},
	  			                              "loc_id = ?",
	  			                              new String[]{String.valueOf(nLocID)},
	  			                              null, null, null, "1");
	        		} catch (SQLiteDiskIOException e) {
	        			e.printStackTrace();
	        		} catch (SQLiteException e) {
	        			e.printStackTrace();
	        		} catch (android.database.SQLException e) {
	        			e.printStackTrace();
	        		}
	        		if(cur != null)
	        		{
	        			int nCount = 0;
	        			try
		            	{
	        				nCount = cur.getCount();
		            	}
		            	catch (SQLiteDiskIOException e){}
						catch(SQLiteDatabaseCorruptException e){}
	        			
	        			if(nCount > 0)
	        			{
	        				item.put(getString(R.string.key_menuitem_listtype), 3);
	        				item.put(getString(R.string.key_menuitem_id), nLocID);
	        			}
	        			cur.close();
	        		}
				}
				// Rows left empty had no station and are dropped.
				if(!(item.isEmpty()))
				{
					item.put(getString(R.string.key_menuitem_title), sLocation);
					mArrayList.add(item);
				}
				
				try {
					// A disk error while stepping ends the stage with the rows so far.
					mCuror.moveToNext();
				} catch (SQLiteDiskIOException e) {
					if(mbSearching)
						onFinishListUpdate(2);
					else
						onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
					return ;
				}

				// Search steps post 2; browse steps post the current type, which reaches this
				// method again.
				if(mbSearching)
					mHandler.sendEmptyMessage(2);
				else
					mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
				// Thread.sleep(0) returns at once; the pause between rows comes from the message
				// round trip, which lets the UI draw and take input.
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			else {
				if(mbSearching)
					onFinishListUpdate(2);
				else
					onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
			}
		}
		else 
		{
			if(mbSearching)
				onFinishListUpdate(2);
			else
				onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
		}
	}

	private void updateLocStationList()
	{
		boolean bInit = false;
		int nCurrentLevel = (!mbIsSearchRes)?mnCurrentLevel:mnSearchCurrentLevel;
		
		if(mDatabase == null)
		{
			//for UI Change
			if((mProgressDialog==null || !mProgressDialog.isShowing()))
				showDialog(0);
			if(mRLListRoot == null
				&& mDlgType == DLG_TYPE.LIST
				&& !mbIsSearchRes
				&& (nCurrentLevel == 1))
			{
				mTVSearchResult.setVisibility(View.VISIBLE);
				mTVSearchResult.setText(msMyLocation);
			}

			mbShow = false;	
			
			if(null != mSrcollHandler && null != mRemoveWindow){
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}
			
			initListView(true);
			bInit = true;
			
			//When the database is locked, skip updating the station list
			if (PlayerDBOperate.mbDatabaseLocked)
			{	
				mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return ;
			}
			else
			{
				openDatabase();
			}
		}
		
		if(mDatabase != null && mCuror == null)
		{
			if(mbSearching==false)
			{
				String sWhereArg = null;		
				if(mnCurrentListType[nCurrentLevel] == 6)
				{
					// Country lists filter on the group id; province and city lists on the ids
					// kept from the clicked row.
					sWhereArg = "loc_id" + " = " + mnCurrentGroupId[nCurrentLevel] ;
				}
				else if (mnCurrentListType[nCurrentLevel] == 7) 
				{
					sWhereArg = "prov_id" + " = " +"'"+ msCurrentProvId +"'";
				}
				else if(mnCurrentListType[nCurrentLevel] == 8)
				{
					sWhereArg = "city_id" + " = " +"'"+ msCurrentCityId +"'";
				}
				SharedPreferences packagePrefs = getSharedPreferences(getPackageName(),MODE_PRIVATE);
				int nOrder = packagePrefs.getInt("set_station_list_order", 0);//默认是按照TopNO排序
				int nFilter = packagePrefs.getInt("set_station_list_filter", 0);
				// Filter 1 hides webcast-only stations, 2 keeps only them, 0 adds nothing.
				if(nFilter==1)
				{
					sWhereArg += " AND " + "webcast_only" + " <> " + 1;
				}
				else if(nFilter==2){
					sWhereArg += " AND " + "webcast_only" + " = " + 1;
				}
				// Order 0 sorts by topno; otherwise by the English name when the display column is
				// eng, else by rad_name.
				String sOrderBy = null;
				if(0 == nOrder){
					sOrderBy = "topno";
				}
				else if(mLan.GetDspISO3LanColumnName().equals("eng")){
					sOrderBy = "rad_ename";
				}
				else{
					sOrderBy = "rad_name";
				}
				//查找语句
				String SqlStr = "SELECT " +
					 "rad_name, rad_ename, lan_code, rad_id, sub_id, gen_list, bit_rate " +
					 "FROM radio " +
					 "WHERE "+ sWhereArg +
					 " ORDER BY " + sOrderBy;
				try {
					// If the ordered query fails with an SQL error it is retried without ORDER BY;
					// a disk error closes the database and the step finishes empty.
					mCuror = mDatabase.rawQuery(SqlStr, null);
				} catch (SQLiteDiskIOException e) {
					closeDatabase();
				}
				catch(SQLiteException e){
					e.printStackTrace();
					SqlStr = "SELECT " +
					 "rad_name, rad_ename, lan_code, rad_id, sub_id, gen_list, bit_rate " +
					 "FROM radio " +
					 "WHERE "+ sWhereArg;
					try {
						mCuror = mDatabase.rawQuery(SqlStr, null);
					} catch (SQLiteDiskIOException ex) {
						closeDatabase();
					}
					catch(SQLiteException ex){
						ex.printStackTrace();
					}
				}
		    	catch(android.database.SQLException e){
					e.printStackTrace();
					SqlStr = "SELECT " +
					 "rad_name, rad_ename, lan_code, rad_id, sub_id, gen_list, bit_rate " +
					 "FROM radio " +
					 "WHERE "+ sWhereArg;
					try {
						mCuror = mDatabase.rawQuery(SqlStr, null);
					}
					catch(android.database.SQLException ex){
						ex.printStackTrace();
					}
				}
			}
			else {
				SharedPreferences packagePrefs = getSharedPreferences(getPackageName(),MODE_PRIVATE);
				int nOrder = packagePrefs.getInt("set_station_list_order", 0);//默认是按照TopNO排序
				int nFilter = packagePrefs.getInt("set_station_list_filter", 0);
				String[] sColumns = {"rad_name","rad_ename", "lan_code", "rad_id", "sub_id", "loc_id", "gen_list", "bit_rate"};
		    	String selection = null;
				String[] selectionArgs = null;
				// With a filter the name match is bracketed so the webcast test covers both names:
				// (rad_name LIKE ? OR rad_ename LIKE ?) AND webcast_only <> ?, with arguments %q%,
				// %q%, 1.
				if(nFilter==1||nFilter==2){//webcast only
					selectionArgs = new String[3]; 
					selection = "("+sColumns[0] + " LIKE ?" + " OR " + sColumns[1] + " LIKE ?"+")" + " AND " + "webcast_only";
					if(nFilter==1){
						selection += " <> ?";
					}
					else if(nFilter==2){
						selection += " = ?";
					}
					selectionArgs[0]="%" + msQueryStr + "%";
					selectionArgs[1]="%" + msQueryStr + "%";
					selectionArgs[2]="1";
				}
				else {
					// Without a filter only the first two columns, rad_name and rad_ename, are
					// matched.
					selectionArgs = new String[2]; 
					for (int i = 0; i < selectionArgs.length; i++) 
			        {
			            if (i == 0) 
			            {
			                selection = sColumns[i] + " LIKE ?";
			            }
			            else 
			            {
			                selection = selection + " OR " + sColumns[i] + " LIKE ?";
			            }
			            selectionArgs[i]="%" + msQueryStr + "%";
		            }
				}
				String sOrderBy = null;
				if(0 == nOrder){
					sOrderBy = "topno";
				}
				else if(mLan.GetDspISO3LanColumnName().equals("eng")){
					sOrderBy = "rad_ename";
				}
				else{
					sOrderBy = "rad_name";
				}
                   
				try 
				{
		    		mCuror = mDatabase.query("radio",
		    								 sColumns,
		                                     selection,
		                                     selectionArgs,
		                                     null,
		                                     null,
		                                     sOrderBy);
				} 
				catch (SQLiteDiskIOException e) 
				{
					closeDatabase();
				} 
				catch (SQLiteException e) 
				{
					e.printStackTrace();
					try {
						mCuror = mDatabase.query("radio",
	    								 sColumns,
	                                     selection,
	                                     selectionArgs,
	                                     null,
	                                     null,
	                                     null);
					} catch (SQLiteDiskIOException ex) {
						closeDatabase();
					} 
					catch (SQLiteException ex) {
						ex.printStackTrace();
					}
				} catch (android.database.SQLException e) {
					e.printStackTrace();
					try {
						mCuror = mDatabase.query("radio",
	    								 sColumns,
	                                     selection,
	                                     selectionArgs,
	                                     null,
	                                     null,
	                                     null);
					} catch (android.database.SQLException ex) {
						ex.printStackTrace();
					}
				}
			}
			if(mCuror == null){
				mCount = 0;
			}
            else{
            	try{
            		mCount = mCuror.getCount();
            		// moveToFirst puts the cursor on row 0; every later step reads a row and
            		// advances, so position equals mCount after the last one.
            		mCuror.moveToFirst();
            	}
            	catch(SQLiteDiskIOException e){
        			mCount = 0;
        			closeDatabase();
        		}
				catch(SQLiteDatabaseCorruptException e){
					mCount = 0;
					closeDatabase();
				}
            }
			if(mbSearching == true){
				// Appends the station count to the search summary.
				mTVSearchResult.setText(mTVSearchResult.getText() + ", " + getString(R.string.station)+"-"+Integer.toString(mCount));
			}
		} 
		
		if(mCuror != null && mCount != 0)
		{
			if (bInit)
			{
				mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
			}
			else if(mCuror.getPosition()!=mCount){
				String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
				String  sRadioColumnName = null;
				// The display name column follows the station's language code.
				sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code ) ;
				String sRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
				int nRadID = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
				int nSubID = mCuror.getInt(mCuror.getColumnIndex("sub_id"));
				int nSamplerate = mCuror.getInt(mCuror.getColumnIndex("bit_rate"));
				
				String	sLocAndGenre = "";
				String sColumnName = mLan.GetDspISO3LanColumnName();
				// Search rows show the location name followed by a comma, then the first genre.
				if(mbSearching){
					int nLocID = mCuror.getInt(mCuror.getColumnIndex("loc_id"));		
					for(int i=0;i<mArrayLocList.size();i++){
					 if(mArrayLocList.get(i).get("loc_id").hashCode() == nLocID){
						 	sLocAndGenre += mArrayLocList.get(i).get(sColumnName);
						 	sLocAndGenre += ",";
							break;
						}
					}
				}
				String sGenreIDList = mCuror.getString(mCuror.getColumnIndex("gen_list"));
				// gen_list entries wrap each genre id in one marker character on each side, as in
				// @12#; up to ten are split off and only the first is shown. Stripping the first
				// and last character of @12# gives 12, whose name comes from mArrayGenreList, so a
				// station in France gives France,Jazz.
				String[] sGenreArray = sGenreIDList.split(",",10); 
				int nMaxGenreCount = 0;
				if(sGenreArray.length > 1){
					nMaxGenreCount = 1;
				}
				else{
					nMaxGenreCount = sGenreArray.length;
				}
				for(int i=0;i<nMaxGenreCount;i++){
					// Entries of two characters or fewer hold no id and are skipped.
					if( sGenreArray[i].length() > 2){
						int nGenId = Integer.valueOf(sGenreArray[i].substring(1, sGenreArray[i].length()-1));
						for(int j=0;j<mArrayGenreList.size();j++){
							 if(mArrayGenreList.get(j).get("gen_id").hashCode() == nGenId){
							 		if( i==0 ){
										sLocAndGenre += mArrayGenreList.get(j).get(sColumnName);
							 		}
							 		else{
							 			sLocAndGenre += ",";
							 			sLocAndGenre += mArrayGenreList.get(j).get(sColumnName);
							 		}
							 		break;
							 }			
						}
					}

				}
				sLocAndGenre += "";
				
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(getString(R.string.key_menuitem_title), sRadName);
				// Station rows carry type 15, rad_id and sub_id for playback, the location-genre
				// text and the bit rate.
				item.put(getString(R.string.key_menuitem_listtype), 15);
				item.put(getString(R.string.key_menuitem_id), nRadID);
				item.put(getString(R.string.key_menuitem_subid), nSubID);
				item.put(getString(R.string.key_menuitem_locandgenre), sLocAndGenre);
				item.put(getString(R.string.key_menuitem_samplerate), nSamplerate);
				
				mArrayList.add(item);
				
				try {
					mCuror.moveToNext();
				} catch (SQLiteDiskIOException e) {
					onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
					return ;
				}

				mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			else {
				onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
			}
		}
		else {
			onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
		}
	}

	// Adds one genre row per call and re-posts message 5 until the cursor is exhausted.
	private void updateGenreList() {
		boolean bInit = false;
		// First pass: clear the list, show progress and open the database; if the database is held
		// elsewhere, post 5 again and retry.
		if(mDatabase == null){
			if (mProgressDialog == null || !mProgressDialog.isShowing()){
				showDialog(0);
			}
			if(mbSearching){
				mbShow = false;
			}else{
				mbShow = true;
			}
			if (mSrcollHandler != null && mRemoveWindow != null) {
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}
				
			initListView(true);
			bInit = true;
			if(PlayerDBOperate.mbDatabaseLocked){
				mHandler.sendEmptyMessage(5);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			openDatabase();
		}
		
		if(mDatabase != null && mCuror == null){
			
			String sColumnName = mLan.GetDspISO3LanColumnName();
			String[] sColumnArray = {"gen_id", sColumnName};

			// In search, genres match the query in any search-language column, sorted by the first
			// of them.
			if (mbSearching) {
				int i = 0;
				String[] sColumns = mLan.getSearchISO3LanGroups();
				String selection = null;
				String[] selectionArgs = new String[sColumns.length];
				for (i = 0; i < selectionArgs.length; i++) {
					
					if(i == 0)
						selection = sColumns[i] + " LIKE ?"; 
					else
						selection += " OR " + sColumns[i] + " LIKE ?";
					selectionArgs[i] = "%" + msQueryStr + "%";
				}
				try {
					mCuror = mDatabase.query("genre", sColumnArray, selection,
							selectionArgs, null, null, sColumns[0] + " COLLATE NOCASE");
				} catch (SQLiteDiskIOException e) {
					e.printStackTrace();
					closeDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				try {
					mCuror = mDatabase.query("genre", sColumnArray, null,
							null, null, null, sColumnName + " COLLATE NOCASE");
				} catch (SQLiteDiskIOException e) {
					e.printStackTrace();
					closeDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (mCuror == null) {
				mCount = 0;
			} else {
				try {
					mCount = mCuror.getCount();
					mCuror.moveToFirst();
				} catch (SQLiteDiskIOException e) {
					mCount = 0;
					closeDatabase();
				}catch (SQLiteDatabaseCorruptException e) {
					mCount = 0;
					closeDatabase();
				}
			}

			if (mbSearching) {
				mTVSearchResult.setText(mTVSearchResult.getText() 
						+ ", " + getString(R.string.genre)
						+ "-"
						+ Integer.toString(mCount));
			}
		}
		
		// No cursor or no genres ends the stage; during a search this posts the station stage.
		if (mCuror == null || mCount == 0) {
			onFinishListUpdate(5);
			return;
		}
		
		if(bInit){
			mHandler.sendEmptyMessage(5);
			return;
		}
		
		if (mCuror.getPosition() != mCount) {
			
			String sColumnName = mLan.GetDspISO3LanColumnName();

			String sGenre = mCuror.getString(mCuror
					.getColumnIndex(sColumnName));
			int nGenreID = mCuror.getInt(mCuror
					.getColumnIndex("gen_id"));
			
			// isByGenre is true when the previous level is a province list (3), i.e. the list was
			// opened through By genre; the location id is then that level's group id.
			boolean bByGenre = isByGenre();
			int nLocID = 0;
			if(bByGenre){
				int i = mbIsSearchRes ? mnSearchCurrentLevel : mnCurrentLevel;
				nLocID = mnCurrentGroupId[i - 1];
			}
			Map<String, Object> item = null;
			
			// only list the genre if the location has a station in it
			if(bByGenre) {
				
				Cursor cur = null;
				
				try {
					// The pattern @id#% matches stations whose gen_list starts with this genre.
					cur = mDatabase.query(
							"radio",
							new String[] { "rad_id" },
							"loc_id = ? AND gen_list LIKE ?",
							new String[] { String.valueOf(nLocID), "@" + String.valueOf(nGenreID) + "#%" },
							null, null, null, "1");
				} catch (SQLiteDiskIOException e) {
					e.printStackTrace();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (cur != null) {
					
					int nCount = 0;
					try {
						nCount = cur.getCount();
					} catch (SQLiteDiskIOException e) {
					} catch (SQLiteDatabaseCorruptException e) {
					}
					
					if (nCount > 0) {
						
						item = new HashMap<String, Object>();
						item
								.put(getString(R.string.key_menuitem_title),
										sGenre);
						// Such rows open a genre-within-location station list (10) carrying both
						// ids.
						item.put(
								getString(R.string.key_menuitem_listtype),
								10);
						item.put(getString(R.string.key_menuitem_loc_id),
								nLocID);
						item.put(getString(R.string.key_menuitem_gen_id),
								nGenreID);
						item.put(getString(R.string.key_menuitem_id),
								nGenreID);
						mArrayList.add(item);
						
					}
					cur.close();
				}
				
			}else{
				item = new HashMap<String, Object>();
				item
						.put(getString(R.string.key_menuitem_title),
								sGenre);
				// Plain genre rows open a genre station list (9).
				item.put(getString(R.string.key_menuitem_listtype),
						9);
				item.put(getString(R.string.key_menuitem_id), 
						nGenreID);
				mArrayList.add(item);
			}
			
			try {
				mCuror.moveToNext();
			} catch (SQLiteDiskIOException e) {
				onFinishListUpdate(5);
				return;
			}
			
			mHandler.sendEmptyMessage(5);
			
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		} else {
			onFinishListUpdate(5);
		}
	}

	// Adds one station row per call and re-posts message 9 until the cursor is exhausted.
	private void updateGenreStationList() {
		boolean bInit = false;
		// The home-country count is reset only when a new list starts, after the lock check.
		if (mDatabase == null) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()){
				showDialog(0);
			}
			
			mbShow = false;
			if (mSrcollHandler != null && mRemoveWindow != null) {
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}
				
			initListView(true);
			bInit = true;
			
			if(PlayerDBOperate.mbDatabaseLocked){
				mHandler.sendEmptyMessage(9);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			
			openDatabase();
			mnGenAndCounTopCount = 0;
			
		}
		
		if(mDatabase != null && mCuror == null){
			
			if (!mbSearching) {
				
				int i = mbIsSearchRes ? mnSearchCurrentLevel : mnCurrentLevel;
				// The group id of a genre station list is the genre id, wrapped as @id#; LIKE
				// '@id#%' matches stations listing it first. Example: for 12, a station with
				// @12#,@40# matches and one with @40#,@12# does not.
				String sGenreID = "@" + String.valueOf(mnCurrentGroupId[i]) + "#";
				boolean bDalroDorGenreStation = (mnCurrentLevel > 1)
						? ((mnCurrentListType[1] == 21) ? true : false) 
						: false;

				// The fallback query uses only this genre condition, with neither filter nor
				// order.
				String sWhereArg0 = "gen_list LIKE '" + sGenreID + "%'";
				String sLike = bDalroDorGenreStation ? " LIKE '" : " LIKE '";
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE);
				int nOrder = prefs.getInt("set_station_list_order", 0);
				int nFilter = prefs.getInt("set_station_list_filter", 0);
				
				String sWhereArg = "gen_list" + sLike + sGenreID + "%'";
				if(nFilter == 1){
					sWhereArg += " AND webcast_only <> 1";
				}else if (nFilter == 2) {
					sWhereArg += " AND webcast_only = 1";
				}

				String sOrderBy = "";
				if (nOrder == 0)
					sOrderBy = "topno";
				else if (mLan.GetDspISO3LanColumnName().equals("eng"))
					sOrderBy = "rad_ename";
				else
					sOrderBy = "rad_name";


				String SqlStr0 = "SELECT" 
									+ " rad_name,"
									+ " rad_ename,"
									+ " lan_code,"
									+ " rad_id,"
									+ " sub_id,"
									+ " loc_id,"
									+ " bit_rate"
								+ " FROM radio";

				String SqlStr = SqlStr0 + " WHERE " + 
						sWhereArg + " ORDER BY " + sOrderBy;
				String SqlStr1;

				try {
					mCuror = mDatabase.rawQuery(SqlStr, null);
				} catch (SQLiteDiskIOException e) {
					closeDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
					SqlStr1 = SqlStr0 + " WHERE " + sWhereArg0;
					try {
						mCuror = mDatabase.rawQuery(SqlStr1, null);
					} catch (SQLiteDiskIOException e1) {
						e1.printStackTrace();
						closeDatabase();
					} catch (SQLiteException e1) {
						e1.printStackTrace();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SqlStr1 = SqlStr0 + " WHERE " + sWhereArg0;
					try {
						mCuror = mDatabase.rawQuery(SqlStr1, null);
					} catch (SQLiteDiskIOException e1) {
						e1.printStackTrace();
						closeDatabase();
					} catch (SQLiteException e1) {
						e1.printStackTrace();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}

			} else {
				
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE);
				int nOrder = prefs.getInt("set_station_list_order", 0);
				int nFilter = prefs.getInt("set_station_list_filter", 0);
				
				int i = 0;
				String[] sColumns = { 
						"rad_name",
						"rad_ename",
						"lan_code",
						"rad_id",
						"sub_id",
						"loc_id",
						"gen_list",
						"bit_rate" };
				String selection = null;
				String[] selectionArgs;
				// Same name match as in updateLocStationList, with the webcast test bracketed
				// outside the two names.
				if (nFilter == 1 || nFilter == 2) {
					selectionArgs = new String[3];
					selection = "(" + sColumns[0] + " LIKE ?" + " OR " + sColumns[1] + " LIKE ?)" + " AND webcast_only";
					if(nFilter == 1) {
						selection += " <> ?";
					}else if (nFilter == 2) {
						selection += " = ?";
					}
					selectionArgs[0] = "%" + msQueryStr + "%";
					selectionArgs[1] = "%" + msQueryStr + "%";
					selectionArgs[2] = String.valueOf(1);
				}else{
					selectionArgs = new String[2];
					for (i = 0; i < selectionArgs.length; i++) {
						if(i == 0)
							selection = sColumns[i] + " LIKE ?"; 
						else
							selection += " OR " + sColumns[i] + " LIKE ?";
						selectionArgs[i] = "%" + msQueryStr + "%";
					}
				}

				String sOrderBy = "";
				if (nOrder == 0)
					sOrderBy = "topno";
				else if (mLan.GetDspISO3LanColumnName().equals("eng"))
					sOrderBy = "rad_ename";
				else
					sOrderBy = "rad_name";
				
				try {
					mCuror = mDatabase.query("radio", sColumns, selection, selectionArgs, null, null,
							sOrderBy);
				} catch (SQLiteDiskIOException e) {
					e.printStackTrace();
					closeDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
					try {
						mCuror = mDatabase.query("radio", sColumns, selection, selectionArgs, null, null,
								null); 
					} catch (SQLiteDiskIOException e1) {
						e1.printStackTrace();
						closeDatabase();
					} catch (SQLiteException e1) {
						e1.printStackTrace();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					try {
						mCuror = mDatabase.query("radio", sColumns, selection, selectionArgs, null, null,
								null);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}

			if (mCuror == null) {
				mCount = 0;
			} else {
				try {
					mCount = mCuror.getCount();
					mCuror.moveToFirst();
				} catch (SQLiteDiskIOException e) {
					mCount = 0;
					closeDatabase();
				} catch (SQLiteDatabaseCorruptException e) {
					mCount = 0;
					closeDatabase();
				}
			}

			if (mbSearching) {
				mTVSearchResult.setText(mTVSearchResult.getText() 
						+ ", " + getString(R.string.station)
						+ "-"
						+ Integer.toString(mCount));
			}

		}
		
		// End of the station stage; during a search this also ends the chain.
		if (mCuror == null || mCount == 0) {
			onFinishListUpdate(9);
			return;
		}
		
		if(bInit){
			mHandler.sendEmptyMessage(9);
			return;
		}
		
		if (mCuror.getPosition() != mCount) {
			
			String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
			String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
			String sRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
			int nRadID = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
			int nSubID = mCuror.getInt(mCuror.getColumnIndex("sub_id"));
			int nSamplerate = mCuror.getInt(mCuror.getColumnIndex("bit_rate"));
			
			String sLocAndGenre = "";
			String sCode3 = null;

			String sColumnName = mLan.GetDspISO3LanColumnName();
			// get location
			
			int nLocID = mCuror.getInt(mCuror.getColumnIndex("loc_id"));
			
			// Finds the location name and its three-letter code; the code decides home-country
			// promotion below.
			for(int i = 0; i < mArrayLocList.size(); i++){
				if(mArrayLocList.get(i).get("loc_id").hashCode() == nLocID){
					
					sLocAndGenre += mArrayLocList.get(i).get(sColumnName);

					Object obj = mArrayLocList.get(i).get("loc_code3");
					if (obj != null)
						sCode3 = obj.toString();
					
					break;
				}
			}

			// append the first genre when searching
			if(mbSearching){
				String sGenreIDList = mCuror.getString(mCuror.getColumnIndex("gen_list"));
				
				String[] sGenreArray = sGenreIDList.split(",", 10);
				
				int nMaxGenreCount = sGenreArray.length > 1? 1 : sGenreArray.length;
				for(int i = 0; i < nMaxGenreCount; i++){
					if(sGenreArray[i].length() > 2){
						// Here the genre is joined with a comma, so the text reads Location,Genre.
						sGenreArray[i] = sGenreArray[i].substring(1, sGenreArray[i].length() - 1);
						int nID = Integer.valueOf(sGenreArray[i]);
						for(int j = 0; j < mArrayGenreList.size(); j++){
							if(mArrayGenreList.get(j).get("gen_id").hashCode() == nID){
								sLocAndGenre += ",";
								sLocAndGenre += mArrayGenreList.get(j).get(sColumnName);
								break;
							}
						}
					}
				}
				
			}

			sLocAndGenre += "";

			Map<String, Object> item = new HashMap<String, Object>();
			item.put(getString(R.string.key_menuitem_title),
					sRadName);
			item.put(getString(R.string.key_menuitem_listtype),
					15);
			item.put(getString(R.string.key_menuitem_id),
					nRadID);
			item.put(getString(R.string.key_menuitem_subid),
					nSubID);
			item.put(
					getString(R.string.key_menuitem_locandgenre),
					sLocAndGenre);
			item.put(
					getString(R.string.key_menuitem_samplerate),
					nSamplerate);
			
			// up to 10 stations of the user's own country go to the top
			boolean bGenAndCounTop = false;
			// Promotion applies outside search and stops after ten rows; color 1 marks the
			// promoted rows.
			if (!mbSearching && mnGenAndCounTopCount < 10) {
				String sISO3Coun = mLan.getISO3Country();
				if (sISO3Coun != null
						&& sCode3 != null
						&& sISO3Coun.equalsIgnoreCase(sCode3)) {
					item.put(getString(R.string.key_menuitem_color), 1);
					bGenAndCounTop = true;
				}
			}

			// Promoted rows go in at the count, keeping query order ahead of the rest. Example:
			// after foreign rows A and B, home station H1 goes to index 0 and H2 to index 1,
			// giving H1, H2, A, B. The clamp keeps the index inside the list.
			if (bGenAndCounTop) {
				int nSize = mArrayList.size();
				if(mnGenAndCounTopCount > nSize){
					mnGenAndCounTopCount = nSize;
				}
				mArrayList.add(mnGenAndCounTopCount, item);
				mnGenAndCounTopCount++;
			} else {
				mArrayList.add(item);
			}
			
			try {
				mCuror.moveToNext();
			} catch (SQLiteDiskIOException e) {
				onFinishListUpdate(9);
				return;
			}
			
			mHandler.sendEmptyMessage(9);
				
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
		} else {
			onFinishListUpdate(9);
		}
	}

    /**
     * Builds the station list for one genre within a location (10), province (11) or city (12),
     * one row per step, with the ids taken from the clicked row. While the search flag is set it
     * makes no query and finishes empty.
     */
    private void updateGenAndLocStationList() {
		int nCurrentLevel;
		boolean bInit = false;
		if (!mbIsSearchRes) {
			nCurrentLevel = mnCurrentLevel;
		}
		else {
			nCurrentLevel = mnSearchCurrentLevel;
		}
		if (mDatabase == null) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
        		showDialog(0);
        	}
			mbShow = false;
			if (mSrcollHandler != null && mRemoveWindow != null) {
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}
			
			initListView(true);
			bInit = true;
        	if (PlayerDBOperate.mbDatabaseLocked == true) {
        		mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
        		try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		return;
        	}
			openDatabase();
		}
		if (mDatabase != null && mCuror == null) {
    		if (!mbSearching) {
    			// The genre must come first in gen_list, as in the genre station list.
    			String sGenreID = "@" + String.valueOf(mnCurrentGenId);
    			sGenreID += "#";
    			boolean bDalroDorGenreStation = false;
    			if (mnCurrentLevel > 1 && mnCurrentListType[1] == 21) {
    				bDalroDorGenreStation = true;
    			}
    			String sLike;
    			if (bDalroDorGenreStation) {
    				sLike = " LIKE '";
    			}
    			else {
    				sLike = " LIKE '";
    			}
    			String sWhereArg = null;
    			// 10: by location, 11: by province, 12: by city
    			if (mnCurrentListType[nCurrentLevel] == 10) {
    				sWhereArg = "loc_id = " + mnCurrentLocId;
    			}
    			else if (mnCurrentListType[nCurrentLevel] == 11) {
    				sWhereArg = "prov_id = '" + msCurrentProvId + "'";
    			}
    			else if (mnCurrentListType[nCurrentLevel] == 12) {
    				sWhereArg = "city_id = '" + msCurrentCityId + "'";
    			}
    			SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    			int nOrder = packagePrefs.getInt("set_station_list_order", 0);
    			int nFilter = packagePrefs.getInt("set_station_list_filter", 0);
    			if (nFilter == 1) {
    				sWhereArg += " AND webcast_only <> 1";
    			}
    			else if (nFilter == 2) {
    				sWhereArg += " AND webcast_only = 1";
    			}
    			String SqlStr;
    			// Order by station number.
    			String sOrderBy;
    			if (nOrder == 0) {
    				sOrderBy = "topno";
    			}
    			//Order by radio station name, will order by columns.
    			else if (mLan.GetDspISO3LanColumnName().equals("eng")) {
    				sOrderBy = "rad_ename";
    			}
    			else {
    				sOrderBy = "rad_name";
    			}
    			SqlStr = "SELECT rad_name, rad_ename, lan_code, rad_id, sub_id, loc_id, bit_rate FROM radio WHERE gen_list"
    				+ sLike + sGenreID + "%' AND " + sWhereArg + " ORDER BY " + sOrderBy;
    			// On an SQL error the query is retried without ORDER BY; a disk error closes the
    			// database and the list finishes empty.
    			try {
    				mCuror = mDatabase.rawQuery(SqlStr, null); // this statement may throw a database i/o exception.
    			} catch (SQLiteDiskIOException e) {
    				closeDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
					SqlStr = "SELECT rad_name, rad_ename, lan_code, rad_id, sub_id, loc_id, bit_rate FROM radio WHERE gen_list"
						+ sLike + sGenreID + "%' AND " + sWhereArg;
					try {
		    			mCuror = mDatabase.rawQuery(SqlStr, null); // this statement may throw a database i/o exception.
		    		} catch (SQLiteDiskIOException e1) {
		    			e1.printStackTrace();
					} catch (SQLiteException e1) {
						e1.printStackTrace();
					} 
				} catch (SQLException e) {
					e.printStackTrace();
	                SqlStr = "SELECT rad_name, rad_ename, lan_code, rad_id, sub_id, loc_id, bit_rate FROM radio WHERE gen_list"
					+ sLike + sGenreID + "%' AND " + sWhereArg;
	                try {
	    				mCuror = mDatabase.rawQuery(SqlStr, null);
	    			} catch (SQLException e1) {
	    				e1.printStackTrace();
	    			}
				}
    		}
    		
			if (mCuror == null) {
				mCount = 0;
	    	}
			else {
				try {
					mCount = mCuror.getCount();
					mCuror.moveToFirst();
				} catch (SQLiteDiskIOException e) {
					mCount = 0;
					closeDatabase();
				} catch (SQLiteDatabaseCorruptException e) {
               		mCount = 0;
               		closeDatabase();
               	}
			}
			if (mbSearching) {
				mTVSearchResult.setText(mTVSearchResult.getText() + ", "
							+ getString(R.string.station) + "-" + Integer.toString(mCount));
			}
    	}
		if (mCuror == null || mCount == 0) {
			onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
		}
		else {
			if (bInit) {
				mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
			}
			else if (mCuror.getPosition() != mCount) {
				String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
				String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
				String sRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
				int nRadID = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
				int nSubID = mCuror.getInt(mCuror.getColumnIndex("sub_id"));
				int nSamplerate = mCuror.getInt(mCuror.getColumnIndex("bit_rate"));
				// Retrieve Location. 'loc_id'.
				String sLocAndGenre = "";
				String sColumnName = mLan.GetDspISO3LanColumnName();
				int nLocID = mCuror.getInt(mCuror.getColumnIndex("loc_id"));
				for (int i = 0; i < mArrayLocList.size(); ++i) {
					if (mArrayLocList.get(i).get("loc_id").hashCode() == nLocID) {
						sLocAndGenre += mArrayLocList.get(i).get(sColumnName);
						break;
					}
				}
				// Search rows add the first genre after the location name.
				if (mbSearching) {
		        	// Get the genere list of a station.
		        	String sGenreIDList = mCuror.getString(mCuror.getColumnIndex("gen_list"));
		        	// Get the name of a genre.
		        	String[] sGenreArray = sGenreIDList.split(",",10);
		        	int nMaxGenreCount;
		        	if (sGenreArray.length > 1) {
		        		nMaxGenreCount = 1; // just display the first genre.
		        	}
		        	else {
		        		nMaxGenreCount = sGenreArray.length;
		        	}
		        	for (int i=0; i < nMaxGenreCount; ++i) {
		        		if (sGenreArray[i].length() > 2) {
		            		int nGenId = Integer.valueOf(sGenreArray[i].substring(1, sGenreArray[i].length() - 1));
			        		// Search the genre to get it's name.
		            		for (int j = 0; j < mArrayGenreList.size(); ++j) {
		            			if (mArrayGenreList.get(j).get("gen_id").hashCode() == nGenId) {
		            				sLocAndGenre += ",";
		            				sLocAndGenre += mArrayGenreList.get(j).get(sColumnName);
		            				break;
		            			}
		            		}
		            	}
		        	}
				}
				else {
					boolean bByGenre = false;
					int nnCurrentLevel;
					if (!mbIsSearchRes) {
						nnCurrentLevel = mnCurrentLevel;
					}
					else {
						nnCurrentLevel = mnSearchCurrentLevel;
					}
					// 3: list by genre
					if (nnCurrentLevel > 1 && mnCurrentListType[nnCurrentLevel -2] == 3) {
						bByGenre = true;
					}
					// Reached through By genre, the text joins the location title two levels up
					// with this list's title, for example France,Jazz; otherwise it is this list's
					// title.
					if (bByGenre) {
						sLocAndGenre = msCurrentDirName[nCurrentLevel -2] + "," + msCurrentDirName[nCurrentLevel];
					}
					else {
						sLocAndGenre = msCurrentDirName[nCurrentLevel];
					}
				}
				sLocAndGenre = sLocAndGenre + "";
				/* Create item to add. */
				Map<String, Object> item = new HashMap<String, Object>();
				/* Add info into item. */
				item.put(getString(R.string.key_menuitem_title), sRadName);
				// 15: station item
				item.put(getString(R.string.key_menuitem_listtype), 15);
				item.put(getString(R.string.key_menuitem_id), nRadID);
				item.put(getString(R.string.key_menuitem_subid), nSubID);
				item.put(getString(R.string.key_menuitem_locandgenre), sLocAndGenre);
				item.put(getString(R.string.key_menuitem_samplerate), nSamplerate);
				
				/* Add item to array list. */
				mArrayList.add(item);
				try {
					mCuror.moveToNext();
				} catch (SQLiteDiskIOException e) {
					onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
					return;
				}
		    	mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
		    	try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	return;
			}
			else {
				onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
			}
		}
	}

    /**
     * Index for a new folder row in local favorites: after the leading preset stations and any
     * earlier folders, before the first station without a widget number. Example: rows P1, P3,
     * folder A, station S give 3, so the new folder follows A. A null row or one with no list type
     * stops the scan there.
     */
    int findFolderInsertIndex() {
    	if (mArrayList == null) {
    		return 0;
    	}
    	int nArrayListSize = mArrayList.size();
    	if (nArrayListSize == 0) {
    		return 0;
    	}
    	int nIndex;
    	for (nIndex = 0; nIndex < nArrayListSize; ++nIndex) {
    		Map<String, Object> item = mArrayList.get(nIndex);
			if (item == null) {
				return nIndex;
			}
			Object obj = item.get(getString(R.string.key_menuitem_listtype));
			if (obj == null) {
				return nIndex;
			}
			int nListType = obj.hashCode();
			// Only station items (15) are checked for a widget number.
			if (nListType == 15) {
				obj = item.get(getString(R.string.key_menuitem_widget_no));
				if (obj == null || obj.hashCode() < 1) {
					return nIndex;
				}
			}
    	}
    	return nIndex;
    }

    /**
     * Index for a preset station numbered nWidgetNo: before the first row whose widget number is
     * missing or larger, so presets stay sorted. Example: P1, P3, folder with 2 gives 1; an equal
     * number goes after the existing one.
     */
    int findWidgetInsertIndex(int nWidgetNo) {
    	if (mArrayList == null) {
    		return 0;
    	}
    	int nArrayListSize = mArrayList.size();
    	if (nArrayListSize == 0) {
    		return 0;
    	}
    	int nIndex;
    	for (nIndex = 0; nIndex < nArrayListSize; ++nIndex) {
    		Map<String, Object> item = mArrayList.get(nIndex);
			if (item == null) {
				return nIndex;
			}
			Object obj = item.get(getString(R.string.key_menuitem_widget_no));
			if (obj == null || obj.hashCode() > nWidgetNo) {
				return nIndex;
			}
    	}
    	return nIndex;
    }

	/**
	 * Builds local favorites. The first pass lists presets held only in the preset store, then
	 * queries the favorite table; every later step places one favorite: stations with a preset
	 * number sorted among the presets, other stations at the end, and location, province, city and
	 * genre folders between the two.
	 */
	private void updateFavoriteList(){
		int[] nWidgetPresetsRadIds;
		boolean bInit = false;

		if (mDatabase == null) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				showDialog(0);
			}

			mbShow = false;
			if (mSrcollHandler != null && mRemoveWindow != null) {
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}

			initListView(true);
			bInit = true;

			// A held lock posts 20 again, so the preset rows are rebuilt on the retry.
			if( PlayerDBOperate.mbDatabaseLocked){
				mHandler.sendEmptyMessage(20);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			nWidgetPresetsRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
			for (int i = 0; i < nWidgetPresetsRadIds.length; i ++){
				// Negative ids are stations stored with the preset rather than in the radio table;
				// they play from their stored URL.
				if (nWidgetPresetsRadIds[i] < 0){
					Map<String, Object> item = new HashMap<String, Object>();
					String sRadName;
					String sUrl;
					String sPresetsEx = PlayerWidgetData.getPresetsEx(mContext, i);
					if (sPresetsEx == null){
						// Slots without a stored entry or with a malformed one are skipped.
						continue;
					}
					// Preset entries are stored as four tab-separated fields: name first, URL last
					String[] strs = sPresetsEx.split("\t");
					if (strs == null || strs.length != 4){
						continue;
					}

					sRadName = strs[0];
					sUrl = strs[3];

					item.put(getString(R.string.key_menuitem_title), sRadName);
					item.put(getString(R.string.key_menuitem_listtype), 15);
					item.put(getString(R.string.key_menuitem_id), nWidgetPresetsRadIds[i]);
					item.put(getString(R.string.key_menuitem_subid), 0);
					item.put(getString(R.string.key_menuitem_url), sUrl);
					// Slot index plus one is the number shown and orders these rows among the
					// presets.
					item.put(getString(R.string.key_menuitem_widget_no), i + 1);

					mArrayList.add(item);
				}
			}
			openDatabase();
		} 
		if( mDatabase != null && mCuror == null ) {
			// Oldest favorites first, by their saved time.
			String SqlStr = "SELECT * FROM favorite ORDER BY time";

			try {
				mCuror = mDatabase.rawQuery(SqlStr, null);
			} catch(SQLiteDiskIOException e) {
				e.printStackTrace();
				closeDatabase();
			} catch(SQLiteException e) {
				e.printStackTrace();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
			if (mCuror == null) {
				mCount = 0;
			} else {
				try {
					mCount = mCuror.getCount();
					mCuror.moveToFirst();
				} catch (SQLiteDiskIOException e) {
					mCount = 0;
					closeDatabase();
				} catch (SQLiteDatabaseCorruptException e2) {
					mCount = 0;
					closeDatabase();
				}
			}
		}

		// A do-while(false) block, so each exit path can break out after finishing or posting.
		do {
			//No cursor, finish the update.
			if (mCuror == null) {
				onFinishListUpdate(30);
				break;
			}

			//Database has nothing.
			if (mCount == 0) {
				onFinishListUpdate(30);
				break;
			}

			//First call: schedule the next step. Past the last row: finish the update.
			if (bInit == true) {
				mHandler.sendEmptyMessage(20);
				break;
			} else if (mCuror.getPosition() == mCount) {
				onFinishListUpdate(30);
				break;
			}

			int nRadID = 0;
			int nSubID;
			int nLocID = 0;
			int nGenID = 0;
			int nSamplerate;
			int j, k;
			int nInsertIndex;
			int nArrayListSize;
			boolean bGetValidFolder;
			String sProvinceID = null;
			String sCityID = null;
			String sName = null;
			String sLocAndGenre;
			String sGenreIDList = "";
			Cursor cur = null;

			String sColumnName = mLan.GetDspISO3LanColumnName();
			Map<String, Object> item;

			// The inner block places one favorite; break hands over to the cursor step below.
			do {
				nRadID = mCuror.getInt((mCuror.getColumnIndex("rad_id")));
				// Rows with a rad_id are stations; the others are folders described by prov_id,
				// city_id, loc_id or gen_id, tried in that order.
				if (nRadID != 0) {
					sLocAndGenre = "";
					nSubID = mCuror.getInt((mCuror.getColumnIndex("sub_id")));
					String SqlStr = "SELECT * FROM radio WHERE rad_id = " + nRadID;

					try {
						cur = mDatabase.rawQuery(SqlStr, null);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}

					nSamplerate = 0;
					if (cur != null) {
						int nCount;

						bGetValidFolder = false;
						try {
							nCount = cur.getCount();
							if (nCount > 0) {
								cur.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							nCount = 0;
						} catch (SQLiteDatabaseCorruptException e2) {
							nCount = 0;
						}
						// A favorite whose station is no longer in the radio table is not shown.
						if (nCount > 0) {
							bGetValidFolder = true;

							// use lan_code to set proper SQL Column
							String sLan_code = cur.getString(cur.getColumnIndex("lan_code"));
							String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
							sName = cur.getString(cur.getColumnIndex(sRadioColumnName));

							nLocID = cur.getInt(cur.getColumnIndex("loc_id"));
							sGenreIDList = cur.getString(cur.getColumnIndex("gen_list"));
							nSamplerate = cur.getInt(cur.getColumnIndex("bit_rate"));
						}
						cur.close();

						if (bGetValidFolder) {
							for (j = 0; j < mArrayLocList.size(); j++) {
								if (mArrayLocList
										.get(j)
										.get("loc_id")
										.hashCode() == nLocID) {
									sLocAndGenre += mArrayLocList
											.get(j)
											.get(sColumnName);
									break;
								}
							}

							int nMaxGenreCount;
							String[] sGenreArray = sGenreIDList.split(",", 10);
							if (sGenreArray.length > 1) {
								nMaxGenreCount = 1;
							} else {
								nMaxGenreCount = sGenreArray.length;
							}
							for (j = 0; j < nMaxGenreCount; j++) {
								// The number '2' is for stripping the { and }
								if (sGenreArray[j].length() > 2) {
									nGenID = Integer.valueOf(sGenreArray[j].substring(1, sGenreArray[j].length() - 1));
									for ( k = 0; k < mArrayGenreList.size(); k++) {

										if( mArrayGenreList.get(k).get("gen_id").hashCode() == nGenID ) {
											sLocAndGenre += ",";
											sLocAndGenre += mArrayGenreList.get(k).get(sColumnName);
											break;
										}
									}
								}
							}
						}
						sLocAndGenre = "" + sLocAndGenre;

						if (bGetValidFolder) {
							item = new HashMap<String, Object>();
							item.put(getString(R.string.key_menuitem_title), sName);
							item.put(getString(R.string.key_menuitem_listtype), 15);
							item.put(getString(R.string.key_menuitem_id), nRadID);
							item.put(getString(R.string.key_menuitem_subid), nSubID);
							item.put(getString(R.string.key_menuitem_locandgenre), sLocAndGenre);
							item.put(getString(R.string.key_menuitem_samplerate), nSamplerate);
							// Stations that are also presets get their slot number and a sorted
							// position.
							int nIndex = PlayerWidgetData.findInWidgetPresets(mContext, nRadID);
							nArrayListSize = mArrayList.size();
							nInsertIndex = nArrayListSize;
							if (nIndex >= 0){
								item.put(getString(R.string.key_menuitem_widget_no), nIndex + 1);
								nInsertIndex = findWidgetInsertIndex(nIndex + 1);
							}

							if (nInsertIndex >= nArrayListSize) {
								mArrayList.add(item);
							} else {
								mArrayList.add(nInsertIndex, item);
							}
						}
					}
					break;
				} else {
					sProvinceID = mCuror.getString(mCuror
							.getColumnIndex("prov_id"));
					// No province: try the city; no city either: a location or genre folder.
					if ((sProvinceID == null) || (sProvinceID.length() <= 0)) {
						sCityID = mCuror.getString(mCuror
								.getColumnIndex("city_id"));
						if ((sCityID == null) || (sCityID.length() <= 0)) {
							nLocID = mCuror.getInt(mCuror
									.getColumnIndex("loc_id"));
							if( nLocID != 0 ) {
								for( j = 0; j < mArrayLocList.size(); j++ ) {
									if( mArrayLocList.get(j).get("loc_id").hashCode() == nLocID ) {
										item = new HashMap<String, Object>();
										sName = (String)mArrayLocList.get(j).get(sColumnName);
										item.put(getString(R.string.key_menuitem_title), sName);
										// Location folders open a province list (3).
										item.put(getString(R.string.key_menuitem_listtype), 3);
										item.put(getString(R.string.key_menuitem_id), nLocID);

										nArrayListSize = mArrayList.size();
										nInsertIndex = findFolderInsertIndex();
										if( nInsertIndex >= nArrayListSize ) {
											mArrayList.add(item);
										} else {
											mArrayList.add(nInsertIndex, item);
										}
										break;
									}
								}
								// A location id ends this row whether or not its name was found.
								break;
							}
							nGenID = mCuror.getInt(mCuror
									.getColumnIndex("gen_id"));
							if( nGenID != 0 ) {
								for( k = 0; k < mArrayGenreList.size(); k++ ) {
									if( mArrayGenreList.get(k).get("gen_id").hashCode() == nGenID ) {
										item = new HashMap<String, Object>();
										sName = (String)mArrayGenreList.get(k).get(sColumnName);
										item.put(getString(R.string.key_menuitem_title), sName);
										// Genre folders open a genre station list (9).
										item.put(getString(R.string.key_menuitem_listtype), 9);
										item.put(getString(R.string.key_menuitem_id), nGenID);

										nArrayListSize = mArrayList.size();
										nInsertIndex = findFolderInsertIndex();
										if( nInsertIndex >= nArrayListSize ) {
											mArrayList.add(item);
										} else {
											mArrayList.add(nInsertIndex, item);
										}
										break;
									}
								}
							}


							break;
						}
					}

					String SqlStr;
					String[] sSelectionArgs;
					if ((sProvinceID != null) && (sProvinceID.length() > 0)) {
						SqlStr = "SELECT * FROM province WHERE prov_id = ?";
						sSelectionArgs = new String[] { sProvinceID };
					} else {
						SqlStr = "SELECT * FROM city WHERE city_id = ?";
						sSelectionArgs = new String[] { sCityID };
					}
					bGetValidFolder = false;
					try {
						cur = mDatabase.rawQuery(SqlStr, sSelectionArgs);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}

					if (cur != null) {
						int nCount;
						try {
							nCount = cur.getCount();
							if (nCount > 0) {
								cur.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							nCount = 0;
						} catch (SQLiteDatabaseCorruptException e2) {
							nCount = 0;
						}
						if (nCount > 0) {
							bGetValidFolder = true;
							sName = cur.getString(cur.getColumnIndex(mLan
									.GetDspISO3LanColumnName()));
						}
						cur.close();

						if (bGetValidFolder) {
							if ((sProvinceID != null) && (sProvinceID.length() > 0)) {
								// Province ids look like "<loc_id>-<n>"; prefix the location name
								String[] sArray = sProvinceID.split("-");
								if (sArray.length == 2) {
									int nLocId = 0;
									try {
										nLocId = Integer.parseInt(sArray[0]);
									} catch (NumberFormatException e) {
									}
									// A location id above 0, other than 230, puts the location
									// name in front, as in Canada / Ontario.
									if (nLocId > 0 && nLocId != 230) {
										SqlStr = "SELECT * FROM location WHERE loc_id = " + sArray[0];
										try {
											cur = mDatabase.rawQuery(SqlStr, null);
										} catch (SQLiteDiskIOException e) {
											e.printStackTrace();
										} catch (SQLiteException e) {
											e.printStackTrace();
										} catch (SQLException e2) {
											e2.printStackTrace();
										}

										if (cur != null) {
											try {
												nCount = cur.getCount();
												if (nCount > 0) {
													cur.moveToFirst();
												}
											} catch (SQLiteDiskIOException e) {
												nCount = 0;
											} catch (SQLiteDatabaseCorruptException e2) {
												nCount = 0;
											}
											if (nCount > 0) {
												String sLocName = cur.getString(cur
														.getColumnIndex(mLan
																.GetDspISO3LanColumnName()));
												sName = sLocName + " / " + sName;
											}
											cur.close();
										}
									}
								}
							}

							item = new HashMap<String, Object>();
							item.put(getString(R.string.key_menuitem_title),
									sName);
							if ((sProvinceID != null) && (sProvinceID.length() > 0)) {
								// Province favorites open a province station list (7), city
								// favorites a city station list (8).
								item.put(
										getString(R.string.key_menuitem_listtype),
										7);
								item.put(getString(R.string.key_menuitem_prov_id),
										sProvinceID);
							} else {
								item.put(
										getString(R.string.key_menuitem_listtype),
										8);
								item.put(getString(R.string.key_menuitem_city_id),
										sCityID);
							}

							nArrayListSize = mArrayList.size();
							nInsertIndex = findFolderInsertIndex();
							if (nInsertIndex >= nArrayListSize) {
								mArrayList.add(item);
							} else {
								mArrayList.add(nInsertIndex, item);
							}
						}
					}
				}
			} while (false);

			// Every step advances the cursor, including rows that were skipped.
			try {
				mCuror.moveToNext();
			} catch (SQLiteDiskIOException e3) {
				onFinishListUpdate(30);
				break;
			}
			mHandler.sendEmptyMessage(20);
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (false);
	}

	/**
	 * True once the geocoder gave any address part.
	 */
	private boolean hasGotLocationFromGeocoder() {
		return msCountryCode != null || msProvEnName != null || msCityEnName != null || msLocalityEnName != null;
	}

	private boolean getMyLocationData() {
		// Maps the geocoded names to database ids and rewrites root row 2 to open a city (8),
		// province (7) or country (6) station list, taking the narrowest level that has a station;
		// msMyLocation gets the name to show. Returns false without an address, without the
		// database, when the country is not found or on a disk error. Needs the root list on show,
		// since it reads row 2.
		msMyLocation = null;
		msCurrentProvId = null;
		msCurrentCityId = null;
		
		boolean bRT = true;
		if (!hasGotLocationFromGeocoder()) {
			bRT = false;
		} else {		
			// Holds the database lock until closeDatabase at the end; each disk error closes it
			// and returns false.
			if (!openDatabase()) {
				bRT = false;
			} else {		
				int nLocId = 0;
				String sLocation = null;
				String sCountry = null;			
				String sProvince = null;
				String sProvince_ID = null;
				String sCity = null;
				String sCity_ID = null;
				String sColumnName = mLan.GetDspISO3LanColumnName();			
				if (msCountryCode != null) {
					String[] sColumnArray = {"loc_id", sColumnName};
					// Two country values are adjusted before the lookup: Estonia becomes EE, and
					// MO is looked up as CN with Macau as the province.
					if (msCountryCode.equalsIgnoreCase("Estonia")) {
						msCountryCode = "EE";
					} else if ( msCountryCode.equalsIgnoreCase("MO")) {
						msCountryCode = "CN";
						msProvEnName = "Macau";
					}
					try {
						// loc_code2 is matched without case.
						mCuror = mDatabase.query("location", sColumnArray, "loc_code2 = ? COLLATE NOCASE",
								new String[] { msCountryCode }, null, null, null);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();					
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
					if (mCuror != null) {
						try {
							if (mCuror.getCount() > 0) {
								mCuror.moveToFirst();
								nLocId = mCuror.getInt(mCuror.getColumnIndex("loc_id"));						
								sLocation = mCuror.getString(mCuror.getColumnIndex(sColumnName));	
								sCountry = sLocation;
							} else {
								bRT = false;
							}						
							mCuror.close();
							mCuror = null;	
						} catch (SQLiteDiskIOException e) {
							bRT = false;
						} catch (SQLiteDatabaseCorruptException e) {
							bRT = false;
						}
					} else {
						bRT = false;
					}	
					if (bRT) {
						msMyLocation = sLocation;
					}			
				}
				
				// The province is looked up by its English name within the found country.
				if (msMyLocation != null && msProvEnName != null) {
					String[] sColumnArray = {"prov_id", sColumnName};
					String sProvEnName = msProvEnName;				
					try {
						mCuror = mDatabase.query("province", sColumnArray, "eng = ? COLLATE NOCASE AND loc_id = ?", 
								new String[] { sProvEnName, String.valueOf(nLocId) }, null, null, null);	
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();					
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}					
					
					if (mCuror != null) {
						try {
							if (mCuror.getCount() > 0) {
								mCuror.moveToFirst();
								sProvince_ID = mCuror.getString(mCuror.getColumnIndex("prov_id"));
								sLocation = mCuror.getString(mCuror.getColumnIndex(sColumnName));
								sProvince = sLocation;
							} else {
								bRT = false;						
							}							
							mCuror.close();
							mCuror = null;
						} catch (SQLiteDiskIOException e) {
							bRT = false;
						} catch (SQLiteDatabaseCorruptException e) {
							bRT = false;
						}						
					} else {
						bRT = false;					
					}
					if (bRT) {
						msMyLocation = sLocation;
						msCurrentProvId = sProvince_ID;
					}	
					// A province that is not found is not a failure; the country result stands.
					bRT = true;
				}
				
				// Try the locality name first, then the city name
				for (int i = 0; i < 2; i++) {
					String sCityEnName = null;
					if (i == 0) {
						sCityEnName = msLocalityEnName;
					} else {
						sCityEnName = msCityEnName;
					}
					// First the city within the found province.
					if (msCurrentProvId != null && sCityEnName != null) {
						String[] sColumnArray = {"city_id", sColumnName};
						try {
							mCuror = mDatabase.query("city", sColumnArray, "eng = ? COLLATE NOCASE AND prov_id = ?", new 
								String[] { sCityEnName, msCurrentProvId }, null, null, null);	
						} catch (SQLiteDiskIOException e) {
							e.printStackTrace();
							closeDatabase();						
							return false;
						} catch (SQLiteException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						
						if (mCuror != null) {
							try {
								if (mCuror.getCount() > 0) {
									mCuror.moveToFirst();
									sCity_ID = mCuror.getString(mCuror.getColumnIndex("city_id"));							
									sLocation = mCuror.getString(mCuror.getColumnIndex(sColumnName));	
									sCity = sLocation;
								} else {
									bRT = false;
								}							
								mCuror.close();
								mCuror = null;
							} catch (SQLiteDiskIOException e) {
								bRT = false;
							} catch (SQLiteDatabaseCorruptException e) {
								bRT = false;
							}
						} else {
							bRT = false;					
						}
						if (bRT) {
							msMyLocation = sLocation;
							msCurrentCityId = sCity_ID;
						}		
						bRT = true;				
					}
					// With no match yet, the city is searched among the country's city ids, which
					// start with the location id and a dash, e.g. 12- for location 12.
					if (msCurrentCityId == null && nLocId != 0 && sCityEnName != null) {	
						String[] sColumnArray = {"city_id", sColumnName};
						try {
							mCuror = mDatabase.query("city", sColumnArray, "eng = ? COLLATE NOCASE AND city_id LIKE ?", new 
									String[] { sCityEnName, String.valueOf(nLocId) + "-%"}, null, null, null);	
						} catch (SQLiteDiskIOException e) {
							e.printStackTrace();
							closeDatabase();							
							return false;
						} catch (SQLiteException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}						
						
						if (mCuror != null) {
							try {
								if (mCuror.getCount() > 0) {
									mCuror.moveToFirst();
									sCity_ID = mCuror.getString(mCuror.getColumnIndex("city_id"));									
									sLocation = mCuror.getString(mCuror.getColumnIndex(sColumnName));	
									sCity = sLocation;
								} else {
									bRT = false;
								}
								mCuror.close();
								mCuror = null;
							} catch (SQLiteDiskIOException e) {
								bRT = false;
							} catch (SQLiteDatabaseCorruptException e) {
								bRT = false;
							} catch (IllegalStateException e) {
								bRT = false;
							}
						} else {
							bRT = false;							
						}
						if (bRT) {
							msMyLocation = sLocation;
							msCurrentCityId = sCity_ID;
						}	
						bRT = true;					
					}
					
					// The locality wins; the city name is tried only when the locality found
					// nothing.
					if (msCurrentCityId != null) {
						break;
					}
				}
				
				Map<String, Object> item = null;
				if (mArrayList != null) {
					// Row 2 is the My location row of the root list.
					item = mArrayList.get(2);
				}
				if (mArrayList != null && item != null) {				
					boolean bFound = false;
					if (msCurrentCityId != null) {					
						// One station in the city is enough.
						try {	
							mCuror = mDatabase.query("radio", new String[] { "rad_id" }, "city_id = ?", 
									new String[] { sCity_ID }, null, null, null, "1");
							if (mCuror.getCount() > 0) {
								bFound = true;
							}
							mCuror.close();
							mCuror = null;
						} catch (SQLiteDiskIOException e) {
							e.printStackTrace();
							closeDatabase();							
							return false;
						} catch (SQLiteException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if (bFound) {
							// city station list
							item.put(getString(R.string.key_menuitem_listtype), 8);
							item.put(getString(R.string.key_menuitem_city_id), sCity_ID);
						} else {
							// No city station: the label falls back to the province, or to the
							// country.
							if (sProvince != null) {
								msMyLocation = sProvince;
							} else {
								msMyLocation = sCountry;							
							}
						}
						bRT = true;
					}
	
					if (!bFound && msCurrentProvId != null) {
						if (msMyLocation != null && sProvince != null) {
							// Province stations are checked only when the label already fell back
							// to the province.
							if (msMyLocation.equals(sProvince)) {
								try {
									mCuror = mDatabase.query("radio", new String[] { "rad_id" }, "prov_id = ?", 
											new String[] { sProvince_ID }, null, null, null, "1");
									if (mCuror.getCount() > 0) {
										bFound = true;
									}
									mCuror.close();
									mCuror = null;
								} catch (SQLiteDiskIOException e) {
									e.printStackTrace();
									closeDatabase();							
									return false;
								} catch (SQLiteException e) {
									e.printStackTrace();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
	
						if (bFound) {
							// province station list
							item.put(getString(R.string.key_menuitem_listtype), 7);
							item.put(getString(R.string.key_menuitem_prov_id), sProvince_ID);
						} else {
							// No province station: the label becomes the country name, or none.
							if (sCountry != null) {
								msMyLocation = sCountry;
							} else {
								msMyLocation = null;
							}
						}
						bRT = true;
					}
	
					// Country fallback: the row opens the country station list with the location
					// id as its row id.
					if (!bFound && msMyLocation != null) {
						// country station list
						item.put(getString(R.string.key_menuitem_listtype), 6);
						item.put(getString(R.string.key_menuitem_id), nLocId);
						bRT = true;
					}						
	
					if (bRT) {
						// The rewritten row is stored back; onClick then reads its type and id.
						mArrayList.set(2, item);					
					}
				}					
				// Releases the lock taken at the start.
				closeDatabase();
			}
		}
		
		return bRT;
	}

	/**
	 * Fills mArrayList from the cached My DalroDor lists for list types 21 to 27; it does nothing
	 * while the background update thread is running.
	 */
	private void updateMyDalroDorList(int nListType) {
		if (mUpdateMyDalroDorListThread == null) {
			// The rows are cleared only when no progress dialog is showing.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				showDialog(0);
				mbShow = false;
				if (mSrcollHandler != null) {
					if (mRemoveWindow != null) {
						mSrcollHandler.removeCallbacks(mRemoveWindow);
						mSrcollHandler.post(mRemoveWindow);
					}
				}	
				initListView(true);		
			}
			
			switch (nListType) {
			// The root list shows the parsed T lines.
			case 21:	
				if (mArrayList_MyDalroDor_Root != null) {
					mArrayList.addAll(mArrayList_MyDalroDor_Root);
				}
				break;
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
				{
					ArrayList<Map<String, Object>> arrayList = mArrayList_MyDalroDor_Folder;
					if (nListType == 23 || nListType == 27) {
						arrayList = mArrayList_MyDalroDor_Station;
					}
					// Folder and station rows are matched on parent_index against the group id: a
					// root row's id is its root index, a folder row's id is its folder number.
					int nParent_Index = mnCurrentGroupId[mnCurrentLevel];		
					int nCount = arrayList.size();	
					Map<String, Object> item;	
					for (int i = 0; i < nCount; i++) {
						item = arrayList.get(i);
						if (item.get(getString(R.string.key_menuitem_parent_index)).hashCode() == nParent_Index) {
							mArrayList.add(item);
						}
					}				
					// Folders are followed by the stations of the same parent
					if (nListType == 22) {						
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						arrayList = mArrayList_MyDalroDor_Station;
						nCount = arrayList.size();							
						for (int i = 0; i < nCount; i++) {
							item = arrayList.get(i);
							if (item.get(getString(R.string.key_menuitem_parent_index)).hashCode() == nParent_Index) {
								mArrayList.add(item);
							}
						}	
					}	
					nCount = mArrayList.size();
					if (nCount == 0) {
						Toast.makeText( this, R.string.no_data, Toast.LENGTH_SHORT).show();
					}
					// Station folders refresh each row's widget number from the current presets,
					// adding, changing or removing it.
					if (nListType == 27) {
						int nRadId = 0;
						for (int i = 0; i < nCount; i++) {
							item = mArrayList.get(i);
							
							Object obj = item.get(getString(R.string.key_menuitem_id));
							if (obj != null) {
								nRadId = obj.hashCode();
							}
							int nIndex = PlayerWidgetData.findInWidgetPresets(mContext, nRadId);	
														
							// Widget numbers shown to the user start at 1
							obj = item.get(getString(R.string.key_menuitem_widget_no));
							if (nIndex >= 0) {
								if (obj == null || obj.hashCode() != nIndex + 1) {
									item.put(getString(R.string.key_menuitem_widget_no), nIndex + 1);
									mArrayList.set(i, item);	
								}
							} else {
								if (obj != null) {
									item.remove(getString(R.string.key_menuitem_widget_no));									
									mArrayList.set(i, item);								
								}
							}
						}
					}
				}
			}		
			// Finishes at once; the rows come from memory, not from a cursor.
			onFinishListUpdate(30);
		}
	}

	private boolean isByGenre() {
		// True outside search when the previous level is a province list, i.e. this genre list was
		// opened through By genre.
		int nCurrentLevel = 0;
		if (!mbIsSearchRes) {
			nCurrentLevel = mnCurrentLevel;
		} else {
			nCurrentLevel = mnSearchCurrentLevel;
		}
		
		boolean bByGenre = false;
		if (!mbSearching) {
			if (nCurrentLevel > 0) {
				if (mnCurrentListType[nCurrentLevel - 1] == 3) {
					bByGenre = true;
				}
			}
		}
		return bByGenre;
	}

	private void updateAdapterCurrGroupListType() {
		// Tells the adapter the type of the list on show.
		int nCurrGroupListType = 0;
		int nCurrentLevel = 0;
		if (!mbIsSearchRes) {
			nCurrentLevel = mnCurrentLevel;
		} else {
			nCurrentLevel = mnSearchCurrentLevel;
		}
		nCurrGroupListType = mnCurrentListType[nCurrentLevel];
		if (mAdapter != null) {
			mAdapter.setCurrGroupListType(nCurrGroupListType);
		}
	}

	private void updateBackBtnText() {
		// Labels the back button with the title of the level it returns to.
		if (!mbIsSearchRes && mnCurrentLevel == 0) {
			return;
		}
		
		String sPreDirName = null;
		int nCurrentLevel = 0;
		if (!mbIsSearchRes) {
			nCurrentLevel = mnCurrentLevel;
		} else {
			nCurrentLevel = mnSearchCurrentLevel;
		}

		// At search level 0 Back leaves search, so the label names the browse level underneath.
		if (mbIsSearchRes && nCurrentLevel <= 0) {
			sPreDirName = msDirName[mnCurrentLevel];
		} else if (mnCurrentListType[nCurrentLevel] == 2) {
			sPreDirName = getString(R.string.continent);	
		} else if(!mbIsSearchRes && nCurrentLevel == 1) {
			sPreDirName = getString(R.string.back);
		} else if(mbIsSearchRes && nCurrentLevel == 1) {
			sPreDirName = msCurrentDirName[nCurrentLevel - 1];
		} else if (nCurrentLevel > 0){
			sPreDirName = msCurrentDirName[nCurrentLevel - 1];
		}
		
		if (sPreDirName == null) {
			mBtnBack.setText(R.string.back);
		} else {
			mBtnBack.setText(sPreDirName);
		}
	}

	private void updateWinStart(int nGroupListType, boolean bUpdateListDirect) {
		// Sets up the title bar for the level on show and starts building nGroupListType, either
		// at once or by posting its first step.
		boolean bDispHomeBtn = true;
		// Root level: no back, home or favorite button.
		if (mnCurrentLevel == 0 && !mbIsSearchRes){
			mBtnBack.setVisibility(View.GONE);
			mBtnHome.setVisibility(View.GONE);
			if (mDlgType == DLG_TYPE.LIST) {
				mBtnAddToFavorite.setVisibility(View.GONE);
				mBtnAddToFavorite.setTag("");
			}
		} else {
			// Home is hidden where Back already reaches the root: browse level 1 and search level
			// 0.
			if (mnCurrentLevel == 1 && !mbIsSearchRes) {
				bDispHomeBtn = false;
			} else if (mnCurrentLevel == 0 && mbIsSearchRes && mnSearchCurrentLevel == 0) {
				bDispHomeBtn = false;
			}
			
			if (mDlgType == DLG_TYPE.LIST) {
				mBtnBack.setVisibility(View.VISIBLE);
				if (bDispHomeBtn) {
					mBtnHome.setVisibility(View.VISIBLE);	
				} else {
					mBtnHome.setVisibility(View.GONE);				
				}
				// The favorite button shows for lists that can be saved: not the continent (1),
				// location (2), genre (5) or genre-within-location (10) lists, not search level 0,
				// and not My location lists at browse level 1. Its icon and tag tell whether the
				// list is already a favorite.
				if (nGroupListType != 1
					&& nGroupListType != 2
					&& nGroupListType != 5
					&& nGroupListType != 10) {
					if (!mbIsSearchRes || mnSearchCurrentLevel != 0) {
						if (mbIsSearchRes || mnCurrentLevel != 1
								|| (nGroupListType != 6
								&& nGroupListType != 7
								&& nGroupListType != 8)) {
							mBtnAddToFavorite.setVisibility(View.VISIBLE);
							if (isInFavorite(nGroupListType, false)) {
								mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
								mBtnAddToFavorite.setTag("del");
							} else {
								mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add_bookmark);
								mBtnAddToFavorite.setTag("add");
							}
							((RelativeLayout.LayoutParams)mBtnAddToFavorite
									.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							if (bDispHomeBtn) {
								((RelativeLayout.LayoutParams)mBtnHome
										.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
												R.id.BtnListAddToFavorite);
								((RelativeLayout.LayoutParams)mBtnHome
										.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
								((RelativeLayout.LayoutParams)mBtnBack
										.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
												R.id.BtnListHome);
							} else {
								((RelativeLayout.LayoutParams)mBtnBack
										.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
												R.id.BtnListAddToFavorite);
							}
						} else {
							mBtnAddToFavorite.setVisibility(View.GONE);
							mBtnAddToFavorite.setTag("");
							if (bDispHomeBtn) {
								((RelativeLayout.LayoutParams)mBtnHome
										.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								((RelativeLayout.LayoutParams)mBtnBack
										.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
												R.id.BtnListHome);
							}
						}
					} else {
						mBtnAddToFavorite.setVisibility(View.GONE);
						mBtnAddToFavorite.setTag("");
						if (bDispHomeBtn) {
							((RelativeLayout.LayoutParams)mBtnHome
									.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							((RelativeLayout.LayoutParams)mBtnBack
									.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
											R.id.BtnListHome);
						}
					}
				} else {
					mBtnAddToFavorite.setVisibility(View.GONE);
					mBtnAddToFavorite.setTag("");
					if (bDispHomeBtn) {
						((RelativeLayout.LayoutParams)mBtnHome
								.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						((RelativeLayout.LayoutParams)mBtnBack
								.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
										R.id.BtnListHome);
					}
				}			
			} else if (mDlgType == DLG_TYPE.FAVORITE) {
				// Favorites have no favorite button; only back and home are laid out.
				if(mListView.getOnItemLongClickListener() != null)
					mListView.setOnItemLongClickListener(null);
				
				mBtnBack.setVisibility(View.VISIBLE);
				if (bDispHomeBtn) {
					mBtnHome.setVisibility(View.VISIBLE);	
				} else {
					mBtnHome.setVisibility(View.GONE);				
				}

				if (bDispHomeBtn) {
					((RelativeLayout.LayoutParams)mBtnHome
							.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					((RelativeLayout.LayoutParams)mBtnBack
							.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,
									R.id.BtnListHome);
				}
			}
		}
		
		updateBackBtnText();
		
		if (bUpdateListDirect) {	
			updateListView(nGroupListType);
		} else {
			// Station lists can take a while, so show the progress dialog first
			if (nGroupListType == 6		
				|| nGroupListType == 9
				|| nGroupListType == 7
				|| nGroupListType == 8
				|| nGroupListType == 10
				|| nGroupListType == 11
				|| nGroupListType == 12) {
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					showDialog(0);
				}
			}
			mHandler.sendEmptyMessage(nGroupListType);
		}
	}

	private void updateListView(int what) {
		// Runs one build step for a list type; 2, 3 and 4 share updateLocList, and 6 to 8, 10 to
		// 12 and 21 to 27 share one builder per group.
		if (!isFinishing()) { 
			switch (what) {
				case 0:
					updateRootList();
					break;
				case 1:
					updateContinentList();
					break;
				case 2:
					updateLocList();
					break;
				case 3:
					updateLocList();
					break;
				case 4:
					updateLocList();
					break;
				case 5:
					updateGenreList();
					break;
				case 6:
				case 7:
				case 8:
					updateLocStationList();
					break;
				case 9:
					updateGenreStationList();
					break;
				case 10:
				case 11:
				case 12:
					updateGenAndLocStationList();
					break;
				case 20:
					updateFavoriteList();
					break;
				case 21:
				case 22:
				case 23:
				case 24:
				case 26:
				case 27:
					updateMyDalroDorList(what);
					break;
			}
		}
	}

	private void onItemClickToPlay(int position){
		// Plays a station row: rows with a stored URL play it directly; others look up url_play
		// and parse in the radio table.
		int nRadID = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
				
		Object obj = mArrayList.get(position).get(getString(R.string.key_menuitem_url));		
		String sRadName = mArrayList.get(position).get(getString(R.string.key_menuitem_title)).toString();
		if(obj == null){
			// The lookup needs the database; a held lock or a failed open gives a notice.
			if(PlayerDBOperate.mbDatabaseLocked){
				Toast.makeText(this, R.string.database_unavailable, Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				if(mDatabase == null && !openDatabase()){
					Toast.makeText(this, R.string.database_unavailable, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			int nSubID = mArrayList.get(position).get(getString(R.string.key_menuitem_subid)).hashCode();
			
			String sSQL = "SELECT url_play, parse FROM radio WHERE rad_id = " + nRadID;
			try{
				mCuror = mDatabase.rawQuery(sSQL, null);
			}catch(SQLiteDiskIOException e){
				e.printStackTrace();
			}catch(SQLiteException e){
				e.printStackTrace();
			}catch(SQLException e){
				e.printStackTrace();
			}
			
			if(mCuror == null){
				closeDatabase();
				
				Toast.makeText(this, R.string.station_unavailable, Toast.LENGTH_SHORT).show();
				return;
			}
			
			int nCount = 0;
			try{
				nCount = mCuror.getCount();
				if(nCount > 0)mCuror.moveToFirst();
			}catch(SQLiteDiskIOException e){
				nCount = 0;
			}catch(SQLiteDatabaseCorruptException e){
				nCount = 0;
			}
			
			if(nCount > 0){
				String sURL = mCuror.getString(mCuror.getColumnIndex("url_play"));
				if(sURL != null && sURL.length() != 0){
					boolean bURLParse = true;
					String sParse = mCuror.getString(mCuror.getColumnIndex("parse"));
					// parse N switches off URL parsing for the player.
					if(sParse.equalsIgnoreCase("N"))
						bURLParse = false;
					
					// Play source 1 marks one of the first ten rows of a country or genre station
					// list.
					if(position < 10)
						mnPlayFrom = (mnCurrentListType[(mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel)] == 6 || mnCurrentListType[(mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel)] == 9)? 1 : 0;
					else
						mnPlayFrom = 0;
					
					// Database stations are sent with encrypt true, stored URLs with false.
					sendCmd(nRadID, nSubID, sRadName, sURL, bURLParse, true, position);
				}
				else{
					Toast.makeText(this, R.string.station_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(this, R.string.station_unavailable, Toast.LENGTH_SHORT).show();
			}
			
			// Closes the database this lookup opened or reused.
			closeDatabase();
		}
		else{
			mnPlayFrom = 0;
			String sURL = obj.toString();
			sendCmd(nRadID, 0, sRadName, sURL, true, false, position);
		}
	}

	private boolean onItemLongClickOperation(int nOperate){
		// Runs a favorite or preset operation on row mnMenuItemSelectedIndex: 1 adds a favorite, 2
		// deletes one, 3 opens the slot chooser, 4 removes the station from the presets. With
		// source 0 the current list is the target instead of the row.
		boolean bRes = false;
		int position = mnMenuItemSelectedIndex;
		
		// These operations need the database free.
		if(PlayerDBOperate.mbDatabaseLocked){
			Toast.makeText(this, R.string.database_unavailable, Toast.LENGTH_SHORT).show();
			return bRes;
		}
		
		if(mArrayList == null || mArrayList.size() <= position)return bRes;
		
		int nListType = mArrayList.get(position).get(getString(R.string.key_menuitem_listtype)).hashCode();
		int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
		
		if(nOperate == 1){//Add to favorite
			Date dd = new Date();
			// Time in seconds, built as in the favorite button handler.
			long lTimeSecs = Date.UTC(dd.getYear(), dd.getMonth(), dd.getDate(), dd.getHours(), dd.getMinutes(), dd.getSeconds())/1000;
			
			if(nListType == 3 || nListType == 4 || nListType == 6 || nListType == 7 || nListType == 8){//Location/Prov/City
				// From the title-bar button, the current list's type decides what is saved.
				if(mnAddOrDelFromMenuItem == 0)
					nListType = mnCurrentListType[nCurrentLevel];
				
				int nLocId = 0;
				String sProvId = null, sCityId = null;
				// Row ids fall back from loc_id to the row id, then to 0.
				if(nListType == 3 || nListType == 6)
					nLocId = (mnAddOrDelFromMenuItem == 0)? mnCurrentGroupId[nCurrentLevel] : (mArrayList.get(position).get(getString(R.string.key_menuitem_loc_id)) != null ? mArrayList.get(position).get(getString(R.string.key_menuitem_loc_id)).hashCode() : (mArrayList.get(position).get(getString(R.string.key_menuitem_id)) != null ? mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode() : 0)) ;
				else if(nListType == 4 || nListType == 7)
					sProvId = (mnAddOrDelFromMenuItem == 0)? msCurrentProvId : mArrayList.get(position).get(getString(R.string.key_menuitem_prov_id)).toString();
				else if(nListType == 8)
					sCityId = (mnAddOrDelFromMenuItem == 0)? msCurrentCityId : mArrayList.get(position).get(getString(R.string.key_menuitem_city_id)).toString();
				
				bRes = mParentActivity.addLocationToFavorite(nLocId, sProvId, sCityId, lTimeSecs, 0);
				if(bRes){
					Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
					if(mnAddOrDelFromMenuItem == 0){
						mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
						mBtnAddToFavorite.setTag("del");
					}
				}
				else{
					Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
				}
			}
			else if(nListType == 9){//Genres
				int nGroupId = 0;
				Object obj = mArrayList.get(position).get(getString(R.string.key_menuitem_gen_id));
				if(obj == null)
					obj = mArrayList.get(position).get(getString(R.string.key_menuitem_id));
				
				if(obj != null)
					nGroupId = obj.hashCode();
				
				bRes = mParentActivity.addGenreToFavorite(nGroupId, lTimeSecs, 0);
				if(bRes){
					Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
					if(mnAddOrDelFromMenuItem == 0){
						mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
						mBtnAddToFavorite.setTag("del");
					}
				}
				else
					Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			}
			else if(nListType == 15){//Station
				Map<String, Object> map = mArrayList.get(position);
				int nRad_id = map.get(getString(R.string.key_menuitem_id)).hashCode();
				int nSub_id = map.get(getString(R.string.key_menuitem_subid)).hashCode();
				String sRadName = (String)map.get(getString(R.string.key_menuitem_title));
				String sRadUrl = (String)map.get(getString(R.string.key_menuitem_url));
				// A station favorite is also passed to addToWidgetPresets with slot -1.
				bRes = mParentActivity.addStationToFavorite(nRad_id, nSub_id, null, lTimeSecs, 0);
				if(bRes){
					if(mParentActivity != null)
						mParentActivity.addToWidgetPresets(-1, nRad_id, sRadName, sRadUrl);
					
					Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if(nOperate == 2){//Delete from Favorite
			if(mnAddOrDelFromMenuItem == 0)
				nListType = mnCurrentListType[nCurrentLevel];
			
			if(nListType == 3 || nListType == 4 || nListType == 6 || nListType == 7 || nListType == 8){
				int nLocId = 0;
				String sProvId = null, sCityId = null;
				if(nListType == 3 || nListType == 6)
					nLocId = (mnAddOrDelFromMenuItem == 0)? mnCurrentGroupId[nCurrentLevel] : (mArrayList.get(position).get(getString(R.string.key_menuitem_loc_id)) != null ? mArrayList.get(position).get(getString(R.string.key_menuitem_loc_id)).hashCode() : (mArrayList.get(position).get(getString(R.string.key_menuitem_id)) != null ? mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode() : 0)) ;
				else if(nListType == 4 || nListType == 7)
					sProvId = (mnAddOrDelFromMenuItem == 0)? msCurrentProvId : mArrayList.get(position).get(getString(R.string.key_menuitem_prov_id)).toString();
				else if(nListType == 8)
					sCityId = (mnAddOrDelFromMenuItem == 0)? msCurrentCityId : mArrayList.get(position).get(getString(R.string.key_menuitem_city_id)).toString();
				
				bRes = mParentActivity.deleteLocationFromFavorite(nLocId, sProvId, sCityId);
				if(bRes){
					Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
					// In the favorites tab the deleted row disappears at once.
					if(mDlgType == DLG_TYPE.FAVORITE){
						mArrayList.remove(position);
						if(mAdapter != null)mAdapter.notifyDataSetChanged();
					}
					if(mnAddOrDelFromMenuItem == 0){
						mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add_bookmark);
						mBtnAddToFavorite.setTag("add");
					}
				}
				else{
					Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
				}
			}
			else if(nListType == 9){//Genres
				int nGroupId = 0;
				if(mnAddOrDelFromMenuItem == 0)
					nGroupId = mnCurrentGroupId[nCurrentLevel];
				else{
					Object obj = mArrayList.get(position).get(getString(R.string.key_menuitem_gen_id));
					if(obj == null)
						obj = mArrayList.get(position).get(getString(R.string.key_menuitem_id));
					if(obj != null)
						nGroupId = obj.hashCode();
				}
				bRes = mParentActivity.deleteGenreFromFavorite(nGroupId);
				if(bRes){
					Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
					if(mDlgType == DLG_TYPE.FAVORITE){
						mArrayList.remove(position);
						if(mAdapter != null)mAdapter.notifyDataSetChanged();
					}
					if(mnAddOrDelFromMenuItem == 0){
						mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add_bookmark);
						mBtnAddToFavorite.setTag("add");
					}
				}
				else
					Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			}
			else if(nListType == 15){//Station
				int nRad_id = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
				int nSub_id = mArrayList.get(position).get(getString(R.string.key_menuitem_subid)).hashCode();
				bRes = mParentActivity.deleteStationFromFavorite(nRad_id, nSub_id, null);
				if(bRes){
					// A deleted station favorite is also removed from the presets.
					Activity a = getParent();
					if(a != null)
						((Player)a).deleteFromWidgetPresets(nRad_id);
					
					Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
					if(mDlgType == DLG_TYPE.FAVORITE){
						mArrayList.remove(position);
						if(mAdapter != null)mAdapter.notifyDataSetChanged();
					}
				}
				else{
					Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if(nOperate == 3){//Add to widget presets
			// Opening the chooser ends this step; the station is added when a slot is picked.
			showWidgetPresetDialog();
			
			return true;
		}
		else if(nOperate == 4){//Remove from widget presets
			int nRadId = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
			
			bRes = false;
			Activity a = getParent();
			if(a != null)
				bRes = ((Player)a).deleteFromWidgetPresets(nRadId);
			
			if(bRes){
				Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				mbNeedUpdateAsPresestChanged = true;
				onPresetsChanged();
			}
			else{
				Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			}
			return bRes;
		}
		
		// Station changes notify the now-playing screen, other changes the other tab.
		if(bRes)
			sendUpdateFavoriteCmd(nListType == 15);
		
		return bRes;
	}

	private boolean isInFavorite(int nListType, boolean bMenuItem){
		// Asks the parent whether the item is a favorite, passing only the id that fits its type:
		// genre id for 9, location id for 3 and 6, province id for 4 and 7, city id for 8, rad_id
		// for 15; the rest stay 0 or null. bMenuItem takes the id from the selected row, otherwise
		// from the current level.
		int nRadId = 0, nLocId = 0, nGenId = 0;
		String sProvId = null, sCityId = null;
		
		int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
		if(nListType == 9){//Genres
			if(bMenuItem){
				Object obj = mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_gen_id));
				if(obj == null)
					obj = mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_id));
				
				if(obj != null)
					nGenId = obj.hashCode();
			}
			else
				nGenId = mnCurrentGroupId[nCurrentLevel];
		}
		else if(nListType == 3 || nListType == 6 || nListType == 4 || nListType == 7 || nListType == 8){//location/Prov/city
			if(nListType == 3 || nListType == 6)
				nLocId = bMenuItem? (mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_loc_id)) != null ? mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_loc_id)).hashCode() : (mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_id)) != null ? mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_id)).hashCode() : 0)) : mnCurrentGroupId[nCurrentLevel];
			else if(nListType == 4 || nListType == 7)
				sProvId = bMenuItem? mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_prov_id)).toString() : msCurrentProvId;
			else
				sCityId = bMenuItem? mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_city_id)).toString() : msCurrentCityId;
		}
		else if(nListType == 15){//station
			nRadId = mArrayList.get(mnMenuItemSelectedIndex).get(getString(R.string.key_menuitem_id)).hashCode();
		}
		
		return mParentActivity.findInFavorite(nRadId, nGenId, nLocId, sProvId, sCityId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back goes up a level or out of search; at the root the build stops, the database closes
		// and the key goes to the parent.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(mnCurrentLevel > 0 || mbIsSearchRes){
				onClick(mBtnBack);
				return true;
			}
			else{
				removeAllMessages();
				closeDatabase();
				
				if(isChild()){
					return getParent().onKeyDown(keyCode, event);
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void updateWinOnMymediaUListChanged(boolean bSync){
		// Refreshes favorites after a My Media U load. A plain load refreshes always; a sync only
		// when the root, local favorites or a My Media U list is on show. Sublists 22 to 27 return
		// to the My Media U root, local favorites rebuild through onPresetsChanged, the root 21
		// rebuilds, and at level 0 the My Media U row opens as if pressed.
		if(mProgressDialog != null && mProgressDialog.isShowing())dismissDialog(0);
		
		int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
		int nListType = 0;
		
		if(!bSync || (!mbIsSearchRes && mnCurrentLevel > 0 ? (mnCurrentListType[mnCurrentLevel] == 20 || mnCurrentListType[1] == 21) : (!mbIsSearchRes && mnCurrentLevel == 0))){
			nListType = mnCurrentListType[nCurrentLevel];
			switch(nListType){
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
				// Level 1 holds the My Media U root, so dropping to it rebuilds that list.
				mnCurrentLevel = 1;
				nCurrentLevel = mnCurrentLevel;
				updateWinStart(mnCurrentListType[nCurrentLevel], false);
				updateAdapterCurrGroupListType();
				break;
			case 20:
				mbNeedUpdateAsPresestChanged = true;
				onPresetsChanged();
				break;
			case 21:
				updateListView(nListType);
				break;
			case 0:
				// Opens the My Media U root like a press on its button, now that the file is
				// loaded.
				++nCurrentLevel;
				int nIndex = 0;
				for(nIndex = 0; nIndex < mArrayList.size(); ++nIndex){
					nListType = mArrayList.get(nIndex).get(getString(R.string.key_menuitem_listtype)).hashCode();
					if(nListType == 21){
						mnCurrentGroupId[nCurrentLevel] = mArrayList.get(nIndex).get(getString(R.string.key_menuitem_id)).hashCode();
						mnCurrentListType[nCurrentLevel] = nListType;
						break;
					}
				}
				if(nIndex < mArrayList.size()){
					removeAllMessages();
					onFinishListUpdate(30);
					
					if(mRLListRoot != null)
						mRLListRoot.setVisibility(View.GONE);
					
					if(!mbIsSearchRes)mnCurrentLevel = nCurrentLevel;
					else mnSearchCurrentLevel = nCurrentLevel;
					
					msCurrentDirName[nCurrentLevel] = mBtnRootTwo.getText().toString();
					updateWinStart(mnCurrentListType[nCurrentLevel], false);
					updateAdapterCurrGroupListType();
				}
			default:
				break;
			}
		}
	}

	public boolean isInPresetsList(){
		// True when the favorites tab is inside local favorites.
		boolean res = false;
		if(mDlgType == DLG_TYPE.FAVORITE){
			int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
			res = (nCurrentLevel > 0 && mnCurrentListType[1] == 20);
		}
		return res;
	}

	public boolean isInMymediaUList(){
		// True when the favorites tab is inside My Media U.
		boolean res = false;
		if(mDlgType == DLG_TYPE.FAVORITE){
			int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
			res = (nCurrentLevel > 0 && mnCurrentListType[1] == 21);
		}
		return res;
	}

	public void onMyMymediaUAck(int cmd, int result){
		// Handles a My Media U command result from the parent, in the favorites tab only. Command
		// 24 clears the caches on result 0 or 1. Command 28 with 1 clears and resyncs presets and
		// the schedule; with 0 it reloads the file as a sync when the file is valid or an account
		// is set, else prompts, clears and resyncs. Other commands clear, and reload on 0.
		if(mDlgType != DLG_TYPE.FAVORITE)return ;
		
		switch(cmd){
		case 24:
			if(result == 1){
				onClearMyDalroDorData();
			}
			else if(result == 0){
				mbGetMyDalroDorData = false;
				onClearMyDalroDorData();
			}
			break;
		case 28:
			if(result == 1){
				onClearMyDalroDorData();
				
				Message m = mHandler.obtainMessage(53, 0, 0);
				mHandler.sendMessage(m);
			}
			else if(result == 0){
				mbGetMyDalroDorData = false;
				if(PlayerMymediaU.isMyDalroDorFileValid(mContext) || !PlayerMymediaU.isMyDalroDorAccountEmpty(mContext))
					loadMyDalroDorData(true);
				else{//no valid list file and no account
					Activity a = getParent();
					if(a != null)
						((Player)a).showPrompt(26, 1);
					
					onClearMyDalroDorData();
					
					Message m = mHandler.obtainMessage(53, 0, 0);
					mHandler.sendMessage(m);
				}
			}
			break;
		default:
			if(result == 0){
				mbGetMyDalroDorData = false;
				onClearMyDalroDorData();
				loadMyDalroDorData(false);
			}
			else if(result == 1){
				onClearMyDalroDorData();
			}
			else{
				onClearMyDalroDorData();
			}
			break;
		}
	}

	private void onClearMyDalroDorData() {
		// Marks the data unloaded, returns to the root and empties the three caches, so the next
		// My Media U press reloads.
		mbGetMyDalroDorData = false;

		onClick(mBtnHome);

		if (mArrayList_MyDalroDor_Root != null)
			mArrayList_MyDalroDor_Root.clear();

		if (mArrayList_MyDalroDor_Folder != null)
			mArrayList_MyDalroDor_Folder.clear();

		if (mArrayList_MyDalroDor_Station != null)
			mArrayList_MyDalroDor_Station.clear();
	}

	private void loadMyDalroDorData(boolean bSync) {
		// Starts the parser thread unless one runs; its result comes back as message 51 or 52 with
		// bSync in arg2.
		if (mUpdateMyDalroDorListThread == null) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				showDialog(0);
				mbShow = false;

				if ((mSrcollHandler != null) && (mRemoveWindow != null)) {
					mSrcollHandler.removeCallbacks(mRemoveWindow);
					mSrcollHandler.post(mRemoveWindow);
				}
			}
			mUpdateMyDalroDorListThread = new UpdateMyDalroDorListThread(bSync);
			mUpdateMyDalroDorListThread.start();
		}
	}

	private void syncWidgetPresets() {
		// Brings presets holding My Media U stations (negative ids) in line with the new list: a
		// station still present is re-added to its slot with its current name and URL, a vanished
		// one is deleted. Positive and empty slots stay. Example: slots -5, 120, -9 with only -5
		// listed re-add slot 0 and delete with 0, 0, -9.
		Activity parent = getParent();

		if (parent != null) {
			int nRadIds[] = PlayerWidgetData.getWidgetPresetsRadId(mContext);

			Map<String, Object> map = null;
			Object obj;

			int nSize = 0, i, j;
			String sName = null;
			String sURL = null;

			int nDelCount = nRadIds.length;

			if (mArrayList_MyDalroDor_Station != null)
				nSize = mArrayList_MyDalroDor_Station.size();

			for (i = 0; i < nRadIds.length; i++) {
				if (nRadIds[i] < 0) {
					for (j = 0; j < nSize; j++) {
						map = mArrayList_MyDalroDor_Station.get(j);
						obj = map.get(getString(R.string.key_menuitem_id));
						if (obj != null && obj.hashCode() == nRadIds[i]) {
							sName = (String) map
									.get(getString(R.string.key_menuitem_title));
							sURL = (String) map
									.get(getString(R.string.key_menuitem_url));
							break;
						}
					}
					// j below nSize means the station was found.
					if (j < nSize) {
						((Player) parent).addToWidgetPresets(i, nRadIds[i],
								sName, sURL);

						// Zeroed entries mark slots to keep; nDelCount counts the entries left.
						nRadIds[i] = 0;
						nDelCount--;
					}
				} else {
					nRadIds[i] = 0;
					nDelCount--;
				}
			}

			if (nDelCount > 0)
				((Player) parent).deleteFromWidgetPresets(nRadIds);
		}
	}

	private void syncSchedulePlay() {
		// A scheduled station with a negative id is a My Media U station; its stored name and URL
		// follow the new list, and the schedule keys are removed when it is gone. Preferences are
		// written only on a change.
		SharedPreferences packagePrefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);

		int nSPRadId = packagePrefs.getInt(getString(R.string.key_sp_id), 0);

		if (nSPRadId < 0) {
			Map<String, Object> map = null;
			Object obj;

			int nSize = 0, i;
			String sName = null;
			String sURL = null;

			if (mArrayList_MyDalroDor_Station != null)
				nSize = mArrayList_MyDalroDor_Station.size();

			for (i = 0; i < nSize; i++) {
				map = mArrayList_MyDalroDor_Station.get(i);

				obj = map.get(getString(R.string.key_menuitem_id));
				if (obj != null && obj.hashCode() == nSPRadId) {
					sName = (String) map
							.get(getString(R.string.key_menuitem_title));
					sURL = (String) map.get(getString(R.string.key_menuitem_url));

					break;
				}
			}

			SharedPreferences.Editor editor = packagePrefs.edit();
			if (i < nSize) {
				boolean bStationChanged = false;
				boolean bUrlChanged = false;

				String sSPName = packagePrefs.getString(
						getString(R.string.key_sp_station), null);
				String sSPURL = packagePrefs.getString(
						getString(R.string.key_sp_url), null);

				// A change from or to null counts as a change too.
				if ((sSPName == null && sName != null)
						|| (sSPName != null && sName == null)
						|| (sSPName != null && sName != null && !sSPName
								.equals(sName))) {
					bStationChanged = true;
				}

				if ((sSPURL == null && sURL != null)
						|| (sSPURL != null && sURL == null)
						|| (sSPURL != null && sURL != null && !sSPURL
								.equals(sURL))) {
					bUrlChanged = true;
				}

				if (bStationChanged) {
					if (sName == null)
						sName = "";

					editor.putString(getString(R.string.key_sp_station), sName);
				}

				if (bUrlChanged) {
					if (sURL == null)
						sURL = "";

					editor.putString(getString(R.string.key_sp_url), sURL);
				}

				if (bStationChanged || bUrlChanged) {
					editor.commit();
				}
			} else {
				editor.remove(getString(R.string.key_sp_id));
				editor.remove(getString(R.string.key_sp_station));
				editor.remove(getString(R.string.key_sp_url));

				editor.commit();
			}
		}
	}

	private void addAD() {
		// Creates and loads the banner once, then adds it to the ad layout.
		LinearLayout LLAds = findViewById(R.id.incAds);
		if (LLAds != null) {
			if (mAdView == null) {
				mAdView = new AdView(this, AdSize.BANNER,
						"YOUR_AD_UNIT_ID");
				mAdView.setAdListener(new MyAdListener());
				if (mAdRequest == null) {
					mAdRequest = new AdRequest();
					mAdView.loadAd(mAdRequest);
				}
			}

			if (mAdView != null) {
				// addView throws IllegalStateException when the banner already has a parent; that
				// case is ignored.
				try {
					LLAds.addView(mAdView);
				} catch (IllegalStateException isex) {

				}
			}
		}
	}

	private void removeAllMessages() {
		// Drops pending build steps: every list-type code plus 30. Control codes such as 40, the
		// location, ad and recommend messages stay queued.
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		mHandler.removeMessages(4);
		mHandler.removeMessages(5);
		mHandler.removeMessages(6);
		mHandler.removeMessages(7);
		mHandler.removeMessages(8);
		mHandler.removeMessages(9);
		mHandler.removeMessages(10);
		mHandler.removeMessages(11);
		mHandler.removeMessages(12);
		mHandler.removeMessages(15);
		mHandler.removeMessages(20);
		mHandler.removeMessages(21);
		mHandler.removeMessages(22);
		mHandler.removeMessages(23);
		mHandler.removeMessages(24);
		mHandler.removeMessages(26);
		mHandler.removeMessages(27);
		mHandler.removeMessages(30);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handles the row menu. Play needs a station row; favorite items set source 1 and preset
		// items source 2, so the confirm dialog and onItemLongClickOperation know the target is
		// the row.
		boolean bRes = false;

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		mnMenuItemSelectedIndex = (int) menuInfo.position;

		Map<String, Object> map = mArrayList.get(mnMenuItemSelectedIndex);
		int nListType = map.get(getString(R.string.key_menuitem_listtype))
				.hashCode();

		if (item.getItemId() == 0 && nListType == 15) { // Play
			onItemClickToPlay(mnMenuItemSelectedIndex);

			bRes = true;
		} else if (item.getItemId() == 1) {
			mnAddOrDelFromMenuItem = 1;

			onItemLongClickOperation(1);

			bRes = true;
		} else if (item.getItemId() == 2) {
			// The confirm dialog is created once; an existing one gets this row's title and
			// message.
			if (mConfirmDialog != null) {
				map = mArrayList.get(mnMenuItemSelectedIndex);
				mConfirmDialog.setTitle(map.get(
						getString(R.string.key_menuitem_title)).toString());
				mConfirmDialog.setMessage(getString(R.string.delete_from_favorite_req));
			}

			mnAddOrDelFromMenuItem = 1;

			showDialog(2);

			bRes = true;
		} else if (item.getItemId() == 3) {
			mnAddOrDelFromMenuItem = 2;

			onItemLongClickOperation(3);

			bRes = true;
		} else if (item.getItemId() == 4) {
			if (mConfirmDialog != null) {
				map = mArrayList.get(mnMenuItemSelectedIndex);
				mConfirmDialog.setTitle(map.get(
						getString(R.string.key_menuitem_title)).toString());
				mConfirmDialog.setMessage(getString(R.string.remove_from_widget_presets_req));
			}

			mnAddOrDelFromMenuItem = 2;

			showDialog(2);

			bRes = true;
		} else {
			bRes = super.onContextItemSelected(item);
		}

		return bRes;
	}

	private boolean removeWidgetPresets() {
		// Deletes the checked slots in one call: unchecked slots are zeroed in the id array,
		// leaving only checked, filled ids. Example: ids 7, 0, -3 with slots 0 and 1 checked give
		// 7, 0, 0 and a count of 1. With nothing to delete it reports success.
		boolean bRes = false;

		int[] nDelWidgetPresets = PlayerWidgetData
				.getWidgetPresetsRadId(mContext);

		Map<String, Object> map = null;
		Object obj;

		int nItemCount = mWidgetPresetsArrayList.size();
		int mMaxCount = nDelWidgetPresets.length;
		int nDelCount = 0;

		// Only slots present in both the store and the dialog list are considered.
		if (mMaxCount > nItemCount)
			mMaxCount = nItemCount;

		for (int i = 0; i < mMaxCount; i++) {
			map = mWidgetPresetsArrayList.get(i);

			if (map != null) {
				obj = map.get(mContext.getString(R.string.key_menuitem_check));
				if (obj != null && (Boolean) obj) {
					if (nDelWidgetPresets[i] != 0)
						nDelCount++;
				} else
					nDelWidgetPresets[i] = 0;
			}
		}

		if (nDelCount > 0) {
			Activity parentActivity = getParent();
			if (parentActivity != null) {
				bRes = (((Player) parentActivity)
						.deleteFromWidgetPresets(nDelWidgetPresets));
				if (bRes) {
					mbNeedUpdateAsPresestChanged = true;
					onPresetsChanged();
				}
			}
		} else {
			bRes = true;
		}

		if (bRes)
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT)
					.show();
		else
			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();

		if (mManageWidgetPresetsAlertDialog != null
				&& mManageWidgetPresetsAlertDialog.isShowing()) {
			dismissDialog(4);
		}

		return bRes;
	}

	private void hideSoftInput() {
		// Hides the keyboard of the view with focus.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Button btn;
		// Each time the manage dialog shows, Remove is enabled only if a box is checked.
		switch (id) {
		case 4:
			if (dialog != null) {
				btn = mManageWidgetPresetsAlertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				if (btn != null)
					btn.setEnabled(getWidgetPresestCheckedCount() > 0);
			}
			break;
		default:
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds managed dialogs; the activity calls this once per id, so later changes to the
		// confirm dialog are made through mConfirmDialog before showDialog. Ids 1, 4 and 5 return
		// dialogs built elsewhere.
		Dialog dialog = null;

		String sTitle;
		int nMessageResId;

		switch (id) {
		case 0:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);

			dialog = mProgressDialog;
			break;
		case 1:
			dialog = mWidgetPresetsListAlertDialog;
			break;
		case 2:
			sTitle = null;
			nMessageResId = R.string.delete_from_favorite_req;
			// The first title and message follow the action source: row title for 1 and 2, a
			// checked count for 3, the level title for 0.
			if (mnAddOrDelFromMenuItem == 1) {
				sTitle = (String) mArrayList.get(mnMenuItemSelectedIndex).get(
						getString(R.string.key_menuitem_title));
			} else if (mnAddOrDelFromMenuItem == 2) {
				sTitle = (String) mArrayList.get(mnMenuItemSelectedIndex).get(
						getString(R.string.key_menuitem_title));

				nMessageResId = R.string.remove_from_widget_presets_req;
			} else if (mnAddOrDelFromMenuItem == 3) {
				sTitle = getString(R.string.station_selected) + '-'
						+ getWidgetPresestCheckedCount();

				nMessageResId = R.string.remove_from_widget_presets_req;
			} else {
				int nCurrentLevel;

				if (!mbIsSearchRes)
					nCurrentLevel = mnCurrentLevel;
				else
					nCurrentLevel = mnSearchCurrentLevel;

				sTitle = msCurrentDirName[nCurrentLevel];
			}

			mConfirmDialog = new AlertDialog.Builder(this)
					.setTitle(sTitle)
					.setMessage(nMessageResId)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// One dialog confirms every delete: sources 0 and 1 delete a
									// favorite, 2 removes a preset, 3 removes the checked presets.
									if (mnAddOrDelFromMenuItem == 0 || mnAddOrDelFromMenuItem == 1) {
										onItemLongClickOperation(2);
									} else if (mnAddOrDelFromMenuItem == 2) {
										onItemLongClickOperation(4);
									} else if (mnAddOrDelFromMenuItem == 3) {
										removeWidgetPresets();
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dialog = mConfirmDialog;
			break;
		case 4:
			dialog = mManageWidgetPresetsAlertDialog;
			break;
		case 5:
			dialog = mManageWidgetPresetsListOpDialog;
			break;
		case 6:
			mHintDialog = new  AlertDialog.Builder(this)
				.setTitle(R.string.manage_widget_presets_hint_title)
					.setMessage(R.string.manage_widget_presets_hint_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					}).create();
			
			// Once dismissed, the hint is switched off for good.
			mHintDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface d){
					SharedPreferences.Editor editor = getSharedPreferences(getPackageName(),
							MODE_PRIVATE).edit();

					editor.putBoolean("widget_hint", false);
					editor.commit();
				}
			});
			
			dialog = mHintDialog;
			break;
		default:
		}

		return dialog;
	}

	public void showWidgetPresetDialog() {
		// Shows the slot chooser for the selected station; picking slot n puts the station in that
		// slot through the parent.
		ListView lv = null;

		if (mWidgetPresetsListAlertDialog != null) {
			lv = mWidgetPresetsListAlertDialog.getListView();
			// A dialog without its list is discarded and rebuilt.
			if (lv == null) {
				removeDialog(1);

				mWidgetPresetsListAlertDialog = null;
			}
		}

		if (mWidgetPresetsListAlertDialog == null) {
			lv = new ListView(mContext);
			if (lv != null) {
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only row views that are LinearLayouts are handled.
						if (view instanceof LinearLayout) {
							Map<String, Object> map = mArrayList.get(mnMenuItemSelectedIndex);
							
							int nRadId = map.get(getString(R.string.key_menuitem_id)).hashCode();
							String sName = (String) map.get(getString(R.string.key_menuitem_title));
							String sUrl = (String) map.get(getString(R.string.key_menuitem_url));

							boolean bRes = false;
							Activity parentActivity = getParent();
							if (parentActivity != null)
								bRes = ((Player) parentActivity)
										.addToWidgetPresets(position, nRadId,
												sName, sUrl);

							if (bRes) {
								Toast.makeText(PlayerList.this,
										R.string.add_success, Toast.LENGTH_SHORT)
										.show();

								mbNeedUpdateAsPresestChanged = true;
								onPresetsChanged();
							} else
								Toast.makeText(PlayerList.this, R.string.fail,
										Toast.LENGTH_SHORT).show();

							if (mWidgetPresetsListAlertDialog != null
									&& mWidgetPresetsListAlertDialog
											.isShowing()) {
								dismissDialog(1);
							}
						}
					}
				});
			}
		}

		// Refills the slot names before the dialog shows.
		updateWidgetPresetsListView(lv);

		if (mWidgetPresetsListAlertDialog == null)
			mWidgetPresetsListAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.select_from_below).setView(lv).create();

		showDialog(1);
	}

	public void showManageWidgetPresetDialog() {
		// Shows the manage presets dialog: a scroll view of rows with boxes, where Remove asks for
		// confirmation with source 3 and Done closes. A hint follows until it has been dismissed
		// once.
		ScrollView sv = null;
		LinearLayout ll = null;

		if (mManageWidgetPresetsAlertDialog == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sv = (ScrollView) inflater.inflate(R.layout.manage_widget_presets_list, null);
			if (sv != null)
				ll = sv.findViewById(R.id.LLManageWidgetPresets);
		} else {
			// Reuses the rows of the existing dialog.
			ll = (LinearLayout) mManageWidgetPresetsAlertDialog
					.findViewById(R.id.LLManageWidgetPresets);
		}

		updateManageWidgetPresetsListView(ll);

		if (mManageWidgetPresetsAlertDialog == null) {
			mManageWidgetPresetsAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.manage_widget_presets)
					.setView(sv)
					.setPositiveButton(R.string.remove,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									if (mConfirmDialog != null) {
										String sTitle = getString(R.string.station_selected)
												+ '-'
												+ getWidgetPresestCheckedCount();
										mConfirmDialog.setTitle(sTitle);
										mConfirmDialog.setMessage(getString(R.string.remove_from_widget_presets_req));
									}

									mnAddOrDelFromMenuItem = 3;

									showDialog(2);
								}
							})
					.setNegativeButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			mManageWidgetPresetsAlertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Applies any move or removal made in the dialog.
							onPresetsChanged();

						}
					});
		}

		showDialog(4);

		SharedPreferences packagePrefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		boolean bShowHint = packagePrefs.getBoolean(
				"widget_hint", true);

		if (bShowHint) {
			// widget_hint defaults to true and is cleared when the hint is dismissed.
			showDialog(6);
		}
	}

	private void updateManageWidgetPresetListOpButtons() {
		// Up and top need a slot above; down and bottom a slot below. Example: with 5 slots, slot
		// 4 disables down and bottom.
		if (mManageWidgetPresetsListOpDialog != null) {
			LinearLayout LLWgOperate = (LinearLayout) mManageWidgetPresetsListOpDialog
					.findViewById(R.id.LLWgOperate);
			if (LLWgOperate != null && mWidgetPresetsArrayList != null) {
				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_up))
						.setEnabled(mnWgSelectedIndex > 0);

				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_top))
						.setEnabled(mnWgSelectedIndex > 0);

				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_down))
						.setEnabled(mnWgSelectedIndex < mWidgetPresetsArrayList
								.size() - 1);

				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_bottom))
						.setEnabled(mnWgSelectedIndex < mWidgetPresetsArrayList
								.size() - 1);
			}
		}
	}

	private void showManageWidgetPresetListOpDialog(){
		// Shows the move dialog for mnWgSelectedIndex; each button works out the target slot and
		// asks the parent to move the preset, then refreshes the rows and follows the moved
		// preset.
		if (mManageWidgetPresetsListOpDialog==null) {
			mManageWidgetPresetsListOpDialog = new Dialog(PlayerList.this);
			mManageWidgetPresetsListOpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mManageWidgetPresetsListOpDialog.setContentView(R.layout.listitem_wg_operate);
			LinearLayout LLWgOperate = mManageWidgetPresetsListOpDialog.findViewById(R.id.LLWgOperate);
			if (LLWgOperate!=null) {
				Button btnWgOperate;
				View v;
				int nChildCount= LLWgOperate.getChildCount();
				for (int i = 0; i < nChildCount; i++) {
					v=LLWgOperate.getChildAt(i);
					if (v!=null && v instanceof Button) {
						btnWgOperate = (Button)v;
						btnWgOperate.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Activity parentActivity = getParent();
								if (parentActivity!=null) {
									int nNewIndex;
									switch(v.getId()) {
										case R.id.btn_wg_move_up:
											if (mnWgSelectedIndex > 0) {
												nNewIndex = mnWgSelectedIndex-1;
											} else {
												return;
											}
											break;
										case R.id.btn_wg_move_down:
											if (mnWgSelectedIndex < mWidgetPresetsArrayList.size()) {
												nNewIndex = mnWgSelectedIndex+1;
											} else {
												return;
											}
											break;
										case R.id.btn_wg_move_top:
											if (mnWgSelectedIndex > 0) {
												nNewIndex = 0;
											} else {
												return;
											}
											break;
										case R.id.btn_wg_move_bottom:
											if (mnWgSelectedIndex < mWidgetPresetsArrayList.size()) {
												nNewIndex = mWidgetPresetsArrayList.size() - 1;
											} else {
												return;
											}
											break;
										default:
											return;
									}
									
									// On success focus passes from the old row to the new one, and
									// the selection follows the moved preset.
									if (((Player)parentActivity).moveWidgetPreset(mnWgSelectedIndex, nNewIndex)) {
										mbNeedUpdateAsPresestChanged = true;
										
										LinearLayout ll = mManageWidgetPresetsAlertDialog.findViewById(R.id.LLManageWidgetPresets);
										updateManageWidgetPresetsListView(ll);
										LinearLayout ll2 = (LinearLayout)ll.getChildAt(mnWgSelectedIndex);
										ll2.clearFocus();
										LinearLayout ll21 = (LinearLayout)ll.getChildAt(nNewIndex);
										ll21.requestFocus();
										mnWgSelectedIndex = nNewIndex;
										updateManageWidgetPresetListOpButtons();
									}
								}
							}
						});
					}
				}
			}
			mManageWidgetPresetsListOpDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}
		updateManageWidgetPresetListOpButtons();
		showDialog(5);
	}

	public void showRecommendDialog() {
		EditText etName, etUrlWeb, etUrlPlay;
        View sv = null;
        if (mRecommendDlg == null){
            sv = View.inflate(this, R.layout.recommend_station, null);
            etName = sv.findViewById(R.id.ETStationName);
            etUrlWeb = sv.findViewById(R.id.ETWebsite);
            etUrlPlay = sv.findViewById(R.id.ETRemark);
        } else {
        	etName = mRecommendDlg.findViewById(R.id.ETStationName);
            etUrlWeb = mRecommendDlg.findViewById(R.id.ETWebsite);
            etUrlPlay = mRecommendDlg.findViewById(R.id.ETRemark);
        }
        if (mRecommendStationUrlWeb == null || mRecommendStationUrlWeb.length() == 0) {
        	mRecommendStationUrlWeb = "http://";
        }
        etName.setText(mRecommendStationName);
        etUrlWeb.setText(mRecommendStationUrlWeb);
        etUrlPlay.setText(mRecommendStationUrlPlay);
        if (mRecommendDlg == null) {
        	mRecommendDlg = new Dialog(this, R.style.Theme_pfDialog);
	        mRecommendDlg.setContentView(sv);
	        Button btn1 = mRecommendDlg.findViewById(R.id.button1);
	        Button btn2 = mRecommendDlg.findViewById(R.id.button2);
	        View.OnClickListener l = new View.OnClickListener() {
				public void onClick(View v) {
		            switch (v.getId())
		            {
		            case R.id.button1:
		            	EditText etName = mRecommendDlg.findViewById(R.id.ETStationName);
		    	        EditText etUrlWeb = mRecommendDlg.findViewById(R.id.ETWebsite);
		    	        EditText etUrlPlay = mRecommendDlg.findViewById(R.id.ETRemark);
		    	        if (etName != null) {
		    	        	String str = etName.getText().toString();
		    	        	// An empty name keeps the form open with a notice.
		    	        	if(str == null || str.length() == 0) {
		    	        		 Toast.makeText(PlayerList.this, R.string.pls_fill_in_station_name, Toast.LENGTH_LONG).show();
		    	        		 break;
		    	        	}
		    	        }
		    	        
		    	        if (etName != null && etUrlWeb != null && etUrlPlay != null) {
		    	        	mRecommendStationName = etName.getText().toString();
		    	        	mRecommendStationUrlWeb = etUrlWeb.getText().toString();
		    	        	mRecommendStationUrlPlay = etUrlPlay.getText().toString();
		    	        	// The fields are sent on a worker thread through message 101.
		    	        	mHandler.sendEmptyMessage(101);
		    	        }
		    	        mRecommendDlg.dismiss();
		                break;
		            case R.id.button2:
		            	mRecommendDlg.dismiss();
		                break;
		            }
				}
	        };
	        btn1.setText(R.string.submit);
	        btn1.setOnClickListener(l);
	        btn2.setText(android.R.string.cancel);
	        btn2.setOnClickListener(l);
        }
        mRecommendDlg.show();
	}

	public void showSortAndFilterDlg(){
		// Offers sort or filter; each choice opens its own single-choice dialog.
		if(mSortAndFilterDlg==null)
			mSortAndFilterDlg = new Builder(this)
	         .setTitle(R.string.sort_and_filter)
	         .setItems(new CharSequence[]{getString(R.string.set_station_list_order),getString(R.string.filter)},	 
	            new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case 0:  // Sort
	            	showSortListDlg();
	               break;
	            case 1:  // Filter
	            	showFilterListDlg();
	            	break;
	            default:
	               break;
	            }
	         }
	        }).create();
		mSortAndFilterDlg.show();
	}

	private void showSortListDlg(){
		final SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		if (mSortListDlg==null) {  
			// Sort choices: 0 top number, 1 name; a stored value other than 1 shows as 0.
			int nOrder = packagePrefs.getInt("set_station_list_order", 0);
	        if(nOrder == 1) {
	        	nOrder = 1;
	        } else {
	        	nOrder = 0;
	        }
	        mSortListDlg = new Builder(PlayerList.this).setSingleChoiceItems(R.array.station_list_order, nOrder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int nOrder = packagePrefs.getInt("set_station_list_order", -1);
					SharedPreferences.Editor prefEditor = packagePrefs.edit();
					if(nOrder != whichButton) {
						prefEditor.putInt("set_station_list_order", whichButton);
						boolean bRet = prefEditor.commit();
						// A missing setting reads as -1 here but as 0 where lists are built, so
						// picking 0 then changes nothing and posts no refresh; any real change
						// posts 40 to rebuild the station list.
						if (bRet && ( nOrder != -1 || whichButton != 0)) {
							mHandler.sendEmptyMessage(40);
						}
					}
					mSortListDlg.dismiss();					
				}
			}).create();
		}        
        mSortListDlg.show();
	}

	private void showFilterListDlg() {
		final SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		if (mFilterListDlg == null) {
			int nFilter = packagePrefs.getInt("set_station_list_filter", 0);
			// Filter choices: 0 none, 1 without webcast-only stations, 2 webcast-only;
			// out-of-range values show as 0.
			if(nFilter < 0 || nFilter > 2) {
				nFilter = 0;
			}
			mFilterListDlg = new Builder(PlayerList.this).setSingleChoiceItems(new CharSequence[]{getString(R.string.none), getString(R.string.without_internet_only), getString(R.string.internet_only)}, nFilter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int nFilter = packagePrefs.getInt("set_station_list_filter", -1);
					SharedPreferences.Editor prefEditor = packagePrefs.edit();
					if(nFilter != whichButton) {
						prefEditor.putInt("set_station_list_filter", whichButton);
						boolean bRet = prefEditor.commit();
						// Same refresh rule as the sort dialog.
						if(bRet && (nFilter != -1 || whichButton != 0)) {
							mHandler.sendEmptyMessage(40);
						}
					}
					mFilterListDlg.dismiss();
				}
			}).create();
		}
		mFilterListDlg.show();
	}

	private void initBroadCastIntent(){
		// Reuses one intent, stripping the extras of the previous command.
		if (mIntent==null) {
			mIntent = new Intent();
		} else {
			mIntent.removeExtra("dalrodor.player.playlist");
			mIntent.removeExtra("dalrodor.player.playerlist.update_favorite");
			mIntent.removeExtra("dalrodor.player.playernowplay.update_favorite");
		}
	}

	private void sendCmd(int nRadId, int nSubId, String sRadName, String sURL, boolean bURLParse, boolean bEncrypt, int position) {
		// Broadcasts a play command with the station ids, name, URL, parse and encrypt flags, row
		// position and play source.
		initBroadCastIntent();
        mIntent.setAction("dalrodor.player.to_activity");
        if (mBundle==null) {
			mBundle=new Bundle();
		} else {
			mBundle.clear();
		}
        mBundle.putInt("rad_id", nRadId);
        mBundle.putInt("sub_id", nSubId);
        mBundle.putString("rad_name", sRadName);
        mBundle.putBoolean("encrypt", bEncrypt);
        mBundle.putString("url_play", sURL);
        mBundle.putBoolean("parse", bURLParse);
        mBundle.putInt("index", position);
        mBundle.putInt("play_from", mnPlayFrom );
        mIntent.putExtra("dalrodor.player.playlist", mBundle);
        sendBroadcast(mIntent);
	}

	private void sendUpdateFavoriteCmd(boolean bUpdateStation) {
		// Tells other screens that favorites changed: from the list tab the favorites tab, from
		// the favorites tab the list tab for folder changes, and the now-playing screen for
		// station changes.
		initBroadCastIntent();
		if (mBundle == null) {
        	mBundle = new Bundle();
        } else {
        	mBundle.clear();
        }
		if(mDlgType != DLG_TYPE.FAVORITE){
			mIntent.setAction("dalrodor.player.to_favoritelist");
			mIntent.putExtra("dalrodor.player.playerlist.update_favorite", true);
	        sendBroadcast(mIntent);
		} else {
			if(!bUpdateStation) {
				mIntent.setAction("dalrodor.player.to_list");
				mIntent.putExtra("dalrodor.player.playerlist.update_favorite", true);
		        sendBroadcast(mIntent);
			}
		}
		if(bUpdateStation) {
			// The same intent goes out again with the now-playing action.
			mIntent.putExtra("dalrodor.player.playerlist.update_favorite", true);
			mIntent.setAction("dalrodor.player.to_nowplay");
	        sendBroadcast(mIntent);
		}
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT) || 
	        	intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) || 
	        	intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) || 
	        	intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)) {
				// Storage removal returns home when the database is on external storage (location
				// 0).
				int nLocation = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", 0);
				if (nLocation == 0) {
					onClick(mBtnHome);
				}
			} else if(intent.getAction().equalsIgnoreCase("dalrodor.player.to_favoritelist")  && (intent.getBooleanExtra("dalrodor.player.playerlist.update_favorite", false) 
					|| intent.getBooleanExtra("dalrodor.player.playernowplay.update_favorite", false))
					|| intent.getAction().equalsIgnoreCase("dalrodor.player.to_list") && intent.getBooleanExtra("dalrodor.player.playerlist.update_favorite", false)) {
				// The change is applied by onPresetsChanged on the next resume.
				mbNeedUpdateAsPresestChanged = true;
			}
		}
	}

	/**
	 * get location and genre database infomation
	 */
	private class GetLocAndGenreThread extends Thread {
		public void getLocAndGenre(){
			// Uses the parent's arrays when they are ready; otherwise has the parent set them up
			// and then fills them here from the location and genre tables. Runs off the UI thread,
			// waiting in one-second sleeps while the database is held.
			Activity parent = PlayerList.this.getParent();
			if (parent!=null) {
				if(((Player)parent).isLocAndGenInited()) {
					mArrayLocList = ((Player)parent).getLocListArray();
					mArrayGenreList = ((Player)parent).getGenListArray();
					return;
				} else {
					((Player)parent).initLocAndGen();
					mArrayLocList = ((Player)parent).getLocListArray();
					mArrayGenreList = ((Player)parent).getGenListArray();
				}
			}
			if (mDatabase==null) {
				while(PlayerDBOperate.mbDatabaseLocked) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(openDatabase()) {
					String []sLanGroups = mLan.getSearchISO3LanGroups();
					// Columns: loc_id, con_id, loc_code3, then one name column per search
					// language.
					String []sColumnArray = new String[sLanGroups.length+3];
					sColumnArray[0] = "loc_id";
					sColumnArray[1] = "con_id";
					sColumnArray[2] = "loc_code3";
					int i;
					for (i = 0; i < sLanGroups.length; i++) {
						sColumnArray[i+3] = sLanGroups[i];
					}
					try {
						mCuror = mDatabase.query("location", sColumnArray, null, null, null, null, "loc_id");							
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return;
			        } catch (android.database.sqlite.SQLiteException e) {
			            e.printStackTrace();
					} catch (android.database.SQLException e) {
			            e.printStackTrace();
			        }
					
					if (mCuror != null) {
						try {
							mCount = mCuror.getCount();
							if (mCount > 0) {
								mCuror.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							e.printStackTrace();
							mCount = 0;
							closeDatabase();
							return;
						} catch (SQLiteDatabaseCorruptException e) {
							e.printStackTrace();
							mCount = 0;
							closeDatabase();
							return;
						}
					} else {
						mCount = 0;
					}
					int nLocId, nConId;
					String sCode3;
					while(mCount > 0) {
						// A finishing activity stops the load.
						if (PlayerList.this.isFinishing()) {
							return;
						}
						if(mCuror.getPosition() == mCount) {
							break;
						}
						nLocId = mCuror.getInt(mCuror.getColumnIndex("loc_id"));
						nConId = mCuror.getInt(mCuror.getColumnIndex("con_id"));
						sCode3 = mCuror.getString(mCuror.getColumnIndex("loc_code3"));
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("loc_id", nLocId);
						item.put("con_id", nConId);
						item.put("loc_code3", sCode3);
						for (i = 0; i < sLanGroups.length; i++) {
							item.put(sLanGroups[i], mCuror.getString(mCuror.getColumnIndex(sLanGroups[i])));
						}
						// Each row becomes a map keyed by column name, the form the list builders
						// read.
						mArrayLocList.add(item);
						
						try {
							mCuror.moveToNext();
						} catch (SQLiteDiskIOException e) {
							break;
						}
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (mCuror!=null) {
						try {
							mCuror.close();
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
				        } catch (android.database.sqlite.SQLiteException e) {
				            e.printStackTrace();
						} catch (android.database.SQLException e) {
				            e.printStackTrace();
				        } 
					}
					
					// Genre columns: gen_id, then one name column per search language.
					String []sColumnArray1 = new String[sLanGroups.length+1];
					sColumnArray1[0] = "gen_id";
					for (i = 0; i < sLanGroups.length; i++) {
						sColumnArray1[i+1] = sLanGroups[i];
					}
					try{
						mCuror = mDatabase.query("genre", sColumnArray1, null, null, null, null, "gen_id");
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return ;
			        } catch (android.database.sqlite.SQLiteException e) {
			            e.printStackTrace();
					} catch (android.database.SQLException e) {
			            e.printStackTrace();
			        }
					if (mCuror != null) {
						try {
							mCount = mCuror.getCount();
							if (mCount > 0) {
								mCuror.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							mCount = 0;
							closeDatabase();
							return;
						} catch (SQLiteDatabaseCorruptException e) {
							mCount = 0;
							closeDatabase();
							return;
						} 
					} else {
						mCount = 0;
					}
					int nGenId;
					while(mCount > 0) { 
						if (PlayerList.this.isFinishing()) {
							return;
						}
						if(mCuror.getPosition() == mCount) {
							break;
						}
						nGenId = mCuror.getInt(mCuror.getColumnIndex("gen_id"));
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("gen_id", nGenId);
						for(i = 0; i < sLanGroups.length; i++){
							item.put(sLanGroups[i], mCuror.getString(mCuror.getColumnIndex(sLanGroups[i])));
						}
						mArrayGenreList.add(item);
						
						try {
							mCuror.moveToNext();
						} catch (SQLiteDiskIOException e) {
							break;
						}
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Releases the lock for the list builders.
					closeDatabase();
				}
			}
		}

		public void run() {
			getLocAndGenre();
			// Message 50 returns to the UI thread whether or not loading succeeded.
			mHandler.sendEmptyMessage(50);
		}
	}

    /**
     * Finds the device's country, region and city names off the UI thread and reports through
     * message 56, with arg1 1 on success.
     */
    private class GetLocationTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bRes = getMyLocation();
            Message m = mHandler.obtainMessage(56, bRes ? 1 : 0, 0, null);
            mHandler.sendMessage(m);
            return bRes;
        }

        private boolean getMyLocation() {

            msCountryCode = null;
            msProvEnName = null;
            msCityEnName = null;
            msLocalityEnName = null;

            Location l;
            boolean brlt = false;
            if (mLocationManager == null) {
                return false;
            }

            // The last network position is preferred; GPS is used only when there is none.
            l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l == null) {
                l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (l == null) {
                return false;
            }

            Double dLatitude = l.getLatitude();
            Double dLongitude = l.getLongitude();

            // English results, so names can match the eng columns.
            Geocoder myLocation = new Geocoder(getApplicationContext(), Locale.ENGLISH);
            List<Address> myList;
            try {
                myList = myLocation
                        .getFromLocation(dLatitude.doubleValue(), dLongitude.doubleValue(), 1);

                if (myList != null && myList.size() > 0) {
                    Address adr = myList.get(0);
                    if (adr != null) {
                        msCountryCode = adr.getCountryCode();
                    }

                    // Region names are only taken for the supported countries
                    if (msCountryCode != null
                            && (msCountryCode.equalsIgnoreCase(Locale.CHINA.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.US.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.JAPAN.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.KOREA.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.UK.getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.GERMANY
                                            .getCountry())
                                    || msCountryCode.equalsIgnoreCase(Locale.FRANCE
                                            .getCountry()) || msCountryCode
                                    .equalsIgnoreCase(Locale.ITALY.getCountry())
                                    || msCountryCode.equalsIgnoreCase("ES"))) {
                        if (adr != null) {
                            msProvEnName = adr.getAdminArea();
                            msCityEnName = adr.getSubAdminArea();
                            msLocalityEnName = adr.getLocality();
                        }
                    }
                }

            } catch (IllegalArgumentException e) {

                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (hasGotLocationFromGeocoder()) {
                brlt = true;
            }

            return brlt;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) {
            }
        }
    }

    /**
     * Worker that reloads the MyDalroDor lists off the UI thread and reports the result through
     * mHandler.
     */
    private class UpdateMyDalroDorListThread extends Thread {
        /**
         * Echoed back in arg2 so the handler knows whether presets need syncing.
         */
        private boolean mbSync = false;

        UpdateMyDalroDorListThread(boolean bSync) {
            mbSync = bSync;
        }

        private int getMyDalroDorList() {
            // Result codes: 0 parsed, 1 no account (the file is deleted), 3 or 4 a fail or none
            // marker in the file, 5 external storage not mounted, 6 no valid file, 7 the file
            // could not be opened or the tab closed while reading.
            int nRes = 0;
            int nLocation = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", 0);
            if (nLocation == 0) {
                if (!PlayerDBOperate.isExternalStorageMounted()) {
                    nRes = 5;
                    return nRes;
                }
            }

            if (PlayerMymediaU.isMyDalroDorAccountEmpty(mContext)) {
                PlayerMymediaU.deleteMyDalroDorFile(mContext);
                nRes = 1;
                return nRes;
            }
            else if (!PlayerMymediaU.isMyDalroDorFileValid(mContext)) {
                nRes = 6;
                return nRes;
            }
            String sMyDalroDorPath;
            sMyDalroDorPath = PlayerMymediaU.getMyDalroDorFilePath(mContext);
            if (sMyDalroDorPath == null) {
                mFileMyDalroDor = null;
            } else if (mFileMyDalroDor == null || !sMyDalroDorPath.equals(mFileMyDalroDor.getAbsolutePath())) {
                mFileMyDalroDor = new File(sMyDalroDorPath);
            }

            nRes = fillMyDalroDorList();

            if (nRes == 0) {
                mbGetMyDalroDorData = true;
            }
            return nRes;
        }

        // Parses the MyDalroDor file: each line starts with a record type ("U,", "T,", "D,", "F,", "S,")
        // and carries its fields between "*{*{" and "}*}*".
        private int fillMyDalroDorList() {
            int nRes = 0;
            if (mArrayList_MyDalroDor_Root == null) {
                mArrayList_MyDalroDor_Root = new ArrayList<Map<String, Object>>();
            } else {
                mArrayList_MyDalroDor_Root.clear();
            }
            if (mArrayList_MyDalroDor_Folder == null) {
                mArrayList_MyDalroDor_Folder = new ArrayList<Map<String, Object>>();
            } else {
                mArrayList_MyDalroDor_Folder.clear();
            }
            if (mArrayList_MyDalroDor_Station == null) {
                mArrayList_MyDalroDor_Station = new ArrayList<Map<String, Object>>();
            } else {
                mArrayList_MyDalroDor_Station.clear();
            }

            // The three caches were emptied before reading, so a failed read leaves them empty.
            if (mFileMyDalroDor == null || !mFileMyDalroDor.exists()) {
                nRes = 6;
            }
            else {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new FileReader(mFileMyDalroDor));
                } catch (FileNotFoundException e1) {

                    e1.printStackTrace();
                }
                if (in != null)
                {
                    String sName = "";
                    // Root index counts T lines from 0; folder numbers start after 20, so the
                    // first folder is 21 and never equals a root index, both being stored as
                    // parent_index.
                    int nIndex_Root = -1;
                    int nIndex_Folder = 20;
                    int nReadLine = 0;
                    int nIndex_Start;
                    int nIndex_End;
                    int nID;
                    // Stops early once the activity is destroyed.
                    while (mbWinExist)
                    {
                        String tmpStr = null;
                        try {
                            tmpStr = in.readLine();
                        } catch (IOException e1) {

                            e1.printStackTrace();
                        }
                        if (tmpStr == null) {
                            break;
                        }
                        if (tmpStr.indexOf("!{!{NONE}!}!") != -1) {
                            nRes = 4;
                            break;
                        }
                        if (tmpStr.indexOf("!{!{FAIL}!}!") != -1) {
                            nRes = 3;
                            break;
                        }

                        // U lines are skipped.
                        if (tmpStr.startsWith("U,")) {
                            continue;
                        }

                        else if (tmpStr.startsWith("T,")) {
                            Map<String, Object> item = new HashMap<String, Object>();
                            nIndex_Root++;

                            nIndex_Start = tmpStr.indexOf("*{*{");
                            nIndex_End = tmpStr.indexOf("}*}*");
                            // Text between the first *{*{ and the following }*}* is the name.
                            if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                            {
                                sName = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                // The third root also carries a city id in its second field, or
                                // 0-0-0.
                                if (nIndex_Root == 2) {
                                    nIndex_Start = tmpStr.indexOf("*{*{", nIndex_End + 4);
                                    nIndex_End = tmpStr.indexOf("}*}*", nIndex_End + 4);
                                    if (nIndex_Start != -1 && nIndex_Start + 4 < nIndex_End) {
                                        String sCityId = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                        item.put(getString(R.string.key_menuitem_city_id), sCityId);
                                    } else {
                                        item.put(getString(R.string.key_menuitem_city_id), "0-0-0");
                                    }
                                }
                            }
                            else {
                                sName = "";
                            }
                            item.put(mContext.getString(R.string.key_menuitem_title), sName);

                            // Roots 0 to 3 open types 22, 24, 8 and 26; further roots get no type.
                            if (nIndex_Root == 0) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 22);
                            } else if (nIndex_Root == 1) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 24);
                            } else if (nIndex_Root == 2) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 8);
                            } else if (nIndex_Root == 3) {
                                item.put(mContext.getString(R.string.key_menuitem_listtype), 26);
                            }
                            item.put(mContext.getString(R.string.key_menuitem_id), nIndex_Root);
                            mArrayList_MyDalroDor_Root.add(item);
                        }

                        else if (tmpStr.startsWith("D,")) {
                            // Each D line takes the next folder number, even if it is skipped
                            // later.
                            nIndex_Folder++;
                            nIndex_Start = tmpStr.indexOf("*{*{");
                            nIndex_End = tmpStr.indexOf("}*}*");
                            if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                            {
                                sName = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put(mContext.getString(R.string.key_menuitem_title), sName);

                                // Folders of root 0 are station folders (23); root 1 folders point
                                // into the database; root 2 folders are city lists; others are
                                // station folders (27).
                                if (nIndex_Root == 0) {
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            23);
                                } else if (nIndex_Root == 1) {

                                    nIndex_Start = tmpStr.indexOf("*{*{", nIndex_End + 4);
                                    nIndex_End = tmpStr.indexOf("}*}*", nIndex_End + 4);
                                    if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                                    {
                                        String sGenreAndLocId = tmpStr.substring(nIndex_Start + 4,
                                                nIndex_End);

                                        // Expected form: "<location id>,<genre id>"
                                        String[] sArray = sGenreAndLocId.split(",");

                                        // A malformed pair skips the folder.
                                        if (sArray.length != 2) {
                                            continue;
                                        }

                                        int nDashCount = 0;
                                        int nListType = -1;
                                        int nGenId = 0;
                                        int nLocId = 0;
                                        try {
                                            nGenId = Integer.parseInt(sArray[1]);
                                        } catch (NumberFormatException e) {

                                        }
                                        item.put(mContext.getString(R.string.key_menuitem_gen_id),
                                                nGenId);

                                        // The number of dashes tells a location id, a province id or a city id apart
                                        if (sArray[0].length() > 0)
                                        {
                                            // The dash count tells the id kind: 12 is a location,
                                            // 12-3 a province, 12-3-4 a city.
                                            nIndex_Start = sArray[0].indexOf("-");
                                            if (nIndex_Start != -1) {
                                                nDashCount++;
                                                nIndex_Start = sArray[0]
                                                        .indexOf("-", nIndex_Start + 1);
                                                if (nIndex_Start != -1) {
                                                    nDashCount++;
                                                }
                                            }

                                            if (nDashCount == 0) {
                                                try {
                                                    nLocId = Integer.parseInt(sArray[0]);
                                                } catch (NumberFormatException e) {

                                                }

                                                item.put(
                                                        mContext.getString(R.string.key_menuitem_loc_id),
                                                        nLocId);
                                            }
                                            else if (nDashCount == 1) {
                                                item.put(
                                                        mContext.getString(R.string.key_menuitem_prov_id),
                                                        sArray[0]);
                                            } else if (nDashCount == 2) {
                                                item.put(
                                                        mContext.getString(R.string.key_menuitem_city_id),
                                                        sArray[0]);
                                            }
                                        }
                                        // With a genre: location 10, province 11, city 12, none 9;
                                        // without: location 6, province 7, city 8; nothing usable
                                        // skips the folder. Example: 12-3,7 gives 11.
                                        if (nGenId != 0) {
                                            if (nLocId != 0) {
                                                nListType = 10;
                                            } else if (nDashCount == 1) {
                                                nListType = 11;
                                            } else if (nDashCount == 2) {
                                                nListType = 12;
                                            } else if (nLocId == 0) {
                                                nListType = 9;
                                            }
                                        } else {
                                            if (nLocId != 0) {
                                                nListType = 6;
                                            } else if (nDashCount == 1) {
                                                nListType = 7;
                                            } else if (nDashCount == 2) {
                                                nListType = 8;
                                            }
                                        }
                                        if (nListType == -1) {
                                            continue;
                                        }
                                        item.put(mContext
                                                .getString(R.string.key_menuitem_listtype), nListType);
                                    } else {
                                        continue;
                                    }

                                }
                                else if (nIndex_Root == 2) {
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            8);
                                    item.put(mContext.getString(R.string.key_menuitem_city_id), "0-0-0");
                                }
                                else {
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            27);
                                }

                                // Folders are keyed by their number and point to their root.
                                item.put(mContext.getString(R.string.key_menuitem_id), nIndex_Folder);
                                item.put(mContext.getString(R.string.key_menuitem_parent_index),
                                        nIndex_Root);
                                mArrayList_MyDalroDor_Folder.add(item);
                            }
                            else {
                                continue;
                            }
                        }

                        else if (tmpStr.startsWith("F,") || tmpStr.startsWith("S,")) {
                            Map<String, Object> item = new HashMap<String, Object>();
                            nID = 0;
                            // The id is the text from the fifth character to the next comma: a
                            // line starting S,0,57, gives 57.
                            nIndex_End = tmpStr.indexOf(",", 4);
                            if (nIndex_End > 4) {
                                try {
                                    nID = Integer.parseInt(tmpStr.substring(4, nIndex_End));
                                } catch (NumberFormatException e) {

                                }
                                nIndex_Start = tmpStr.indexOf("*{*{");
                                nIndex_End = tmpStr.indexOf("}*}*");
                                if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End)
                                {
                                    sName = tmpStr.substring(nIndex_Start + 4, nIndex_End);
                                    item.put(mContext.getString(R.string.key_menuitem_title), sName);
                                    item.put(mContext.getString(R.string.key_menuitem_id), nID);
                                    int nSamplerate = 0;
                                    String sGenAndLoc = "";
                                    String sURL = "";
                                    // Stations of root 0 need a nonzero id and a second field
                                    // holding the location-genre text.
                                    if (nIndex_Root == 0) {
                                        if (nID != 0) {
                                            item.put(mContext.getString(R.string.key_menuitem_subid),
                                                    0);

                                            nIndex_Start = tmpStr.indexOf("*{*{", nIndex_End + 4);
                                            nIndex_End = tmpStr.indexOf("}*}*", nIndex_End + 4);
                                            if (nIndex_Start != -1 && nIndex_Start + 4 <= nIndex_End) {
                                                sGenAndLoc = tmpStr.substring(nIndex_Start + 4,
                                                        nIndex_End);
                                            } else {
                                                continue;
                                            }
                                            // Sample rate follows the last field, given in kHz
                                            if (nIndex_End + 5 < tmpStr.length()) {
                                                try {
                                                    nSamplerate = Integer.parseInt(tmpStr
                                                            .substring(nIndex_End + 5));
                                                    // Example: 128 becomes 128000, shown later as 128K.
                                                    nSamplerate = nSamplerate * 1000;
                                                } catch (NumberFormatException e) {

                                                }
                                            }
                                        }
                                        else {
                                            continue;
                                        }
                                    }

                                    else if (nIndex_Root == 3) {
                                        // Stations of root 3 take the URL after the comma that
                                        // follows the name field.
                                        nIndex_Start = tmpStr.indexOf(",", nIndex_End);
                                        if (nIndex_Start != -1
                                                && nIndex_Start + 1 < tmpStr.length()) {
                                            sURL = tmpStr.substring(nIndex_Start + 1);
                                        }
                                        item.put(mContext.getString(R.string.key_menuitem_url), sURL);
                                    }
                                    else {
                                        // Station lines under other roots are skipped.
                                        continue;
                                    }
                                    item.put(mContext.getString(R.string.key_menuitem_locandgenre),
                                            sGenAndLoc);
                                    item.put(mContext.getString(R.string.key_menuitem_samplerate),
                                            nSamplerate);
                                    item.put(mContext.getString(R.string.key_menuitem_listtype),
                                            15);

                                    // S lines belong to the current root, F lines to the current
                                    // folder.
                                    if (tmpStr.startsWith("S,")) {
                                        item.put(
                                                mContext.getString(R.string.key_menuitem_parent_index),
                                                nIndex_Root);
                                        mArrayList_MyDalroDor_Station.add(item);
                                    }
                                    else {
                                        item.put(
                                                mContext.getString(R.string.key_menuitem_parent_index),
                                                nIndex_Folder);
                                        mArrayList_MyDalroDor_Station.add(item);
                                    }
                                }
                            }
                        }
                        else {
                            nReadLine++;
                            // Every 100 unrecognised lines the thread yields.
                            if (nReadLine % 100 == 0) {
                                nReadLine = 0;
                                try {
                                    sleep(0);
                                } catch (InterruptedException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        in.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                    // A read cut short by onDestroy returns 7.
                    if (!mbWinExist)
                    {
                        nRes = 7;
                    }

                }
                else
                {
                    nRes = 7;
                }
            }
            return nRes;
        }

        @Override
        public void run() {
            int nRes;
            nRes = getMyDalroDorList();
            // Cleared before posting, so the handler's follow-up may start a new load.
            mUpdateMyDalroDorListThread = null;
            if (nRes != 0) {
                // Failure posts 52 with the code in arg1; success posts 51.
                Message m = mHandler.obtainMessage(52, nRes, mbSync ? 1
                        : 0, null);
                mHandler.sendMessage(m);
            } else {
                Message m = mHandler.obtainMessage(51, nRes, mbSync ? 1
                        : 0, null);
                mHandler.sendMessage(m);
            }
        }
    }

    private class MyAdListener implements AdListener {

        @Override
        public void onDismissScreen(Ad arg0) {

        }

        @Override
        public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

        }

        @Override
        public void onLeaveApplication(Ad arg0) {

        }

        @Override
        public void onPresentScreen(Ad arg0) {

        }

        @Override
        public void onReceiveAd(Ad arg0) {

            // Only the first ad posts message 201.
            if (!mbADReceived) {
                mHandler.sendEmptyMessage(201);
            }
        }

    }
}
