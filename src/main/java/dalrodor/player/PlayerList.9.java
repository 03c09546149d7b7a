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
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Map;

import dalrodor.player.common.Lan;

/**
 * Activity for the station browser and the favorites view; navigation depth is kept per level in
 * the list-type, group-id and directory-name arrays, indexed by the current level.
 */
public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	private Context mContext = null;
    private Lan mLan = null;
	private SQLiteDatabase mDatabase = null;	
	private Button mBtnBack = null;
	private Button mBtnHome = null;	
	private Button mBtnAddToFavorite = null;
	private ListView mListView = null;
	private Cursor mCuror = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	private ListAdapter mAdapter = null;
	
	private String msMyLocation;
	private String msCountryCode;
	private String msProvEnName;
	private String msCityEnName;
	private String msLocalityEnName;
	
	private int mnCurrentLevel = 0;
    private int mnSearchCurrentLevel = 0;
    /**
     * Starts as the shared browse-path arrays; the search state reads the same arrays through
     * mnSearchCurrentLevel, so both views see one path.
     */
    private int[] mnCurrentListType = mnListType;
	private int[] mnCurrentGroupId = mnGroupId;
	/**
	 * Eight levels of directory names; a navigation depth of eight or more would run past the end.
	 */
	private String[] msDirName = new String[8];
    private String[] msCurrentDirName = msDirName;
	private String msCurrentProvId = null;
	private String msCurrentCityId = null;

	enum DLG_TYPE {
		LIST,
		FAVORITE
	}
	private DLG_TYPE mDlgType;
	
	private boolean mbSearching;
	private boolean mbIsSearchRes = false;
	
	private RemoveWindow mRemoveWindow;	
	private Handler mSrcollHandler;
	private boolean mbShow;

	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Root;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Folder;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Station;
	private UpdateMyDalroDorListThread mUpdateMyDalroDorListThread;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;

	/**
	 * Resolves the geocoder's country, province and locality to database ids, narrowing country,
	 * then province, then city, and rewrites entry 2 of mArrayList into the most specific station
	 * list that has stations. Returns false when no location or database is available or a disk
	 * I/O error occurs; the database is closed on every path that opened it.
	 */
	private boolean getMyLocationData() {
		msMyLocation = null;
		msCurrentProvId = null;
		msCurrentCityId = null;
		
		boolean bRT = true;
		if (!hasGotLocationFromGeocoder()) {
			bRT = false;
		} else {		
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
					// The geocoder can report these values in a form the location table does not
					// match, so they are mapped to the codes the table uses before the lookup.
					if (msCountryCode.equalsIgnoreCase("Estonia")) {
						msCountryCode = "EE";
					} else if ( msCountryCode.equalsIgnoreCase("MO")) {
						msCountryCode = "CN";
						msProvEnName = "Macau";
					}
					try {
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
								// The country name is kept apart from sLocation so a later
								// fallback can restore it after province or city lookups overwrite
								// sLocation.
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
					// A missing province is not fatal: bRT is reset so the method can still
					// succeed at country level.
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
					// First pass matches the city inside the resolved province.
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
					// Fallback when no province id is known or the province match failed: city ids
					// are taken to start with the country id and a dash, e.g. nLocId 45 matches
					// "45-%".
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
					
					// Stop once a city id is found, so a locality match is never overwritten by
					// the city-name pass.
					if (msCurrentCityId != null) {
						break;
					}
				}
				
				Map<String, Object> item = null;
				if (mArrayList != null) {
					// Entry 2 is the root-menu item this method retargets; the list must already
					// hold at least three entries or get() throws.
					item = mArrayList.get(2);
				}
				if (mArrayList != null && item != null) {				
					boolean bFound = false;
					if (msCurrentCityId != null) {					
						try {	
							// Limit "1" is enough because only the existence of a station matters.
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
						// A city without stations falls back to the province name, or the country
						// name when no province was resolved, so the checks below can try the next
						// level.
						if (bFound) {
							// city station list
							item.put(getString(R.string.key_menuitem_listtype), 8);
							item.put(getString(R.string.key_menuitem_city_id), sCity_ID);
						} else {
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
							// The province is only probed when the city step fell back to it;
							// otherwise msMyLocation still holds a city or country name.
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
							if (sCountry != null) {
								msMyLocation = sCountry;
							} else {
								msMyLocation = null;
							}
						}
						bRT = true;
					}
	
					// Country level is the last fallback and is chosen whenever a location name is
					// still set, without checking that the country has stations.
					if (!bFound && msMyLocation != null) {
						// country station list
						item.put(getString(R.string.key_menuitem_listtype), 6);
						item.put(getString(R.string.key_menuitem_id), nLocId);
						bRT = true;
					}						
	
					if (bRT) {
						mArrayList.set(2, item);					
					}
				}					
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
			// The progress dialog and list reset run only when no dialog is already showing, so a
			// call that arrives while it is up appends to the current list without clearing it.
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
					// Children are picked by matching their stored parent index against the group
					// id of the current level.
					int nParent_Index = mnCurrentGroupId[mnCurrentLevel];		
					int nCount = arrayList.size();	
					Map<String, Object> item;	
					for (int i = 0; i < nCount; i++) {
						item = arrayList.get(i);
						// hashCode() of a boxed Integer equals its value, so this compares the
						// parent index as an int; a missing key throws here.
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
					if (nListType == 27) {
						int nRadId = 0;
						for (int i = 0; i < nCount; i++) {
							item = mArrayList.get(i);
							
							Object obj = item.get(getString(R.string.key_menuitem_id));
							// A missing id keeps the id from the previous row, since nRadId is
							// declared outside the loop.
							if (obj != null) {
								nRadId = obj.hashCode();
							}
							int nIndex = PlayerWidgetData.findInWidgetPresets(mContext, nRadId);	
														
							// Widget numbers shown to the user start at 1
							obj = item.get(getString(R.string.key_menuitem_widget_no));
							if (nIndex >= 0) {
								// The item is rewritten only when the stored widget number
								// differs, e.g. preset index 0 is stored as widget number 1.
								if (obj == null || obj.hashCode() != nIndex + 1) {
									item.put(getString(R.string.key_menuitem_widget_no), nIndex + 1);
									mArrayList.set(i, item);	
								}
							} else {
								// Stations no longer in the widget presets lose a stale widget
								// number.
								if (obj != null) {
									item.remove(getString(R.string.key_menuitem_widget_no));									
									mArrayList.set(i, item);								
								}
							}
						}
					}
				}
			}		
			// Called even for list types that added nothing, so the list refresh and dialog
			// cleanup always happen.
			onFinishListUpdate(30);
		}
	}
		
	/**
	 * True when the parent level was the genre list (type 3), so the current list is being reached
	 * by genre; always false while a search runs.
	 */
	private boolean isByGenre() {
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
		int nCurrGroupListType = 0;
		int nCurrentLevel = 0;
		if (!mbIsSearchRes) {
			nCurrentLevel = mnCurrentLevel;
		} else {
			nCurrentLevel = mnSearchCurrentLevel;
		}
		// The group type is read at the active level, which is the search depth when showing
		// search results.
		nCurrGroupListType = mnCurrentListType[nCurrentLevel];
		if (mAdapter != null) {
			mAdapter.setCurrGroupListType(nCurrGroupListType);
		}
	}

	/**
	 * Sets the back button label to the name of the level it returns to; at the browse root the
	 * button is hidden, so nothing is set.
	 */
	private void updateBackBtnText() {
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

		if (mbIsSearchRes && nCurrentLevel <= 0) {
			// At the top of search results the label is taken from the browse path at
			// mnCurrentLevel, the level where the search started.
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

	/**
	 * Sets up the title-bar buttons for the current level and then either rebuilds the list at
	 * once or posts the rebuild to mHandler.
	 */
	private void updateWinStart(int nGroupListType, boolean bUpdateListDirect) {
		boolean bDispHomeBtn = true;
		if (mnCurrentLevel == 0 && !mbIsSearchRes){
			mBtnBack.setVisibility(View.GONE);
			mBtnHome.setVisibility(View.GONE);
			if (mDlgType == DLG_TYPE.LIST) {
				mBtnAddToFavorite.setVisibility(View.GONE);
				mBtnAddToFavorite.setTag("");
			}
		} else {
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
				// Types 1, 2, 5 and 10 never offer the bookmark button.
				if (nGroupListType != 1
					&& nGroupListType != 2
					&& nGroupListType != 5
					&& nGroupListType != 10) {
					if (!mbIsSearchRes || mnSearchCurrentLevel != 0) {
						// At browse level 1 the country, province and city station lists (6 to 8)
						// offer no bookmark button either.
						if (mbIsSearchRes || mnCurrentLevel != 1
								|| (nGroupListType != 6
								&& nGroupListType != 7
								&& nGroupListType != 8)) {
							mBtnAddToFavorite.setVisibility(View.VISIBLE);
							// The tag records which action a press of the button performs, "add"
							// or "del"; an empty tag marks the button as hidden.
							if (isInFavorite(nGroupListType, false)) {
								mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_del_bookmark);
								mBtnAddToFavorite.setTag("del");
							} else {
								mBtnAddToFavorite.setBackgroundResource(R.drawable.custom_btn_add_bookmark);
								mBtnAddToFavorite.setTag("add");
							}
							((RelativeLayout.LayoutParams)mBtnAddToFavorite
									.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							// Layout chain from the right edge: bookmark, then home, then back.
							// When home is hidden, back is anchored to the bookmark button
							// instead.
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
				// Favorites show no long-click actions, so any listener left from the list view is
				// removed.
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
			// The message code is the group list type and is handled later through updateListView.
			mHandler.sendEmptyMessage(nGroupListType);
		}
	}

	/**
	 * Dispatches on the group list type; codes with no case, and any call once the activity is
	 * finishing, change nothing.
	 */
	private void updateListView(int what) {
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
}
