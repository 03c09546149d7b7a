/*
 * Downloads station-list data from a web server over raw HTTP and folds it into a local SQLite
 * station database, and also offers static helpers that inspect, locate and move that database. An
 * update runs on UpdateDBThread. startUpdate loads the sync state, SyncDB logs in and downloads
 * each table's changes since its last sync time, and LoadTop fetches a ranking. The changes are
 * then run as SQL against a copy named _radio.db, which finally replaces radio.db by rename.
 * Progress and the final result code reach an OnDBUpdateListener as Handler messages. mbIsUpdating
 * is the shared cancel flag every loop polls, mLast_sync_date and mCOOKIE hold per-run state kept
 * in SyncDate.ini, and the static mbDatabaseLocked flag gates the final swap.
 */
package dalrodor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dalrodor.player.common.Lan;
import dalrodor.player.common.PlayerNetwork;

/**
 * Instances are created inside the package. Public static helpers can be used on their own, while
 * update(), stop() and the listener drive one background update per instance.
 */
public class PlayerDBOperate {
    /**
     * Login, sync and top-list error codes come from matching reply markers from the server, and
     * getErrorString maps each to a short display code. The DB_UPDATE_FAIL_* values are failures
     * found on the device. DB_UPDATING and DB_UPDATE_COMPLETE are message "what" values rather
     * than results.
     */
    public static final int DB_LOGIN_ERR_INVALID_LICENSE = 2;
    public static final int DB_LOGIN_ERR_INVALID_PID = 4;
    public static final int DB_LOGIN_ERR_INVALID_VALUE = 5;
    public static final int DB_LOGIN_ERR_LICENSE_BLOCK = 1;
    public static final int DB_LOGIN_ERR_LICENSE_REPLACE = 6;
    public static final int DB_LOGIN_ERR_OLD_VERSION = 18;
    public static final int DB_LOGIN_ERR_UNMATCH_PID = 3;
    public static final int DB_SYNC_ERR_INVALID_COOKIE = 8;
    public static final int DB_SYNC_ERR_INVALID_PID = 9;
    public static final int DB_SYNC_ERR_INVALID_STIME_FORMAT = 11;
    public static final int DB_SYNC_ERR_INVALID_TID = 10;
    public static final int DB_SYNC_ERR_INVALID_VALUE = 12;
    public static final int DB_SYNC_ERR_LICENSE_REPLACE = 13;
    public static final int DB_SYNC_ERR_NO_COOKIE = 7;
    public static final int DB_SYNC_TOPN_ERR_INVALID_COOKIE = 15;
    public static final int DB_SYNC_TOPN_ERR_INVALID_PID = 16;
    public static final int DB_SYNC_TOPN_ERR_LICENSE_REPLACE = 17;
    public static final int DB_SYNC_TOPN_ERR_NO_COOKIE = 14;
    public static final int DB_UPDATE_COMPLETE = 101;
    public static final int DB_UPDATE_FAIL_INVALID_DATA = 36;
    public static final int DB_UPDATE_FAIL_LICENSE_REPLACE = 22;
    public static final int DB_UPDATE_FAIL_LOW_MEMORY = 34;
    public static final int DB_UPDATE_FAIL_NETWORK_UNAVAILABLE = 30;
    public static final int DB_UPDATE_FAIL_NO_SDCARD = 32;
    public static final int DB_UPDATE_FAIL_NO_SPACE = 33;
    public static final int DB_UPDATE_FAIL_OTHER = 50;
    public static final int DB_UPDATE_FAIL_SERVER_UNAVAILABLE = 31;
    public static final int DB_UPDATE_FAIL_SWITCH_TO_FULL = 21;
    public static final int DB_UPDATE_FAIL_SWITCH_TO_LITE = 20;
    public static final int DB_UPDATE_OK = 0;
    public static final int DB_UPDATING = 100;
    /**
     * DB_UPDATING_* values travel as arg1 of a DB_UPDATING message. The sync steps are sent as
     * DB_UPDATING_SYNC_RADIO + i (1..5) and the apply steps as DB_UPDATING_UPDATE_RADIO + i
     * (7..11), so these numbers must keep the radio, genre, location, province, city order of the
     * type arrays in SyncDB and updateDatabase.
     */
    public static final int DB_UPDATING_LOAD_TOPN = 6;
    public static final int DB_UPDATING_LOGIN = 0;
    public static final int DB_UPDATING_SYNC_CITY = 5;
    public static final int DB_UPDATING_SYNC_GENRE = 2;
    public static final int DB_UPDATING_SYNC_LOCATION = 3;
    public static final int DB_UPDATING_SYNC_PROVINCE = 4;
    public static final int DB_UPDATING_SYNC_RADIO = 1;
    public static final int DB_UPDATING_UPDATE_CITY = 11;
    public static final int DB_UPDATING_UPDATE_GENRE = 8;
    public static final int DB_UPDATING_UPDATE_LOCATION = 9;
    public static final int DB_UPDATING_UPDATE_PROVINCE = 10;
    public static final int DB_UPDATING_UPDATE_RADIO = 7;
    public static final int DB_UPDATING_UPDATE_TOPN = 12;
    /**
     * Column and table names used in the CREATE TABLE statements and in the top-list UPDATE.
     */
    public static final String mBIT_RATE = "bit_rate";
    public static final String mCITY_ID = "city_id";
    public static final String mCODE2 = "loc_code2";
    public static final String mCODE3 = "loc_code3";
    public static final String mCON_ID = "con_id";
    public static final String mDATABASE_NAME = "radio.db";
    public static final int mDefaultDBVersion = 20100101;
    public static final String mEncrypt = "encrypt";
    public static final String mFORMAT = "format";
    public static final String mGEN_ID = "gen_id";
    public static final String mGEN_LIST = "gen_list";
    public static final String mGROUP = "group_id";
    public static final String mHTCXY = "htcxy";
    public static final String mIdx_Sequence = "idx_sequence";
    public static final String mIdx_Time = "idx_time";
    public static final String mLAN_CODE = "lan_code";
    public static final String mLOC_ID = "loc_id";
    public static final String mMY_DALRODOR_NAME = "mymediau.dat";
    public static final String mPARSE = "parse";
    public static final String mPROV_ID = "prov_id";
    public static final String mQUALITY = "quality";
    public static final String mRAD_ENAME = "rad_ename";
    public static final String mRAD_ID = "rad_id";
    public static final String mRAD_NAME = "rad_name";
    /**
     * External storage root. Paths are built by appending a file name directly, as in mRootDir +
     * mDATABASE_NAME, so the value must keep its trailing slash.
     */
    public static final String mRootDir = "/sdcard/dalrodor/";
    public static final String mSEQUENCE = "sequence";
    public static final String mSPEECH = "speech";
    public static final String mSUB_ID = "sub_id";
    /**
     * The sync state file always lives in the internal database directory, whatever storage
     * location is chosen for the database itself.
     */
    public static final String mSyncDateName = "SyncDate.ini";
    public static final String mTABLE_CITY = "city";
    public static final String mTABLE_FAVORITE = "favorite";
    public static final String mTABLE_GENRE = "genre";
    public static final String mTABLE_LOC = "location";
    public static final String mTABLE_PROV = "province";
    public static final String mTABLE_RADIO = "radio";
    public static final String mTABLE_RADIO_TEST = "testURL";
    public static final String mTIME = "time";
    public static final String mTOPNO = "topno";
    public static final String mUPDATE_DATABASE_NAME = "_radio.db";
    public static final String mURL_PLAY = "url_play";
    public static final String mURL_WEB = "url_web";
    public static final String mWEBCAST = "webcast_only";
    /**
     * Database versions are yyyyMMdd dates, as set in updateDatabase. When the app edition flag
     * differs from the one saved at the last update, a database whose version is below this date
     * gets its radio table resynced from msInitTime.
     */
    private static final int mnDateForWebcast = 20110906;
    /**
     * mnMinDBOccupySpace plus mnRemainSpace (10 MiB + 2 MiB = 12 MiB) is the free space
     * startUpdate demands when storage checks are on. mnMinDBSize (1 MiB) is the size a radio.db
     * file must exceed to count as present.
     */
    public static final int mnMinDBOccupySpace = 10485760;
    public static final int mnMinDBSize = 1048576;
    public static final int mnRemainSpace = 2097152;
    /**
     * Shared static lock. updateDatabaseFromTempDatabase waits while it is true and holds it while
     * renaming the database files.
     */
    public static boolean mbDatabaseLocked = false;
    public static boolean mbURLParse = true;

  	/**
  	 * Server paths for login, table sync and the top list. Each is fetched with a single HTTP GET
  	 * on the host in msbHOST.
  	 */
  	private final String mLOGON_URL = "/sso/ssologin_Android.php";
    private final String mSYNC_URL  = "/sso/ssosync_Android.php";
    private final String mTOPN_URL = "/sso/ssotopn_Android.php";
    /**
     * Sync time used when nothing has been synced yet. Sending it as stime asks the server for a
     * table from the start.
     */
    private final String msInitTime = "2009-01-01 00:00:00";
	
	private Context  mContext = null;
	private int mnVersionCode = 0;
	private boolean mbFullVersion = false;
	private int mnDBStorageLocation = 0;           // 資料庫儲存地點 0：外部儲存體    1：內部儲存體
	private String mDBDir = null;                  // 同步資料暫存和更新資料庫存放目錄
	private String mInternalDBPath = null;
	/**
	 * Six "yyyy-MM-dd HH:mm:ss" strings indexed by DEC_* minus 1 (radio, genre, location,
	 * province, city, topn). initCookie resets them to msInitTime, LoadSyncDate overwrites them
	 * from the file, updateDBWithSQL and updateTopn advance them, and SaveSyncDate writes them
	 * back.
	 */
	private StringBuilder[] mLast_sync_date = new StringBuilder[6];   // 最後同步時間
	/**
	 * Start time of this run in sync-date form. After a successful top-list update it becomes the
	 * TOPN sync date.
	 */
	private StringBuilder mSync_date_now = null;
	/**
	 * Value of SYNC_TOP_TIME in the sync file. updateTopn sets it to mNowInMilliSec when the
	 * ranking is applied.
	 */
	private long mnLastSyncTime_Topn = 0;
	/**
	 * Milliseconds from Date.UTC on the current clock fields, taken by initCookie at the start of
	 * the run.
	 */
	private long mNowInMilliSec = 0;
	private long mExpire_time = 0;  	                // cookie逾期時間 (以GMT為基準, 秒為單位)
	private StringBuilder msbHOST = null;              // web server域名
	private StringBuilder mCOOKIE = null;              // 登入後取得的cookie
	private boolean mbIsDebug = false;
	/**
	 * GetFileFromSrv rewrites the entry on every download. Every later file-name lookup adds a "_"
	 * prefix while the entry is true, because the de-chunked copy is written to "_name".
	 */
	private boolean[] mbIsChunked = new boolean[]{true, false, false, true, true, false};  // 是否chunked編碼(0)  依序為 radio, genre, location, province, city, topn
	/**
	 * When true, createUpdateDatabase drops any old _radio.db and recreates all five tables.
	 */
	private boolean mbFullUpdate = false;
	/**
	 * GetFileFromSrv sets this to true at the start of each download, so downloads are always
	 * stored with the .gz suffix and then decompressed.
	 */
	private boolean mbGetZipFile = false;
	/**
	 * Chooses GZIP over ZIP in unzip and the .gz suffix in GetXMLFile.
	 */
	private boolean mbIsGZIP = true;
	
    /**
     * Data type ids 1..6. Arrays such as mLast_sync_date and mbIsChunked are indexed by type - 1.
     */
    private final int DEC_RADIO    = 1;
    private final int DEC_GENRE    = 2;
    private final int DEC_LOCATION = 3;
    private final int DEC_PROVINCE = 4;
    private final int DEC_CITY     = 5;
    private final int DEC_TOPN     = 6;  
    /**
     * Table ids sent to the server as the tid parameter, in the same order as the DEC_* ids.
     */
    private String mTID_RADIO   = "RADIO";
    private String mTID_GENRE   = "GENRE";
    private String mTID_LOC     = "LOCATION";
    private String mTID_PROV    = "PROVINCE";
    private String mTID_CITY    = "CITY";
	
	/**
	 * Suffix of decompressed files. unzip builds the output name by replacing ".gz" with it.
	 */
	private String mUncompressedFileSuffix = ".txt";
	
    private PlayerNetwork mNetwork = null;
	/**
	 * Cancel flag shared by the update thread and the caller. update() sets it, stop() clears it,
	 * and every long loop checks it and unwinds with DB_UPDATE_FAIL_OTHER.
	 */
	private boolean mbIsUpdating = false;
	/**
	 * Set by updateDBWithSQL and updateTopn when at least one statement ran. The database swap
	 * happens only when it is true.
	 */
	private boolean mbDBChanged = false;
	/**
	 * License string sent on the last login, also returned by getTransferLicense.
	 */
	private String msTransferLicense = null;
	
	/**
	 * The only open handle. openDatabase closes any previous one first, and each step that opens
	 * it also closes it before returning on its normal path.
	 */
	private SQLiteDatabase mDatabase = null;
    /**
     * Statement counter for the current table or top-list pass. A non-zero value marks the
     * database as changed.
     */
    private int mnCount = 0;
    /**
     * Running update thread. It is reset to null when run finishes so that update() can start a
     * new one.
     */
    private UpdateDBThread mUpdateDBThread = null;
    
    /**
     * Runs a whole update off the calling thread and reports the outcome through postEventMessage.
     */
    private class UpdateDBThread extends Thread
	{	
		/**
		 * Runs the steps in a fixed order and returns the first failure code, or DB_UPDATE_OK. A
		 * cancel between steps is reported as DB_UPDATE_FAIL_OTHER. Nothing touches radio.db until
		 * every download, the copy and all SQL have succeeded.
		 */
		private int startUpdate()
		{
			int nRes = 0;
			// The storage location is read on every run, so a changed setting takes effect on the
			// next update.
			SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			mnDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);  // 0：外部儲存體    1：內部儲存體
			if (mnDBStorageLocation == 1)
				mDBDir = getInternalDBPath(mContext);
			else
				mDBDir = mRootDir;
			
			// With Player.mbCheckStorage on, the chosen storage needs 12 MiB free. With it off,
			// only the SD card's mount state is checked, and only when external storage is chosen.
			if (Player.mbCheckStorage)
			{
				if (mnDBStorageLocation == 1)
					nRes = checkStorageState(false, 0, true, mnMinDBOccupySpace + mnRemainSpace);
				else
					nRes = checkStorageState(true, mnMinDBOccupySpace + mnRemainSpace, false, 0);
			}
			else if (mnDBStorageLocation != 1 && !isExternalStorageMounted()) {
			  return DB_UPDATE_FAIL_NO_SDCARD;
			}
			
			if (nRes == DB_UPDATE_OK)
			{
				// With no usable database, the old sync file is deleted so LoadSyncDate falls back
				// to msInitTime and full tables are requested.
				if (!isDBExist(mContext))
				{
					String fname = getSyncFileName(mContext);
				    File fSync = new File(fname);
					if (fSync != null && fSync.exists()) {
					    // 刪除同步檔
						fSync.delete();
					}
				}

			  // Must run before SyncDB, because it also initializes mCOOKIE, msbHOST and the
			  // mLast_sync_date builders that SyncDB and later steps dereference.
			  LoadSyncDate();                	 // 讀取最後同步時間
				
				nRes = SyncDB();                         // 同步資料庫需要的各筆資料至最後
				if (nRes == DB_UPDATE_OK)
				{
					if (!mbIsUpdating) return DB_UPDATE_FAIL_OTHER; 
					
					// With bOnlyRadio set, only the first delta file that exists is checked. Its
					// being larger than 40 bytes forces the top list to be downloaded.
					boolean bNeedUpdateRadio = isDBNeedUpdate(true);   //是否需要更新
					postEventMessage(DB_UPDATING, DB_UPDATING_LOAD_TOPN, 0, null);
					// With bNeedUpdateRadio false, LoadTop downloads nothing. Since run deleted
					// all temporary files, IsNeedUpdateTopn then finds no top-list file.
					nRes = LoadTop(bNeedUpdateRadio);        // 讀取熱門排行
					if (nRes == DB_UPDATE_OK)
					{
						if (!mbIsUpdating) return DB_UPDATE_FAIL_OTHER; 
						
                    // bNeedUpdateDB is true when any of the five table files is larger than 40
                    // bytes. A top-list file only counts from 1000 bytes up.
                    boolean bNeedUpdateDB = isDBNeedUpdate(false);  // 是否需要更新
                    boolean bNeedUpdateTopn = IsNeedUpdateTopn();   // 是否需要更新
                    
                    if (bNeedUpdateDB || bNeedUpdateTopn)
                    {
                    	// 建立更新資料庫檔案
                			nRes = createUpdateDatabase(); 
                			if (nRes == DB_UPDATE_OK)
                			{
                				if (!mbIsUpdating) return DB_UPDATE_FAIL_OTHER; 
                				
                				// Reset here so that it reflects only statements run in this pass.
                				mbDBChanged = false;
                				
      	                	if (bNeedUpdateDB)
      	              	{
      	                		nRes = updateDatabase();
      	                		if (nRes != DB_UPDATE_OK) return nRes;
      	                		if (!mbIsUpdating) return DB_UPDATE_FAIL_OTHER;                		
      	              	}	
      	                	
      	                	// Taken before the top-list pass, so sync dates are saved only when a
      	                	// table changed. A run that changed only topno values swaps the
      	                	// database but leaves SyncDate.ini as it was.
      	                	boolean bDBExcludeTopnChanged = mbDBChanged; 
      	                  
      	                	if (bNeedUpdateTopn)
      	              	{
      	                		postEventMessage(DB_UPDATING, DB_UPDATING_UPDATE_TOPN, 0, null);
      	                		nRes = updateTopn();
      	                		if (nRes != DB_UPDATE_OK) return nRes;
      	              	}				
      	                	
      	                if (!mbIsUpdating) {
      	                  nRes = DB_UPDATE_FAIL_OTHER;
      	                }
      	                else if (mbDBChanged)
      	                {
      	                    // Rename swap. If it fails the run ends with DB_UPDATE_FAIL_OTHER and
      	                    // neither the preferences nor the sync file are updated, so the next
      	                    // run asks for the same changes again.
      	                    if (!updateDatabaseFromTempDatabase()) {
      	                      nRes = DB_UPDATE_FAIL_OTHER;
      	                    }
      	                    else
      	                    {
      	                    	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
      							SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).edit();
      	                    	// "got database" and db_ap_version are written only after a
      	                    	// successful swap. The static isDBNeedUpdate and the
      	                    	// edition-change checks in SyncDB and GetXMLFile read them.
      	                    	boolean bHasEverGotDB = prefs.getBoolean("got database", false);
      	                      boolean bPrefChange = false;
      	                    	// 若是成功則設定偏好設定已取得資料庫
      	                    	if (!bHasEverGotDB) {
      	                    		bHasEverGotDB = true;
      	                    		editor.putBoolean("got database", bHasEverGotDB);
      	                        bPrefChange = true;
      	                    	}
      	                    	
      	                    	// 若是成功則儲存更新時的手機版本
							    if (mbFullVersion != prefs.getBoolean("db_ap_version", false)) {
							    	editor.putBoolean("db_ap_version", mbFullVersion);
                        bPrefChange = true;
							    }
                  if (bPrefChange) editor.commit(); 
                  
                  // 若是成功則儲存同步參數
                  if (bDBExcludeTopnChanged) SaveSyncDate();
                  nRes = DB_UPDATE_OK;
                  }
                }
                else nRes = DB_UPDATE_OK;
              }
            }
          }
        }
      }

      return nRes;
    }

		@Override
		public void run()
		{
			// Cleanup before and after removes downloads and any _radio.db left by an interrupted
			// run, so they are never reused.
			deleteTempFiles();
			int nRes = startUpdate();
			// Cleared before the completion message is sent, so a listener that sees
			// DB_UPDATE_COMPLETE finds isUpdating() false and can start another update.
			mbIsUpdating = false;
			mUpdateDBThread = null;
			
			// update database complete 
			postEventMessage(DB_UPDATE_COMPLETE, nRes, 0, 0);
			
			deleteTempFiles();
		}
	}	   
	
	/**
	 * Caches the internal database directory, which the sync file and temporary paths rely on.
	 * Login and sync read the values from setVersionCode and setFullVersion, so those must be set
	 * before update() to take effect.
	 */
	PlayerDBOperate (Context ctx)
	{
		mContext = ctx;
		mInternalDBPath = getInternalDBPath(mContext);
		mNetwork = new PlayerNetwork();
	}
	
	/**
	 * Parent directory of radio.db as returned by getDatabasePath, with a trailing slash so that
	 * callers can append file names directly.
	 */
	public static String getInternalDBPath(Context ctx) 
	{
		String mInternalDBPath = ctx.getDatabasePath("radio.db").getParent() + "/";
		return mInternalDBPath;
	}
	
	// 取得資料庫更新時的錯誤字串
	public static String getErrorString(int nErrId)
	{
		String sError;
		switch (nErrId) {
			case DB_SYNC_ERR_NO_COOKIE:  sError = "SE01";  break;
			case DB_SYNC_ERR_INVALID_COOKIE:  sError = "SE02";  break;
			case DB_SYNC_ERR_INVALID_PID:  sError = "SE22";  break;
			case DB_SYNC_ERR_INVALID_TID:  sError = "SE23";  break;
			case DB_SYNC_ERR_INVALID_STIME_FORMAT:  sError = "SE24";  break;
			case DB_SYNC_ERR_INVALID_VALUE:  sError = "SE60";  break;
			case DB_SYNC_ERR_LICENSE_REPLACE:  sError = "SE61";  break;
			case DB_SYNC_TOPN_ERR_NO_COOKIE:  sError = "TE01";  break;
			case DB_SYNC_TOPN_ERR_INVALID_COOKIE:  sError = "TE02";  break;
			case DB_SYNC_TOPN_ERR_INVALID_PID:  sError = "TE22";  break;
			case DB_SYNC_TOPN_ERR_LICENSE_REPLACE:  sError = "TE61";  break;	
			case DB_UPDATE_FAIL_INVALID_DATA:  sError = "SE65535";  break;	
			case DB_LOGIN_ERR_LICENSE_BLOCK:  sError = "LE05";  break;
			case DB_LOGIN_ERR_INVALID_LICENSE:  sError = "LE07";  break;
			case DB_LOGIN_ERR_UNMATCH_PID:  sError = "LE11";  break;
			case DB_LOGIN_ERR_INVALID_PID:  sError = "LE22";  break;
			case DB_LOGIN_ERR_INVALID_VALUE:  sError = "LE60";  break;
			case DB_LOGIN_ERR_LICENSE_REPLACE:  sError = "LE61";  break;		
			case DB_LOGIN_ERR_OLD_VERSION: sError = "LE25"; break;
			default:  sError = "";
		}
		return sError;
	}
	
	/**
	 * Returns the database's user version (yyyyMMdd after an update), or 0 when the file cannot be
	 * opened or read. Since openOrCreateDatabase is used, a missing path yields a new empty
	 * database file with version 0.
	 */
	public static int getDBVersion(Context ctx, boolean bInternalDB)
	{
		int nVersion = 0;
		SQLiteDatabase db = null;
		// 建開啟資料庫物件
		try {
			if (bInternalDB){
				db = ctx.openOrCreateDatabase(mDATABASE_NAME, 0, null);
			}
			else {	
				db = SQLiteDatabase.openOrCreateDatabase(mRootDir + mDATABASE_NAME, null);
			}
		}
		catch (SQLiteDiskIOException e) { e.printStackTrace();}
		catch (SQLiteException e) { e.printStackTrace();}
		catch (SQLException e) { e.printStackTrace();}
		
		if (db != null)
		{
			// 取得版本號碼
			try {
			  nVersion = db.getVersion();
				db.close();
			} 
			catch (Exception e) {
				nVersion = 0;
			}
		}
		
		return nVersion;
	}

	public static String getSyncFileName(Context ctx)
	{
		String mDBPath = getInternalDBPath(ctx);
    String fname = mDBPath + mSyncDateName;
    return fname;
	}

	/**
	 * Reads SYNC_DATE_RADIO from the sync file and turns its date part into yyyyMMdd. The result
	 * is 0 when the file, the line or a valid date is missing. Reading stops at the first matching
	 * line or at end of file.
	 */
	public static int getSyncDate(Context ctx) 
	{
		int nSyncDate = 0;
		String sRadioSyncDate = null;
		
    String fname = getSyncFileName(ctx);
    File fSync = new File(fname);
		if (fSync != null && fSync.exists())
		{
		    FileReader fr = null;
		    BufferedReader in = null;

		    // 開啟同步檔
			try{
				fr = new FileReader(fSync);
				in = new BufferedReader(fr );
			}catch (FileNotFoundException e) { e.printStackTrace();}

			String tmpStr;
			int nIndex;
			if (in != null) 
			{
				while (true)
				{
					tmpStr = null;
					try {
						tmpStr = in.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					if (tmpStr != null)
					{
						nIndex = tmpStr.indexOf("SYNC_DATE_RADIO=");
						if (nIndex == -1) continue;
						// 16 is the length of "SYNC_DATE_RADIO=".
						sRadioSyncDate = tmpStr.substring(nIndex + 16);
					}
					
					try {
						fr.close();
						in.close();
					} catch (IOException e1) { 
						e1.printStackTrace();
					}
					break;
				}
			}
			
			// SaveSyncDate stores spaces as %20, but only the first 10 characters are used. For
			// example, "2011-09-10%2003:00:00" gives "2011-09-10", which becomes 2011*10000 +
			// 9*100 + 10 = 20110910.
			if (sRadioSyncDate != null && sRadioSyncDate.length() > 10)
			{
				String[] str = sRadioSyncDate.substring(0, 10).split("-");
				if (str.length == 3)  // yyyy-MM-dd
				{
					try {
						int i = Integer.valueOf(str[0]).intValue() *10000 + Integer.valueOf(str[1]).intValue() *100;
						nSyncDate = i + Integer.valueOf(str[2]).intValue();  // yyyyMMdd
					} catch (NumberFormatException e) {
						e.printStackTrace();
						nSyncDate = 0;
					} 
				}
			}
		}

		return nSyncDate;
	}
	
	// 是否存在資料庫
	public static boolean isDBExist(Context ctx) 
	{
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);  // 0：外部儲存體    1：內部儲存體
	  File fInternalDb = ctx.getDatabasePath(mDATABASE_NAME); 
	  File fExternalDb = new File(mRootDir + mDATABASE_NAME);
	  
	  return  (nDBStorageLocation == 1 && fInternalDb.exists() && fInternalDb.length() > mnMinDBSize) ||
	     	    (nDBStorageLocation == 0 && fExternalDb.exists() && fExternalDb.length() > mnMinDBSize);
	}
	
	// 是否需要更新資料庫
	public static boolean isDBNeedUpdate(Context ctx, boolean bFullVersion, boolean bVerifyDB) 
	{
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		
	  // 是否需要更新適用於網路線骨幹廣播的資料庫	   
		boolean bVersionChange = false;
		// An edition change forces an update only for a database whose version is below
		// mnDateForWebcast.
		if (bFullVersion != prefs.getBoolean("db_ap_version", false)) {
			int nLocation = prefs.getInt("set_storage_location", 0);
			int nVersion = getDBVersion(ctx, (nLocation != 0));
			bVersionChange = (nVersion < mnDateForWebcast);
		}

		boolean bDBExist = false;
		boolean bHasEverGotDB = prefs.getBoolean("got database", false);  // 是否曾經成功取得資料庫
    // Reading with a default of -1 tells "never set" apart from 0, so the preference gets written
    // even when its value equals the default.
    int nDBStorageLocationInt = prefs.getInt("set_storage_location", -1);
    int nDBStorageLocation = (nDBStorageLocationInt == -1 ? 0 : nDBStorageLocationInt);  // 0：外部儲存體    1：內部儲存體
		File fDb = null;
	  File fInternalDb = ctx.getDatabasePath(mDATABASE_NAME); 
	  File fExternalDb = new File(mRootDir + mDATABASE_NAME);
		
		if (!bVerifyDB)
		{
			// 是否存在資料庫
			bDBExist = isDBExist(ctx);  
			
	    return (!bHasEverGotDB || !bDBExist || bVersionChange);
		}
	
		// 是否需更新資料庫
		String fname = getSyncFileName(ctx);
	    File fSync = new File(fname); 
		int nSyncDate = 0;
		int nVersion = 0;
		
		// 判別資料庫存在的儲存體
		if (nDBStorageLocation == 1) 
		{
			if (fInternalDb != null && fInternalDb.exists() && fInternalDb.length() > mnMinDBSize) {
				fDb = fInternalDb;
				bDBExist = true;
			}
			else if (fExternalDb != null && fExternalDb.exists() && fExternalDb.length() > mnMinDBSize) {
				fDb = fExternalDb;
				bDBExist = true;
			}
		}
		else
		{
			if (fExternalDb != null && fExternalDb.exists() && fExternalDb.length() > mnMinDBSize) {
				fDb = fExternalDb;
				bDBExist = true;
			}
			else if (fInternalDb != null && fInternalDb.exists() && fInternalDb.length() > mnMinDBSize) {
				fDb = fInternalDb;
				bDBExist = true;
			}
		}
		
		if (bDBExist) {
		    // The version is read from whichever file was found, not necessarily the one the
		    // preference names.
		    nVersion = getDBVersion(ctx, (fDb == fInternalDb));  // 取得電台資料庫版本日期
		    if (nVersion != 0) {
		    	nSyncDate = getSyncDate(ctx);  // 取得同步資料庫日期
		    }
		}
	    
    // A mismatch means radio.db and SyncDate.ini are out of step. For example, a version of
    // 20110906 against a sync file date of 2011-09-10 gives 20110910, so both are deleted. A
    // version of 0 skips the sync file, leaves nSyncDate at 0 and so keeps the database.
    if (bDBExist && nSyncDate != nVersion) {
        try {
      	    // 刪除資料庫
      	    if (fDb != null && fDb.exists()) fDb.delete();
      	    if (bHasEverGotDB)
      	    {
      	    	// 資料庫有變動，在偏好設定重設是否曾經成功取得資料庫
      	    	bHasEverGotDB = false;
      		    SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("got database", bHasEverGotDB);
                prefEditor.commit();
      	    }
          bDBExist = false;
          
      	    //刪除同步檔
            if (fSync != null && fSync.exists()) fSync.delete();
        } catch (SecurityException e) {
      	} catch (Exception e) {
      	}
    }
    else
    {
      if (bDBExist){
          SharedPreferences.Editor prefEditor = prefs.edit();
          // Where the file was found at the other location, the preference is switched to point at
          // it.
          if ((nDBStorageLocation == 1 && fDb == fInternalDb) || (nDBStorageLocation == 0 && fDb == fExternalDb)) {
            // 偏好設定與實際存放儲存體相符
            if (nDBStorageLocationInt != nDBStorageLocation) {
            	prefEditor.putInt("set_storage_location", nDBStorageLocation);
            }
          }
          else{
          	prefEditor.putInt("set_storage_location", (nDBStorageLocation == 0 ? 1 : 0));
          } 
      	
          // 設定確實有資料庫存在時，將現在的偏好設定記錄到偏好檔
      	  if (!bHasEverGotDB) {
      	    bHasEverGotDB = true;
            prefEditor.putBoolean("got database", bHasEverGotDB);
      	  } 
          prefEditor.commit();      	       
      } 
    }

    return (!bHasEverGotDB || !bDBExist || bVersionChange);
	}
	
	// 是否需要更新適用於網路線骨幹廣播的資料庫
	public static boolean isDBNeedUpdateForWebcast(Context ctx) 
	{  
	  if (!isDBExist(ctx)) return false;
	  
	  SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
	  int nDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);
      if (getDBVersion(ctx, (nDBStorageLocation == 1)) < mnDateForWebcast)
      {
      	return true;
      }

	  return false;
	}
	
	// 判斷是否可以播放
	public static boolean isDBAvailable(Context ctx) 
	{        
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		int nDBStorageLocation = packagePrefs.getInt("set_storage_location", 0);     // 0：外部儲存體    1：內部儲存體
		File fDb;
		if (nDBStorageLocation == 0)
			fDb = new File(mRootDir + mDATABASE_NAME);
		else
		    fDb = ctx.getDatabasePath(mDATABASE_NAME);
		
	    return (fDb.exists() && fDb.length() > mnMinDBSize);
	}

	public void setVersionCode(int nVersionCode) 
	{
		mnVersionCode = nVersionCode;
	}
	
	public void setFullVersion(boolean bFullVersion) 
	{
		mbFullVersion = bFullVersion;
	}

	public boolean isUpdating()
	{
		return mbIsUpdating;
	}
	
	public String getTransferLicense()
	{
		return msTransferLicense;
	}
	
	public String getCookie()
	{
		return (mCOOKIE != null ? mCOOKIE.toString() : null);
	}
	
	/**
	 * Copies the text that follows "Set-Cookie: " (12 characters including the space) up to the
	 * next CRLF into mCOOKIE. Without that header, or without a CRLF after it, mCOOKIE keeps its
	 * previous contents.
	 */
	private void Getcookie(StringBuilder  buf)
	{
	    String text = buf.toString();	    
	    int  index1 = text.indexOf("Set-Cookie:");
	    if (index1 != -1)
	    {
	    	int  index2 = text.indexOf("\r\n", index1);
	    	if (index2 != -1){
	    		 mCOOKIE.delete(0, mCOOKIE.length()); 
	    		 mCOOKIE.append(text.substring(index1 + 12, index2));
	    	}		        
	    }       
	}
	
	/**
	 * Reads the "serial" preference and passes it with the current Wi-Fi connection info through
	 * PlayerJNI.transferLicense. If the native call raises a link error or any other Error, the
	 * plain serial is returned. SSOLogin appends the result to the login URL as the whole query
	 * string.
	 */
	private  String getLicense() 
	{	  
		String sLicense;
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), 0);
		sLicense = prefs.getString("serial", "");
		try {
			if (sLicense == null)
			{
				sLicense = "";
			}
			
			WifiManager  wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);    // license
			WifiInfo  info = wifi.getConnectionInfo();
			sLicense = PlayerJNI.transferLicense(mContext.getApplicationContext(), sLicense, info);
		}
		catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} 
		catch (Error e) {
		  e.printStackTrace();
		}
		
		return sLicense;
	}

	/**
	 * Sends one GET to the login path and decides the outcome from markers in at most the first
	 * 1023 bytes of the reply. On success mCOOKIE holds the session cookie. Connection and send
	 * failures return DB_UPDATE_FAIL_SERVER_UNAVAILABLE or _NETWORK_UNAVAILABLE, depending on a
	 * fresh connectivity check.
	 */
	private int SSOLogin()
	{      
		int nRes = DB_UPDATE_OK;
		postEventMessage(DB_UPDATING, DB_UPDATING_LOGIN, 0, null);
		
		if (!PlayerNetwork.isNetworkAvailable(mContext))
		{
			// 網路無法使用
			nRes = DB_UPDATE_FAIL_NETWORK_UNAVAILABLE;
		}
		else
		{
		  StringBuilder url = new StringBuilder();	
		  StringBuilder sendbuf = new StringBuilder();
	      int rval = 0;
	      byte [] byteBuf;
		  String text;
		  int len, tcp_conn;        
		  String get_req_head = "Accept: */*\r\n" +
		                        "Accept-Language: zh-tw\r\n" + 
				                "User-Agent: Mozilla/4.0\r\n"; 
		  
		  // Cleared first so a failed login never leaves an older cookie in place.
		  mCOOKIE.delete(0, mCOOKIE.length());  //  清除cookie
		  url.append(mLOGON_URL);
		  url.append("?");
		  msTransferLicense = getLicense();
		  url.append(msTransferLicense);
		  
		  sendbuf.append("GET ");
		  sendbuf.append(url);
		  sendbuf.append(" HTTP/1.1\r\n");
		  sendbuf.append(get_req_head);
		  sendbuf.append("Host: ");
		  sendbuf.append(msbHOST);
		  // A host starting with "dev" is reached on port 8080, any other host on port 80.
		  // GetFileFromSrv applies the same rule.
		  if (msbHOST.substring(0,3).compareTo("dev") == 0)
	          sendbuf.append(":8080");
		  else
	          sendbuf.append(":80");
		  sendbuf.append("\r\nConnection: close\r\n\r\n");
		  
		  if (msbHOST.substring(0,3).compareTo("dev") == 0)
			  tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 8080, false);
		  else
			  tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 80, false);
		  
		  if (tcp_conn > 0)
		  {
			  // 送出requrst  
			  len = sendbuf.length();
			  try {
				  rval = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
			  } catch (IOException e) {
				  e.printStackTrace();
			  }

			  if (rval == len) 
			  {
				  // 接收response	  
				  byteBuf = new byte[1024];
				  // A single receive call, so the status line, the markers and the Set-Cookie
				  // header must all arrive in this first block.
				  rval = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, byteBuf.length - 1);
				  if( rval > 0)
				  {		
					text = new String(byteBuf, 0, rval);
					sendbuf.delete(0, sendbuf.length()); 
					sendbuf.append(text);
					
					try { sendbuf.delete(rval, sendbuf.length());} catch (StringIndexOutOfBoundsException e) { e.printStackTrace(); }
									  
  					if (text.indexOf("OK^M01") != -1 || text.indexOf("OK^M02") != -1 || text.indexOf("OK^M03") != -1 ||
  						text.indexOf("OK^M04") != -1)
  					{						
						// M01 with the full edition asks for a switch to lite, M02 with lite asks
						// for full, and M03 with lite means the license was replaced. Every other
						// OK reply, such as M04, carries on and extracts the cookie.
						if (mbFullVersion && text.indexOf("OK^M01") != -1) {
		                    nRes = DB_UPDATE_FAIL_SWITCH_TO_LITE;
						}
						else if (!mbFullVersion && text.indexOf("OK^M02") != -1) {
		                    nRes = DB_UPDATE_FAIL_SWITCH_TO_FULL;
						}
						else if (!mbFullVersion && text.indexOf("OK^M03") != -1) {
		                    nRes = DB_UPDATE_FAIL_LICENSE_REPLACE;
						}
						else 
						{ 
							Getcookie(sendbuf);
						    // An OK reply without a cookie is reported like a connection failure.
						    if( mCOOKIE.length() == 0 )
						    {	
							   nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);  // 無法取得cookie
						    }
					    }
					  }			    
					  else if (text.indexOf("NG^E05") != -1) {  // 授權碼已遭停權
						  nRes = DB_LOGIN_ERR_LICENSE_BLOCK;
					  }
					  else if (text.indexOf("NG^E60") != -1) {  // 登入參數格式有誤
						  nRes = DB_LOGIN_ERR_INVALID_VALUE;
					  }
					  else if (text.indexOf("NG^E61") != -1) {  // 權杖已鎖死
						  nRes = DB_LOGIN_ERR_LICENSE_REPLACE;
					  }
					  else if (text.indexOf("NG^E07") != -1) {  // 無效授權碼
						  nRes = DB_LOGIN_ERR_INVALID_LICENSE;
					  }
					  else if (text.indexOf("NG^E11") != -1) {  // 帳號與裝置不符合
						  nRes = DB_LOGIN_ERR_UNMATCH_PID;
					  }
					  else if (text.indexOf("NG^E22") != -1) {  // 權杖號碼有誤
						  nRes = DB_LOGIN_ERR_INVALID_PID;
					  }
					  else if (text.indexOf("NG^E25") != -1) {  // 目前使用版本太舊
						  nRes = DB_LOGIN_ERR_OLD_VERSION;
					  }
					  else
					  {
                          nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
					  }
				  }
				  else if (rval == -1)  // end of stream 
				  {   
					  nRes = DB_UPDATE_OK;  
				  }
				  else
				  {
	                    nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
				  }
			  }
			  else
			  {
                  nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
			  }
			  
		      mNetwork.Tcp_Close();
		  }
		  else
		  {
	          nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
		  }
		  
		}
		
		return nRes;
	}  
	
	/**
	 * Sets mExpire_time to 76800 seconds after now, then reads any "expires=" date in mCOOKIE,
	 * which has the form "expires=Wed, 15-Dec-2010 23:55:43 GMT". If the current time is past
	 * midnight GMT of that day, the cookie is cleared so that SyncDB logs in again.
	 */
	private void ChkSSOExire()
	{
		String[]  mon_s = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		int day, i, index;
		int month = 0;
		Date date = new Date();	  
		long timeInSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()) / 1000; //得到的形式為以秒為單位的GMTD時間
		
		mExpire_time = timeInSecs + 76800;  // 預設逾期時間
		
		// 格式: expires=Wed, 15-Dec-2010 23:55:43 GMT
		day = 0;
		i = mCOOKIE.indexOf("expires");
		if (i != -1)
		{
			// "expires=" plus "Wed, " is 13 characters, so i + 13 points at the two-digit day.
			index = i + 12 + 1;  // 指向日期的日
		    day = Integer.parseInt(mCOOKIE.substring(index,index + 2));
		    i = mCOOKIE.indexOf("-", index);
			if (i != -1)
			{
				 index = i + 1;  // 指向月份

				 for (i = 0; i < mon_s.length; i++){
				     if (mCOOKIE.substring(index, index + 3).equals(mon_s[i])) {
				    	 month = i;
				    	 break;
				     }
		     	 }
			     // The year is the four characters after the month and its dash. For example,
			     // "15-Dec-2010" gives Date.UTC(110, 11, 15, 0, 0, 0). Time of day is dropped, so
			     // expiry is measured from the start of that day.
			     mExpire_time = Date.UTC( Integer.parseInt(mCOOKIE.substring(index + 3 + 1, index + 3 + 1 + 4)) - 1900, // year
			                         		  month,    //  月份的序號(Jan=0)
				      				          day,     // day 
				      				          0,       //  hour
				      				          0,       // minute
				      				          0);      //   second
			     mExpire_time = mExpire_time / 1000;   // 以秒為單位的GMTD時間
   
			     if (timeInSecs > mExpire_time)
			     {			   
			    	 // cookie已逾期
				     mCOOKIE.delete(0, mCOOKIE.length()); 
			     }
			     return;
			}
	 	}	
	} 
	
  /**
   * Resets all per-run state to defaults: the six sync dates to msInitTime, mSync_date_now to the
   * current local time, msbHOST to the default host and mCOOKIE to empty. Existing builders are
   * cleared rather than replaced, so references held elsewhere stay valid.
   */
  private void initCookie() 
  {
    Date date = new Date();
    long timeInMilliSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(),
                              date.getHours(), date.getMinutes(), date.getSeconds());
    // Formats the local time like a sync date, for example "2011-09-06 08:05:03".
    String sNowTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                              date.getYear() + 1900, date.getMonth() + 1, date.getDate(),
                              date.getHours(), date.getMinutes(), date.getSeconds());

    for (int i = 0; i < mLast_sync_date.length; i++) {
      if (mLast_sync_date[i] == null) {
  	    mLast_sync_date[i] = new StringBuilder(""); 
      }
      else mLast_sync_date[i].delete(0, mLast_sync_date[i].length()); 

      mLast_sync_date[i].append(msInitTime);
    }

    if (mSync_date_now == null) {
      mSync_date_now = new StringBuilder(""); 
    }
    else mSync_date_now.delete(0, mSync_date_now.length());  

    mSync_date_now.append(sNowTime); 

    if (msbHOST == null) {
      msbHOST = new StringBuilder(); 
    }
    else msbHOST.delete(0, msbHOST.length());

    msbHOST.append("b1.radiodb.example");

    if (mCOOKIE == null) {
      mCOOKIE = new StringBuilder(); 
    }
    else mCOOKIE.delete(0, mCOOKIE.length()); 
    
    mNowInMilliSec = timeInMilliSecs;
    mbIsDebug = false;
	}
  
	/**
	 * Resets state with initCookie, creates the sync file if it is missing, then reads its
	 * key=value lines into the fields. Reading continues only while mbIsUpdating is set, so a stop
	 * leaves the defaults in place. A loaded cookie is then checked for expiry by ChkSSOExire.
	 */
	private void LoadSyncDate()
	{
	    String fname; 
	    
	    initCookie();

	    // 目前工作路徑
	    File fpDir = new File(mInternalDBPath);
	    if (fpDir != null && !fpDir.exists())
	    {
	        //建立工作路徑
			try{
				fpDir.mkdir(); 
			}catch (SecurityException e) {
				e.printStackTrace();
		    }
	    }
	    
		fname = mInternalDBPath + mSyncDateName;
	    File fp = new File(fname); 
		if (fp != null)
		{
			if (!fp.exists())
			{
			    // 建立同步檔
				try{
			      fp.createNewFile();  
				}catch (IOException e) { e.printStackTrace();}
			}

		    FileReader fr = null;
		    BufferedReader in = null;

		    // 開啟同步檔
			try{
				fr = new FileReader(fp);
				in = new BufferedReader(fr );
			}catch (FileNotFoundException e) { e.printStackTrace();}

			String tmpStr;
			int index;
			if (in != null) 
			{
				while (mbIsUpdating)
				{
					tmpStr = null;
					try {
						tmpStr = in.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
					  e.printStackTrace();
          }
					if (tmpStr == null) break;
					
				    index = tmpStr.indexOf("SYNC_DATE_RADIO=");
				    if (index != -1) 
				    {
				    	mLast_sync_date[DEC_RADIO - 1].delete(0, mLast_sync_date[DEC_RADIO - 1].length());
				    	// The substring offsets equal the tag lengths: 16 for RADIO and GENRE, 19
				    	// for LOCATION and PROVINCE, 15 for CITY and TOPN, 12 for SYNC_COOKIE and
				    	// 14 for SYNC_TOP_TIME. Values are stored as read, so a %20 written by
				    	// SaveSyncDate stays in the sync date.
				    	mLast_sync_date[DEC_RADIO - 1].append(tmpStr.substring(index + 16));
				    	continue;
				    }
					
				    index = tmpStr.indexOf("SYNC_DATE_GENRE=");
				    if (index != -1) 
				    {
				    	mLast_sync_date[DEC_GENRE - 1].delete(0, mLast_sync_date[DEC_GENRE - 1].length());
				    	mLast_sync_date[DEC_GENRE - 1].append(tmpStr.substring(index + 16));
				    	continue;
				    }
					
				    index = tmpStr.indexOf("SYNC_DATE_LOCATION=");
					if (index != -1) 
					{
					    mLast_sync_date[DEC_LOCATION - 1].delete(0, mLast_sync_date[DEC_LOCATION - 1].length());
					    mLast_sync_date[DEC_LOCATION - 1].append(tmpStr.substring(index + 19));
					    continue;
				    }
					
				    index = tmpStr.indexOf("SYNC_DATE_PROVINCE=");
					if (index != -1) 
					{
					    mLast_sync_date[DEC_PROVINCE - 1].delete(0, mLast_sync_date[DEC_PROVINCE - 1].length());
					    mLast_sync_date[DEC_PROVINCE - 1].append(tmpStr.substring(index + 19));
					    continue;
				    }
					
				    index = tmpStr.indexOf("SYNC_DATE_CITY=");
					if (index != -1) 
					{
					    mLast_sync_date[DEC_CITY - 1].delete(0, mLast_sync_date[DEC_CITY - 1].length());
					    mLast_sync_date[DEC_CITY - 1].append(tmpStr.substring(index + 15));
					    continue;
				    }
					
				    index = tmpStr.indexOf("SYNC_DATE_TOPN=");
					if (index != -1) 
					{
					    mLast_sync_date[DEC_TOPN - 1].delete(0, mLast_sync_date[DEC_TOPN - 1].length());
					    mLast_sync_date[DEC_TOPN - 1].append(tmpStr.substring(index + 15));
					    continue;
				    }

				    index = tmpStr.indexOf("SYNC_COOKIE=");
					if (index != -1) 
				    {
				    	mCOOKIE.delete(0, mCOOKIE.length());
				    	mCOOKIE.append(tmpStr.substring(index + 12));
				    	continue;
				    }
					
				    // Takes the first run of digits after the tag. For example,
				    // "SYNC_TOP_TIME=1315296000000" gives 1315296000000.
				    index = tmpStr.indexOf("SYNC_TOP_TIME=");
					if (index != -1) 
				    {
					    int tmpStrLen = tmpStr.length(); 
					    index += 14;
					    for (; index < tmpStrLen; index++)
					    {
					    	int value = tmpStr.charAt(index);
					    	if (value >= '0' && value <= '9') break;
					    }
					    int index1 = index;
					    for (; index < tmpStrLen; index++)
					    {
					    	int value = tmpStr.charAt(index);
					    	if (value < '0' || value > '9') break;
					    }
					    int index2 = index;  // index此時指向數字之後      
					    mnLastSyncTime_Topn = Long.parseLong(tmpStr.substring(index1, index2));
				    	continue;
				    }

					// A host other than the default resets everything, dropping sync dates and
					// cookie read so far, and stops reading. Such a file therefore leads to a full
					// download.
					index = tmpStr.indexOf("HOST=");
					if (index != -1)
					{
				    	msbHOST.delete(0, msbHOST.length());
				    	msbHOST.append(tmpStr.substring(index + 5));
				    	if (!msbHOST.toString().equalsIgnoreCase("b1.radiodb.example"))
				    	{
				    		initCookie();
				    		break;
				    	}
				    	continue;
					}
					
					// Debug mode is on only when "magic_debug" follows the tag. SaveSyncDate
					// writes the flag back.
					index = tmpStr.indexOf("DEBUG=");
					if (index != -1){
						index = tmpStr.indexOf("magic_debug", index + 1);
					    if (index != -1){
						   mbIsDebug = true;
					    }
					    else{
						   mbIsDebug = false;
					    }	
					    continue;
					}
				}
				
				try {
					fr.close();
					in.close();
				} catch (IOException e) { 
					e.printStackTrace();
				}
				ChkSSOExire();
		    }
		}
	}
	
	// 記錄同步時間
	private void SaveSyncDate()
	{
		String fname = mInternalDBPath + mSyncDateName;
		File fpDir = new File(mInternalDBPath);
		File fp = new File(fname);
		
	    if (fpDir != null && !fpDir.exists())
	    {
			try{
				fpDir.mkdir();  // 建立儲存同步日期檔案的目錄
			}catch (SecurityException e) {
				e.printStackTrace();
				return;
		    }            
	    }
		
		if (!fp.exists())
		{	
		  try{
		  	 fp.createNewFile();  // 建立同步檔
		  }catch (IOException e) { e.printStackTrace();}
		}
		
		try 
		{
			FileOutputStream out = new FileOutputStream(fp);
	        if(out != null)
	        {
				out.write("SYNC_DATE_RADIO=".getBytes());	
				out.write(mLast_sync_date[DEC_RADIO - 1].toString().replaceAll(" ", "%20").getBytes());	
				out.write('\n');	
				
				out.write("SYNC_DATE_GENRE=".getBytes());	
				out.write(mLast_sync_date[DEC_GENRE - 1].toString().replaceAll(" ", "%20").getBytes());	
				out.write('\n');	
				
				out.write("SYNC_DATE_LOCATION=".getBytes());	
				out.write(mLast_sync_date[DEC_LOCATION - 1].toString().replaceAll(" ", "%20").getBytes());	
				out.write('\n');	
				
				out.write("SYNC_DATE_PROVINCE=".getBytes());	
				out.write(mLast_sync_date[DEC_PROVINCE - 1].toString().replaceAll(" ", "%20").getBytes());	
				out.write('\n');	
				
				out.write("SYNC_DATE_CITY=".getBytes());	
				out.write(mLast_sync_date[DEC_CITY - 1].toString().replaceAll(" ", "%20").getBytes());	
				out.write('\n');	
				
				out.write("SYNC_DATE_TOPN=".getBytes());	
				out.write(mLast_sync_date[DEC_TOPN - 1].toString().replaceAll(" ", "%20").getBytes());	
				out.write('\n');	
				
				out.write("SYNC_COOKIE=".getBytes());
				out.write(mCOOKIE.toString().getBytes());	
				out.write('\n');	
				
				out.write("SYNC_TOP_TIME=".getBytes());	
				out.write(String.valueOf(mnLastSyncTime_Topn).getBytes());	
				out.write('\n');	
				
				out.write(("HOST=").getBytes());	
				out.write(msbHOST.toString().getBytes());	
				out.write('\n');	
				
				if (mbIsDebug)
					out.write(("DEBUG=magic_debug\n").getBytes());  	
				else
					out.write(("DEBUG=0\n").getBytes());  	

				out.close();
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 解碼chunked編碼
	private int GetChunkSize(byte [] buf, int len,int [] csize)
	{
		int val = 0;
		int rval = 0;
		boolean find = false;	   
		
		len -= 1;
		int pos;
		// 尋找"\r\n"
		for (pos = 0; pos < len; pos++ ) // 最後一碼不需要判斷
		{
		    if (buf[pos] == '\r' && buf[pos + 1] == '\n')
		    {
			    len = pos;
			    rval = pos + 2;
			    find = true;
			    break;
		    }
        }

		if (find)
		{
            int var;		
		    for (pos = 0; pos < len; pos++ )
		    {
		    	var = buf[pos];
		    	var = (var >= 'a' && var <= 'f' ? var - 'a' + 10 :
		    		  (var >= 'A' && var <= 'F' ? var - 'A' + 10 : 
		    		  (var >= '0' && var <= '9' ? var - '0' : 0)));
		    	val |= (var << ((len - pos - 1) * 4));
		    }
		    csize[0] =  val;
		    return rval;
		}
		return  0;
	}
	
    // 下載檔案
	private int GetFileFromSrv(String path, StringBuilder para, int type, boolean[] bIsChunked)
	{
		int nRes = DB_UPDATE_OK;
		if (mnDBStorageLocation == 0 && !isExternalStorageMounted())
			return DB_UPDATE_FAIL_NO_SDCARD;

        String dirStr = mDBDir;
		File dir = new File(mDBDir);
		if (!dir.exists())
		{
			try{
				dir.mkdir();  // 建立同步資料暫存目錄
			}catch (SecurityException e) {
				e.printStackTrace();
				return DB_UPDATE_FAIL_OTHER;
		    }            
		}
		
		String  upath = null;
		byte [] byteBuf;
		String  text;
		int     index;
		int     rtl = 0;
	    String  fname = null;
	    String  outfname = null;
		int     len, tcp_conn;        
	    int     nCount;
		
	    String[] get_req_head = new String[] {
	              "User-Agent: Mozilla/5.0\r\n",
	              "Accept: */*\r\n",
	              "Accept-Language: zh-tw\r\n",	 	                 
	              "Accept-Encoding: gzip\r\n",		                 
                  "Accept-Charset: utf-8\r\n",   
                 };
	    
	    mbGetZipFile = true;
	    String fileSuffix = (mbGetZipFile ? ".gz" : mUncompressedFileSuffix);
	    
	    switch (type) {
	      case DEC_RADIO:
	    	  fname = dirStr + "radio" + fileSuffix;
	    	  outfname = dirStr + "_radio" + fileSuffix;
	    	  break;
	      case DEC_GENRE:
	    	  fname = dirStr + "genre" + fileSuffix;
	    	  outfname = dirStr + "_genre" + fileSuffix;
	    	  break;
	      
	      case DEC_LOCATION:
	    	  fname = dirStr + "location" + fileSuffix;
	    	  outfname = dirStr + "_location" + fileSuffix;
	    	  break;
	      case DEC_PROVINCE:
	    	  fname = dirStr + "province" + fileSuffix;
	    	  outfname = dirStr + "_province" + fileSuffix;
	    	  break;
	      case DEC_CITY:
	    	  fname = dirStr + "city" + fileSuffix;
	    	  outfname = dirStr + "_city" + fileSuffix;
	    	  break; 
	      case DEC_TOPN:
	    	  fname = dirStr + "topn" + fileSuffix;
	    	  outfname = dirStr + "_topn" + fileSuffix;
	    	  break; 
	      default: 
	    }	   	    
	    

	    File fp = new File(fname); 
	    File fp2 = new File(outfname); 
	    FileOutputStream out = null;	
	    FileInputStream in = null;
	    // Reset on each call so that a flag left from an earlier download cannot select the "_"
	    // file.
	    bIsChunked[type - 1] = false;
		boolean bisDEV = false, bSkipHeader = false;
	    
	    if( para != null) {
          // Spaces in the query are percent-encoded. For example, "stime=2009-01-01 00:00:00" goes
          // out as "stime=2009-01-01%2000:00:00".
          upath = para.toString().replaceAll(" ", "%20");	
          nCount = upath.length();
	    }

		if (msbHOST.substring(0,3).compareTo("dev") == 0)
	      bisDEV = true;
	      
		// 送出requrst  
		StringBuilder sendbuf = new StringBuilder();
		sendbuf.append("GET ");
		sendbuf.append(path);
		sendbuf.append("?");
		if (upath != null) sendbuf.append(upath);
		sendbuf.append(" HTTP/1.1\r\n");
		
		// setting get_req_header      
		for (nCount = 0; nCount < get_req_head.length; nCount++)
	         sendbuf.append(get_req_head[nCount]);
	      
		// setting each header name
		sendbuf.append("Host: ");
		sendbuf.append(msbHOST);
		if (bisDEV)
		   sendbuf.append(":8080");
		else
		   sendbuf.append(":80");
		sendbuf.append("\r\nCookie: ");
		sendbuf.append(mCOOKIE);
		sendbuf.append("\r\nConnection: close\r\n\r\n");

		// 連上DB的Server
		if (bisDEV)
	      tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 8080, false);
		else
		  tcp_conn = mNetwork.TCP_Connect(msbHOST.toString(), 80, false);
		
		if (tcp_conn > 0)
		{
			// 送出requrst
			len = sendbuf.length();
			nCount = 0;
			try {
				nCount = mNetwork.Tcp_SendData(tcp_conn, sendbuf.toString().getBytes(), len);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (nCount == len) 
			{
			    try {		           
			    	out = new FileOutputStream(fp);
			    } catch (FileNotFoundException e) {
			    	e.printStackTrace();
                  nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
			    	return nRes;
			    } catch (SecurityException e) {
			    	e.printStackTrace();
			    	return DB_UPDATE_FAIL_OTHER;
			    }
			    
			    // 接收response data
				  nCount = 0; 
		      text = null;
				  byteBuf = new byte[1024];
	          
			    while (mbIsUpdating){	    
				  // Reads at most 1023 bytes so that the terminating zero at byteBuf[nCount] stays
				  // inside the buffer.
				  nCount = mNetwork.Tcp_ReceiveData(tcp_conn, byteBuf, byteBuf.length - 1);
				  if( nCount > 0)
				  {
					byteBuf[nCount] = 0;
					try {
					   // ISO-8859-1 maps each byte to one character, so positions in text equal
					   // byte offsets in byteBuf, which the header skip relies on.
					   text = new String(byteBuf, 0, nCount, "ISO-8859-1");
				    } catch (UnsupportedEncodingException e) { 
						e.printStackTrace();
						nRes = DB_UPDATE_FAIL_OTHER;
						break;
					} catch (NullPointerException e) { 
						e.printStackTrace();
						nRes = DB_UPDATE_FAIL_OTHER;
						break;
					} catch (IndexOutOfBoundsException e) { 
						e.printStackTrace();
						nRes = DB_UPDATE_FAIL_OTHER;
						break;
					}
				  try {
				    
				    // The first block containing a blank line is taken to hold the header, and the
				    // chunked check only looks in that block. For example, with 1000 bytes read
				    // and the blank line at 200, the body starts at offset 204 and 796 bytes are
				    // written. Later blocks that happen to contain CRLFCRLF are written whole on
				    // the .gz path.
				    if ((index = text.indexOf("\r\n\r\n")) != -1 && index < nCount)
                    {						   
						    if (!bSkipHeader)
						    {
		                        // 檢查是否 chunked
		                        if (text.indexOf(": chunked") != -1) bIsChunked[type - 1] = true;
		                           
		                        len = (index + 4);
						    	
		                        nCount = nCount - len;
						    	if (nCount > 0)
						    	   out.write(byteBuf, len, nCount);	  // skip header 
			            	}
						    else
						    {
						    	if (mbGetZipFile)
						    	{
						    		// 壓縮檔
						    		out.write(byteBuf, 0, nCount);
									
						    	} 
						        else
						        {
							        // 處理未壓縮檔尾端可能包含的HTML
							        if ( (index = text.lastIndexOf(">")) != -1)
								       nCount = index + 1;
							        if (nCount > 0)
							           out.write(byteBuf, 0, nCount);
						        }
							   }	
						    
						    bSkipHeader = true; 	                     	    
					      }
					      else
					      {
                              out.write(byteBuf, 0, nCount);	  // 下載content
					      }       
				    
					    rtl += nCount;
				    
				     } catch (IndexOutOfBoundsException e) { 
					    nRes = DB_UPDATE_FAIL_OTHER;
					    break;
					 } catch (IOException e) { 
					    // Write failures are put down to a missing SD card or too little free
					    // space where checkStorageState finds one, and otherwise reported as
					    // DB_UPDATE_FAIL_OTHER.
					    int nCheckState = checkStorageState(true, nCount, false, 0);
						if (nCheckState != DB_UPDATE_OK) {
							nRes = nCheckState;
						}
						else {
				      nRes = DB_UPDATE_FAIL_OTHER;
						}
						break;
					 } catch (NullPointerException e) { 
					    nRes = DB_UPDATE_FAIL_OTHER;
						break;
					 }
		          
				     try {Thread.sleep(0);} catch (InterruptedException e) {e.printStackTrace();}
                     
				     continue;
				   }		  
				   else if (nCount == -1)  // end of stream
				   {   
					  nRes = DB_UPDATE_OK;
					  break;
				   }
                   else {
		              nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
		      break;
                   }
			   }
				   
			    try{
			      out.close();
			    }catch (IOException e) { 
			    	e.printStackTrace();
			    	nRes = DB_UPDATE_FAIL_OTHER;
			    }
			}
			else {
                nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
			}
			
		    mNetwork.Tcp_Close();
		    
		    // De-chunking pass. Each round reads a 20-byte window, parses the size line, writes
		    // the data bytes already in the window, copies the rest of the chunk, then skips its
		    // trailing CRLF. It ends at a zero size or when fewer than 20 bytes remain. For
		    // example, "1a2\r\n" + 418 bytes writes 15 bytes, then the remaining 403, then skips
		    // 2.
		    if (nRes == DB_UPDATE_OK && bIsChunked[type - 1])
		    {
	           nCount = 0;
	           int[]  chunk_size = new int[1];
	           
	           try {
               in = new FileInputStream(fp);
		       out = new FileOutputStream(fp2);
	           } catch (FileNotFoundException e) { 
				  e.printStackTrace();
                  nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
	           } 
			         catch (SecurityException e) { 
				  e.printStackTrace();
				  nRes = DB_UPDATE_FAIL_OTHER;
			  }
	            
	           while (mbIsUpdating && nRes == DB_UPDATE_OK)
	           {	  		  
                len = 0;
		        byteBuf = new byte[20];	 	        
		        try {
			      len = 20;
			      nCount = in.read(byteBuf, 0, len);
			      if (nCount != len) break;

			      len = GetChunkSize(byteBuf, len, chunk_size);
			      if (len == 0 || chunk_size[0] == 0) break;
                
			      // The offset can only equal the 20 bytes read, when the size line fills the
			      // window, so the skip covers no data.
			      if (len >= nCount)   
			          in.skip(len - nCount);  // skip                            
			      else
                  {
			          nCount -= len;	
                      chunk_size[0] -= nCount;
			          out.write(byteBuf, len, nCount);
                   }
		          
		          byteBuf = new byte[1024];	
                  nCount = 0;
        	      while (mbIsUpdating)
			      {
		              
			          if (chunk_size[0] >= 1024)
			          {
			             nCount = in.read(byteBuf, 0, 1024);
			             // Subtracts the bytes actually read, since read may return fewer than
			             // 1024.
			             chunk_size[0] -= nCount;
                         if (nCount != -1) out.write(byteBuf, 0, nCount);
                         else break;
			          }
                      else
		              {
                         nCount = in.read(byteBuf, 0, chunk_size[0]);
                         if (nCount != -1) out.write(byteBuf, 0, nCount);
                                 
                         in.skip(2);  // "\r\n"
                         break;
		              }
			      }
	          } catch (IndexOutOfBoundsException | NullPointerException e) { 
				  nRes = DB_UPDATE_FAIL_OTHER;
			    } catch (IOException e) { 
					int nCheckState = checkStorageState(true, nCount, false, 0);
					if (nCheckState != DB_UPDATE_OK) {
						nRes = nCheckState;
					}
					else {
			        nRes = DB_UPDATE_FAIL_OTHER;
					}
				  }
	       }
	            
	      try{
	         if (in != null) in.close();
	      }catch (IOException e) { }
	     
	      try{
	         if (out != null) out.close();
	       }catch (IOException e) { }

 	     }
	     
  	    }
		else {
          nRes = (PlayerNetwork.isNetworkAvailable(mContext) ? DB_UPDATE_FAIL_SERVER_UNAVAILABLE : DB_UPDATE_FAIL_NETWORK_UNAVAILABLE);
		}
		
		return nRes; 
	}
	
	// 解壓縮
	private int unzip(String zipFileName, String outputDirectory)
	{
		int nRes = DB_UPDATE_OK;
		FileInputStream fis = null;
		FileOutputStream out = null;
		File file;
		int ch = 0;	
		int counter = 0;
	    
	    if (mbIsGZIP)
	    {
		    GZIPInputStream in = null;
		    
		    try {
			  fis = new FileInputStream(zipFileName);
			  in = new GZIPInputStream(fis);
			  
			  String fileName = zipFileName.replace(".gz", mUncompressedFileSuffix);  
			  file = new File(fileName); 
			  file.createNewFile();
			  
			  out = new FileOutputStream(file);
	          byte[] buffer = new byte[1024];
	    	  while ((ch = in.read(buffer)) != -1) {
			  	  out.write(buffer, 0, ch);
			  	  out.flush();
				}
			  
		    } catch (FileNotFoundException e) {
              nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
		    } catch (IOException e) {
			  int nCheckState = checkStorageState(true, ch, false, 0);
			  if (nCheckState != DB_UPDATE_OK) {
				  nRes = nCheckState;
			  }
			  else {
		    	  nRes = DB_UPDATE_FAIL_OTHER;
			  }
		    } catch (SecurityException e) {
		        nRes = DB_UPDATE_FAIL_OTHER;
		    } catch (IndexOutOfBoundsException e) {  
          nRes = DB_UPDATE_FAIL_OTHER;
	    } catch (NullPointerException e) {
		  nRes = DB_UPDATE_FAIL_OTHER;	
		}
		  
	      if (in != null){
	        try {
			  in.close();
		    } catch (IOException e) {
			  e.printStackTrace();
		    }
	      }
	    }
	    else
	    {
	    	ZipInputStream in = null;
	  	  
	        try {
			  fis = new FileInputStream(zipFileName);
			  in = new ZipInputStream(fis);
			  ZipEntry z;

			  while ((z = in.getNextEntry()) != null) {

				String name = z.getName();
				if (z.isDirectory()) {
					name = name.substring(0, name.length() - 1);
					File folder = new File(outputDirectory + name);
					folder.mkdir();
					if (counter == 0) {}
					counter++;
				} 
				else {
					file = new File(outputDirectory + name);
					file.createNewFile();
					// create file and write in the folder
					out = new FileOutputStream(file);
				    byte[] buffer = new byte[1024];

				    while ((ch = in.read(buffer)) != -1) {
					    out.write(buffer, 0, ch);
					    out.flush();
				    }
				    out.close();
				    out = null;
				}
			}
		  } catch (FileNotFoundException e) {
              nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
	      } catch (IOException e) {
			int nCheckState = checkStorageState(true, ch, false, 0);
			if (nCheckState != DB_UPDATE_OK) {
				nRes = nCheckState;
			}
			else {
	    	    nRes = DB_UPDATE_FAIL_OTHER;
			}
	      } catch (SecurityException e) {
	          nRes = DB_UPDATE_FAIL_OTHER;
	      } catch (IndexOutOfBoundsException e) {  
	        nRes = DB_UPDATE_FAIL_OTHER;
          } catch (NullPointerException e) {
		    nRes = DB_UPDATE_FAIL_OTHER;	
		  }
		
	      if (in != null){
	        try {
			  in.close();
		    } catch (IOException e) {
			  e.printStackTrace();
		    }
	      }
	    }
	    
	    if (fis != null) { 
	      try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
	    }  
	    
	    if (out != null) { 
	      try { out.close(); } catch (IOException e) { e.printStackTrace(); }
	    }  
		    
		return nRes;
	}
	
	/**
	 * Path of the decompressed file for a type. The "_" prefix follows the chunked flag set by the
	 * last download, so it must be called after GetFileFromSrv for that type.
	 */
	private String getUncompressedFilePath(int type)
	{
        String dirStr = mDBDir;
        String fileSuffix = mUncompressedFileSuffix;
        String filePrefix = (mbIsChunked[type - 1] ? "_" : "");
        
        String sUncompressedFile = dirStr + filePrefix;
        
	    switch (type) {
	      case DEC_RADIO:
	    	  sUncompressedFile += "radio" + fileSuffix;
	    	  break;
	      case DEC_GENRE:
	    	  sUncompressedFile += "genre" + fileSuffix;
	    	  break;
	      case DEC_LOCATION:
	    	  sUncompressedFile += "location" + fileSuffix;
	    	  break;
	      case DEC_PROVINCE:
	    	  sUncompressedFile += "province" + fileSuffix;
	    	  break;
	      case DEC_CITY:
	    	  sUncompressedFile += "city" + fileSuffix;
	    	  break; 
	      case DEC_TOPN:
	    	  sUncompressedFile += "topn" + fileSuffix;
	    	  break; 
	      default: 
	    }
	    
		return sUncompressedFile;
	}
	
	/**
	 * Downloads and decompresses one type's file. When a full radio table is expected, after an
	 * edition change on an old database, when radio was never synced, or when the current database
	 * is missing or under 1 MiB, the decompressed radio file must be at least 1 MiB, or
	 * DB_UPDATE_FAIL_INVALID_DATA is returned. Small radio changes are accepted otherwise.
	 */
	private int GetXMLFile(String path, StringBuilder para, int type)
	{
		int ans;
		
		// 下載檔案
	      ans = GetFileFromSrv(path, para, type, mbIsChunked);
		
		if (ans == DB_UPDATE_OK && mbGetZipFile)
		{
          String dirStr = mDBDir;
          String fileSuffix = (mbIsGZIP ? ".gz" : ".zip");
          String filePrefix = (mbIsChunked[type - 1] ? "_" : "");
          
          String zipfile = dirStr + filePrefix;
          
		    switch (type) {
		      case DEC_RADIO:
		    	  zipfile += "radio" + fileSuffix;
		    	  break;
		      case DEC_GENRE:
		    	  zipfile += "genre" + fileSuffix;
		    	  break;
		      case DEC_LOCATION:
		    	  zipfile += "location" + fileSuffix;
		    	  break;
		      case DEC_PROVINCE:
		    	  zipfile += "province" + fileSuffix;
		    	  break;
		      case DEC_CITY:
		    	  zipfile += "city" + fileSuffix;
		    	  break; 
		      case DEC_TOPN:
		    	  zipfile += "topn" + fileSuffix;
		    	  break; 
		      default: 
		    }
		    
		    // 解壓縮
		    ans = unzip(zipfile, dirStr);
		    
		    // 檢查電台資料是否齊全
		    if (ans == DB_UPDATE_OK && type == DEC_RADIO)
		    {
		    	boolean bCheckData = false;
		    	
        // 是否需要更新適用於網路線骨幹廣播的資料庫	
		   boolean bVersionChange = false;
		   SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		   if (mbFullVersion != packagePrefs.getBoolean("db_ap_version", false)) {
			int nLocation = packagePrefs.getInt("set_storage_location", 0);
			int nVersion = getDBVersion(mContext, (nLocation != 0));
			bVersionChange = (nVersion < mnDateForWebcast);
		   }
              
		    	if (bVersionChange || mLast_sync_date[0].toString().equals(msInitTime))
		    		bCheckData = true;
		    	else
		    	{
		    		// 檢查資料庫檔案大小
		    		String sDBAbsolutePath;
		    		String sDBName = PlayerDBOperate.mDATABASE_NAME;
			    	if (packagePrefs.getInt("set_storage_location", 0) == 1)
			    		sDBAbsolutePath = mContext.getDatabasePath(sDBName).getAbsolutePath();
		    	    else 
		    	    	sDBAbsolutePath = mRootDir + sDBName;
		    		
				    File fDB = new File(sDBAbsolutePath);
					if (!fDB.exists() || fDB.length() < mnMinDBSize)
						bCheckData = true;
		    	}
		    	
		    	if (bCheckData)
		    	{
		    		// 檢查解壓縮後的檔案大小
		    		String fileName = zipfile.replace(".gz", mUncompressedFileSuffix);
		    		File file = new File(fileName);
		    		if (!file.exists() || file.length() < mnMinDBSize)
		    			ans = DB_UPDATE_FAIL_INVALID_DATA;
		    	}
		    }
		}
		
		return ans;
	}

    /**
     * Logs in, then requests each of the five tables' changes since its last sync date and checks
     * the reply marker in the first 1023 bytes of each decompressed file. An invalid-cookie reply
     * triggers one new login and a retry of the same table. A second such reply in a row, or any
     * other error, ends the sync with that code.
     */
    private int SyncDB()
	{
		int nRes;
		if (!mbIsUpdating){
          return DB_UPDATE_FAIL_OTHER;
        }

		// 同步資料庫
		String[] type_s = new String[] {mTID_RADIO, mTID_GENRE, mTID_LOC, mTID_PROV, mTID_CITY}; 
		int[] type = {DEC_RADIO, DEC_GENRE, DEC_LOCATION, DEC_PROVINCE, DEC_CITY};
		StringBuilder para = new StringBuilder();
		mCOOKIE.delete(0, mCOOKIE.length());  //  清除cookie
		
		// SSO login
		nRes = SSOLogin();
		if (nRes != DB_UPDATE_OK) return nRes;
		
        if( mCOOKIE.length() == 0) return DB_SYNC_ERR_NO_COOKIE;
        
        // 比較手機版本與資料庫版本
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        boolean bVersionChange = false;
        if (mbFullVersion != prefs.getBoolean("db_ap_version", false)) {
     	  int nLocation = prefs.getInt("set_storage_location", 0);
     	  int nVersion = getDBVersion(mContext, (nLocation != 0));
     	  bVersionChange = (nVersion < mnDateForWebcast);
        }
        
    	// Set after an invalid-cookie reply. The next pass logs in again before repeating the
    	// request.
    	boolean bReLogin = false;	
		for (int i = 0; i < type.length; i++) {
         	if (!mbIsUpdating) return DB_UPDATE_FAIL_OTHER;
         	
         	if (bReLogin) {	  
             	// 重新登入
      		    nRes = SSOLogin();
      		    if (nRes != DB_UPDATE_OK) return nRes;
		    	
      		    // 確認cookie
				if (mCOOKIE.length() == 0) {
					return DB_SYNC_ERR_NO_COOKIE;
				}
				
		    	// The continue has already advanced i, so stepping back repeats the table whose
		    	// cookie was refused.
		    	if (i > 0) i--;
            }  
			
        	para.append("tid=");	
	        para.append(type_s[i]);
	        para.append("&stime=");
	        // After an edition change on an old database, radio is requested from msInitTime,
	        // meaning the whole table.
	        if (bVersionChange && type_s[i].equals(mTID_RADIO))
	        {
	      	  para.append(msInitTime);  //從頭更新
	        }
	        else
	        {
	      	  // 擷取上次同步時間						
	          para.append(mLast_sync_date[i].toString());
	        }		
			
			para.append("&VER=" + mnVersionCode);

			postEventMessage(DB_UPDATING, DB_UPDATING_SYNC_RADIO + i, 0, null);
			
			// 取得同步資料檔案
			nRes = GetXMLFile(mSYNC_URL, para, type[i]);
			if (nRes != DB_UPDATE_OK) return nRes;
			
			// Cleared because the builder is reused for the next table's query.
			para.delete(0, para.length());

			// 檢查同步資料檔案的回應碼
			String sFileName = getUncompressedFilePath(type[i]);
			
			byte [] byteBuf = new byte[1024];	
			File fp = new File(sFileName); 
			try {
	  		  FileInputStream in = new FileInputStream(fp);
	  		  if (in == null){
	  		  	nRes = DB_UPDATE_FAIL_OTHER;
	  		  }
	  		  else{
	  		  	int rByte = in.read(byteBuf, 0, byteBuf.length - 1); 
	  		  	if (rByte <= 0){
	  		  		nRes = DB_UPDATE_FAIL_OTHER;
	  		  	}
	  		  	else {
		  	    	String text = new String(byteBuf, 0, rByte);
			    	
				if (text.indexOf("NG^E01") != -1) {    // 未取得cookie
					nRes = DB_SYNC_ERR_NO_COOKIE;
				}
				else if (text.indexOf("NG^E02") != -1) {    // cookie遭竄改
					nRes = DB_SYNC_ERR_INVALID_COOKIE;
				}
				else if (text.indexOf("NG^E22") != -1) {    // 權杖號碼有誤
					nRes = DB_SYNC_ERR_INVALID_PID;
				}
				else if (text.indexOf("NG^E23") != -1) {    // 資料項目識別碼有誤
					nRes = DB_SYNC_ERR_INVALID_TID;
				}
				else if (text.indexOf("NG^E24") != -1) {    // 同步時間格式有誤
					nRes = DB_SYNC_ERR_INVALID_STIME_FORMAT;
				}
				else if (text.indexOf("NG^E60") != -1) {    // 請求參數格式有誤 
					nRes = DB_SYNC_ERR_INVALID_VALUE;
				}
				else if (text.indexOf("NG^E61") != -1) {    // 權杖已鎖死 
					nRes = DB_SYNC_ERR_LICENSE_REPLACE;
				}
				else if (text.indexOf("OK^") == -1) {
					nRes = DB_UPDATE_FAIL_INVALID_DATA;
				}
	  		    }
			    
	  		    if (in != null) in.close();
	  		  }
			} catch (Exception e) {
		  	  e.printStackTrace();
		  	  nRes = DB_UPDATE_FAIL_OTHER;
		    }

		    if (nRes != DB_UPDATE_OK) {						    	
		    	if (nRes == DB_SYNC_ERR_INVALID_COOKIE && !bReLogin) {
		    	    bReLogin = true;
		    	    continue;
		        }
				else {
		    	    return nRes;
		        }
		    }
	  	    bReLogin = false;
        }	

		return DB_UPDATE_OK;
	}
    
    // 取得熱門排行
	private int LoadTop(boolean bForceLoad)
	{
		int nRes = DB_UPDATE_OK;
		if (bForceLoad)
		{  
			StringBuilder para = new StringBuilder();

			if (mCOOKIE.length() == 0)
			{
				nRes = SSOLogin();
				if (nRes != DB_UPDATE_OK) return nRes;
			}
			
			if (mCOOKIE.length() == 0)
			{
				return DB_SYNC_TOPN_ERR_NO_COOKIE;
			}
			else 
			{
				// 更新熱門排行           
				para.append("tid=");	
				para.append("TOPN");
				para.append("&stime=");
				
				// 擷取上次同步時間
				para.append(mLast_sync_date[DEC_TOPN - 1].toString());
					
				para.append("&VER=" + mnVersionCode);
				
				// 取得同步資料檔案
				nRes = GetXMLFile(mTOPN_URL, para, DEC_TOPN);
				
				if (nRes == DB_UPDATE_OK)
				{
					// 檢查同步資料檔案的回應碼
					String sFileName = getUncompressedFilePath(DEC_TOPN);
				
					byte [] byteBuf = new byte[1024];	
					File fp = new File(sFileName); 
					try {
						FileInputStream in = new FileInputStream(fp);
					  if (in == null){
					     nRes = DB_UPDATE_FAIL_OTHER;
				      }
					  else{
					     int rByte = in.read(byteBuf, 0, byteBuf.length - 1); 
					     if (rByte <= 0){
					     	nRes = DB_UPDATE_FAIL_OTHER;
					     }
					     else {
				           String text = new String(byteBuf, 0, rByte);
				       
				           if (text.indexOf("NG^E01") != -1) {    // 未取得cookie
					         nRes = DB_SYNC_TOPN_ERR_NO_COOKIE;
				           }
				           else if (text.indexOf("NG^E02") != -1) {    // cookie遭竄改
					         nRes = DB_SYNC_TOPN_ERR_INVALID_COOKIE;
				        }
				        else if (text.indexOf("NG^E22") != -1) {    // 權杖號碼有誤
					         nRes = DB_SYNC_TOPN_ERR_INVALID_PID;
					    }
					    else if (text.indexOf("NG^E61") != -1) {    // 權杖已鎖死
					         nRes = DB_SYNC_TOPN_ERR_LICENSE_REPLACE;
					    }
					    else if (text.indexOf("OK^") == -1) {
						     nRes = DB_UPDATE_FAIL_OTHER;
           				     }
					    }
						    
					    if (in != null) in.close();
					  }
					  
					} catch (Exception e) {
				    	e.printStackTrace();
						nRes = DB_UPDATE_FAIL_OTHER;
					}
				}
			}
		}
		
		return nRes;
	}
	
	// 是否需要更新熱門電台
	private boolean IsNeedUpdateTopn()
	{
		String fname = mDBDir;
		if (mbIsChunked[DEC_TOPN - 1]) fname += "_";
	    
		fname += "topn";
		
		fname += mUncompressedFileSuffix;
	    File fp = new File(fname); 
	    if (fp != null && fp.exists()) {
	    	return (((int) fp.length()) >= 1000);
	    }
		
	    return false;
	}
	
	// 建立更新資料庫檔案
	private int createUpdateDatabase()
	{
		File fp, fp2;
		
		// 建開啟資料庫物件
		if (mnDBStorageLocation == 1){
		   fp = mContext.getDatabasePath(mDATABASE_NAME); 
		   fp2 = mContext.getDatabasePath(PlayerDBOperate.mUPDATE_DATABASE_NAME); 
		}
		else{
		   fp = new File(mRootDir + mDATABASE_NAME); 
		   fp2 = new File(mRootDir + PlayerDBOperate.mUPDATE_DATABASE_NAME);
		}
		if (fp == null)  return DB_UPDATE_FAIL_OTHER;
		
		boolean bExist1 = fp.exists();
		if (fp2.exists() && mbFullUpdate) {
			fp2.delete();  
		}
		
		// 若原始資料庫存在，複製原始資料庫至 _radio.db
		if (bExist1) 
		{
		  // FileOutputStream truncates the destination, so the copy replaces any older _radio.db
		  // completely.
		  int nRes = copyDatabase(fp.getAbsolutePath(), fp2.getAbsolutePath());
          
          if (nRes != DB_UPDATE_OK) return nRes;
		}
		boolean bExist2 = fp2.exists();
        
		// 開啟資料庫檔案	
    	if (!openDatabase(PlayerDBOperate.mUPDATE_DATABASE_NAME)) return DB_UPDATE_FAIL_OTHER ;
    	if (mDatabase == null)  return DB_UPDATE_FAIL_OTHER ;
    	int nRes = DB_UPDATE_OK;
    	
    	String SqlStr;
    	boolean bRecreateTables = false;
    	Cursor cursor = null;
    	if (bExist2) 
    	{
    		SqlStr = "SELECT rad_name FROM radio";
    		
	        try {
	            cursor = mDatabase.rawQuery(SqlStr, null);
	        }
	        catch (SQLiteDiskIOException e) { e.printStackTrace();}
	        catch (SQLiteException e) { e.printStackTrace();}
	        catch (SQLException e) { e.printStackTrace();}
	        if (cursor == null) 
	        	bRecreateTables = true;
	        else
	        {
	          cursor.close();
	          
	          SqlStr = "SELECT gen_id FROM genre";
	          try {
		            cursor = mDatabase.rawQuery(SqlStr, null);
		        }
		        catch (SQLiteDiskIOException e) { e.printStackTrace();}
		        catch (SQLiteException e) { e.printStackTrace();}
		        catch (SQLException e) { e.printStackTrace();}
		        if (cursor == null) 
		        	bRecreateTables = true;
		        else
		        {
		            cursor.close();
		          
		            SqlStr = "SELECT loc_id FROM location";
		            try {
			            cursor = mDatabase.rawQuery(SqlStr, null);
			        }
			        catch (SQLiteDiskIOException e) { e.printStackTrace();}
			        catch (SQLiteException e) { e.printStackTrace();}
			        catch (SQLException e) { e.printStackTrace();}
			        if (cursor == null) 
			        	bRecreateTables = true;
			        else
			        {
			            cursor.close();
			          
			            SqlStr = "SELECT prov_id FROM province";
			            try {
				            cursor = mDatabase.rawQuery(SqlStr, null);
				        }
				        catch (SQLiteDiskIOException e) { e.printStackTrace();}
				        catch (SQLiteException e) { e.printStackTrace();}
				        catch (SQLException e) { e.printStackTrace();}
				        if (cursor == null) 
				        	bRecreateTables = true;
				        else
				        {
				            cursor.close();
				          
				            SqlStr = "SELECT city_id FROM city";
				            try {
					            cursor = mDatabase.rawQuery(SqlStr, null);
					        }
					        catch (SQLiteDiskIOException e) { e.printStackTrace();}
					        catch (SQLiteException e) { e.printStackTrace();}
					        catch (SQLException e) { e.printStackTrace();}
					        if (cursor == null) 
					        	bRecreateTables = true;
					        else
					          cursor.close();
				        }
			        }
		        }
	        }
    	}

    	// Recreating drops any rows copied from the live database, so the changes then fill empty
    	// tables.
    	if (!bExist2 || mbFullUpdate || bRecreateTables)
    	{
			// 建立資料表 
		    String[] sLanGroup = Lan.msLanGroup;
		    String lanStr = "";
		    int index;
		    // Joins the language column names with ", ". For example, a group {a, b, c} gives "a,
		    // b, c". The last name is appended without a comma, so the group needs at least one
		    // entry.
		    for (index = 0; index < sLanGroup.length - 1; index++) {
		    	lanStr += sLanGroup[index] + ", ";
		    }
		    lanStr += sLanGroup[index];
		    
		    // 建立電台資料表
			String sqlRadio = "CREATE TABLE radio (" + 
							  	mRAD_ID +" INTEGER PRIMARY KEY NOT NULL, "+
							  	"sub_id INTEGER, "+
							  	"rad_name TEXT COLLATE NOCASE, "+
							  	"rad_ename, " +
							  	"lan_code, "+
							  	"con_id INTEGER, "+
							  	"loc_id INTEGER, "+
							  	"prov_id, " +
							  	"city_id, " +
							  	"gen_list, "+
	                            "url_play, "+
		                        "url_web, "+
		                        "speech, "+
		                        "format INTEGER, "+
		                        "bit_rate INTEGER, "+
		                        "quality INTEGER, " +
		                        "parse, " +
		                        "webcast_only INTEGER, " +
		                        "topno INTEGER NOT NULL DEFAULT '0' " +
		                        ");";
			
		    String sqlGenre = "CREATE TABLE genre (gen_id INTEGER PRIMARY KEY NOT NULL, group_id INTEGER, " + lanStr + " );";
		    String sqlLoc = "CREATE TABLE location (loc_id INTEGER PRIMARY KEY NOT NULL, con_id INTEGER, loc_code2, loc_code3, htcxy, " + lanStr + ");";
		    String sqlProv = "CREATE TABLE province (prov_id PRIMARY KEY NOT NULL, loc_id INTEGER, " + lanStr + ");";
		    String sqlCity = "CREATE TABLE city (city_id PRIMARY KEY NOT NULL, prov_id, " + lanStr + ");";
		    
		    boolean bExecSQLException = false;
		    try {
				mDatabase.execSQL("DROP TABLE IF EXISTS radio");
			    mDatabase.execSQL(sqlRadio);
			    
			    // 清除快取資料，降低資料庫空間
			    try {
			        mDatabase.execSQL("VACUUM radio");
			    } catch (android.database.SQLException e) {
			        // SQLite since 3.15 reads the word after VACUUM as a schema name and refuses
			        // "radio"; only the space is not reclaimed then.
			    }
			    
			    mDatabase.execSQL("DROP TABLE IF EXISTS genre");
			    mDatabase.execSQL(sqlGenre);

				mDatabase.execSQL("DROP TABLE IF EXISTS location");
			    mDatabase.execSQL(sqlLoc);

			    mDatabase.execSQL("DROP TABLE IF EXISTS province");
			    mDatabase.execSQL(sqlProv);

			    mDatabase.execSQL("DROP TABLE IF EXISTS city");
			    mDatabase.execSQL(sqlCity);
		    }
		    catch (SQLiteDiskIOException e) { 
		    	bExecSQLException = true;
		    	e.printStackTrace();
		    }
		    catch (SQLiteException e) { 
		    	bExecSQLException = true;
		    	e.printStackTrace();
		    }
		    catch (SQLException e) { 
		    	bExecSQLException = true;
		    	e.printStackTrace();
		    }
		    
		    if (bExecSQLException)
		    {
		    	closeDatabase();  

		    	// The 1024 requested is below mnRemainSpace, so this check really asks for 2 MiB
		    	// free on internal storage.
		    	int nCheckState = checkStorageState(false, 0, true, 1024);
				if (nCheckState != DB_UPDATE_OK) {
					return nCheckState;
				}
				else {
		    		return DB_UPDATE_FAIL_OTHER;
				}
		    }
    	}
    	
    	closeDatabase();
		
		return nRes;
	}
	
	/**
	 * Closes any open handle first. The name is resolved in the internal database directory when
	 * location is 1, or under mRootDir otherwise. Returns false on any SQLite open failure.
	 */
	private boolean openDatabase(String sDBName)
	{
		// 建開啟資料庫物件
        closeDatabase();	
		try {	
		  if (mnDBStorageLocation == 1){
			  mDatabase = mContext.openOrCreateDatabase(sDBName, 0, null);
		  }
		  else{
			  mDatabase = SQLiteDatabase.openOrCreateDatabase(mRootDir + sDBName, null);
		  }
		  
		  return true;
		}
		catch (SQLiteDiskIOException e) { e.printStackTrace(); return false; }
		catch (SQLiteException e) { e.printStackTrace(); return false; }
		catch (SQLException e) { e.printStackTrace(); return false; }
	}
	
	private void closeDatabase()
	{
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	// 刪除存在的更新資料庫檔案
	private void deleteDatabase(String sAbsolutePath)
	{
	    File fl = new File(sAbsolutePath);

	    if (fl.exists()) { 
	    	fl.delete();
	    }
	}
	
	// 複製資料庫
	private int copyDatabase(String sOrgFileName, String sDstFileName)
	{
		byte [] byteBuf = new byte[1024];	

        File fp = new File(sOrgFileName); 
        File fp2 = new File(sDstFileName); 
		FileInputStream in = null;	    
        FileOutputStream out = null;			
        int rByte = 0;
        int nRes;
  		try {
  		  in = new FileInputStream(fp);
  		  out = new FileOutputStream(fp2);
  		
  		  if (in == null || out == null) return DB_UPDATE_FAIL_OTHER;

          // 寫入更新資料庫
   		  long writeByte = 0;
 	   	  while(mbIsUpdating)
 	   	  {
 	   	    	rByte = in.read(byteBuf, 0, byteBuf.length);
				if (rByte == -1) break;
				
			    out.write(byteBuf, 0, rByte);
			    writeByte += rByte;
			    
			    if (writeByte > 512 * 200)  // 100KB
			    {
			    	writeByte = 0;
			    	Thread.sleep(0);
			    }	
 	   	  }

		  nRes = (mbIsUpdating ? DB_UPDATE_OK : DB_UPDATE_FAIL_OTHER);
		}
   		catch (IndexOutOfBoundsException e) { nRes = DB_UPDATE_FAIL_OTHER; }
  		catch (IOException e) {
  			boolean bExternalStorage = false;
  			String sDirName = null;
  			// Decides the storage from the path's prefix, ignoring case. For example,
  			// "/sdcard/dalrodor/_radio.db" counts as external.
  			if (sDstFileName.length() > 8) sDirName = sDstFileName.substring(0, 8);
			if (sDirName != null && sDirName.equalsIgnoreCase("/SDCARD/")) bExternalStorage = true;
  			// rByte is at most 1024, below mnRemainSpace, so the check really needs 2 MiB free on
  			// the chosen storage.
  			int nCheckState = checkStorageState(bExternalStorage, rByte, !bExternalStorage, rByte);
  			if (nCheckState != DB_UPDATE_OK) { 
  	    		nRes = nCheckState;
  			}
  			else {
  		      nRes = DB_UPDATE_FAIL_OTHER; 
  			}
        }
  		catch (NullPointerException e) { nRes = DB_UPDATE_FAIL_OTHER; }
  		catch (Exception e) {
  			e.printStackTrace();
  			nRes = DB_UPDATE_FAIL_OTHER;
        }
	        
		try{
			if (in != null) in.close();
			if (out != null) out.close();
		} catch (IOException e) {
			e.printStackTrace();
			nRes = DB_UPDATE_FAIL_OTHER; 
		}
		
		return nRes;
	}

	/**
	 * Characters read but not yet returned as lines. It must be set to null before a new file is
	 * read, as updateDBWithSQL does.
	 */
	private String mStr = null;
	/**
	 * Returns the next line without its '\n', skips empty lines and reads 1024 more characters
	 * whenever no newline is buffered. For example, buffered "A\n\nB\n" gives "A", then drops the
	 * lone newline and gives "B". At end of stream it returns null.
	 */
	private String readLineThrowISR (InputStreamReader isr) throws IOException
	{		
		if (mStr != null)
		{
			int nIndex = mStr.indexOf('\n');
			if (nIndex > 0)
			{
				String line = mStr.substring(0, nIndex);
				if (nIndex + 1 < mStr.length())
				   mStr = mStr.substring(nIndex + 1);
				else
				   mStr = null;
				return line;
			}
			else if (nIndex == 0)
			{
				mStr = mStr.substring(nIndex + 1);
				return readLineThrowISR(isr);
			}
		}
		
		char[] buf = new char[1024];	
		int nBufLen = isr.read(buf);	
		if (nBufLen == -1) return null;
		
		// 將讀入的字元接到暫存字串後，再回傳下一行
		if (nBufLen > 0)
		{
			if (mStr == null)
				mStr = new String(buf, 0, nBufLen);
			else
				mStr += new String(buf, 0, nBufLen);
		}
			
		return readLineThrowISR(isr);
	}
	
	// 製作資料庫
	private int updateDBWithSQL(int type) 
	{
	  int nRes = DB_UPDATE_OK;
	  String fname = mDBDir;	  
	  if (mbIsChunked[type - 1])
	  	  fname += "_";
		
	  switch (type) {
	    case DEC_RADIO:
	  	  fname += "radio";
	  	  break;
	    case DEC_GENRE:
	  	  fname += "genre";
	  	  break;
	    case DEC_LOCATION:
	  	  fname += "location";
	  	  break;
	    case DEC_PROVINCE:
	  	  fname += "province";
	  	  break;
	    case DEC_CITY:
	  	  fname += "city";
	  	  break; 
	    default: 
      }
		
	    fname += mUncompressedFileSuffix;
	    
	    File fp = new File(fname);		
	    if (fp == null || !fp.exists()) return DB_UPDATE_OK;	

	    int nFileLen = (int) fp.length();	
	    if (nFileLen < 40) return DB_UPDATE_OK;
		
		FileInputStream fs = null;	
		InputStreamReader isr = null;
		String text;
		
		try { 		           
			fs = new FileInputStream(fname);
			isr = new InputStreamReader(fs, "UTF-8");
	    } catch (SecurityException e) {
	    	e.printStackTrace();
	    	return DB_UPDATE_FAIL_OTHER;
        } catch (UnsupportedEncodingException e) { 
        	e.printStackTrace();
        	return DB_UPDATE_FAIL_OTHER;
        } catch (NullPointerException e) { 
        	e.printStackTrace();
        	return DB_UPDATE_FAIL_OTHER;
        } catch (IllegalArgumentException e) { 
        	e.printStackTrace();
        	return DB_UPDATE_FAIL_OTHER;
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
            return DB_UPDATE_FAIL_LOW_MEMORY;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
            nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
            return nRes;
	    }
	    
	    boolean bSyncTimeFound = false, bExecSQLFail = false;
	    String syncTimeStr = null;
	    String syncTimeTag = "sync_time=";  //sync_time=yyyy-MM-dd HH:mm:ss
		
		mnCount = 0;
		mStr = null;   
		while(mbIsUpdating)
	    {
	       try {		    
		     text = readLineThrowISR(isr);
		     if (text == null) break;
	       } catch (IOException e) {
			   e.printStackTrace();
               nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
               break;
			   
		   } catch (OutOfMemoryError e) {
		   		e.printStackTrace();
	            nRes = DB_UPDATE_FAIL_LOW_MEMORY;
	            break;
		   }
           
           int index = text.indexOf(syncTimeTag);
           if (index == -1){
		     try {Thread.sleep(0);} catch (InterruptedException e) {e.printStackTrace();}
	   			continue;
	   	   }

	   	   // For example, "sync_time=2011-09-10 03:00:00" gives "2011-09-10 03:00:00", which
	   	   // becomes the table's stime on the next sync.
	   	   syncTimeStr = text.substring(index + syncTimeTag.length());
	   	   bSyncTimeFound = true;
	   	   break;
	   }
		
		while(mbIsUpdating && bSyncTimeFound)
	    {
		   try {		    
		     text = readLineThrowISR(isr);
		     if (text == null) break;
	       } catch (IOException e) {
			   e.printStackTrace();
               nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
              break;
			   
		   } catch (OutOfMemoryError e) {
		   		e.printStackTrace();
	            nRes = DB_UPDATE_FAIL_LOW_MEMORY;
	            break;
		   }
		   
	   	   // 製作SQL表單
		   try {
			 // Statements run without a transaction, so a failure leaves earlier rows applied in
			 // _radio.db. The run then stops before the swap, and run deletes the copy.
			 mDatabase.execSQL(text);
		   }
		   catch (SQLiteDiskIOException e) { 
			   e.printStackTrace();
			   bExecSQLFail = true;
		       nRes = DB_UPDATE_FAIL_OTHER;
			   break;
		   }
		   catch (SQLiteException e) { 
			   e.printStackTrace();
			   bExecSQLFail = true;
			   nRes = DB_UPDATE_FAIL_OTHER;
			   break;
		   }
		   catch (SQLException e) { 
			   e.printStackTrace();
			   bExecSQLFail = true;
			   nRes = DB_UPDATE_FAIL_OTHER;
			   break;
		   }
		   
		   try {Thread.sleep(0);} catch (InterruptedException e) {e.printStackTrace();}
		   mnCount++;
	   }
		
	   // A file without a sync_time line fails even if it has statements, because the next stime
	   // could not be advanced.
	   if (!bSyncTimeFound) nRes = DB_UPDATE_FAIL_OTHER;
	   else if (bExecSQLFail)
	   {
		   int nCheckState;
		   if (mnDBStorageLocation == 1){
			   nCheckState = checkStorageState(false, 0, true, 1024);
		   }
		   else{
	         nCheckState = checkStorageState(true, 1024, false, 0);
		   }
		   if (nCheckState != DB_UPDATE_OK) {
				   nRes = nCheckState;
			    }
		   }
		   
		if (isr != null) {
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    if (fs != null) {
	 		try {
	 			fs.close();
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 		}
	 	}
			
	    if (nRes == DB_UPDATE_OK && syncTimeStr != null) {
	    	mLast_sync_date[type - 1].delete(0, mLast_sync_date[type - 1].length()); 
	    	mLast_sync_date[type - 1].append(syncTimeStr);
	    }
		
	    // Only ever set to true here, so one changed table marks the whole run as changed.
	    if (mnCount > 0) mbDBChanged = true; 
	    	
		return nRes;
	}

	// 更新熱門電台
	private int updateTopn()
	{
		int nRes = DB_UPDATE_OK;
		
		String fname = mDBDir;
		if (mbIsChunked[DEC_TOPN - 1])
			fname += "_";
	    
		fname += "topn";
		
	    fname += mUncompressedFileSuffix;
		
	    File fp = new File(fname); 
	    // 檔案不存在，沒有熱門排行資料
	    if (fp == null || !fp.exists()) return DB_UPDATE_OK;
	    int nFileLen = (int) fp.length();	

		FileInputStream fs = null;	
		InputStreamReader isr = null;
		BufferedReader in = null;

		try { 		           
			fs = new FileInputStream(fname);
			
			isr = new InputStreamReader(fs, "UTF-8");
			in = new BufferedReader(isr, nFileLen + 8);
	    } catch (SecurityException e) {
	    	e.printStackTrace();
	    	return DB_UPDATE_FAIL_OTHER;
        } catch (UnsupportedEncodingException e) { 
        	e.printStackTrace();
        	return DB_UPDATE_FAIL_OTHER;
        } catch (NullPointerException e) { 
        	e.printStackTrace();
        	return DB_UPDATE_FAIL_OTHER;
        } catch (IllegalArgumentException e) { 
        	e.printStackTrace();
        	return DB_UPDATE_FAIL_OTHER;
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
            return DB_UPDATE_FAIL_LOW_MEMORY;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
            nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
            return nRes;
	    }
	    
		String text = null;
		if (mbIsUpdating){
			try {
				text = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
                nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
	            nRes = DB_UPDATE_FAIL_LOW_MEMORY;
			}
		}
	    
		if (in != null) 
		{
			try {
				in.close();
			} catch (IOException e) { e.printStackTrace();}
		}
			
		if (isr != null) {
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fs != null)
		{
			try {
			  fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    
		String[] sRadId = null;
		if (nRes == DB_UPDATE_OK && text != null) 
		{	
			byte[] b = text.getBytes();	
			// 跳過不為數字的字元
			for (int i = 0; i < b.length; i++) {
				// 0~9
				if (b[i] >= 0x30 && b[i] <= 0x39) {
					text = text.substring(i);
					sRadId = text.split(",");
					break;
				}      		           
			}
				
			// Fewer than 500 ids is treated as an incomplete ranking and nothing is written.
			if (sRadId == null || sRadId.length < 500)
			{
				// 熱門排行資料太少
				return DB_UPDATE_FAIL_OTHER;
			}
				
			mnCount = 0;
			// 開啟資料庫檔案	
	    	if (!openDatabase(PlayerDBOperate.mUPDATE_DATABASE_NAME)) return DB_UPDATE_FAIL_OTHER ;
	    	if (mDatabase == null)  return DB_UPDATE_FAIL_OTHER ;	
	    	
	    	boolean bExecSQLFail = false;
	    	// 製作SQL表單
		    try {
			    mDatabase.execSQL("BEGIN");
				
			    int nRadId, i = 0;
			    for(String s: sRadId)
				{
					try {
						nRadId = Integer.parseInt(s);
					} catch (NumberFormatException e) { continue;}
						
					// 更新熱門電台排行
					mDatabase.execSQL("UPDATE radio SET topno = " + i + " WHERE " + mRAD_ID + " = " + nRadId);
					i++;
					mnCount++;
					
					// 使OS能夠回應其他訊息
	            	try {Thread.sleep(0);} catch (InterruptedException e) { e.printStackTrace();}
				}
				mDatabase.execSQL("COMMIT");
				
		    }
		    catch (SQLiteDiskIOException e) { 
		    	e.printStackTrace();
				bExecSQLFail = true;
		        nRes = DB_UPDATE_FAIL_OTHER;
		    }
		    catch (SQLiteException e) { 
		    	e.printStackTrace();
				bExecSQLFail = true;
		        nRes = DB_UPDATE_FAIL_OTHER;
		    }
		    catch (SQLException e) { 
		    	e.printStackTrace();
				bExecSQLFail = true;
		        nRes = DB_UPDATE_FAIL_OTHER;
		    }
		    catch (NumberFormatException e) {
		    	e.printStackTrace();
		    	nRes = DB_UPDATE_FAIL_OTHER;
		    } 
		    
		    if (bExecSQLFail)
		    {
				int nCheckState;
				if (mnDBStorageLocation == 1){
					nCheckState = checkStorageState(false, 0, true, 1024);
				}
				else{
	            nCheckState = checkStorageState(true, 1024, false, 0);
				}
				if (nCheckState != DB_UPDATE_OK) {
						nRes = nCheckState;
				    }
		    }
			
		    // 關閉資料庫
		    closeDatabase();
		    
	    	// Only a ranking that was fully applied advances the TOPN sync date to this run's
	    	// start time.
	    	if (nRes == DB_UPDATE_OK) {	    		
	    		mnLastSyncTime_Topn = mNowInMilliSec;
	    		mLast_sync_date[DEC_TOPN - 1].delete(0, mLast_sync_date[DEC_TOPN - 1].length()); 
	    		mLast_sync_date[DEC_TOPN - 1].append(mSync_date_now);
	    	}	
	    	
	    	if (mnCount > 0) mbDBChanged = true;
		}
		
		return nRes;
	}
	
	// 是否需要更新
	private boolean isDBNeedUpdate(boolean bOnlyRadio) 
	{
		boolean bNeedUpdate = false;	
		int type = 1;
		while (type < 6) 
		{
			String fname = mDBDir;
			if (mbIsChunked[type - 1]) fname += "_";
		    
			switch (type) {
			      case DEC_RADIO:
			    	  fname += "radio";
			    	  break;
			      case DEC_GENRE:
			    	  fname += "genre";
			    	  break;
			      case DEC_LOCATION:
			    	  fname += "location";
			    	  break;
			      case DEC_PROVINCE:
			    	  fname += "province";
			    	  break;
			      case DEC_CITY:
			    	  fname += "city";
			    	  break;
			      default: 
			}
			
			fname += mUncompressedFileSuffix;
		    
		    File fp = new File(fname);
		    if (fp == null || !fp.exists()) {
		    	type++;
				continue;
			}
			
		    if (fp.length() > 40) {
		    	return true;
			}
	        
		    if (bOnlyRadio) break;
		    type++;
		}
		
		return bNeedUpdate;
	}
	
    // 更新資料庫
	private int updateDatabase()
	{
		int nRes = DB_UPDATE_OK;
		
		// 開啟資料庫檔案
    	if (!openDatabase(PlayerDBOperate.mUPDATE_DATABASE_NAME))
    	{
	    	nRes = (mnDBStorageLocation == 0 && !isExternalStorageMounted() ? DB_UPDATE_FAIL_NO_SDCARD : DB_UPDATE_FAIL_OTHER);
			return nRes;
    	}
    	
		// 製作資料庫
    	int[] type = {DEC_RADIO, DEC_GENRE, DEC_LOCATION, DEC_PROVINCE, DEC_CITY};
		for (int i = 0; i < type.length; i++) {
			postEventMessage(DB_UPDATING, DB_UPDATING_UPDATE_RADIO + i, 0, null);
			nRes = updateDBWithSQL(type[i]);
			
			if (nRes != DB_UPDATE_OK) break;
		}		  
				       
		if (nRes == DB_UPDATE_OK && mLast_sync_date[DEC_RADIO - 1].length() >= 10)
		{
		    String[] str = mLast_sync_date[DEC_RADIO - 1].substring(0, 10).split("-");
			if (str.length == 3)  // yyyy-MM-dd
			{
			    try {
			    	int nVersioin = Integer.valueOf(str[0]).intValue() *10000 + Integer.valueOf(str[1]).intValue() *100 + Integer.valueOf(str[2]).intValue();  // yyyyMMdd
			    	mDatabase.setVersion(nVersioin);  // 設定資料庫版本
			    } catch (NumberFormatException e) {
			    	e.printStackTrace();
			    	nRes = DB_UPDATE_FAIL_OTHER;
			    } 
			    catch (SQLiteDiskIOException e) { e.printStackTrace();
		        // A disk I/O error while writing the version is reported as a missing SD card.
		        nRes = DB_UPDATE_FAIL_NO_SDCARD;
			    }
			}
		}
		
		// 關閉資料庫
		closeDatabase();

	    mnCount = 0;
			
		return nRes;
	}

	// 完成資料庫更新，將原資料庫換成新的資料庫
	private boolean updateDatabaseFromTempDatabase()
	{
		String sDBUpdateAbsolutePath;    // 更新資料庫檔案存放路徑
	    String sDBAbsolutePath;          // 原電台資料庫檔案存放路徑
	    
		// 等待其他使用資料庫的動作結束，才做資料庫替換
		while (mbDatabaseLocked)
		{
			if (mbIsUpdating == false) return false;
			
			// 若仍需等待，則休息一秒後繼續等待
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	 	if (mnDBStorageLocation == 1){
		   sDBUpdateAbsolutePath = mContext.getDatabasePath(PlayerDBOperate.mUPDATE_DATABASE_NAME).getAbsolutePath();
		   sDBAbsolutePath = mContext.getDatabasePath(PlayerDBOperate.mDATABASE_NAME).getAbsolutePath();
		}
		else{
		   sDBUpdateAbsolutePath = mRootDir + PlayerDBOperate.mUPDATE_DATABASE_NAME;
		   sDBAbsolutePath = mRootDir + PlayerDBOperate.mDATABASE_NAME;		    
		}
		// For example, ".../_radio.db" becomes ".../_radio.tmp".
		String sDBTempAbsolutePath = sDBUpdateAbsolutePath.replace(".db", ".tmp");
	    
	    File fDBUpdate = new File(sDBUpdateAbsolutePath);
	    File fDB = new File(sDBAbsolutePath);
	    File fTemp = new File(sDBTempAbsolutePath);
	    boolean bSuccess = true;
	    mbDatabaseLocked = true;
	    
		if (fDB != null && fDB.exists()){
			fDB.renameTo(fTemp);
		}
		
		if (fDBUpdate != null && fDBUpdate.exists()) {
			boolean bRename = fDBUpdate.renameTo(fDB);
			if (bRename == false) {
				bSuccess = false;
				fTemp.renameTo(fDB);
			}
		}
		
		if (fTemp.exists()){
			fTemp.delete();
		}
				
		mbDatabaseLocked = false;
		
		return bSuccess;
	}
	
    // 刪除暫存檔案
	public void deleteTempFiles()
	{
      if (mDBDir == null) {
    	  mnDBStorageLocation = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", 0);
    	  if (mnDBStorageLocation == 1)
    		  mDBDir = getInternalDBPath(mContext);
    	  else
    	      mDBDir = mRootDir;
      }
		
  		String dirStr = mDBDir;
  		String sFileName = null;
		for (int i = 0; i < 6; i++)
		{
			switch (i + 1) {
		    case DEC_RADIO:
		  	  sFileName = "radio";
		  	  break;
		    case DEC_GENRE:
		  	  sFileName = "genre";
		  	  break;
		    case DEC_LOCATION:
		  	  sFileName = "location";
		  	  break;
		    case DEC_PROVINCE:
		  	  sFileName = "province";
		  	  break;
		    case DEC_CITY:
		  	  sFileName = "city";
		  	  break; 
		    case DEC_TOPN:
		  	  sFileName = "topn";
		  	  break; 
		    default: 
		    }
		  	  
  			// 刪除下載的壓縮檔
  		    File fp = new File(dirStr + sFileName + ".gz");
  		    if (fp.exists()) { 
  		    	fp.delete();
  		    }
  		  
  			// 刪除下載的壓縮檔
  		    File fp1 = new File(dirStr + "_" + sFileName + ".gz");
  		    if (fp1.exists()) fp1.delete();
  		  
  			// 刪除解壓縮後的檔案
  		    File fp2 = new File(dirStr + "_" + sFileName + ".txt");
  		    if (fp2.exists()) fp2.delete();
  		  
  			// 刪除解壓縮後的檔案
  		    File fp3 = new File(dirStr + sFileName + ".txt");
  		    if (fp3.exists()) fp3.delete();
		}
		
		// 刪除記錄檔
	    File fp = new File(dirStr + "_radio.db-journal");  
	    if (fp.exists()) fp.delete();
		
	    String sDBUpdateAbsolutePath;
	    if (mnDBStorageLocation == 1){
		  sDBUpdateAbsolutePath = mContext.getDatabasePath(PlayerDBOperate.mUPDATE_DATABASE_NAME).getAbsolutePath();
	    }
	    else {
	      sDBUpdateAbsolutePath = mRootDir + PlayerDBOperate.mUPDATE_DATABASE_NAME;
	    }
		
        // 刪除資料庫更新檔案        
		File fDBUpdate = new File(sDBUpdateAbsolutePath);
		if (fDBUpdate.exists()) {
			try {
			  fDBUpdate.delete();
			} catch (SecurityException e) { 
			}
		}
	}
	
	// 檢查外部儲存體是否正常
	public static boolean isExternalStorageMounted() 
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	// 檢查儲存體的剩餘空間是否足夠 bCheckExternal：是否檢查外部儲存體
	public static int checkStorageState(boolean bCheckExternal) 
	{
	    final int nMinFreeSpace = 12 * 1024 * 1024;  // = 12MB	
		
		if (bCheckExternal)
		{
		    // 判斷外部儲存體是否正常
		    if (!isExternalStorageMounted()) {
		    	return -1;
		    }
			
		    if (!Player.mbCheckStorage) {
		    	return 1;
		    }
		    
		    // 判斷儲存體是否空間不足
		    File sDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sDir.getPath());
            long availBlocks = sf.getAvailableBlocks();
            long blockSize = sf.getBlockSize();
            return ((blockSize * availBlocks >= nMinFreeSpace) ? 1 : 0);
		}
		else
		{
		    if (!Player.mbCheckStorage) {
		    	return 1;
		    }
		    
		    // 判斷儲存體是否空間不足
		    File sDir = Environment.getRootDirectory();
            StatFs sf = new StatFs(sDir.getPath());
            long availBlocks = sf.getAvailableBlocks();
            long blockSize = sf.getBlockSize();
            return ((blockSize * availBlocks >= nMinFreeSpace) ? 1 : 0);
	    }		
	}
	
    // 搬移檔案至其他儲存體，回傳 10：成功  12：原始檔案不存在  13：寫入失敗  14：其他錯誤
	public static int moveFile(Context ctx, File fOld, File fNew) 
	{
		int nRes = 10;
		byte [] byteBuf = new byte[1024];	
	    FileInputStream in = null;
        FileOutputStream out = null;			
  		try {
  	        // 原始檔案
  			try {
  				in = new FileInputStream(fOld);
  			}
  			catch (FileNotFoundException e) { return 12; }
  			if (in == null) return 12;

  	        // 目的地檔案
  			out = new FileOutputStream(fNew);
  		
  	        // 寫入目的地檔案
   			long writeByte = 0;
 	   	    while(true)
 	   	    {
 	   	    	int rByte = in.read(byteBuf, 0, byteBuf.length);
				if (rByte == -1) break;
				
				try {
					out.write(byteBuf, 0, rByte);
				}
				catch (IndexOutOfBoundsException | IOException e) {
					nRes = 13;
					break;
				}
			    writeByte += rByte;
			    
			    if (writeByte > 512 * 200)  // 100KB
			    {
			    	writeByte = 0;
			    	Thread.sleep(0);
			    }	
 	   	    }
		}
  		catch (IndexOutOfBoundsException e) { nRes = 14; }
  		catch (IOException e) { nRes = 14; }
  		catch (NullPointerException e) { nRes = 14; }
  		catch (Exception e) {
  			e.printStackTrace();
  			nRes = 14;
        }

  		try{
  			if (in != null) in.close();
  			if (out != null) out.close();
 	    }catch (IOException e) { 
 			e.printStackTrace();
 			nRes = 14; 
 		}
		 
		 return nRes;
	}
	
	// 搬移資料庫，回傳 10：成功  11：外部儲存體不正常  12：無法搬移  14：其他錯誤
	public static int moveStationList(Context ctx, int nOldLocation, int nNewLocation) 
	{
	    if (nOldLocation == nNewLocation) return 10;
	    
		if (nOldLocation == -1 || nNewLocation == -1) return 14;
		
		// 判斷儲存體是否正常
	    if (!isExternalStorageMounted()) {
	    	return 11;
	    }
	    
		String sDir;
		if (nNewLocation == 1) {
			sDir = getInternalDBPath(ctx);
		}
		else {
			sDir = mRootDir;
		}
		
        // 檢查儲存目錄並新增該目錄
	    File dir = new File(sDir);
	    if (!dir.exists())
		{					
		    //建立工作路徑
		   boolean bMKDir = true;
		   try{
			 dir.mkdir(); 
		   } catch (SecurityException e) {
			  e.printStackTrace();
			  bMKDir = false;
		   } catch (Exception e) { bMKDir = false;	}
		   
		   // If the target directory had to be created, a move from external storage stops with 12
		   // even when the directory was made.
		   if (nOldLocation == 0) return 12;
		   if (!bMKDir) return 14;
	    }	   
		   
	    File fpInternal = ctx.getDatabasePath(mDATABASE_NAME);
	    File fpExternal = new File(mRootDir + mDATABASE_NAME);
		
	    File fOld1 = null;
	    File fOld2 = null;
	    File fNew1 = null;
	    File fNew2 = null;
	    if (nOldLocation == 0){
	    	fOld1 = fpExternal;
	    	fNew1 = fpInternal;
	    }
	    else {
	    	fOld1 = fpInternal;
	    	fNew1 = fpExternal;
	    }
	    
	    // A source at or below the 1 MiB minimum counts as having nothing to move.
	    if (fOld1 == null || fOld1.length() < mnMinDBSize) return 12;
	    
	    int nRes = moveFile(ctx, fOld1, fNew1);
	    if (nRes == 10 && fpInternal != null)
	    {
	    	// 移動 mymediau.dat
	    	String sDirPath = fpInternal.getParent();
	    	if (sDirPath != null)
	    	{
		    	File  fpIntMyDalroDor = new File(sDirPath + "/" + mMY_DALRODOR_NAME);
		        File  fpExtMyDalroDor = new File(mRootDir + mMY_DALRODOR_NAME);
			    
					if (nOldLocation == 0){
				    	fOld2 = fpExtMyDalroDor;
				    	fNew2 = fpIntMyDalroDor;
				    }
				    else {
				    	fOld2 = fpIntMyDalroDor;
				    	fNew2 = fpExtMyDalroDor;
				    }

			    nRes = moveFile(ctx, fOld2, fNew2);  // 移動 mymediau.dat
			    // A missing mymediau.dat is not an error, since only the station database is
			    // required.
			    if (nRes == 12) nRes = 10;  // 沒有 mymediau.dat 可搬移
	    	}
	    }
	    	
	    if (nRes == 10)
	    {
        	// 刪除原位置檔案
	    	try {
		        if (fOld1 != null && fOld1.exists()) fOld1.delete();
		        if (fOld2 != null && fOld2.exists()) fOld2.delete();
	    	} 
	    	catch (SecurityException e) {}
	    }
	    else
	    {
	    	// 刪除移動至新位置的檔案
	    	try {
		        if (fNew1 != null && fNew1.exists()) fNew1.delete();
		        if (fNew2 != null && fNew2.exists()) fNew2.delete();
	    	} 
	    	catch (SecurityException e) {}
	    }
		
		return nRes;
	}

    // 檢查儲存體的剩餘空間是否足夠
	private int checkStorageState(boolean bCheckExternal, int nMinFreeExternalSpace, boolean bCheckInternal, int nMinFreeInternalSpace) 
	{
		int nRemainSpace = mnRemainSpace;
		
	    // 判斷外部儲存體是否正常
		if (bCheckExternal && !isExternalStorageMounted()) {
	    	return DB_UPDATE_FAIL_NO_SDCARD;
	    }
		
		if (bCheckExternal)
	    {		
	    	// 判斷儲存體是否可用空間已不足
		  	File sDir = Environment.getExternalStorageDirectory();
	        StatFs sf = new StatFs(sDir.getPath());
	        long availBlocks = sf.getAvailableBlocks();
	        long blockSize = sf.getBlockSize();
	        if (blockSize * availBlocks < (nMinFreeExternalSpace < nRemainSpace ? nRemainSpace : nMinFreeExternalSpace)){	
	        	return DB_UPDATE_FAIL_NO_SPACE;
	        }
		}

		if (bCheckInternal)
	    {
	    	// 判斷儲存體是否可用空間已不足
		  	File sDir = Environment.getDataDirectory();
	        StatFs sf = new StatFs(sDir.getPath());
	        long availBlocks = sf.getAvailableBlocks();
	        long blockSize = sf.getBlockSize();
	        if (blockSize * availBlocks < (nMinFreeInternalSpace < nRemainSpace ? nRemainSpace : nMinFreeInternalSpace)){
	        	return DB_UPDATE_FAIL_NO_SPACE;
	        }
	    }

	    return DB_UPDATE_OK;
	}
	
    // 啟動更新資料庫
	public void update()
	{	   
		// 啟動執行緒進行資料庫更新
		if (!mbIsUpdating)
		{
			mbIsUpdating = true;
			
			if (mUpdateDBThread == null){
				mUpdateDBThread = new UpdateDBThread();
				mUpdateDBThread.start();
			}
			
			postEventMessage(DB_UPDATING, -1, 0, null);
		}
	}
	
	/**
	 * Only clears the flag. The thread notices at its next check, unwinds with
	 * DB_UPDATE_FAIL_OTHER and still delivers DB_UPDATE_COMPLETE.
	 */
	public void stop()
	{    	
		// 停止所有更新資料庫的動作
		if (mbIsUpdating) mbIsUpdating = false;
	}
	
	public int getStatus()
	{    	
		return (mbIsUpdating ? DB_UPDATING : DB_UPDATE_COMPLETE);
	}
	
	//資料庫更新狀態回傳
	public interface OnDBUpdateListener {
		void 		onDBUpdate(int what, int state);
	}
	
	public void setOnDBUpdateListener(OnDBUpdateListener listener){
		mOnDBUpdateListener = listener;
	}
	
    private OnDBUpdateListener mOnDBUpdateListener;
    
    // 傳送當前狀態
    private void postEventMessage(int what, int arg1, int arg2, Object obj)
    {    	
    	if (mHandler != null)
    	{
        	Message m = mHandler.obtainMessage(what, arg1, arg2, obj);
            mHandler.sendMessage(m);
    	}
    }
    
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this object, which must have one. Only DB_UPDATING and DB_UPDATE_COMPLETE reach the
     * listener, with arg1 as its state.
     */
    private Handler mHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what)
			{
			case DB_UPDATING: 
	    	case DB_UPDATE_COMPLETE:
				if (mOnDBUpdateListener != null){
					mOnDBUpdateListener.onDBUpdate(msg.what, msg.arg1);
				}
				break;
				
			default :
				super.handleMessage(msg);
			}
		}
	};
}
