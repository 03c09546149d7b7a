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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dalrodor.player.common.Lan;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener{
	private Context mContext = null;
	private Lan mLan = null;

	private SQLiteDatabase mDatabase = null;

	private int mCount = 0;
	private Cursor mCuror = null;

	private ArrayList<Map<String, Object>> mArrayList = null;
	private RemoveWindow mRemoveWindow;

	private Handler mSrcollHandler;
	private boolean mbShow;

	private ArrayList<Map<String, Object>> mArrayLocList;
	private ArrayList<Map<String, Object>> mArrayGenreList;
	private String msCountryCode;
	private String msProvEnName;
	private String msCityEnName;
	private String msLocalityEnName;

	private Handler mHandler;
	private ProgressDialog mProgressDialog;

	/**
	 * Builds the favorites list one favorite row per call, driven by message 20 on mHandler. The
	 * first call, while mDatabase is null, resets the list, adds the widget presets that have no
	 * radio id, opens the database and only schedules the next step. Each later call handles the
	 * current cursor row and advances it. Update finishes through onFinishListUpdate(30).
	 */
	private void updateFavoriteList(){
		int[] nWidgetPresetsRadIds;
		boolean bInit = false;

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

			// While the database is locked, the call re-posts message 20 and returns. The null
			// database makes the next call repeat the whole init branch, dialog check and list
			// reset included.
			if( PlayerDBOperate.mbDatabaseLocked){
				mHandler.sendEmptyMessage(20);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			nWidgetPresetsRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
			for (int i = 0; i < nWidgetPresetsRadIds.length; i ++){
				// Only presets with a negative radio id are added here. Presets tied to a real
				// radio are placed later, when their favorite row is reached.
				if (nWidgetPresetsRadIds[i] < 0){
					Map<String, Object> item = new HashMap<String, Object>();
					String sRadName;
					String sUrl;
					String sPresetsEx = PlayerWidgetData.getPresetsEx(mContext, i);
					if (sPresetsEx == null){
						continue;
					}
					// Preset entries are stored as four tab-separated fields: name first, URL last
					String[] strs = sPresetsEx.split("\t");
					// A preset string that does not split into exactly four fields is skipped, not
					// partly added.
					if (strs == null || strs.length != 4){
						continue;
					}

					sRadName = strs[0];
					sUrl = strs[3];

					item.put(getString(R.string.key_menuitem_title), sRadName);
					item.put(getString(R.string.key_menuitem_listtype), 15);
					item.put(getString(R.string.key_menuitem_id), nWidgetPresetsRadIds[i]);
					item.put(getString(R.string.key_menuitem_subid), 0);
					item.put(getString(R.string.key_menuitem_url), sUrl);
					item.put(getString(R.string.key_menuitem_widget_no), i + 1);

					mArrayList.add(item);
				}
			}
			openDatabase();
		} 
		// The query runs only while mCuror is null, so one cursor is reused across all the stepped
		// calls.
		if( mDatabase != null && mCuror == null ) {
			String SqlStr = "SELECT * FROM favorite ORDER BY time";

			try {
				mCuror = mDatabase.rawQuery(SqlStr, null);
			} catch(SQLiteDiskIOException e) {
				e.printStackTrace();
				// After a disk I/O error the database is closed, so mCuror stays null and the
				// update finishes on this pass.
				closeDatabase();
			} catch(SQLiteException e) {
				e.printStackTrace();
			} catch(SQLException e) {
				e.printStackTrace();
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
				} catch (SQLiteDatabaseCorruptException e2) {
					mCount = 0;
					closeDatabase();
				}
			}
		}

		do {
			//No cursor, finish the update.
			if (mCuror == null) {
				onFinishListUpdate(30);
				break;
			}

			//Database has nothing.
			if (mCount == 0) {
				onFinishListUpdate(30);
				break;
			}

			//First call: schedule the next step. Past the last row: finish the update.
			if (bInit == true) {
				mHandler.sendEmptyMessage(20);
				break;
			} else if (mCuror.getPosition() == mCount) {
				onFinishListUpdate(30);
				break;
			}

			int nRadID = 0;
			int nSubID;
			int nLocID = 0;
			int nGenID = 0;
			int nSamplerate;
			int j, k;
			int nInsertIndex;
			int nArrayListSize;
			boolean bGetValidFolder;
			String sProvinceID = null;
			String sCityID = null;
			String sName = null;
			String sLocAndGenre;
			String sGenreIDList = "";
			Cursor cur = null;

			String sColumnName = mLan.GetDspISO3LanColumnName();
			Map<String, Object> item;

			// This is a single-pass block. Each break leaves it early, and the cursor still
			// advances below.
			do {
				nRadID = mCuror.getInt((mCuror.getColumnIndex("rad_id")));
				// A nonzero rad_id marks a radio favorite. Otherwise the row is a folder, keyed by
				// prov_id, then city_id, then loc_id, then gen_id.
				if (nRadID != 0) {
					sLocAndGenre = "";
					nSubID = mCuror.getInt((mCuror.getColumnIndex("sub_id")));
					String SqlStr = "SELECT * FROM radio WHERE rad_id = " + nRadID;

					try {
						cur = mDatabase.rawQuery(SqlStr, null);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}

					nSamplerate = 0;
					if (cur != null) {
						int nCount;

						bGetValidFolder = false;
						try {
							nCount = cur.getCount();
							if (nCount > 0) {
								cur.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							nCount = 0;
						} catch (SQLiteDatabaseCorruptException e2) {
							nCount = 0;
						}
						if (nCount > 0) {
							bGetValidFolder = true;

							// use lan_code to set proper SQL Column
							String sLan_code = cur.getString(cur.getColumnIndex("lan_code"));
							String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
							sName = cur.getString(cur.getColumnIndex(sRadioColumnName));

							nLocID = cur.getInt(cur.getColumnIndex("loc_id"));
							sGenreIDList = cur.getString(cur.getColumnIndex("gen_list"));
							nSamplerate = cur.getInt(cur.getColumnIndex("bit_rate"));
						}
						cur.close();

						if (bGetValidFolder) {
							for (j = 0; j < mArrayLocList.size(); j++) {
								// The ids are matched by comparing hashCode() with the int id. For
								// an Integer value the hash is the value itself.
								if (mArrayLocList
										.get(j)
										.get("loc_id")
										.hashCode() == nLocID) {
									sLocAndGenre += mArrayLocList
											.get(j)
											.get(sColumnName);
									break;
								}
							}

							int nMaxGenreCount;
							// Only the first genre is shown, even when gen_list holds several, and
							// the split limit is 10. For example, "{12},{40}" splits into two
							// parts, and only "{12}" gives genre 12.
							String[] sGenreArray = sGenreIDList.split(",", 10);
							if (sGenreArray.length > 1) {
								nMaxGenreCount = 1;
							} else {
								nMaxGenreCount = sGenreArray.length;
							}
							for (j = 0; j < nMaxGenreCount; j++) {
								// The number '2' is for stripping the { and }
								if (sGenreArray[j].length() > 2) {
									// An entry of two chars or fewer, such as "{}", is skipped. A
									// non-numeric body throws NumberFormatException.
									nGenID = Integer.valueOf(sGenreArray[j].substring(1, sGenreArray[j].length() - 1));
									for ( k = 0; k < mArrayGenreList.size(); k++) {

										if( mArrayGenreList.get(k).get("gen_id").hashCode() == nGenID ) {
											sLocAndGenre += ",";
											sLocAndGenre += mArrayGenreList.get(k).get(sColumnName);
											break;
										}
									}
								}
							}
						}
						sLocAndGenre = "" + sLocAndGenre;

						if (bGetValidFolder) {
							item = new HashMap<String, Object>();
							item.put(getString(R.string.key_menuitem_title), sName);
							item.put(getString(R.string.key_menuitem_listtype), 15);
							item.put(getString(R.string.key_menuitem_id), nRadID);
							item.put(getString(R.string.key_menuitem_subid), nSubID);
							item.put(getString(R.string.key_menuitem_locandgenre), sLocAndGenre);
							item.put(getString(R.string.key_menuitem_samplerate), nSamplerate);
							int nIndex = PlayerWidgetData.findInWidgetPresets(mContext, nRadID);
							nArrayListSize = mArrayList.size();
							nInsertIndex = nArrayListSize;
							// A radio that is also a widget preset gets its widget number, and is
							// inserted at the slot found for that number, not at the end.
							if (nIndex >= 0){
								item.put(getString(R.string.key_menuitem_widget_no), nIndex + 1);
								nInsertIndex = findWidgetInsertIndex(nIndex + 1);
							}

							if (nInsertIndex >= nArrayListSize) {
								mArrayList.add(item);
							} else {
								mArrayList.add(nInsertIndex, item);
							}
						}
					}
					break;
				} else {
					sProvinceID = mCuror.getString(mCuror
							.getColumnIndex("prov_id"));
					if ((sProvinceID == null) || (sProvinceID.length() <= 0)) {
						sCityID = mCuror.getString(mCuror
								.getColumnIndex("city_id"));
						if ((sCityID == null) || (sCityID.length() <= 0)) {
							nLocID = mCuror.getInt(mCuror
									.getColumnIndex("loc_id"));
							// A loc_id folder ends the row handling even when no location matches,
							// so a gen_id on the same row is not read.
							if( nLocID != 0 ) {
								for( j = 0; j < mArrayLocList.size(); j++ ) {
									if( mArrayLocList.get(j).get("loc_id").hashCode() == nLocID ) {
										item = new HashMap<String, Object>();
										sName = (String)mArrayLocList.get(j).get(sColumnName);
										item.put(getString(R.string.key_menuitem_title), sName);
										item.put(getString(R.string.key_menuitem_listtype), 3);
										item.put(getString(R.string.key_menuitem_id), nLocID);

										nArrayListSize = mArrayList.size();
										nInsertIndex = findFolderInsertIndex();
										if( nInsertIndex >= nArrayListSize ) {
											mArrayList.add(item);
										} else {
											mArrayList.add(nInsertIndex, item);
										}
										break;
									}
								}
								break;
							}
							nGenID = mCuror.getInt(mCuror
									.getColumnIndex("gen_id"));
							if( nGenID != 0 ) {
								for( k = 0; k < mArrayGenreList.size(); k++ ) {
									if( mArrayGenreList.get(k).get("gen_id").hashCode() == nGenID ) {
										item = new HashMap<String, Object>();
										sName = (String)mArrayGenreList.get(k).get(sColumnName);
										item.put(getString(R.string.key_menuitem_title), sName);
										item.put(getString(R.string.key_menuitem_listtype), 9);
										item.put(getString(R.string.key_menuitem_id), nGenID);

										nArrayListSize = mArrayList.size();
										nInsertIndex = findFolderInsertIndex();
										if( nInsertIndex >= nArrayListSize ) {
											mArrayList.add(item);
										} else {
											mArrayList.add(nInsertIndex, item);
										}
										break;
									}
								}
							}


							// A row with neither a province nor a city ends here, because the
							// province/city lookup below needs one of those ids.
							break;
						}
					}

					String SqlStr;
					String[] sSelectionArgs;
					if ((sProvinceID != null) && (sProvinceID.length() > 0)) {
						SqlStr = "SELECT * FROM province WHERE prov_id = ?";
						sSelectionArgs = new String[] { sProvinceID };
					} else {
						SqlStr = "SELECT * FROM city WHERE city_id = ?";
						sSelectionArgs = new String[] { sCityID };
					}
					bGetValidFolder = false;
					try {
						cur = mDatabase.rawQuery(SqlStr, sSelectionArgs);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
					} catch (SQLiteException e) {
						e.printStackTrace();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}

					if (cur != null) {
						int nCount;
						try {
							nCount = cur.getCount();
							if (nCount > 0) {
								cur.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							nCount = 0;
						} catch (SQLiteDatabaseCorruptException e2) {
							nCount = 0;
						}
						if (nCount > 0) {
							bGetValidFolder = true;
							sName = cur.getString(cur.getColumnIndex(mLan
									.GetDspISO3LanColumnName()));
						}
						cur.close();

						if (bGetValidFolder) {
							if ((sProvinceID != null) && (sProvinceID.length() > 0)) {
								// Province ids look like "<loc_id>-<n>"; prefix the location name
								String[] sArray = sProvinceID.split("-");
								if (sArray.length == 2) {
									int nLocId = 0;
									try {
										nLocId = Integer.parseInt(sArray[0]);
									} catch (NumberFormatException e) {
									}
									if (nLocId > 0 && nLocId != 230) {
										// sArray[0] is concatenated into the SQL. The parseInt
										// check above only ensures it parses as a positive int,
										// and the number is not used in its place.
										SqlStr = "SELECT * FROM location WHERE loc_id = " + sArray[0];
										try {
											cur = mDatabase.rawQuery(SqlStr, null);
										} catch (SQLiteDiskIOException e) {
											e.printStackTrace();
										} catch (SQLiteException e) {
											e.printStackTrace();
										} catch (SQLException e2) {
											e2.printStackTrace();
										}

										// cur still refers to the province cursor closed above if
										// rawQuery threw. In that case, getCount on the closed
										// cursor is not caught here.
										if (cur != null) {
											try {
												nCount = cur.getCount();
												if (nCount > 0) {
													cur.moveToFirst();
												}
											} catch (SQLiteDiskIOException e) {
												nCount = 0;
											} catch (SQLiteDatabaseCorruptException e2) {
												nCount = 0;
											}
											if (nCount > 0) {
												String sLocName = cur.getString(cur
														.getColumnIndex(mLan
																.GetDspISO3LanColumnName()));
												sName = sLocName + " / " + sName;
											}
											cur.close();
										}
									}
								}
							}

							item = new HashMap<String, Object>();
							item.put(getString(R.string.key_menuitem_title),
									sName);
							if ((sProvinceID != null) && (sProvinceID.length() > 0)) {
								item.put(
										getString(R.string.key_menuitem_listtype),
										7);
								item.put(getString(R.string.key_menuitem_prov_id),
										sProvinceID);
							} else {
								item.put(
										getString(R.string.key_menuitem_listtype),
										8);
								item.put(getString(R.string.key_menuitem_city_id),
										sCityID);
							}

							nArrayListSize = mArrayList.size();
							nInsertIndex = findFolderInsertIndex();
							if (nInsertIndex >= nArrayListSize) {
								mArrayList.add(item);
							} else {
								mArrayList.add(nInsertIndex, item);
							}
						}
					}
				}
			} while (false);

			try {
				// A disk I/O error while advancing ends the update. Otherwise the next row is
				// queued through message 20, one row per message.
				mCuror.moveToNext();
			} catch (SQLiteDiskIOException e3) {
				onFinishListUpdate(30);
				break;
			}
			mHandler.sendEmptyMessage(20);
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (false);
	}

	private boolean hasGotLocationFromGeocoder() {
		// True once any place field has been filled in. A country code alone is enough.
		return msCountryCode != null || msProvEnName != null || msCityEnName != null || msLocalityEnName != null;
	}

}
