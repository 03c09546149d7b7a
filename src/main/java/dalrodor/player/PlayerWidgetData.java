/*
 * Keeps a home-screen widget's list of ten preset station ids in SharedPreferences under
 * "widget_presets" as a comma-separated string, where 0 marks an empty slot. Each slot also has a
 * tab-separated "ex" string holding two names, a language code and a play URL. Static methods
 * read, add, move and delete presets and refresh the ex strings from the radio SQLite database.
 * Instance methods find the widget's current station from listen history and presets, step between
 * slots, and keep the current slot number in line after static add, move or delete calls. Every
 * database open sets the shared PlayerDBOperate.mbDatabaseLocked flag and every close clears it.
 */
package dalrodor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import dalrodor.player.common.Lan;

public class PlayerWidgetData
{	
	/**
	 * Separates the four ex fields in this order: primary name, second name, language code, play
	 * URL.
	 */
	public static final String msPresetsExSplit = "\t";
	
	private Context mContext = null;
	/**
	 * Set by initWidget and setData and cleared by deinit; switchStation runs initWidget again
	 * while this is false.
	 */
	private boolean mbWidgetPresetsInited = false;
	
	private int mnRadId = 0;
	private int mnSubId = 0;
	private String msRadName = null;

	private boolean mbEncrypted = true;
	private boolean mbURLParse = false;
	private String msPlayPath = null;
	/**
	 * When set, this is the preset array index plus one, so switchStation and onMove convert it
	 * with -1 and +1.
	 */
	private int mnWidgetNo = 0;	// from 1, 0 means not in widget
	
	private PlayerListenHistory mListenHistory = null;
	private Lan mLan = null;
	
	/**
	 * Held only between openDatabase and closeDatabase inside initRadInfo, and nulled on close so
	 * that later checks see no open handle.
	 */
	private SQLiteDatabase mDatabase = null;
	private Cursor mCuror = null;
	
	/**
	 * Builds its own PlayerListenHistory when none is passed, so initWidget can always call
	 * getListenHistory.
	 */
	PlayerWidgetData(Context context, PlayerListenHistory listenHistory)
	{
		mContext = context;
		if(listenHistory == null)
		{
			mListenHistory = new PlayerListenHistory(mContext);
		}
		else
		{
			mListenHistory = listenHistory;
		}
		mLan = new Lan();
	}
	
	public static int[] getWidgetPresetsRadId(Context context)
	{
		String sPresets = null;
		// The result always has ten entries; missing or unparsable entries stay 0. For example,
		// "5,0,x,7" gives [5,0,0,7,0,0,0,0,0,0], and entries past the tenth are ignored.
		int nPresets[] = new int[10];
		
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		sPresets = sp.getString("widget_presets", null);
		
		if(sPresets == null)
			return nPresets;

		String sPresetArray[] = sPresets.split(",");
		if(sPresetArray != null)
		{
			for(int i = 0; (i < sPresetArray.length) && (i < nPresets.length); i++)
			{
				try
				{
					nPresets[i] = Integer.valueOf(sPresetArray[i]);
				}
				catch(NumberFormatException e)
				{
				}
			}
		}
		return nPresets;
	}
	
	/**
	 * Scans every stored entry, with no cap at ten, and returns the first index whose value equals
	 * nRadId. It returns -1 when the preference is absent or nothing matches. Searching for 0
	 * finds the first empty slot.
	 */
	public static int findInWidgetPresets(Context context, int nRadId)
	{
		String sPresets = null;
		int nIndex = 0;
		
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		sPresets = sp.getString("widget_presets", null);
		if(sPresets == null)
			return -1;

		String sPresetArray[] = sPresets.split(",");
		if(sPresetArray != null)
		{
			for(nIndex = 0; nIndex < sPresetArray.length; nIndex++)
			{
				try
				{
					if(Integer.valueOf(sPresetArray[nIndex]) == nRadId)
						break;
				}
				catch(NumberFormatException e)
				{
				}
			}
			// The loop reached the end without a break, so no entry matched.
			if(nIndex >= sPresetArray.length)
				nIndex = -1;
		}
		else
		{
			nIndex = -1;
		}
		
		return nIndex;
	}

	/**
	 * Chooses the slot in this order: an existing slot for the same id, then the caller's nIndex,
	 * then, when nIndex is negative, the first empty slot. It returns the slot used, or -1 when no
	 * slot is free or the index is out of range. Whatever id was in the chosen slot is
	 * overwritten.
	 */
	public static int addToWidgetPresets(Context context, int nIndex, int nRadId, String sRadName, String sURL)
	{
		int nAddIndex = findInWidgetPresets(context, nRadId);
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = sp.getString("widget_presets", null);
		
		int nPresets[] = PlayerWidgetData.getWidgetPresetsRadId(context);
		
		if(nAddIndex >= 0)
		{
			nIndex = nAddIndex;
		}
		else
		{
			if(nIndex < 0)
			{
				for(int i = 0; i < nPresets.length; i++)
				{
					if(nPresets[i] == 0)
					{
						nIndex = i;
						break;
					}
				}
			}
		}
		
		if(nIndex < 0)
			return -1;
		
		if(nIndex >= nPresets.length)
			return -1;
		
		nPresets[nIndex] = nRadId;
		
		// Rebuilds the string from all ten slots, so the stored list is padded or trimmed to
		// exactly ten entries.
		for(int i = 0; i < nPresets.length; i++)
		{
			if(i == 0)
				sPresets = String.valueOf(nPresets[i]);
			else
				sPresets += ("," + nPresets[i]);
		}
		
		SharedPreferences.Editor editor = sp.edit();
        editor.putString("widget_presets", sPresets);
        
        // A positive id takes its ex string from the database. A negative id builds one from the
        // given name (used twice), "eng" and the URL. An id of 0 leaves the slot's old ex
        // untouched. The ex string is written only when it changed.
        if(nIndex >= 0 && nIndex < PlayerPreference.msKey_Widget_Presets_ex.length)
        {
        	String sOldPresetsEx = sp.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], null);
        	String sNewPresetsEx = null;
    		if(nRadId > 0)
    		{
				sNewPresetsEx = PlayerWidgetData.getPresetsExFromDB(context, nPresets[nIndex]);
    		}
    		else if(nRadId < 0)
    		{
    			sNewPresetsEx = sRadName + PlayerWidgetData.msPresetsExSplit + sRadName + PlayerWidgetData.msPresetsExSplit + "eng" + PlayerWidgetData.msPresetsExSplit + sURL;
    		}
        	
        	if(sNewPresetsEx != null && !sNewPresetsEx.equals(sOldPresetsEx))
        	{
        		editor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sNewPresetsEx);
        	}
        }
        
        // Both the id list and the ex string go out in a single synchronous commit.
        editor.commit();
		return nIndex;
	}

	/**
	 * Moves one slot to another position and shifts the slots in between by one, in the same way
	 * as removing an item and inserting it again. For example, [A,B,C,D] with move(0,2) becomes
	 * [B,C,A,D]. The ex keys shift the same way, and a null ex removes the key so that an empty ex
	 * also moves.
	 */
	public static boolean move(Context context, int nIndexOne, int nIndexTwo)
	{
		if(nIndexOne == nIndexTwo)
			return true;
		
		if(nIndexOne < 0 || nIndexTwo < 0)
			return false;
		
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = sp.getString("widget_presets", null);
		int nPresets[] = PlayerWidgetData.getWidgetPresetsRadId(context);
		if(nIndexTwo >= nPresets.length || nIndexOne >= nPresets.length)
			return false;
		
		int nIndex = nIndexOne;
		int nRadId = nPresets[nIndexOne];
		// The moving slot's ex is saved before the shifting loop overwrites its key.
		String sPresetsExOne = sp.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndexOne], null);
		String sPresetsExTwo = null;
		
		SharedPreferences.Editor editor = sp.edit();
		
		if(nIndexOne < nIndexTwo)
		{
			while(nIndex < nIndexTwo)
			{
				nPresets[nIndex] = nPresets[nIndex + 1];
				sPresetsExTwo = sp.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex+1], null);
				if(sPresetsExTwo != null)
				{
					editor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sPresetsExTwo);
				}
				else
				{
					editor.remove(PlayerPreference.msKey_Widget_Presets_ex[nIndex]);
				}
				
				nIndex++;
			}
		}
		else
		{
			while(nIndex > nIndexTwo)
			{
				nPresets[nIndex] = nPresets[nIndex - 1];
				sPresetsExTwo = sp.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex-1], null);
				if(sPresetsExTwo != null)
				{
					editor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sPresetsExTwo);
				}
				else
				{
					editor.remove(PlayerPreference.msKey_Widget_Presets_ex[nIndex]);
				}
				nIndex--;
			}
		}
		// The loop leaves nIndex equal to nIndexTwo, where the saved id and ex now go.
		nPresets[nIndex] = nRadId;
		if(sPresetsExOne != null)
		{
			editor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sPresetsExOne);
		}
		else
		{
			editor.remove(PlayerPreference.msKey_Widget_Presets_ex[nIndex]);
		}
		
		for(int i = 0; i < nPresets.length; i++)
		{
			if(i == 0)
				sPresets = String.valueOf(nPresets[i]);
			else
				sPresets += ("," + nPresets[i]);
		}
		
        editor.putString("widget_presets", sPresets);
        editor.commit();
        
		return true;
	}
	
	/**
	 * Every slot holding nRadId is set to 0. The method returns the last index that matched, and
	 * only that slot's ex key is removed. It returns -1 when nothing matched or nothing is stored.
	 */
	public static int deleteFromWidgetPresets(Context context, int nRadId)
	{
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = sp.getString("widget_presets", null);
		String sPresetArray[] = null;
		int nDelCount = 0;

		if(sPresets != null)
			sPresetArray = sPresets.split(",");

		int nDelIndex = -1;
		if(sPresetArray != null)
		{
			for(int i = 0; i < sPresetArray.length; i++)
			{
				try
				{
					if(Integer.valueOf(sPresetArray[i]) == nRadId)
					{
						sPresetArray[i] = "0";
						nDelCount++;
						nDelIndex = i;
					}
				}
				catch(NumberFormatException e)
				{				
				}
			}
			if(nDelCount == 0)
				return -1;
			
			// Rebuilds the string from the split array, so the stored entry count is kept and not
			// padded to ten.
			for(int i = 0; i < sPresetArray.length; i++)
			{
				if(i == 0)
					sPresets = sPresetArray[i];
				else
					sPresets += ("," + sPresetArray[i]);
			}
			
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putString("widget_presets", sPresets);
	        editor.remove(PlayerPreference.msKey_Widget_Presets_ex[nDelIndex]);
	        editor.commit();
			return nDelIndex;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Refreshes the ex string of every positive-id slot from the database. It returns false
	 * without writing anything when the database is locked or missing. Negative ids are skipped
	 * because their ex strings did not come from the database. Each lookup opens and closes the
	 * database itself.
	 */
	public static boolean updateAllWidgetPresetsEx(Context context)
	{
		if(PlayerDBOperate.mbDatabaseLocked == true || PlayerDBOperate.isDBExist(context) == false)
		{
			return false;
		}
		
		int nPresets[] = PlayerWidgetData.getWidgetPresetsRadId(context);
		if(nPresets == null || nPresets.length == 0)
		{
			return true;
		}
		
		String sOldPresetsEx = null;
		String sNewPresetsEx = null;
		
		int nLen = nPresets.length;
		// Limits the loop to the number of ex keys, so a slot with no key is never indexed.
		if(nLen > PlayerPreference.msKey_Widget_Presets_ex.length)
			nLen = PlayerPreference.msKey_Widget_Presets_ex.length;
		
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		for(int nIndex = 0; nIndex < nLen; nIndex++)
		{
			if(nPresets[nIndex] <= 0)
				continue;
			
			sOldPresetsEx = sp.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], null);
			sNewPresetsEx = PlayerWidgetData.getPresetsExFromDB(context, nPresets[nIndex]);
			
        	if(sNewPresetsEx != null && !sNewPresetsEx.equals(sOldPresetsEx))
        	{
        		editor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sNewPresetsEx);
        	}
		}
		
		editor.commit();
		return true;
	}
	
	/**
	 * Returns null for any out-of-range index, including -1 from findInWidgetPresets, so callers
	 * can pass that result straight in.
	 */
	public static String getPresetsEx(Context context, int nIndex)
	{
		String sPresetsEx = null;
		if(nIndex >= 0 && nIndex < PlayerPreference.msKey_Widget_Presets_ex.length)
		{
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			sPresetsEx = sp.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], null);
		}
		return sPresetsEx;
	}
	
	/**
	 * Returns the third field. When the string is null or does not split into exactly four fields,
	 * it falls back to "rad_name". Java's split drops trailing empty strings, so an empty URL
	 * leaves three fields and also triggers the fallback.
	 */
	public static String getLanCode(String sPresetsEx)
	{
		String sLanCode = null;
		String sPresetsArrayg[] = null;
		if(sPresetsEx != null)
			sPresetsArrayg = sPresetsEx.split(PlayerWidgetData.msPresetsExSplit);
		if(sPresetsArrayg == null || sPresetsArrayg.length != 4)
			sLanCode = "rad_name";
		else
			sLanCode = sPresetsArrayg[2];
		return sLanCode;
	}
	
	/**
	 * Returns the first field when the column name is "rad_name" and the second field otherwise.
	 * It returns null unless there are exactly four fields.
	 */
	public static String getDispRadName(String sPresetsEx, String sRadioColumnName)
	{
		String sDispName = null;
		String sPresetsArrayg[] = null;
		if(sPresetsEx != null)
			sPresetsArrayg = sPresetsEx.split(PlayerWidgetData.msPresetsExSplit);
		if(sPresetsArrayg != null && sPresetsArrayg.length == 4)
		{
			if(sRadioColumnName.equals("rad_name"))
				sDispName = sPresetsArrayg[0];
			else
				sDispName = sPresetsArrayg[1];
		}
		return sDispName;
	}
	
	/**
	 * Opens the database for this one call: the app-private database when "set_storage_location"
	 * is 1, otherwise the fixed sdcard path. It returns null when the database is locked, the id
	 * is not positive, the open or query fails, or no row matches. Otherwise it returns the
	 * tab-joined ex string for that row.
	 */
	public static String getPresetsExFromDB(Context context, int nRadId)
	{

		if(PlayerDBOperate.mbDatabaseLocked == true)
			return null;
		
		if(nRadId <= 0)
			return null;
		
			
		SQLiteDatabase database = null;
		String SqlStr = null;
		Cursor curor = null;
		boolean bWrong = false;
		
		try
		{
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			int nLocation = sp.getInt("set_storage_location", 0);
			if(nLocation == 1)
			{
				database = context.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
			}
			else
			{
				database = SQLiteDatabase.openOrCreateDatabase("/sdcard/dalrodor/radio.db", null);
			}
			// Marks the database busy; the flag is cleared only after the close further down.
			PlayerDBOperate.mbDatabaseLocked = true;
		}
		catch(SQLiteDiskIOException ex)
		{
			ex.printStackTrace();
		}
		catch(SQLiteException ex)
		{
			ex.printStackTrace();
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		
		if(database == null)
			return null;
		
		PlayerDBOperate.mbDatabaseLocked = true;
		SqlStr = "SELECT * FROM " + "radio" + " WHERE rad_id = " + nRadId;
		try
		{
			curor = database.rawQuery(SqlStr, null);
		}
		catch(SQLiteException e)
		{
			bWrong = true;
		}
		catch(SQLException e)
		{
			bWrong = true;
		}

		int nCount = 0;
		if(curor == null)
		{
			bWrong = true;
		}
		else
		{
			try
			{
				nCount = curor.getCount();
			}
			catch(SQLiteDiskIOException ex)
			{
				bWrong = true;
			}
			catch(SQLiteDatabaseCorruptException ex)
			{
				bWrong = true;
			}
		}
		// Also covers a failed or null query, since nCount then stays 0.
		if(nCount == 0)
		{
			bWrong = true;
		}
		
		String sPresetsEx = null;
		if(bWrong == false)
		{
			curor.moveToFirst();
			String sLan_code = curor.getString(curor.getColumnIndex("lan_code"));
			String sRadName = curor.getString(curor.getColumnIndex("rad_name"));
			String sRadEName = curor.getString(curor.getColumnIndex("rad_ename"));
			String sPlayPath = curor.getString(curor.getColumnIndex("url_play"));
			sPresetsEx = sRadName + PlayerWidgetData.msPresetsExSplit + sRadEName + PlayerWidgetData.msPresetsExSplit + sLan_code + PlayerWidgetData.msPresetsExSplit + sPlayPath;
		}
		
		if(curor != null)
			curor.close();

		// The database is closed and the lock cleared on every path that got past the open.
		if(database != null)
		{
			database.close();
			database = null;
			PlayerDBOperate.mbDatabaseLocked = false;
		}
		
		return sPresetsEx;
	}
	
	
	/**
	 * Fills the station fields for nRadId. For a positive id, while the database is unlocked, it
	 * reads the database first. If the id is negative, the database is locked, or no row matches,
	 * it uses the ex string of the preset slot holding that id. It returns false for id 0 or when
	 * neither source has the station.
	 */
	private boolean initRadInfo(int nRadId)
	{
		if(nRadId == 0)
			return false;

		boolean bRadInfoFindInDB = false;
		
		if(nRadId > 0 && PlayerDBOperate.mbDatabaseLocked == false)
		{
			openDatabase();
		}

		if(mDatabase != null)
		{
			PlayerDBOperate.mbDatabaseLocked = true;

			String sTableName = "radio";
			String SqlStr = "SELECT * FROM " + sTableName + " WHERE rad_id = " + nRadId;
			try
			{
				mCuror = mDatabase.rawQuery(SqlStr, null);
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
				closeDatabase();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
				closeDatabase();
			}
			
			if(mCuror == null)
			{
				closeDatabase();
			}
			int nCount = 0;
			if(mCuror != null)
			{
				try
				{
					nCount = mCuror.getCount();
				}
				catch(SQLiteDiskIOException ex)
				{
				}
				catch(SQLiteDatabaseCorruptException ex)
				{
				}
			}
			if(nCount > 0)
			{
				mCuror.moveToFirst();
				mnRadId = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
				mnSubId = mCuror.getInt(mCuror.getColumnIndex("sub_id"));
				String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
				// Lan maps the row's language code to the name column whose value is shown.
				String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
				msRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
				mbEncrypted = true;
				// URL parsing is on when the "parse" column equals "Y" in any case.
				mbURLParse = mCuror.getString(mCuror.getColumnIndex("parse")).equalsIgnoreCase("Y");
				msPlayPath = mCuror.getString(mCuror.getColumnIndex("url_play"));
				bRadInfoFindInDB = true;
			}
			
			// closeDatabase may already have run after a failed query; it nulls its fields, so a
			// second call does nothing.
			closeDatabase();
		}
		
		if(bRadInfoFindInDB == false)
		{
			// When the id is in no slot, findInWidgetPresets gives -1, getPresetsEx gives null,
			// and this returns false.
			String sPresetsEx = PlayerWidgetData.getPresetsEx(mContext, PlayerWidgetData.findInWidgetPresets(mContext, nRadId));
			if(sPresetsEx == null)
				return false;
			
			String sPresetsArrayg[] = sPresetsEx.split(PlayerWidgetData.msPresetsExSplit);
			if(sPresetsArrayg == null || sPresetsArrayg.length != 4)
				return false;
			
			mnRadId = nRadId;
			mnSubId = 0;
			
			String sLan_code = sPresetsArrayg[2];
			String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
			if(sRadioColumnName.equals("rad_name"))
				msRadName = sPresetsArrayg[0];
			else
				msRadName = sPresetsArrayg[1];
			
			// Positive ids count as encrypted; negative, URL-only entries do not.
			mbEncrypted = (nRadId > 0 ? true : false);
			mbURLParse = true;
			msPlayPath = sPresetsArrayg[3];
		}
		
		return true;
	}
	
	/**
	 * Returns at once once initialised. It first looks for the last-played station in a preset
	 * slot. Failing that, it uses the listen history's play path with slot 0. Otherwise it takes
	 * the first non-zero preset. It returns false only in that last case, when no preset resolves.
	 */
	public boolean initWidget()
	{
		if(mbWidgetPresetsInited == true)
		{
			return true;
		}
		
		int nWidgetPresetsRadIds[] = PlayerWidgetData.getWidgetPresetsRadId(mContext);
		int nWidgetNo = 0;
		
        boolean bInited = false;
        
        int nLastPlayRadId = 0;
        boolean bHasPlayPath = false;
        PlayerListenHistory.ListenHistory lastLH = mListenHistory.getListenHistory();
        if(lastLH != null)
        {
        	nLastPlayRadId = lastLH.mnRadId;
        	if(lastLH.msPlayPath != null && lastLH.msPlayPath.length() > 0)
        	{
        		bHasPlayPath = true;
        	}
        }

        if(nWidgetPresetsRadIds != null)
        {
    		for(int i = 0; i < nWidgetPresetsRadIds.length; i++)
    		{
    			// An id of 0 means there is no history; stopping here keeps it from matching an
    			// empty slot.
    			if(nLastPlayRadId == 0)
    				break;
    			
    			if(nWidgetPresetsRadIds[i] == nLastPlayRadId)
    			{
    				nWidgetNo = i + 1;
    				nLastPlayRadId = nWidgetPresetsRadIds[i];
    				bInited = initRadInfo(nLastPlayRadId);
    				break;
    			}
    		}
        }
        
        if(bInited == false)
        {
        	nWidgetNo = 0;
        	
        	// The history station plays without being tied to any widget slot.
        	if(bHasPlayPath)
        	{
        		mnRadId = nLastPlayRadId;
        		mnSubId = 0;
        		mbEncrypted = (nLastPlayRadId > 0 ? true : false);
        		mbURLParse = true;
        		
        		if(lastLH != null)
        		{
        			msRadName = lastLH.msRadName;
        			msPlayPath = lastLH.msPlayPath;
        		}
        	}
        	else
        	{
	    		if(nWidgetPresetsRadIds != null)
	    		{
	    			for(int i = 0; i < nWidgetPresetsRadIds.length; i++)
	    			{
	    				if(nWidgetPresetsRadIds[i] != 0)
	    				{
	    					nWidgetNo = i + 1;
	    					nLastPlayRadId = nWidgetPresetsRadIds[i];
	    					bInited = initRadInfo(nLastPlayRadId);
	    					break;
	    				}
	    			}
	    		}
	    		if(bInited == false)
	    		{
	    			return false;
	    		}
        	}
        }
        
        mnWidgetNo = nWidgetNo;
        mbWidgetPresetsInited = true;
		return true;
	}

	/**
	 * Setting the flag here stops a later initWidget from overwriting these values.
	 */
	public void setData(int nWidgetNo, int nRadId, int nSubId, String sRadName, boolean bEncrypted, boolean bURLParse, String sPlayPath)
	{
		this.mnWidgetNo = nWidgetNo;
		this.mnRadId = nRadId;
		this.mnSubId = nSubId;
		this.msRadName = sRadName;
		this.mbEncrypted = bEncrypted;
		this.mbURLParse = bURLParse;
		this.msPlayPath = sPlayPath;
		mbWidgetPresetsInited = true;
	}
	
	/**
	 * Restores the initial values and clears the flag, so the next switchStation runs initWidget
	 * again.
	 */
	public void deinit()
	{		
		mnWidgetNo = 0;
		mnRadId = 0;
		mnSubId = 0;
		this.msRadName = null;
		mbEncrypted = true;
		mbURLParse = false;
		msPlayPath = null;
		mbWidgetPresetsInited = false;
	}
	
	/**
	 * Steps to the next or previous non-zero slot with wrap-around, trying at most as many steps
	 * as there are slots. For example, with slots [3,0,0,8,…] and slot number 1, next checks 2,
	 * then 3, then picks slot 4 with id 8. From slot 0, next starts at 1 and previous wraps to the
	 * last slot. On failure the slot number is unchanged.
	 */
	public boolean switchStation(boolean bNext)
	{
		boolean bRet = false;
		int nWidgetPresetsRadIds[] = null;

		if(mbWidgetPresetsInited == false)
		{
			bRet = initWidget();
			if(bRet == false)
				return bRet;
		}	
		
		if(nWidgetPresetsRadIds == null)
			nWidgetPresetsRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
		if(nWidgetPresetsRadIds != null)
		{
			int nWidgetNo = this.mnWidgetNo;
			int nRadId = 0;
			// Clamps a slot number beyond the array so the wrap arithmetic stays in range.
			if(nWidgetNo > nWidgetPresetsRadIds.length)
			{
				nWidgetNo = nWidgetPresetsRadIds.length;
			}
			if(bNext)
			{
				for(int i = 0; i < nWidgetPresetsRadIds.length; i++)
				{
					nWidgetNo++;
					if(nWidgetNo > nWidgetPresetsRadIds.length)
						nWidgetNo -= nWidgetPresetsRadIds.length;
					nRadId = nWidgetPresetsRadIds[nWidgetNo-1];
					if(nRadId != 0)
						break;
				}
			}
			else
			{
				for(int i = 0; i < nWidgetPresetsRadIds.length; i++)
				{
					nWidgetNo--;
					// Stepping below slot 1 wraps to the last slot.
					if(nWidgetNo <= 0)
					{
						nWidgetNo = nWidgetPresetsRadIds.length;
					}
					else if(nWidgetNo > nWidgetPresetsRadIds.length)
					{
						nWidgetNo = nWidgetPresetsRadIds.length;
					}
					nRadId = nWidgetPresetsRadIds[nWidgetNo-1];
					if(nRadId != 0)
						break;
				}
			}
			
			if(nRadId != 0)
			{
				// the same station needs no reload of its info
				if(nRadId == this.mnRadId || initRadInfo(nRadId))
				{
					this.mnWidgetNo = nWidgetNo;
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Takes the index returned by addToWidgetPresets and returns whether the station info was
	 * reloaded. If the widget is on no slot and the added station is the one playing, the widget
	 * takes that slot. If the add replaced the current slot, the info is reloaded from the new
	 * station.
	 */
	public boolean onAdd(int nAddRadId, int nAddIndex)
	{
		boolean bNeedUpdate = false;
		// Rejects negative indexes, such as the -1 from a failed add.
		if(nAddIndex + 1 <= 0)
		{
			//invalid index
		}
		else if(this.mnWidgetNo == 0)
		{
			if(this.mnRadId == nAddRadId)
			{
				this.mnWidgetNo = nAddIndex + 1;
				bNeedUpdate = initRadInfo(nAddRadId);
			}
		}
		else
		{
			if(nAddIndex + 1 == this.mnWidgetNo)
			{
				bNeedUpdate = initRadInfo(nAddRadId);
				if(nAddRadId != this.mnRadId && bNeedUpdate == false)
				{
					/*
					 * 	rad id should switch at the same time as the widget no,
					 * 	so keep the new rad id and clear its info when it could not be found
					 */
					this.mnRadId = nAddRadId;
					this.mnSubId = 0;
					this.msRadName = null;
					this.mbEncrypted = true;
					this.mbURLParse = false;
					this.msPlayPath = null;
				}
			}
		}
		return bNeedUpdate;
	}
	
	/**
	 * Mirrors the static move so the slot number keeps pointing at the same station. For example,
	 * with slot number 3 (index 2), onMove(0,2) finds index 2 inside (0,2] and lowers it to 2,
	 * because that station shifted down to index 1. A slot equal to nMoveOne follows it to
	 * nMoveTwo.
	 */
	public void onMove(int nMoveOne, int nMoveTwo)
	{
		if(nMoveOne == nMoveTwo)
			return;
		
		if(this.mnWidgetNo == 0)
			return;
		
		int nNo = this.mnWidgetNo - 1;
		if(nMoveOne < nMoveTwo)
		{
			if(nNo >= nMoveOne)
			{
				if(nNo == nMoveOne)
				{
					this.mnWidgetNo = nMoveTwo + 1;
				}
				else if(nNo > nMoveOne && nNo <= nMoveTwo)
				{
					this.mnWidgetNo--;
				}
			}
		}
		else
		{
			// Moving toward a lower index pushes slots from nMoveTwo up to nMoveOne-1 up by one.
			if(nNo <= nMoveOne)
			{
				if(nNo == nMoveOne)
				{
					this.mnWidgetNo = nMoveTwo + 1;
				}
				else if(nNo < nMoveOne && nNo >= nMoveTwo)
				{
					this.mnWidgetNo++;
				}
			}
		}
	}
	
	/**
	 * Only deleting the current slot detaches the widget. The station fields are kept, so the
	 * current station stays known.
	 */
	public void onDelete(int nDelRadId, int nDelIndex)
	{
		if(nDelIndex + 1 <= 0)
			return;
		
		if(this.mnWidgetNo == 0)
			return;
		
		if(nDelIndex + 1 == this.mnWidgetNo)
		{
			this.mnWidgetNo = 0;
		}
	}
	
	public boolean isInited()
	{
		return mbWidgetPresetsInited;
	}
	
	public int getNo()
	{
		return this.mnWidgetNo;
	}
	
	public int getRadId()
	{
		return this.mnRadId;
	}
	
	public int getSubId()
	{
		return this.mnSubId;
	}
	
	public String getRadName()
	{
		return this.msRadName;
	}
	
	public boolean isEncrypted()
	{
		return this.mbEncrypted;
	}
	
	public boolean isURLParsed()
	{
		return this.mbURLParse;
	}
	
	public String getPlayPath()
	{
		return this.msPlayPath;
	}
	
	/**
	 * Opens into mDatabase and sets the lock only on success. On an SQL error it returns false and
	 * leaves mDatabase as it was; initRadInfo checks mDatabase, not this return value.
	 */
	private boolean openDatabase()
	{		
		try 
		{
			SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			int nLocation = sp.getInt("set_storage_location", 0);
			if(nLocation == 1)
			{
				mDatabase = mContext.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
			}
			else
			{
				mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/dalrodor/radio.db", null);
			}
			PlayerDBOperate.mbDatabaseLocked = true;
			return true;
		} 
		catch (SQLiteDiskIOException ex) 
		{
			ex.printStackTrace();
			return false;
		} 
		catch (SQLiteException ex) 
		{
			ex.printStackTrace();
			return false;
		} 
		catch (SQLException ex) 
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Nulls both fields, so repeated calls after the first close nothing and leave the lock flag
	 * alone.
	 */
	private void closeDatabase()
	{
		if(mCuror != null)
		{
			mCuror.close();
			mCuror = null;
		}
		if(mDatabase != null)
		{
			mDatabase.close();
			mDatabase = null;
			PlayerDBOperate.mbDatabaseLocked = false;
		}
	}

}
