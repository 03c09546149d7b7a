package dalrodor.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Screen that lists stations, genres and locations by level, plays the chosen item and adds or
 * removes favorites and widget presets through the parent Player activity.
 */
public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	private Context mContext = null;
	private Player mParentActivity = null;
	private SQLiteDatabase mDatabase = null;
	
	private Button mBtnBack = null;
	private Button mBtnAddToFavorite = null;
	private Button mBtnRootTwo = null;
	private RelativeLayout mRLListRoot = null;
	
	private Cursor mCuror = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	private ListAdapter mAdapter = null;
	
	private int mnCurrentLevel = 0, mnSearchCurrentLevel = 0;
	private boolean mbIsSearchRes = false;
	/**
	 * These arrays start as the shared arrays themselves, not copies, so writing to a level here
	 * also writes to mnListType, mnGroupId and msDirName.
	 */
	private int[] mnCurrentListType = mnListType;//record each level list type
	private int[] mnCurrentGroupId = mnGroupId;//record each level id
	private String[] msCurrentDirName = msDirName;//record each level dir name
	private String msCurrentProvId = null;
	private String msCurrentCityId = null;
	
	private int mnPlayFrom = 0;
	
	enum DLG_TYPE {LIST, FAVORITE};
	private DLG_TYPE mDlgType;
	private boolean mbNeedUpdateAsPresestChanged;
	private int mnMenuItemSelectedIndex, mnAddOrDelFromMenuItem;
	private boolean mbGetMyDalroDorData;
	
	private Handler mHandler = null;
	
	private ProgressDialog mProgressDialog = null;
	
	private void onItemClickToPlay(int position){
		// Ids come from hashCode() on the map value, which equals the int value only when the
		// value is an Integer; for a String it is the string hash.
		int nRadID = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
				
		Object obj = mArrayList.get(position).get(getString(R.string.key_menuitem_url));		
		String sRadName = mArrayList.get(position).get(getString(R.string.key_menuitem_title)).toString();
		// An item with no URL in its map is looked up in the radio table by rad_id; an item with a
		// URL plays straight away.
		if(obj == null){
			// While the database is locked the lookup is not attempted, so the user gets a toast
			// instead of a stalled query.
			if(PlayerDBOperate.mbDatabaseLocked){
				Toast.makeText(this, R.string.database_unavailable, 0).show();
				return;
			}
			else{
				// The database is opened lazily here and closed again after the lookup, on both
				// the failure and the success path.
				if(mDatabase == null && !openDatabase()){
					Toast.makeText(this, R.string.database_unavailable, 0).show();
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
			
			// mCuror keeps its previous value when rawQuery throws, so it is only null here if no
			// query ever set it.
			if(mCuror == null){
				closeDatabase();
				
				Toast.makeText(this, R.string.station_unavailable, 0).show();
				return;
			}
			
			int nCount = 0;
			try{
				nCount = mCuror.getCount();
				// Disk or corruption errors while counting are treated as an empty result, so they
				// end in the "station unavailable" toast.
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
					// Only a parse value of "N", in any case, turns parsing off; any other value
					// keeps it on.
					if(sParse.equalsIgnoreCase("N"))
						bURLParse = false;
					
					// Only the first ten rows of a type 6 or type 9 list count as played from that
					// list (mnPlayFrom 1); other rows give 0.
					if(position < 10)
						mnPlayFrom = (mnCurrentListType[(mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel)] == 6 || mnCurrentListType[(mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel)] == 9)? 1 : 0;
					else
						mnPlayFrom = 0;
					
					sendCmd(nRadID, nSubID, sRadName, sURL, bURLParse, true, position);
				}
				else{
					Toast.makeText(this, R.string.station_unavailable, 0).show();
				}
			}
			else{
				Toast.makeText(this, R.string.station_unavailable, 0).show();
			}
			
			closeDatabase();
		}
		else{
			mnPlayFrom = 0;
			String sURL = obj.toString();
			sendCmd(nRadID, 0, sRadName, sURL, true, false, position);
		}
	}
	
	/**
	 * nOperate selects the action: 1 adds to favorites, 2 deletes from favorites, 3 opens the
	 * widget preset dialog, 4 removes from widget presets. It acts on the row at
	 * mnMenuItemSelectedIndex.
	 */
	private boolean onItemLongClickOperation(int nOperate){
		boolean bRes = false;
		int position = mnMenuItemSelectedIndex;
		
		if(PlayerDBOperate.mbDatabaseLocked){
			Toast.makeText(this, R.string.database_unavailable, 0).show();
			return bRes;
		}
		
		// The stored index may be past the end if the list shrank after the menu opened, so it is
		// checked before use.
		if(mArrayList == null || mArrayList.size() <= position)return bRes;
		
		int nListType = mArrayList.get(position).get(getString(R.string.key_menuitem_listtype)).hashCode();
		int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
		
		if(nOperate == 1){//Add to favorite
			Date dd = new Date();
			// Date.UTC takes the local fields as if they were UTC, so this is local wall-clock
			// time in seconds, not true UTC. For example, 10:00:00 local gives the epoch seconds
			// of 10:00:00 UTC.
			long lTimeSecs = Date.UTC(dd.getYear(), dd.getMonth(), dd.getDate(), dd.getHours(), dd.getMinutes(), dd.getSeconds())/1000;
			
			if(nListType == 3 || nListType == 4 || nListType == 6 || nListType == 7 || nListType == 8){//Location/Prov/City
				// When the action comes from the add button rather than a row menu
				// (mnAddOrDelFromMenuItem 0), the current level's list type and ids are used
				// instead of the row's.
				if(mnAddOrDelFromMenuItem == 0)
					nListType = mnCurrentListType[nCurrentLevel];
				
				int nLocId = 0;
				String sProvId = null, sCityId = null;
				// A location id falls back from the loc_id key to the id key and then to 0 when
				// both are missing.
				if(nListType == 3 || nListType == 6)
					nLocId = (mnAddOrDelFromMenuItem == 0)? mnCurrentGroupId[nCurrentLevel] : (mArrayList.get(position).get(getString(R.string.key_menuitem_loc_id)) != null ? mArrayList.get(position).get(getString(R.string.key_menuitem_loc_id)).hashCode() : (mArrayList.get(position).get(getString(R.string.key_menuitem_id)) != null ? mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode() : 0)) ;
				else if(nListType == 4 || nListType == 7)
					sProvId = (mnAddOrDelFromMenuItem == 0)? msCurrentProvId : mArrayList.get(position).get(getString(R.string.key_menuitem_prov_id)).toString();
				else if(nListType == 8)
					sCityId = (mnAddOrDelFromMenuItem == 0)? msCurrentCityId : mArrayList.get(position).get(getString(R.string.key_menuitem_city_id)).toString();
				
				bRes = mParentActivity.addLocationToFavorite(nLocId, sProvId, sCityId, lTimeSecs, 0);
				if(bRes){
					Toast.makeText(this, R.string.add_success, 0).show();
					if(mnAddOrDelFromMenuItem == 0){
						mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
						mBtnAddToFavorite.setTag("del");
					}
				}
				else{
					Toast.makeText(this, R.string.fail, 0).show();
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
					Toast.makeText(this, R.string.add_success, 0).show();
					if(mnAddOrDelFromMenuItem == 0){
						mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
						mBtnAddToFavorite.setTag("del");
					}
				}
				else
					Toast.makeText(this, R.string.fail, 0).show();
			}
			else if(nListType == 15){//Station
				Map<String, Object> map = mArrayList.get(position);
				int nRad_id = map.get(getString(R.string.key_menuitem_id)).hashCode();
				int nSub_id = map.get(getString(R.string.key_menuitem_subid)).hashCode();
				String sRadName = (String)map.get(getString(R.string.key_menuitem_title));
				String sRadUrl = (String)map.get(getString(R.string.key_menuitem_url));
				bRes = mParentActivity.addStationToFavorite(nRad_id, nSub_id, null, lTimeSecs, 0);
				if(bRes){
					if(mParentActivity != null)
						mParentActivity.addToWidgetPresets(-1, nRad_id, sRadName, sRadUrl);
					
					Toast.makeText(this, R.string.add_success, 0).show();
				}
				else{
					Toast.makeText(this, R.string.fail, 0).show();
				}
			}
		}
		else if(nOperate == 2){//Delete from Favorite
			// For delete, the list-type override happens before the type check, unlike the add
			// path, where it happens inside the location branch only.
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
					Toast.makeText(this, R.string.delete_success, 0).show();
					// Rows are only removed from the view when it is showing favorites; in other
					// lists the row stays and only the button changes.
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
					Toast.makeText(this, R.string.fail, 0).show();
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
					Toast.makeText(this, R.string.delete_success, 0).show();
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
					Toast.makeText(this, R.string.fail, 0).show();
			}
			else if(nListType == 15){//Station
				int nRad_id = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
				int nSub_id = mArrayList.get(position).get(getString(R.string.key_menuitem_subid)).hashCode();
				bRes = mParentActivity.deleteStationFromFavorite(nRad_id, nSub_id, null);
				if(bRes){
					Activity a = getParent();
					if(a != null)
						((Player)a).deleteFromWidgetPresets(nRad_id);
					
					Toast.makeText(this, R.string.delete_success, 0).show();
					if(mDlgType == DLG_TYPE.FAVORITE){
						mArrayList.remove(position);
						if(mAdapter != null)mAdapter.notifyDataSetChanged();
					}
				}
				else{
					Toast.makeText(this, R.string.fail, 0).show();
				}
			}
		}
		else if(nOperate == 3){//Add to widget presets
			showWidgetPresetDialog();
			
			// The dialog finishes the preset add, so this returns at once and skips the favorite
			// update command below.
			return true;
		}
		else if(nOperate == 4){//Remove from widget presets
			int nRadId = mArrayList.get(position).get(getString(R.string.key_menuitem_id)).hashCode();
			
			bRes = false;
			Activity a = getParent();
			if(a != null)
				bRes = ((Player)a).deleteFromWidgetPresets(nRadId);
			
			if(bRes){
				Toast.makeText(this, R.string.delete_success, 0).show();
				mbNeedUpdateAsPresestChanged = true;
				// Setting the flag first makes onPresetsChanged reload the preset list.
				onPresetsChanged();
			}
			else{
				Toast.makeText(this, R.string.fail, 0).show();
			}
			return bRes;
		}
		
		// The update command says whether a station (type 15) changed, as opposed to a genre or a
		// location.
		if(bRes)
			sendUpdateFavoriteCmd(nListType == 15);
		
		return bRes;
	}
	
	/**
	 * With bMenuItem true the ids come from the selected row; otherwise they come from the current
	 * level. Only the ids for nListType are set, and the rest stay 0 or null.
	 */
	private boolean isInFavorite(int nListType, boolean bMenuItem){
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
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			// Back moves up one level or leaves search results; only at the top level does it
			// clean up and pass the key to the parent.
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
		if(mProgressDialog != null && mProgressDialog.isShowing())dismissDialog(0);
		
		int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
		int nListType = 0;
		
		// A non-sync change always refreshes. A sync change refreshes only at the root, or when
		// level one or deeper is inside the type 20 or 21 list.
		if(!bSync || (!mbIsSearchRes && mnCurrentLevel > 0 ? (mnCurrentListType[mnCurrentLevel] == 20 || mnCurrentListType[1] == 21) : (!mbIsSearchRes && mnCurrentLevel == 0))){
			nListType = mnCurrentListType[nCurrentLevel];
			switch(nListType){
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
				// Subtypes 22 to 27 all reset the view to level 1 and rebuild it.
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
				// At the root, the code finds the first type 21 row and steps into it as the next
				// level; if there is no such row, nothing changes.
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
			// Case 0 falls through to default, which only breaks.
			default:
				break;
			}
		}
	}

	public boolean isInPresetsList(){
		boolean res = false;
		if(mDlgType == DLG_TYPE.FAVORITE){
			int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
			// Level 1 holds the type of the favorites branch the user is in: 20 for presets.
			res = (nCurrentLevel > 0 && mnCurrentListType[1] == 20);
		}
		return res;
	}
	
	public boolean isInMymediaUList(){
		boolean res = false;
		if(mDlgType == DLG_TYPE.FAVORITE){
			int nCurrentLevel = (mbIsSearchRes? mnSearchCurrentLevel : mnCurrentLevel);
			// Here type 21 at level 1 marks the user's own media list.
			res = (nCurrentLevel > 0 && mnCurrentListType[1] == 21);
		}
		return res;
	}
	
	/**
	 * Acks are ignored unless the favorites view is showing. Result 0 clears the fetch flag, and
	 * result 1 only clears the cached data.
	 */
	public void onMyMymediaUAck(int cmd, int result){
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
				
				// Message 53 is posted after the data is cleared, so the handler sees the emptied
				// state.
				Message m = mHandler.obtainMessage(53, 0, 0);
				mHandler.sendMessage(m);
			}
			else if(result == 0){
				mbGetMyDalroDorData = false;
				// A failed command 28 reloads the data if a valid list file or an account exists.
				// Otherwise it prompts and clears.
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
		
}
