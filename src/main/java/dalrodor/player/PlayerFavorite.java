/*
 * Keeps a favorites list in one SQLite table that mixes stations, locations (by id, province or
 * city) and genres; each row's kind shows in which id column is filled. After checking its
 * arguments, and for stations an optional name lookup, each public method runs
 * checkFavoriteAvailable, which opens the database, probes the table, rebuilds it if the probe
 * fails and closes it again. The method then reopens the database, runs its own query or statement
 * and closes before returning. The connection and last cursor live in fields, and a static lock
 * flag on PlayerDBOperate is raised by each open and lowered by each close.
 */
package dalrodor.player;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

public class PlayerFavorite 
{    
	/**
	 * Needed both to read the storage-location preference and to open the app-private database.
	 */
	private Context  mContext=null;
	/**
	 * Non-null only between a successful openDatabase and the next closeDatabase.
	 */
	private SQLiteDatabase mDatabase=null;
	/**
	 * Cursor from the latest query, held in a field so closeDatabase can release it on every exit
	 * path.
	 */
	private Cursor mCuror=null;
	
	/**
	 * Only stores the context; no database is opened until a method runs.
	 */
	PlayerFavorite(Context ctx)
	{
		mContext=ctx;
	}
	
	/**
	 * Opens the database at the preferred location and raises PlayerDBOperate.mbDatabaseLocked on
	 * success; a SQLite open error returns false and leaves the flag unchanged.
	 */
	private boolean openDatabase()
	{
		boolean bReturn;

		try
		{
			// 1: app-private storage, otherwise the database on the sd card
			int nLocation=mContext.getSharedPreferences(mContext.getPackageName(),Context.MODE_PRIVATE).getInt("set_storage_location",0);
	    	if (nLocation==1)
	    		mDatabase=mContext.openOrCreateDatabase("radio.db",Context.MODE_PRIVATE,null);
	    	else
	    		mDatabase=SQLiteDatabase.openOrCreateDatabase("/sdcard/dalrodor/radio.db",null);
    		
			// Raised only after a successful open; closeDatabase lowers it, and
			// checkFavoriteAvailable refuses to run while it is up.
			PlayerDBOperate.mbDatabaseLocked=true;
	 		
			bReturn=true;
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
			bReturn=false;
		} 
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			bReturn=false;
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			bReturn=false;
		}
		
		return bReturn;
	}
	
	/**
	 * Closes the cursor before the connection and lowers the lock flag only when a connection was
	 * open, so a second call in a row does nothing.
	 */
	private void closeDatabase()
	{
		if (mCuror!=null)
		{
			mCuror.close();
			mCuror=null;
		}
		
		if (mDatabase!=null)
		{
			mDatabase.close();
			mDatabase=null;
			PlayerDBOperate.mbDatabaseLocked=false;
		}
	}
   
	// Makes sure the favorite table exists, recreating it if it can't be queried
	private boolean checkFavoriteAvailable()
	{
		boolean bReturn;

		// Refuses while the shared flag is up, so any caller that opened the database for a name
		// lookup must close it first.
		if (PlayerDBOperate.mbDatabaseLocked)
		{
			bReturn=false;
			return bReturn;
		}
		
		// After this mDatabase is null, so the open below always runs and the probe uses a fresh
		// connection.
		if (mDatabase!=null)
			closeDatabase();
	
		if (mDatabase==null)
		{
			if (!openDatabase())
			{
				bReturn=false;
				return bReturn;
			}
		}
	
		// Probe query: if it throws, the table is treated as missing or unusable.
		String sqlFavorte = "SELECT loc_id FROM favorite";
		
		try
		{
			mCuror=mDatabase.rawQuery(sqlFavorte, null);
		}
		catch (SQLiteDiskIOException e)
		{
			e.printStackTrace();
			closeDatabase();		
			return false; 
		}
		catch (SQLiteException e) 
		{
			sqlFavorte = "CREATE TABLE favorite (" 
						   +"loc_id"		+" INTEGER"		+" NOT NULL"+" DEFAULT '0'"+", "
						   +"prov_id"	+" TEXT"		+" COLLATE NOCASE"	+" NOT NULL"+" DEFAULT ''"+", "
						   +"city_id"	+" TEXT"		+" COLLATE NOCASE"	+" NOT NULL"+" DEFAULT ''"+", "
						   +"gen_id"		+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+", "
						   +"rad_id"	+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+", "
						   +"sub_id"	+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+", "
						   +"time"		+" TEXT"		+" COLLATE NOCASE"	+" NOT NULL"+" DEFAULT ''"+", "
						   +"sequence"+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+");";
			
			try
			{
				// Dropping first lets CREATE TABLE succeed when a table named favorite exists but
				// failed the probe; SQLite drops its indexes with it, so the CREATE INDEX lines
				// don't hit existing names.
				mDatabase.execSQL("DROP TABLE IF EXISTS favorite");
				mDatabase.execSQL(sqlFavorte);
				mDatabase.execSQL("CREATE INDEX idx_time ON favorite(time)");
				mDatabase.execSQL("CREATE INDEX idx_sequence ON favorite(sequence)");
				
				sqlFavorte = "SELECT loc_id FROM favorite";
				// Re-running the probe confirms the rebuilt table is readable before success is
				// reported.
				mCuror=mDatabase.rawQuery(sqlFavorte, null);
			} 
			catch (SQLiteDiskIOException e1) 
			{
				e1.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			} 
			catch (SQLiteException e1) 
			{
				e1.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			} 
		}
		catch (SQLException e) 
		{
			sqlFavorte = "CREATE TABLE favorite (" 
						   +"loc_id"		+" INTEGER"		+" NOT NULL"+" DEFAULT '0'"+", "
						   +"prov_id"	+" TEXT"		+" COLLATE NOCASE"	+" NOT NULL"+" DEFAULT ''"+", "
						   +"city_id"	+" TEXT"		+" COLLATE NOCASE"	+" NOT NULL"+" DEFAULT ''"+", "
						   +"gen_id"		+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+", "
						   +"rad_id"	+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+", "
						   +"sub_id"	+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+", "
						   +"time"		+" TEXT"		+" COLLATE NOCASE"	+" NOT NULL"+" DEFAULT ''"+", "
						   +"sequence"+" INTEGER"	+" NOT NULL"+" DEFAULT '0'"+");";
			
			try
			{
				mDatabase.execSQL("DROP TABLE IF EXISTS favorite");
				mDatabase.execSQL(sqlFavorte);
				mDatabase.execSQL("CREATE INDEX idx_time ON favorite(time)");
				mDatabase.execSQL("CREATE INDEX idx_sequence ON favorite(sequence)");
				
				sqlFavorte = "SELECT loc_id FROM favorite";
				mCuror=mDatabase.rawQuery(sqlFavorte, null);
			} 
			catch (SQLException e1) 
			{
				e1.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			} 
		}
		
		// Success leaves the database closed, so every caller must reopen it for its own work.
		closeDatabase();
		bReturn=true;
		
		return bReturn;
	}

    /**
     * Checks for a row by the first usable key, tried in the order genre, location, province,
     * city, then station; later keys are ignored. For example genre 0, location 7 and station 3
     * queries only loc_id = 7. Returns false with no key, when the table can't be prepared, or on
     * a query error.
     */
    public boolean findInFavorite(int nRadId,int nGenId,int nLocId,String sProvId,String sCityId)
    {
	    String SqlStr="";
	    String[] SqlArgs=null;
	    boolean bReturn;
    	
	    if ((nGenId<=0) && (nLocId<=0) && (sProvId==null) && (sCityId==null) && (nRadId<=0))
    	{
    		bReturn=false;
    		return bReturn;
    	}
    	
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
			return bReturn;
		}
    	
		// Reopened because checkFavoriteAvailable closes the database on success.
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
    	
	    if (nGenId>0)
	    {
	    	SqlStr="SELECT gen_id FROM favorite WHERE gen_id = "+nGenId;
	    }
	    else
	    {
		    if (nLocId>0)
		    {
		    	SqlStr="SELECT loc_id FROM favorite WHERE loc_id = "+nLocId;
		    }
		    else
		    {
			    if (sProvId!=null)
			    {
			    	// Text keys are bound as arguments; numeric keys are concatenated into the
			    	// SQL.
			    	SqlStr="SELECT prov_id FROM favorite WHERE prov_id = ?";
			    	SqlArgs=new String[] {sProvId};
			    }
			    else
			    {
				    if (sCityId!=null)
				    {
				    	SqlStr="SELECT city_id FROM favorite WHERE city_id = ?";
				    	SqlArgs=new String[] {sCityId};
				    }
				    else
				    	SqlStr="SELECT rad_id FROM favorite WHERE rad_id = "+nRadId;
			    }
		    }	    	
	    }
	    
		try
		{
			mCuror=mDatabase.rawQuery(SqlStr,SqlArgs);
	
			// Only the count matters; one match or several duplicates both give true.
			if (mCuror.getCount()>0)
			{
				bReturn=true;
			}
			else
				bReturn=false;
				
			// Cleared here so the final closeDatabase only has the connection left to close.
			mCuror.close();
			mCuror=null;
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}    
		catch (SQLiteDatabaseCorruptException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}    
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
	   
		closeDatabase();		
	   
		return bReturn;
    }

    /**
     * Adds a station favorite keyed by rad_id, resolving the id from the radio table by name when
     * it is not given. An existing row with the same rad_id counts as success and is left
     * untouched. Returns false for an unresolved id, a negative nSub_id or a database error.
     */
    public boolean addStationToFavorite(int nRad_id,int nSub_id,String sRad_Name,long lTime,int nSequence)
    {        
	    String SqlStr="";
	    boolean bReturn;

	    // Look up the station id by name when only the name is known
	    if ((nRad_id<=0) && (sRad_Name!=null))
	    {
		    // Reuses a connection that is already open; otherwise opens one just for the lookup.
		    if (mDatabase==null)
				if (!openDatabase())
				{
					bReturn=false;
					return bReturn;
				}
    	
	    	// Matches the name with the given sub id or an empty sub_id; for nSub_id 2 the clause
	    	// is rad_name=? AND (sub_id=2 OR sub_id='').
	    	SqlStr="rad_name=? AND (sub_id="+nSub_id+" OR sub_id='')";	
	    	
			try
			{
				mCuror=mDatabase.query("radio",
									   new String[] {"rad_id"},
									   SqlStr,
									   new String[] {sRad_Name},
									   null,
									   null,
									   null);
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
	    	
			if (mCuror==null)
		   {
				closeDatabase();
				bReturn=false;
			   return bReturn;
		   }
			
			int nItemNum=0;
			try
			{
				nItemNum=mCuror.getCount();
				if (nItemNum>0)
					mCuror.moveToFirst();
			}
			catch (SQLiteDiskIOException e) 
			{}
			catch (SQLiteDatabaseCorruptException e) 
			{}
		
			// With several matches the first row's rad_id is used; with none nRad_id stays at or
			// below zero and the check below rejects the call.
			if (nItemNum>0)
				nRad_id=mCuror.getInt(mCuror.getColumnIndex("rad_id"));
			
			// Closing lowers the lock flag, which must be down before checkFavoriteAvailable runs.
			closeDatabase();
	    }

	    if ((nRad_id<=0) || (nSub_id<0))
	    {
	    	bReturn=false;
	    	return bReturn;
	    }
	    
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
		   	return bReturn;
		}
	    
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
					
	    // Duplicates are judged by rad_id alone, so the same station with another sub id is not
	    // added again.
	    SqlStr="SELECT rad_id, sub_id FROM favorite WHERE rad_id = "+nRad_id;
	    	    
		try
		{
			mCuror=mDatabase.rawQuery(SqlStr, null);
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
	 		closeDatabase();		
	 		bReturn=false; 
			return bReturn;
		}
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();		
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();		
			bReturn=false;
			return bReturn;
		}
	
		int nItemNum=0; 
		try
		{
			nItemNum=mCuror.getCount();
		}
		catch (SQLiteDiskIOException e) 
		{}
		catch (SQLiteDatabaseCorruptException e) 
		{}
	
		if (nItemNum>0)
		{
			closeDatabase();
			bReturn=true;
			return bReturn;									
		}
		else
		{
			// Values follow the table's column order: loc_id, prov_id, city_id and gen_id get 0 or
			// '', then rad_id, sub_id, time and sequence; the long time goes into the text column.
			SqlStr="INSERT INTO favorite VALUES"
		     	  	+"('0',"
		     	  	+"'',"
		     	  	+"'',"
		     	  	+"'0',"
		     	  	+"'"+nRad_id+"',"
		     	  	+"'"+nSub_id+"',"
		     	  	+"'"+lTime+"',"
		     	  	+"'"+nSequence+"'"
		    	+");";
						
			try
			{
				mDatabase.execSQL(SqlStr);
			}
			catch (SQLiteDiskIOException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}  
			catch (SQLiteException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}
			
			closeDatabase();
			bReturn=true;
			return bReturn;
		}
    }
    
    /**
     * Adds a location favorite by the first key present: location id, then province, then city.
     * For example nLoc_id 0 with both a province and a city stores only the province. An existing
     * row with that key counts as success.
     */
    public boolean addLocationToFavorite(int nLoc_id,String sProv_id,String sCity_id,long lTime,int nSequence)
    {        
	    String SqlStr="", SqlInsertStr="";
	    String[] SqlArgs=null;
	    Object[] InsertArgs=new Object[0];
	    boolean bReturn;

	    // At least one key is set past this point, so the branch chain below always fills SqlStr
	    // and SqlInsertStr.
	    if ((nLoc_id<=0) && (sProv_id==null) && (sCity_id==null))
	    {
	    	bReturn=false;
	    	return bReturn;
	    }
	    
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
		   	return bReturn;
		}
	    
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
					
	    if (nLoc_id>0)
	    {
	    	SqlStr="SELECT loc_id FROM favorite WHERE loc_id = "+nLoc_id;
	    	SqlInsertStr="INSERT INTO favorite VALUES"
	    			   +"('"+nLoc_id+"',"
	    			   +"'',"
	    			   +"'',"
	    			   +"'0',"
	    			   +"'0',"
	    			   +"'0',"
	    			   +"'"+lTime+"',"
	    			   +"'"+nSequence+"'"
	    			  +");";
	    }
	    else
	    {
		    if (sProv_id!=null)
		    {
		    	SqlStr="SELECT prov_id FROM favorite WHERE prov_id = ?";
		    	SqlArgs=new String[] {sProv_id};
		    	// The province is bound through ? in the second column; time and sequence are
		    	// concatenated.
		    	SqlInsertStr="INSERT INTO favorite VALUES"
	 	    			   +"('0',"
	 	    			   +"?,"
	 	    			   +"'',"
	 	    			   +"'0',"
	 	    			   +"'0',"
	 	    			   +"'0',"
	 	    			   +"'"+lTime+"',"
	 	    			   +"'"+nSequence+"'"
	 	    			  +");";
		    	InsertArgs=new Object[] {sProv_id};
		    }
		    else
		    {
			    if (sCity_id!=null)
			    {
			    	SqlStr="SELECT city_id FROM favorite WHERE city_id = ?";
			    	SqlArgs=new String[] {sCity_id};
			    	
			    	SqlInsertStr="INSERT INTO favorite VALUES"
	 	    			   +"('0',"
	 	    			   +"'',"
	 	    			   +"?,"
	 	    			   +"'0',"
	 	    			   +"'0',"
	 	    			   +"'0',"
	 	    			   +"'"+lTime+"',"
	 	    			   +"'"+nSequence+"'"
	 	    			  +");";
			    	InsertArgs=new Object[] {sCity_id};
			    }
		    }	    	
	    }
	    
		try
		{
			mCuror=mDatabase.rawQuery(SqlStr, SqlArgs);
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
	 		closeDatabase();		
	 		bReturn=false; 
			return bReturn;
		}
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();		
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();		
			bReturn=false;
			return bReturn;
		}
	
		int nItemNum=0; 
		try
		{
			nItemNum=mCuror.getCount();
		}
		catch (SQLiteDiskIOException e) 
		{}
		catch (SQLiteDatabaseCorruptException e) 
		{}
	
		if (nItemNum>0)
		{
			closeDatabase();
			bReturn=true;
			return bReturn;
		}
		else
		{
			try
			{
				// InsertArgs stays empty for the location-id case, whose statement has no
				// placeholders.
				mDatabase.execSQL(SqlInsertStr, InsertArgs);
			}
			catch (SQLiteDiskIOException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}  
			catch (SQLiteException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}
			
			closeDatabase();
			bReturn=true;
			return bReturn;
		}
    }
    
    /**
     * Adds a genre favorite with gen_id in the fourth column and the other ids at 0 or ''; an
     * existing row with the same gen_id counts as success.
     */
    public boolean addGenreToFavorite(int Gen_id,long lTime,int nSequence)
    {        
	    String SqlStr="";
	    boolean bReturn;

	    if (Gen_id<=0)
	    {
	    	bReturn=false;
	    	return bReturn;
	    }
	    
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
		   	return bReturn;
		}
	    
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
					
	    SqlStr="SELECT gen_id FROM favorite WHERE gen_id = "+Gen_id;
	    	    
		try
		{
			mCuror=mDatabase.rawQuery(SqlStr, null);
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
	 		closeDatabase();		
	 		bReturn=false; 
			return bReturn;
		}
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();		
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();		
			bReturn=false;
			return bReturn;
		}
	
		int nItemNum=0; 
		try
		{
			nItemNum=mCuror.getCount();
		}
		catch (SQLiteDiskIOException e) 
		{}
		catch (SQLiteDatabaseCorruptException e) 
		{}
	
		if (nItemNum>0)
		{
			closeDatabase();
			bReturn=true;
			return bReturn;
		}
		else
		{
			SqlStr="INSERT INTO favorite VALUES"
	 	    			   +"('0',"
	 	    			   +"'',"
	 	    			   +"'',"
	 	    			   +"'"+Gen_id+"',"
	 	    			   +"'0',"
	 	    			   +"'0',"
	 	    			   +"'"+lTime+"',"
	 	    			   +"'"+nSequence+"'"
	 	    		  +");";
						
			try
			{
				mDatabase.execSQL(SqlStr);
			}
			catch (SQLiteDiskIOException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}  
			catch (SQLiteException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
				closeDatabase();
				bReturn=false;
				return bReturn;
			}
			
			closeDatabase();
			bReturn=true;
			return bReturn;
		}
    }
    
    /**
     * Deletes every row for the station's rad_id, whatever its sub_id; nSub_id only shapes the
     * name lookup and must not be negative. Deleting a station that isn't stored still returns
     * true.
     */
    public boolean deleteStationFromFavorite(int nRad_id,int nSub_id,String sRad_Name)
    {
	    String SqlStr="";
	    boolean bReturn;
   
	    // Look up the station id by name when only the name is known
	    if ((nRad_id<=0) && (sRad_Name!=null))
	    {
		    if (mDatabase==null)
				if (!openDatabase())
				{
					bReturn=false;
					return bReturn;
				}
	    	
		    // Same name lookup as in addStationToFavorite; the first matching row's rad_id is
		    // used.
		    SqlStr="rad_name=? AND (sub_id="+nSub_id+" OR sub_id='')";
		    		    	
			try
			{
				mCuror=mDatabase.query("radio",
											   new String[] {"rad_id"},
											   SqlStr,
											   new String[] {sRad_Name},
											   null,
											   null,
											   null);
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
		    		    
			if (mCuror==null)
			{
				closeDatabase();		
			    bReturn=false;
				return bReturn;
			}
			
			int nItemNum=0;
			try
			{
				nItemNum=mCuror.getCount();
				if (nItemNum>0)
					mCuror.moveToFirst();
				
			}
			catch (SQLiteDiskIOException e) 
			{}
			catch (SQLiteDatabaseCorruptException e) 
			{}
	    	 
			if (nItemNum>0)	    	 
				nRad_id=mCuror.getInt(mCuror.getColumnIndex("rad_id"));
			
			// Lowers the lock flag, without which checkFavoriteAvailable would refuse.
			closeDatabase();
	    }
	    
	    if ((nRad_id<=0) || (nSub_id<0))
	    {
	    	bReturn=false;
	    	return bReturn;
	    }
	    
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
		   	return bReturn;
		}
	    
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
	    
  	    SqlStr="DELETE FROM favorite WHERE rad_id = "+nRad_id;
   	    
		try
		{
			mDatabase.execSQL(SqlStr);
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}  
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
		
		closeDatabase();
		bReturn=true;
		return bReturn;
    }

    /**
     * Deletes by the first key present, in the order location id, province, city; with nLoc_id 5
     * and a province given, only loc_id = 5 rows are removed. Returns true even when nothing
     * matched.
     */
    public boolean deleteLocationFromFavorite(int nLoc_id,String sProv_id,String sCity_id)
    {
	    String SqlStr="";
	    Object[] DeleteArgs=new Object[0];
	    boolean bReturn;
    	
	    if ((nLoc_id<=0) && (sProv_id==null) && (sCity_id==null))
    	{
    		bReturn=false;
    		return bReturn;
    	}
    	
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
			return bReturn;
		}
    	
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
    	
	    SqlStr="DELETE FROM favorite WHERE ";
	    
	    if (nLoc_id>0)
	    {
	    	SqlStr+="loc_id = "+nLoc_id;
	    }
	    else
	    {
		    if (sProv_id!=null)
		    {
		    	SqlStr+="prov_id = ?";
		    	DeleteArgs=new Object[] {sProv_id};
		    }
		    else
		    {
			    if (sCity_id!=null)
			    {
			    	SqlStr+="city_id = ?";
			    	DeleteArgs=new Object[] {sCity_id};
			    }
		    }	    	
	    }
			
		try
		{
			mDatabase.execSQL(SqlStr, DeleteArgs);
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}  
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
		
		closeDatabase();
		bReturn=true;
		return bReturn;
    }
    
    /**
     * Removes every row with this gen_id; a genre that isn't stored still yields true.
     */
    public boolean deleteGenreFromFavorite(int nGen_id)
    {
	    String SqlStr="";
	    boolean bReturn;
    	
	    if (nGen_id<=0)
    	{
    		bReturn=false;
    		return bReturn;
    	}
    	
		if (!checkFavoriteAvailable())
		{
			bReturn=false;
			return bReturn;
		}
    	
		if (!openDatabase())
		{
			bReturn=false;
			return bReturn;
		}
    	
	    SqlStr="DELETE FROM favorite WHERE gen_id = "+nGen_id;
								
		try
		{
			mDatabase.execSQL(SqlStr);
		}
		catch (SQLiteDiskIOException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}  
		catch (SQLiteException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			closeDatabase();
			bReturn=false;
			return bReturn;
		}		
		
		closeDatabase();
		bReturn=true;
		return bReturn;
    }
}
