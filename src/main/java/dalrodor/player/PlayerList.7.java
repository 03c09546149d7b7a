package dalrodor.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dalrodor.player.common.Lan;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	
	private Lan mLan = null;
	
	private SQLiteDatabase mDatabase = null;
	private TextView mTVSearchResult = null;
	private int mCount = 0;
	private Cursor mCuror = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	private int mnCurrentLevel = 0;
	private int mnSearchCurrentLevel = 0;
	private boolean mbIsSearchRes = false;
	private int[] mnCurrentListType = mnListType;
	private String[] msCurrentDirName = msDirName;
	private int mnCurrentLocId = 0;
	private int mnCurrentGenId = 0;
	private String msCurrentProvId = null;
	private String msCurrentCityId = null;
	private boolean mbSearching;
	private RemoveWindow mRemoveWindow;
	private Handler mSrcollHandler;
	private boolean mbShow;
	private ArrayList<Map<String, Object>> mArrayLocList;
	private ArrayList<Map<String, Object>> mArrayGenreList;
    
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
    			// For genre 7 the pattern becomes '@7#%', so the id is bounded by '@' and '#' and
    			// genre 7 does not also match genre 70.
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
    				// Both branches build the same LIKE prefix, so a station matches only when its
    				// gen_list begins with "@<genre id>#"; a genre listed later in gen_list is not
    				// found.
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
    			SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), 0);
    			int nOrder = packagePrefs.getInt("set_station_list_order", 0);
    			int nFilter = packagePrefs.getInt("set_station_list_filter", 0);
    			// A filter of 0, or any value other than 1 or 2, adds no webcast condition.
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
    			try {
    				mCuror = mDatabase.rawQuery(SqlStr, null); // this statement may throw a database i/o exception.
    			} catch (SQLiteDiskIOException e) {
    				// A disk I/O failure closes the database instead of retrying; mCuror stays
    				// null and the list is finished with no stations.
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
		// An empty or failed query still calls onFinishListUpdate, so the view never waits on a
		// list that has no rows.
		if (mCuror == null || mCount == 0) {
			onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
		}
		else {
			// On the first pass after the database is opened no row is read here; the handler
			// message makes the next call start reading rows.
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
					// Stored ids are matched through hashCode(), which for an Integer is its own
					// value, so loc_id 5 matches nLocID 5.
					if (mArrayLocList.get(i).get("loc_id").hashCode() == nLocID) {
						sLocAndGenre += mArrayLocList.get(i).get(sColumnName);
						break;
					}
				}
				if (mbSearching) {
		        	// Get the genere list of a station.
		        	String sGenreIDList = mCuror.getString(mCuror.getColumnIndex("gen_list"));
		        	// Get the name of a genre.
		        	String[] sGenreArray = sGenreIDList.split(",",10);
		        	int nMaxGenreCount;
		        	// Only the first genre of a station is shown, even when gen_list holds
		        	// several.
		        	if (sGenreArray.length > 1) {
		        		nMaxGenreCount = 1; // just display the first genre.
		        	}
		        	else {
		        		nMaxGenreCount = sGenreArray.length;
		        	}
		        	for (int i=0; i < nMaxGenreCount; ++i) {
		        		if (sGenreArray[i].length() > 2) {
		            		// Each entry looks like "@12#", so dropping the first and last
		            		// character leaves "12"; entries of two characters or fewer are
		            		// skipped.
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
					// A disk error while advancing ends the list with the rows already added, not
					// with an empty list.
					mCuror.moveToNext();
				} catch (SQLiteDiskIOException e) {
					onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
					return;
				}
		    	// This message brings the next call, which adds the next row until the position
		    	// reaches mCount.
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
     * Returns the index of the first item that is null, has no list type, or is a station (type
     * 15) with no widget number of 1 or more; with no such item, the list size.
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
			// The list type is stored as an Integer, so hashCode() returns the type number itself.
			int nListType = obj.hashCode();
			// Only station items (15) are checked for a widget number.
			if (nListType == 15) {
				obj = item.get(getString(R.string.key_menuitem_widget_no));
				if (obj == null || obj.hashCode() < 1) {
					return nIndex;
				}
			}
    	}
    	// With no match the loop ends at nArrayListSize, which means append at the end.
    	return nIndex;
    }
    
    /**
     * Returns the first index whose widget number is missing or greater than nWidgetNo, so new
     * widget items keep ascending order; a list of 1, 3, 5 with nWidgetNo 4 gives index 2.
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
			// An item with the same widget number is passed over, so the new item goes after
			// existing equal ones.
			if (obj == null || obj.hashCode() > nWidgetNo) {
				return nIndex;
			}
    	}
    	return nIndex;
    }
    
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
}
