package dalrodor.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

/**
 * Lists are built incrementally: each handler message adds one row and re-posts itself, so the UI
 * thread stays responsive while a cursor is walked.
 */
public class PlayerList extends Activity implements View.OnClickListener,
																AbsListView.OnScrollListener{
	
	private boolean mbSearching = false;
	private boolean mbIsSearchRes = false;
	
	private int mnCurrentLevel = 0;
	private int mnSearchCurrentLevel = 0;
	private int[] mnCurrentListType = mnListType;
	private int[] mnCurrentGroupId = mnGroupId;
	private String msQueryStr = null;
	
	private int mnGenAndCounTopCount = 0;
	private boolean mbShow = false;
	
	private TextView mTVSearchResult = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	private RemoveWindow mRemoveWindow;
	private Handler mSrcollHandler;
	private ProgressDialog mProgressDialog;

	private ArrayList<Map<String, Object>> mArrayLocList = null;
	private ArrayList<Map<String, Object>> mArrayGenreList = null;
	private Handler mHandler = null;
	
	private Lan mLan = null;
	
	private SQLiteDatabase mDatabase = null;
	private Cursor mCuror = null;
	private int mCount = 0;

	// Adds one genre row per call and re-posts message 5 until the cursor is exhausted.
	private void updateGenreList() {
		boolean bInit = false;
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
			// While the database is locked, the method re-posts itself without opening it and
			// keeps polling until the lock clears; mDatabase stays null so each retry repeats the
			// setup above.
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

			if (mbSearching) {
				int i = 0;
				String[] sColumns = mLan.getSearchISO3LanGroups();
				String selection = null;
				String[] selectionArgs = new String[sColumns.length];
				// Every search column gets the same "%query%" pattern, OR-ed together, so a genre
				// matches when any language column contains the text.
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
		
		// A null cursor (query failed) and an empty result end the update the same way, so no row
		// is read from either.
		if (mCuror == null || mCount == 0) {
			onFinishListUpdate(5);
			return;
		}
		
		// The first call only opens the database and the cursor; rows start on the next message,
		// so building the cursor and reading its first row never share one pass.
		if(bInit){
			mHandler.sendEmptyMessage(5);
			return;
		}
		
		// A cursor positioned past the last row reports getPosition() equal to getCount(), so this
		// is the loop's end test; onFinishListUpdate runs once the rows run out.
		if (mCuror.getPosition() != mCount) {
			
			String sColumnName = mLan.GetDspISO3LanColumnName();

			String sGenre = mCuror.getString(mCuror
					.getColumnIndex(sColumnName));
			int nGenreID = mCuror.getInt(mCuror
					.getColumnIndex("gen_id"));
			
			boolean bByGenre = isByGenre();
			int nLocID = 0;
			if(bByGenre){
				int i = mbIsSearchRes ? mnSearchCurrentLevel : mnCurrentLevel;
				// By-genre lists sit one level below their location, so the location id is the
				// group id of the parent level; level 0 here would index -1.
				nLocID = mnCurrentGroupId[i - 1];
			}
			Map<String, Object> item = null;
			
			// only list the genre if the location has a station in it
			if(bByGenre) {
				
				Cursor cur = null;
				
				try {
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
					
					// A failed count leaves nCount at 0, so the genre is skipped instead of shown.
					if (nCount > 0) {
						
						item = new HashMap<String, Object>();
						item
								.put(getString(R.string.key_menuitem_title),
										sGenre);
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
				item.put(getString(R.string.key_menuitem_listtype),
						9);
				item.put(getString(R.string.key_menuitem_id), 
						nGenreID);
				mArrayList.add(item);
			}
			
			// A disk error while advancing ends the list with the rows added so far.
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
			// The home-country counter restarts only with a fresh database open, so the top-10
			// limit applies per list build.
			mnGenAndCounTopCount = 0;
			
		}
		
		if(mDatabase != null && mCuror == null){
			
			if (!mbSearching) {
				
				int i = mbIsSearchRes ? mnSearchCurrentLevel : mnCurrentLevel;
				// The station list is one level below its genre, so the genre id comes from the
				// current level itself.
				String sGenreID = "@" + String.valueOf(mnCurrentGroupId[i]) + "#";
				boolean bDalroDorGenreStation = (mnCurrentLevel > 1)
						? ((mnCurrentListType[1] == 21) ? true : false) 
						: false;

				String sWhereArg0 = "gen_list LIKE '" + sGenreID + "%'";
				String sLike = bDalroDorGenreStation ? " LIKE '" : " LIKE '";
				SharedPreferences prefs = getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE);
				int nOrder = prefs.getInt("set_station_list_order", 0);
				int nFilter = prefs.getInt("set_station_list_filter", 0);
				
				String sWhereArg = "gen_list" + sLike + sGenreID + "%'";
				// Filter 1 drops webcast-only stations, filter 2 keeps only them; any other value
				// applies no filter.
				if(nFilter == 1){
					sWhereArg += " AND webcast_only <> 1";
				}else if (nFilter == 2) {
					sWhereArg += " AND webcast_only = 1";
				}

				String sOrderBy = "";
				// Order 0 uses the topno column; otherwise stations sort by the name column of the
				// display language.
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
				// When filtered, the name match is parenthesized so the webcast condition binds to
				// both name columns; the third argument is the literal 1 compared against
				// webcast_only.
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
					// Only the first two columns, rad_name and rad_ename, are searched when no
					// filter is set.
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
			
			for(int i = 0; i < mArrayLocList.size(); i++){
				// loc_id values are compared through hashCode(), which for an Integer equals its
				// int value.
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
				
				// At most 10 parts are split off, and only the first is used; entries of two
				// characters or fewer are skipped so the "@" and "#" can be stripped, e.g. "@12#"
				// gives 12.
				String[] sGenreArray = sGenreIDList.split(",", 10);
				
				int nMaxGenreCount = sGenreArray.length > 1? 1 : sGenreArray.length;
				for(int i = 0; i < nMaxGenreCount; i++){
					if(sGenreArray[i].length() > 2){
						sGenreArray[i] = sGenreArray[i].substring(1, sGenreArray[i].length() - 1);
						// A non-numeric id between the markers throws NumberFormatException here.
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
			// Home-country stations are only promoted when browsing, not in search results, and at
			// most 10 per build.
			if (!mbSearching && mnGenAndCounTopCount < 10) {
				String sISO3Coun = mLan.getISO3Country();
				if (sISO3Coun != null
						&& sCode3 != null
						&& sISO3Coun.equalsIgnoreCase(sCode3)) {
					item.put(getString(R.string.key_menuitem_color), 1);
					bGenAndCounTop = true;
				}
			}

			if (bGenAndCounTop) {
				int nSize = mArrayList.size();
				// The insert index is clamped to the list size so add(index, item) never goes past
				// the end.
				if(mnGenAndCounTopCount > nSize){
					mnGenAndCounTopCount = nSize;
				}
				// Promoted stations are inserted in arrival order ahead of all others, so the
				// first ten home-country rows keep the source ordering among themselves.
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

}
