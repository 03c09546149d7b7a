package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import dalrodor.player.common.Lan;
import dalrodor.player.common.RecommendStation;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * These ad message codes use values that none of the other codes in this class use.
	 */
	private static final int MSG_ADD_AD      = 200;
	private static final int MSG_RECEIVE_AD  = 201;
	
	enum DLG_TYPE {
		LIST,
		FAVORITE,
	}
	
	/**
	 * These status codes do not overlap the list-type constants or the dialog codes declared in
	 * this class.
	 */
	public static final int GET_LOCANDGENRE_END          = 50;
	public static final int GET_MEDIA_U_LIST_SUCCESS     = 51;
	public static final int GET_MEDIA_U_LIST_FAIL        = 52;
	public static final int MY_MEDIA_U_SYNC_WIDGET_PRESETS = 53;
	public static final int GET_MY_LOCATION_START        = 55;
	public static final int GET_MY_LOCATION_END          = 56;
	
	public static final int SHOW_RECOMMEND_STATION_DIALOG = 100;
	public static final int RECOMMEND_STATION             = 101;
	
	/**
	 * Each list type is kept in mnListType as an int, with -1 meaning that no level is stored in
	 * that slot.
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
	public static final int LIST_NULL                      = 15;
	public static final int LIST_FAVORITE_LOCAL            = 20;
	public static final int LIST_MEDIA_U_ROOT              = 21;
	public static final int LIST_MEDIA_U_FAVORITE_STATION  = 22;
	public static final int LIST_MEDIA_U_FAVORITE_STATION_SUB = 23;
	public static final int LIST_MEDIA_U_FAVORITE_GEN_AND_LOC = 24;
	public static final int LIST_MEDIA_U_ADDED_FOLDER      = 26;
	public static final int LIST_MEDIA_U_ADDED_STATION     = 27;
	public static final int LIST_REFRESH                   = 40;
	public static final int LIST_END                       = 30;

	private Context mContext  = null;
	private boolean mbWinExist  = false;
	private Player mParentActivity = null;
	private Lan mLan          = null;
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
	private int mCount        = 0;
	private Cursor mCuror     = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	private ListAdapter mAdapter         = null;
	private boolean mbFullVersion = false;
	// Navigation history, one entry per list level (8 levels deep).
	private int[] mnListType = {-1, -1, -1, -1, -1, -1, -1, -1};
	private int[] mnGroupId = {-1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * This has the same eight slots as the list-type and group-id arrays, one directory name per
	 * level, and each slot starts as null.
	 */
	private String[] msDirName = new String[8];
	/**
	 * This is used as an index into the eight-slot history arrays, so it must stay between 0 and
	 * 7.
	 */
	private int mnCurrentLevel = 0;
	// Navigation history used while showing search results.
	private int[] mnSearchListType = {-1, -1, -1, -1, -1, -1, -1, -1};
	private int[] mnSearchGroupId = {-1, -1, -1, -1, -1, -1, -1, -1};
	private String[] msSearchDirName = new String[8];
	private int mnSearchCurrentLevel = 0;
	private boolean mbIsSearchRes = false;
	/**
	 * These three point at the normal history arrays themselves, not at copies, so a write through
	 * them changes mnListType, mnGroupId and msDirName until they are pointed elsewhere.
	 */
	private int[] mnCurrentListType = mnListType;
	private int[] mnCurrentGroupId = mnGroupId;
	private String[] msCurrentDirName = msDirName;
	private int mnCurrentLocId  = 0;
	private int mnCurrentGenId  = 0;
	private String msCurrentProvId = null;
	private String msCurrentCityId = null;
	private int mnPlayFrom      = 0;

	/**
	 * Entry i here pairs with mnConID[i]. The ids are not in index order: north_america at index 3
	 * maps to id 6, and south_america at index 4 maps to id 4. Reordering one array without the
	 * other mislabels continents.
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
	private int mnGenAndCounTopCount = 0;
	/**
	 * This final field has no initializer, so Java requires every constructor to assign it exactly
	 * once.
	 */
	private final int mnMaxGenAndCounTopCount;


	private DLG_TYPE mDlgType;
	private ArrayList<Map<String, Object>> mArraySearchList;
	private boolean mbSearching;
	private String msQueryStr;
	
	private boolean mbNeedUpdateAsPresestChanged;
	private int mnMenuItemSelectedIndex;
	/**
	 * The menu item ids are final and set once per instance, so they stay fixed for the life of
	 * the activity.
	 */
	private final int ContextMenuItemID_PLAY;
	private final int ContextMenuItemID_ADD;
	private final int ContextMenuItemID_DELETE;
	private final int ContextMenuItemID_WIDGET_PRESETS_ADD;
	private final int ContextMenuItemID_WIDGET_PRESETS_DELETE;

	/**
	 * These two strings are final, so each holds one fixed tag value for the life of the instance.
	 */
	private final String msBtnFavoriteTag_Add;
	private final String msBtnFavoriteTag_Del;
	private int mnAddOrDelFromMenuItem;
	private RemoveWindow mRemoveWindow;
	private Handler mSrcollHandler;
	private WindowManager mWindowManager;
	
	private TextView mDialogText;
	private boolean mbShowing;
	private boolean mbReady;
	private char mPrevLetter;
	private boolean mbShow;
	private TextView mTVStatus;
	private final int mnGenreCount;
	private ArrayList<Map<String, Object>> mArrayLocList;
	private ArrayList<Map<String, Object>> mArrayGenreList;
	private String msMyLocation;
	private LocationManager mLocationManager;
	private boolean mbGetLocation;
	private GetLocationTask mGetLocationTask;
	private String msCountryCode;
	private String msProvEnName;
	private String msCityEnName;
	private String msLocalityEnName;
	private File mFileMyDalroDor;
	private boolean mbGetMyDalroDorData;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Root;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Folder;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Station;

	/**
	 * This wraps removeWindow() in a Runnable so the removal can be handed around as an object
	 * rather than called directly.
	 */
	private final class RemoveWindow implements Runnable {
		public void run() {
			PlayerList.this.removeWindow();
		}
	}
	
	private ArrayList<Map<String, Object>> mWidgetPresetsArrayList;
	private WidgetPresetsListAdapter mWidgetPresetsAdapter;
	private int mnWgSelectedIndex;
	private boolean mbADReceived;
	private Dialog mRecommendDlg;
	private String mRecommendStationName;
	private String mRecommendStationUrlWeb;
	private String mRecommendStationUrlPlay;
	private RecommendStation mRecommendStation;
	private AlertDialog mSortAndFilterDlg;
	private AlertDialog mSortListDlg;
	private AlertDialog mFilterListDlg;
	private final LocationListener mLocationListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private View.OnLongClickListener mOnWidgetListLongClickListener;
	private UpdateMyDalroDorListThread mUpdateMyDalroDorListThread;
	private Handler mHandler;
	private View.OnCreateContextMenuListener mContextMenuListener;
	private final int DIALOG_PROGRESS;
	private final int DIALOG_LIST_WIDGET_PRESETS;
	private final int DIALOG_CONFIRM;
	private ProgressDialog mProgressDialog;
	private AlertDialog mWidgetPresetsListAlertDialog;
	private AlertDialog mConfirmDialog;
	private final int DIALOG_MANAGE_WIDGET_PRESETS;
	private AlertDialog mManageWidgetPresetsAlertDialog;
	private final int DIALOG_MANAGE_WIDGET_PRESETS_LIST_OP;
	private Dialog mManageWidgetPresetsListOpDialog;
	private final int DIALOG_HINT;
	private AlertDialog mHintDialog;
	
	Intent mIntent;
	Bundle mBundle;
	private CommandReceiver mCmdReceiver;

}
