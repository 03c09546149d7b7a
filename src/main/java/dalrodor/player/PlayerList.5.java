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
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dalrodor.player.common.Lan;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener
{
	/*Language Support*/
	private Lan mLan = null;
	/*Database*/
	private SQLiteDatabase mDatabase = null;

	private TextView mTVSearchResult = null;
	private RelativeLayout mRLListRoot = null;
	private int mCount = 0;
	private Cursor mCuror = null;
	
	//默认的列表参数
    private ArrayList<Map<String, Object>> mArrayList = null;
    private int[] mnGroupId = {-1, -1, -1, -1, -1, -1, -1, -1};
    private int mnCurrentLevel = 0;
    private int mnSearchCurrentLevel = 0;
    private boolean mbIsSearchRes = false;
    //记录正常的各级ListType
    private int[] mnCurrentListType = mnListType;
    /**
     * This is the same array object as mnGroupId, not a copy. A write through either name is seen
     * through both.
     */
    private int[] mnCurrentGroupId = mnGroupId;
	private String     msCurrentProvId       = null;
	private String     msCurrentCityId       = null;

	enum DLG_TYPE{
		LIST,
		FAVORITE,
	}
	private DLG_TYPE   mDlgType;
	private boolean    mbSearching;
	private String     msQueryStr;
	
	private RemoveWindow mRemoveWindow;
	private Handler      mSrcollHandler;
	private boolean      mbShow;

	private ArrayList<Map<String, Object>> mArrayLocList; //保存locatoin表的信息
	private ArrayList<Map<String, Object>> mArrayGenreList; //保存genre表的信息

	private String msMyLocation;
	private Handler mHandler;
	
	/*For UI Show*/
	private ProgressDialog mProgressDialog;
	
	private void updateLocList()
	{
		boolean bInit = false;
		
		if(mDatabase == null)
		{
			//for UI Change
			if((mProgressDialog==null || !mProgressDialog.isShowing()))
	        	showDialog(0);

			// mbShow is false during a search and true when browsing.
			if (mbSearching)
			{
				mbShow = false;
			}
			else
			{
				mbShow = true;
			}
			
			// Any pending mRemoveWindow run is dropped and one is posted to run at once.
			if(null != mSrcollHandler && null != mRemoveWindow){
				mSrcollHandler.removeCallbacks(mRemoveWindow);
				mSrcollHandler.post(mRemoveWindow);
			}
			
			//初始化ListView
			initListView(true);

			bInit = true;
			
			// While PlayerDBOperate reports the database locked, no database is opened and
			// mDatabase stays null. Every later call therefore repeats the setup above and sends
			// message 2 again until the lock clears.
			if (PlayerDBOperate.mbDatabaseLocked)
			{
				mHandler.sendEmptyMessage(2);
				
				try {
					// sleep(0) gives up the rest of the time slice. It does not wait for the lock.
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
		// Search results and normal browsing keep separate depths. Which one indexes
		// mnCurrentListType depends on mbIsSearchRes.
		int nCurrentLevel = (!mbIsSearchRes)?mnCurrentLevel:mnSearchCurrentLevel;
		
		// The cursor is built once per list and reused on every later call until it is reset to
		// null elsewhere.
		if(mDatabase != null && mCuror == null)
		{
		    String sTable = null;
		    String sColumnName = mLan.GetDspISO3LanColumnName();
	        String[] sColumnArray = null;
		    if(true == mbSearching)
		    {
		        String[] sColumnArray1 = {"loc_id","con_id",sColumnName};
		        String[] sLanGroup = mLan.getSearchISO3LanGroups();
		        String   selection = null;
	            // Every language column gets the same "%query%" pattern, joined with OR. For three
	            // groups a, b and c this gives "a LIKE ? OR b LIKE ? OR c LIKE ?" with three equal
	            // arguments.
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
            		// Search results are sorted by the first language group, ignoring case.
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

			// A failed query leaves mCuror null. The count is then 0 and the method finishes
			// without listing.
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
				// The search result line starts with the location count. updateLocStationList
				// appends the station count to this text.
				mTVSearchResult.setText(getString(R.string.location)+"-"+Integer.toString(mCount));
			}
		} 
		
		// Rows are produced only while a cursor exists and has rows. A province list (type 3)
		// outside search that holds exactly one row is not walked at all: it goes straight to
		// onFinishListUpdate.
		if(mCuror != null && mCount != 0 && !(!mbSearching && mCount == 1 && mnCurrentListType[nCurrentLevel] == 3))
		{
			// The first call only opens the database, builds the cursor and sends a message with
			// the list type. Rows start being added on later calls.
			if (bInit)
			{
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
		        				// A province with stations becomes list type 7, keyed by prov_id.
		        				item.put(getString(R.string.key_menuitem_listtype), 7);
		        				item.put(getString(R.string.key_menuitem_prov_id), sProvID);
		        			}
		        			
		        			cur.close();
		        		}
					}
					else if(mnCurrentListType[nCurrentLevel] == 4)
					{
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
		        				// A city with stations becomes list type 8, keyed by city_id.
		        				item.put(getString(R.string.key_menuitem_listtype), 8);
		        				item.put(getString(R.string.key_menuitem_city_id), sCityID);
		        			}
		        			
		        			cur.close();
		        		}
					}
				}
				else
				{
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
	        				// Location rows, in search and in list type 2, become list type 3,
	        				// keyed by loc_id.
	        				item.put(getString(R.string.key_menuitem_listtype), 3);
	        				item.put(getString(R.string.key_menuitem_id), nLocID);
	        			}
	        			cur.close();
	        		}
				}
				// An empty map means the row had no station, or its station check failed. Such a
				// row is dropped, but the cursor still advances.
				if(!(item.isEmpty()))
				{
					item.put(getString(R.string.key_menuitem_title), sLocation);
					mArrayList.add(item);
				}
				
				try {
					// A disk error while advancing ends the list with the rows collected so far.
					mCuror.moveToNext();
				} catch (SQLiteDiskIOException e) {
					if(mbSearching)
						onFinishListUpdate(2);
					else
						onFinishListUpdate(mnCurrentListType[nCurrentLevel]);
					return ;
				}

				if(mbSearching)
					mHandler.sendEmptyMessage(2);
				else
					mHandler.sendEmptyMessage(mnCurrentListType[nCurrentLevel]);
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


	/**
	 * This walks the same one-row-per-call pattern as updateLocList, but over radio rows for list
	 * types 6, 7 and 8, or for a search.
	 */
	private void updateLocStationList()
	{
		boolean bInit = false;
		int nCurrentLevel = (!mbIsSearchRes)?mnCurrentLevel:mnSearchCurrentLevel;
		
		if(mDatabase == null)
		{
			//for UI Change
			if((mProgressDialog==null || !mProgressDialog.isShowing()))
				showDialog(0);
			// The location text is shown only on the first level of a normal list, when
			// mRLListRoot is still null.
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
					// Type 6 filters by the numeric loc_id, while types 7 and 8 compare quoted
					// text ids. The ids are placed directly into the SQL text.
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
				// Filter 1 excludes webcast-only stations and filter 2 keeps only them. Any other
				// value adds no condition.
				if(nFilter==1)
				{
					sWhereArg += " AND " + "webcast_only" + " <> " + 1;
				}
				else if(nFilter==2){
					sWhereArg += " AND " + "webcast_only" + " = " + 1;
				}
				String sOrderBy = null;
				// Order 0, the stored default, sorts by topno. Any other value sorts by the
				// station name column that matches the display language.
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
					mCuror = mDatabase.rawQuery(SqlStr, null);
				} catch (SQLiteDiskIOException e) {
					closeDatabase();
				}
				catch(SQLiteException e){
					// After a SQLiteException the same query is tried once more without ORDER BY,
					// for example when the sort column cannot be used.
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
				// Search matches either the local or the English station name. With a filter the
				// SQL reads "(rad_name LIKE ? OR rad_ename LIKE ?) AND webcast_only <> ?" for
				// filter 1 (or "= ?" for filter 2), with the third argument "1".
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
					selectionArgs = new String[2]; 
					// Without a filter only the first two columns, rad_name and rad_ename, are
					// matched.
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
				// This appends ", station-N" to the location count written by updateLocList.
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
				// The name column is chosen per station from its lan_code, not only from the
				// display language.
				sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code ) ;
				String sRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));
				int nRadID = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
				int nSubID = mCuror.getInt(mCuror.getColumnIndex("sub_id"));
				int nSamplerate = mCuror.getInt(mCuror.getColumnIndex("bit_rate"));
				
				String	sLocAndGenre = "";
				String sColumnName = mLan.GetDspISO3LanColumnName();
				if(mbSearching){
					int nLocID = mCuror.getInt(mCuror.getColumnIndex("loc_id"));		
					for(int i=0;i<mArrayLocList.size();i++){
					 // For an Integer, hashCode equals its int value, so this compares the stored
					 // loc_id with nLocID. The first match adds the location name followed by a
					 // comma.
					 if(mArrayLocList.get(i).get("loc_id").hashCode() == nLocID){
						 	sLocAndGenre += mArrayLocList.get(i).get(sColumnName);
						 	sLocAndGenre += ",";
							break;
						}
					}
				}
				String sGenreIDList = mCuror.getString(mCuror.getColumnIndex("gen_list"));
				// gen_list is a comma list that is split into at most 10 parts.
				String[] sGenreArray = sGenreIDList.split(",",10); 
				int nMaxGenreCount = 0;
				// At most one genre is shown, so the loop below runs at most once and only the i
				// == 0 branch adds text.
				if(sGenreArray.length > 1){
					nMaxGenreCount = 1;
				}
				else{
					nMaxGenreCount = sGenreArray.length;
				}
				for(int i=0;i<nMaxGenreCount;i++){
					// Each genre entry has one character stripped from each end before it is
					// parsed. For example, a four-character entry x12x gives genre id 12. Entries
					// of two characters or fewer are skipped.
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
				// Station rows use list type 15 and carry the radio id, sub id, location and genre
				// text, and bit rate.
				item.put(getString(R.string.key_menuitem_listtype), 15);
				item.put(getString(R.string.key_menuitem_id), nRadID);
				item.put(getString(R.string.key_menuitem_subid), nSubID);
				item.put(getString(R.string.key_menuitem_locandgenre), sLocAndGenre);
				item.put(getString(R.string.key_menuitem_samplerate), nSamplerate);
				
				mArrayList.add(item);
				
				try {
					// A disk error while advancing ends the list with the stations collected so
					// far.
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
}
