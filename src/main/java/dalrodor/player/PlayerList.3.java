package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PlayerList extends Activity implements 
	View.OnClickListener, 
	AbsListView.OnScrollListener {
	
	private Context mContext = null;
	private Player mParentActivity = null;
    private SQLiteDatabase mDatabase = null;
    
    private Button mBtnBack = null;			
	private Button mBtnHome = null;			
	private Button mBtnAddToFavorite = null;
	private Button mBtnSearch = null;
	private EditText mETSearch = null;
	
	private TextView mTVSearchResult = null;
	private TextView mTVSearchNoMatch = null;
	private LinearLayout mLLNewStation  = null;
	
	private Button mBtnRootOne = null;
	private Button mBtnRootTwo = null;
	private Button mBtnRootThree = null;
	private RelativeLayout mRLListRoot = null;
    
    private ListView mListView = null;
    private Cursor mCuror = null;
    private ArrayList<Map<String, Object>> mArrayList = null;
    private ListAdapter mAdapter = null;    

    /**
     * These arrays form a navigation stack indexed by level, so levels must stay in 0..7; -1 marks
     * an unused slot.
     */
    private int mnListType[] = {-1, -1, -1, -1, -1, -1, -1, -1}; 
    private int mnGroupId[] = {-1, -1, -1, -1, -1, -1, -1, -1}; 
	private String msDirName[] = new String[8]; 	
    private int mnCurrentLevel = 0;
   
    private int mnSearchListType[] = {-1, -1, -1, -1, -1, -1, -1, -1};
    private int mnSearchGroupId[] = {-1, -1, -1, -1, -1, -1, -1, -1};
    private String msSearchDirName[] = new String[8];
    private int mnSearchCurrentLevel = 0; 
    private boolean mbIsSearchRes = false;
    
    // Point at either the normal or the search-result level arrays
    private int mnCurrentListType[] = mnListType; 
    private int mnCurrentGroupId[] = mnGroupId;   
    private String msCurrentDirName[] = msDirName;
    
    private String msCurrentProvId = null;
    private String msCurrentCityId = null;
    
    private DLG_TYPE mDlgType;

	private ArrayList<Map<String, Object>> mArraySearchList;
	private boolean mbSearching;
	private String msQueryStr;	
	private boolean mbNeedUpdateAsPresestChanged;
	
	private int mnAddOrDelFromMenuItem;
	private boolean mbShow;
	private String msMyLocation;

	private boolean mbGetMyDalroDorData;
	private String mRecommendStationName;
	
	private Handler mHandler;
    
    private ProgressDialog mProgressDialog;
    
    private AlertDialog mConfirmDialog;

    enum DLG_TYPE {
    	LIST,
    	FAVORITE
    }

    /**
     * Refreshes the favorite button once presets change. When the flag is not set the method does
     * nothing, and every path except a favorite-dialog list of type 20 or 27 clears the flag; for
     * those two types the clearing is left to updateWinStart.
     */
    private void onPresetsChanged() {
		if(mbNeedUpdateAsPresestChanged == false){
			return;
		}
		if(mDlgType == DLG_TYPE.FAVORITE) {
			if(mnListType[mnCurrentLevel] == 20 || mnListType[mnCurrentLevel] == 27){
				updateWinStart(mnListType[mnCurrentLevel], false);
			} else {
				mbNeedUpdateAsPresestChanged = false;
			}
		} else {
			if (mBtnAddToFavorite.getVisibility() == View.VISIBLE) {
				int nLevel = 0;
				if(mbIsSearchRes == false){
					nLevel = mnCurrentLevel;
				} else {
					nLevel = mnSearchCurrentLevel;
				}

				// The level depends on which stack is active, because mnCurrentListType may point
				// at either array.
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

    
    /**
     * Reuses the same list and adapter after the first call, so the adapter bound to mListView
     * never changes; it only clears the rows. Notifying is optional, which lets callers refill the
     * list before a single refresh.
     */
    private void initListView(boolean bUpdate){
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
				// The database is opened only to read its path and is closed straight away, which
				// also releases the shared lock; any cursor held in mCuror is closed by that call
				// too.
				if(openDatabase() == true){
					String sPath = mDatabase.getPath();
					closeDatabase();
					File fDB = new File(sPath);
					// A station database of 1 MB or less is treated as absent. For example, a
					// 1048576-byte file is rejected and a 1048577-byte file is accepted.
					if(fDB.length() > 1048576L){
						bAvailable = true;
					} else {
						bAvailable = false;
					}
				} else {
					bAvailable = false;
				}
				break;
			default:
				bAvailable = true;
				break;
				}
			}
		return bAvailable;
	}

    
    private void promptOnDBMissing(){
		int nRes = R.string.move_db_fail_no_file;
		int nLocation = getSharedPreferences(getPackageName(), 0).getInt("set_storage_location", 0);
		// Storage location 1 is internal storage
		if(nLocation != 1){
			if(PlayerDBOperate.isExternalStorageMounted() == false) {
				nRes = R.string.no_sdcard;
			}
		}
		Toast.makeText(this, nRes, Toast.LENGTH_LONG).show();
    }
    
    private boolean openDatabase() {
		boolean bOpen = false;
		if (PlayerDBOperate.mbDatabaseLocked) {
				bOpen = false;
		} else {
			try {
				int nLocation = getSharedPreferences(getPackageName(), 0).getInt("set_storage_location", 0);
				if(nLocation == 1){
					mDatabase = mContext.openOrCreateDatabase("radio.db", 0, null);			
				}else{
					mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/dalrodor/radio.db", null);
				}				
				 
				// This flag is a process-wide lock shared through PlayerDBOperate; it stays set
				// until closeDatabase, so every successful open must be paired with a close or
				// later opens keep returning false.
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
    
    /**
     * Runs when a list load ends. While a search is running, types 2 and 5 post a follow-up
     * message and return early, so mbSearching stays true and the database stays open for the next
     * search step.
     */
    private void onFinishListUpdate(int nMyListType){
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
			switch (nMyListType) {
			case 6:
			case 9:				
				// An empty result for types 6 or 9 shows the no-match text and the new-station
				// entry.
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
			// The finished rows are cached in mArraySearchList, which is later used to restore the
			// search result page on Back. The cache holds the same map objects, not copies.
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
    	
	    closeDatabase();
	    
	    if(mProgressDialog != null && mProgressDialog.isShowing()) {	    
	    	dismissDialog(0);
	    }
	    
    	if(mListView != null && !isFinishing()) {	    	
    		// At the root of the normal list the three root buttons take the list's place whenever
    		// that layout exists.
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
    	
    	// A finished update has already rebuilt the rows, so a pending presets refresh is no
    	// longer needed.
    	mbNeedUpdateAsPresestChanged = false;
    }


	@Override
	public void onClick(View v) {
		int nLevel;
		if(v == mBtnBack){
			removeAllMessages();
			
			if(mDatabase != null) {	    	
				closeDatabase();
			}			
			
			if(mbIsSearchRes == false){
				if(mnCurrentLevel > 0){
					mnCurrentLevel--;
				}	
				nLevel = mnCurrentLevel;
			}else {
				// Going back from the first search level leaves search mode and switches the
				// aliases back to the normal stack.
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

			// Back to the search result root rebuilds the rows from the cache instead of running
			// the search again.
			if(mbIsSearchRes == true && nLevel == 0){
				mTVSearchResult.setVisibility(View.VISIBLE);
				
				boolean bHome = true;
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
				// If the station database is unusable the view falls back to Home before the
				// message is shown. While the database is locked, the level is treated as
				// available.
				if(isStationListAvailable(true, mnCurrentListType[nLevel]) == false){
					onClick(mBtnHome);	
					promptOnDBMissing();
				}else{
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
					updateWinStart(mnCurrentListType[nLevel], true);
					updateAdapterCurrGroupListType();
				}
			}
		} else if(v == mBtnHome){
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
			
		    // Both branches clear the same slot; with null as the title at the root the window
		    // title takes its default.
		    if(mDlgType == DLG_TYPE.LIST) {
				msCurrentDirName[nLevel] = null;
			} else {
				msCurrentDirName[nLevel] = null;
			}

			updateWinStart(mnCurrentListType[nLevel], true);

			updateAdapterCurrGroupListType();
		} else if(v == mBtnAddToFavorite){
			Date date = new Date();
			// Seconds since the epoch built from the local date fields as though they were UTC, so
			// the value carries the local offset.
			long timeInSecs = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()) / 1000;
			if(mbIsSearchRes == false){
				nLevel = mnCurrentLevel;
			}else{
				nLevel = mnSearchCurrentLevel;
			}

			switch(mnCurrentListType[nLevel]) {
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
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
					int nLocId = 0;
					String sProvId = null;
					String sCityId = null;
					// Types 3 and 6 save the location id kept in the group stack, types 4 and 7
					// save the province id, and the other types save the city id. All of these
					// values are passed in the province argument, while the city argument stays
					// null.
					if(mnCurrentListType[nLevel] != 6 && mnCurrentListType[nLevel] != 3){
						if(mnCurrentListType[nLevel] != 7 && mnCurrentListType[nLevel] != 4){
							sProvId = msCurrentCityId;
						} else {
							sProvId = msCurrentProvId;
						}
					} else {
						nLocId = mnCurrentGroupId[nLevel];
					}					
					if(mParentActivity.addLocationToFavorite(nLocId, sProvId, sCityId, timeInSecs, 0)) {
						Toast.makeText(this, R.string.add_success, 0).show();
						sendUpdateFavoriteCmd(false);

						// Always 0 here, since it is set to 0 at the start of this case; the
						// button changes to its delete state after a successful add.
						if (mnAddOrDelFromMenuItem == 0) {
							mBtnAddToFavorite
									.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
							mBtnAddToFavorite.setTag("del");
						}
					} else {
						Toast.makeText(this, R.string.fail, 0).show();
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
					if (mParentActivity.addGenreToFavorite(
						mnCurrentGroupId[nLevel], timeInSecs, 0)) {
						Toast.makeText(this, R.string.add_success, 0).show();
						sendUpdateFavoriteCmd(false);
						if (mnAddOrDelFromMenuItem == 0) {
							mBtnAddToFavorite
									.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
							mBtnAddToFavorite.setTag("del");
						}
					} else{
						Toast.makeText(this, R.string.fail, 0).show();
					}
				}
				break;				
			default:
				break;
			}
		} else if(v == mBtnSearch){
			if(isStationListAvailable(true, 2) == false) {
				onClick(mBtnHome);
				promptOnDBMissing();
			}else {
				if(mDlgType == DLG_TYPE.LIST) {
					// An empty query does nothing. A single trailing space is trimmed, but only
					// when the query is longer than one character.
					msQueryStr = mETSearch.getText().toString();
					
					if(msQueryStr==null || msQueryStr.length() < 1) {
						return;
					}
					
					if(msQueryStr.length() > 1 && msQueryStr.endsWith(" ")) {
						msQueryStr = msQueryStr.substring(0, msQueryStr.length() - 1);
					}
					
					hideSoftInput();
				
					// An open database means a load is still running, so it is cut short and its
					// resources are released before the search starts.
					if(mDatabase != null) {	    	
						removeAllMessages();
						
						onFinishListUpdate(30);
					}
					
					if(mRLListRoot != null) {
						mRLListRoot.setVisibility(View.GONE);
					}

					// The first search switches the aliases to the search stack, and the normal
					// stack is kept for the way back.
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
					mbSearching = true;
					setProgressBarIndeterminateVisibility(true);
						
					msCurrentDirName[mnSearchCurrentLevel] = getString(R.string.search_result);
						
					updateWinStart(0, true);
						
					updateAdapterCurrGroupListType();
				}
			}
		} else if(v == mLLNewStation){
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
				// The third root entry needs a geocoded location. Without one, message 55 is
				// posted and nothing else happens.
				if(hasGotLocationFromGeocoder() == false) {					
					mHandler.sendEmptyMessage(55);
					return;
				}
				
				if(getMyLocationData() == false) {
					Toast.makeText(this, R.string.get_my_location_fail, Toast.LENGTH_LONG).show();
					return;
				}
				
				mTVSearchResult.setVisibility(View.VISIBLE);
				mTVSearchResult.setText(msMyLocation);
			}
			
			Map<String, Object> map = null;
			Object obj = null;
			
			if(mArrayList != null && mArrayList.size() > nMenuItem) {
				map = mArrayList.get(nMenuItem);
			}
			
			if(map != null) {
				obj = map.get(getString(R.string.key_menuitem_listtype));
			}
			
			if(obj == null){
				return;
			}
			
			// hashCode of the stored value gives the list type, which assumes the value is an
			// Integer.
			int nListType = obj.hashCode();
			
			if(nListType == 21 && mbGetMyDalroDorData == false){
				loadMyDalroDorData(false);				
				return;
			}
			
			if(nListType != 15){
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
				switch(nListType){
				case 1:
				case 5:
				case 6:
				case 7:
				case 8:
				case 20:
				case 21:
					// Only a root level (type 0) can be entered. The new level takes its id and
					// title from the tapped row and button.
					if(mnCurrentListType[nLevel] == 0){
						nLevel++;		
						mnCurrentGroupId[nLevel] = mArrayList.get(nMenuItem).get(getString(R.string.key_menuitem_id)).hashCode(); 
						mnCurrentListType[nLevel] = nListType;
						if(mbIsSearchRes == false){
							mnCurrentLevel = nLevel;
						} else {
							mnSearchCurrentLevel = nLevel;
						}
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
}
