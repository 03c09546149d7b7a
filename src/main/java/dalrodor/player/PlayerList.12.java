package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dalrodor.player.common.Lan;

public class PlayerList extends Activity implements OnClickListener, OnScrollListener {
	enum DLG_TYPE{LIST,FAVORITE};
	private Lan mLan = null;
	Intent mIntent;
	Bundle mBundle;
	private SQLiteDatabase mDatabase = null;
	private Button mBtnHome = null;
	private int mCount = 0;
	private Cursor mCuror = null;
	private int mnPlayFrom = 0;
	private DLG_TYPE mDlgType;
	private boolean mbNeedUpdateAsPresestChanged;
	private ArrayList<Map<String, Object>> mArrayLocList;
	private ArrayList<Map<String, Object>> mArrayGenreList;
	private ArrayList<Map<String, Object>>mWidgetPresetsArrayList;
	private int mnWgSelectedIndex;
	private Dialog mRecommendDlg;
	private String mRecommendStationName;
	private String mRecommendStationUrlWeb;
	private String mRecommendStationUrlPlay;
	private AlertDialog mSortAndFilterDlg,mSortListDlg,mFilterListDlg;
	private Handler mHandler;
	private AlertDialog mManageWidgetPresetsAlertDialog;
	private Dialog  mManageWidgetPresetsListOpDialog;

	private void showManageWidgetPresetListOpDialog(){
		if (mManageWidgetPresetsListOpDialog==null) {
			mManageWidgetPresetsListOpDialog = new Dialog(PlayerList.this);
			mManageWidgetPresetsListOpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mManageWidgetPresetsListOpDialog.setContentView(R.layout.listitem_wg_operate);
			LinearLayout LLWgOperate = (LinearLayout)mManageWidgetPresetsListOpDialog.findViewById(R.id.LLWgOperate);
			if (LLWgOperate!=null) {
				Button btnWgOperate;
				View v;
				int nChildCount= LLWgOperate.getChildCount();
				for (int i = 0; i < nChildCount; i++) {
					v=LLWgOperate.getChildAt(i);
					if (v!=null && v instanceof Button) {
						btnWgOperate = (Button)v;
						btnWgOperate.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Activity parentActivity = getParent();
								if (parentActivity!=null) {
									int nNewIndex;
									switch(v.getId()) {
										case R.id.btn_wg_move_up:
											// Each move button returns without calling
											// moveWidgetPreset when the move would not change the
											// position, so the list is only rebuilt after a real
											// reorder.
											if (mnWgSelectedIndex > 0) {
												nNewIndex = mnWgSelectedIndex-1;
											} else {
												return;
											}
											break;
										case R.id.btn_wg_move_down:
											if (mnWgSelectedIndex < mWidgetPresetsArrayList.size()) {
												nNewIndex = mnWgSelectedIndex+1;
											} else {
												return;
											}
											break;
										case R.id.btn_wg_move_top:
											if (mnWgSelectedIndex > 0) {
												nNewIndex = 0;
											} else {
												return;
											}
											break;
										case R.id.btn_wg_move_bottom:
											if (mnWgSelectedIndex < mWidgetPresetsArrayList.size()) {
												nNewIndex = mWidgetPresetsArrayList.size() - 1;
											} else {
												return;
											}
											break;
										default:
											return;
									}
									
									// On a successful move, the preset list is rebuilt and focus
									// goes from the old row to the row at its new index before
									// mnWgSelectedIndex is updated.
									if (((Player)parentActivity).moveWidgetPreset(mnWgSelectedIndex, nNewIndex)) {
										mbNeedUpdateAsPresestChanged = true;
										
										LinearLayout ll = (LinearLayout)mManageWidgetPresetsAlertDialog.findViewById(R.id.LLManageWidgetPresets);
										updateManageWidgetPresetsListView(ll);
										// Rows are fetched after the rebuild, so both indexes
										// refer to the new child views.
										LinearLayout ll2 = (LinearLayout)ll.getChildAt(mnWgSelectedIndex);
										ll2.clearFocus();
										LinearLayout ll21 = (LinearLayout)ll.getChildAt(nNewIndex);
										ll21.requestFocus();
										mnWgSelectedIndex = nNewIndex;
										updateManageWidgetPresetListOpButtons();
									}
								}
							}
						});
					}
				}
			}
			mManageWidgetPresetsListOpDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}
		// Button states are refreshed on every show, not only on first creation, because the
		// selection may have changed.
		updateManageWidgetPresetListOpButtons();
		// The dialog is shown through the activity's managed dialog id 5.
		showDialog(5);
	}

	public void showRecommendDialog() {
		EditText etName, etUrlWeb, etUrlPlay;
        View sv = null;
        if (mRecommendDlg == null){
            // Views are inflated only the first time. Later calls reuse the fields of the existing
            // dialog, so earlier input is overwritten with the stored values.
            sv = View.inflate(this, R.layout.recommend_station, null);
            etName = (EditText) sv.findViewById(R.id.ETStationName);
            etUrlWeb = (EditText) sv.findViewById(R.id.ETWebsite);
            etUrlPlay = (EditText) sv.findViewById(R.id.ETRemark);
        } else {
        	etName = (EditText) mRecommendDlg.findViewById(R.id.ETStationName);
            etUrlWeb = (EditText) mRecommendDlg.findViewById(R.id.ETWebsite);
            etUrlPlay = (EditText) mRecommendDlg.findViewById(R.id.ETRemark);
        }
        // An empty website field is prefilled with the scheme prefix.
        if (mRecommendStationUrlWeb == null || mRecommendStationUrlWeb.length() == 0) {
        	mRecommendStationUrlWeb = "http://";
        }
        etName.setText(mRecommendStationName);
        etUrlWeb.setText(mRecommendStationUrlWeb);
        etUrlPlay.setText(mRecommendStationUrlPlay);
        if (mRecommendDlg == null) {
        	mRecommendDlg = new Dialog(this, R.style.Theme_pfDialog);
	        mRecommendDlg.setContentView(sv);
	        Button btn1 = (Button) mRecommendDlg.findViewById(R.id.button1);
	        Button btn2 = (Button) mRecommendDlg.findViewById(R.id.button2);
	        View.OnClickListener l = new View.OnClickListener() {
				public void onClick(View v) {
		            switch (v.getId())
		            {
		            case R.id.button1:
		            	EditText etName = (EditText) mRecommendDlg.findViewById(R.id.ETStationName);
		    	        EditText etUrlWeb = (EditText) mRecommendDlg.findViewById(R.id.ETWebsite);
		    	        EditText etUrlPlay = (EditText) mRecommendDlg.findViewById(R.id.ETRemark);
		    	        if (etName != null) {
		    	        	String str = etName.getText().toString();
		    	        	if(str == null || str.length() == 0) {
		    	        		 Toast.makeText(PlayerList.this, R.string.pls_fill_in_station_name, Toast.LENGTH_LONG).show();
		    	        		 // An empty name shows a toast and breaks without dismissing, so
		    	        		 // the user can correct the entry.
		    	        		 break;
		    	        	}
		    	        }
		    	        
		    	        if (etName != null && etUrlWeb != null && etUrlPlay != null) {
		    	        	mRecommendStationName = etName.getText().toString();
		    	        	mRecommendStationUrlWeb = etUrlWeb.getText().toString();
		    	        	mRecommendStationUrlPlay = etUrlPlay.getText().toString();
		    	        	// The entered values are stored in fields before message 101 is sent,
		    	        	// so the handler reads the submitted text from them.
		    	        	mHandler.sendEmptyMessage(101);
		    	        }
		    	        mRecommendDlg.dismiss();
		                break;
		            case R.id.button2:
		            	mRecommendDlg.dismiss();
		                break;
		            }
				}
	        };
	        btn1.setText(R.string.submit);
	        btn1.setOnClickListener(l);
	        btn2.setText(android.R.string.cancel);
	        btn2.setOnClickListener(l);
        }
        mRecommendDlg.show();
	}
	
	public void showSortAndFilterDlg(){
		// Each dialog is built once and reused. Later calls only show it again.
		if(mSortAndFilterDlg==null)
			mSortAndFilterDlg = new Builder(this)
	         .setTitle(R.string.sort_and_filter)
	         .setItems(new CharSequence[]{getString(R.string.set_station_list_order),getString(R.string.filter)},	 
	            new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case 0:  // Sort
	            	showSortListDlg();
	               break;
	            case 1:  // Filter
	            	showFilterListDlg();
	            	break;
	            default:
	               break;
	            }
	         }
	        }).create();
		mSortAndFilterDlg.show();
	}
	
	private void showSortListDlg(){
		final SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), 0);
		// The preselected choice is read only when the dialog is first built. Later shows keep the
		// dialog's own last selection.
		if (mSortListDlg==null) {  
			int nOrder = packagePrefs.getInt("set_station_list_order", 0);
	        // Any stored value other than 1 falls back to 0, so the preselected item is always a
	        // valid index for the two-entry order array.
	        if(nOrder == 1) {
	        	nOrder = 1;
	        } else {
	        	nOrder = 0;
	        }
	        mSortListDlg = new Builder(PlayerList.this).setSingleChoiceItems(R.array.station_list_order, nOrder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int nOrder = packagePrefs.getInt("set_station_list_order", -1);
					SharedPreferences.Editor prefEditor = packagePrefs.edit();
					if(nOrder != whichButton) {
						prefEditor.putInt("set_station_list_order", whichButton);
						boolean bRet = prefEditor.commit();
						// Refresh only when the stored order really changes. An unset key reads as
						// -1 here but as 0 when the dialog is built, so choosing 0 with nothing
						// stored leaves the order as it was and sends no message 40.
						if (bRet && ( nOrder != -1 || whichButton != 0)) {
							mHandler.sendEmptyMessage(40);
						}
					}
					mSortListDlg.dismiss();					
				}
			}).create();
		}        
        mSortListDlg.show();
	}
	
	private void showFilterListDlg() {
		final SharedPreferences packagePrefs = getSharedPreferences(getPackageName(), 0);
		if (mFilterListDlg == null) {
			int nFilter = packagePrefs.getInt("set_station_list_filter", 0);
			// Only 0 to 2 match the three filter entries below. Anything else preselects "none".
			if(nFilter < 0 || nFilter > 2) {
				nFilter = 0;
			}
			mFilterListDlg = new Builder(PlayerList.this).setSingleChoiceItems(new CharSequence[]{getString(R.string.none), getString(R.string.without_internet_only), getString(R.string.internet_only)}, nFilter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int nFilter = packagePrefs.getInt("set_station_list_filter", -1);
					SharedPreferences.Editor prefEditor = packagePrefs.edit();
					if(nFilter != whichButton) {
						prefEditor.putInt("set_station_list_filter", whichButton);
						boolean bRet = prefEditor.commit();
						// Same rule as the sort dialog. With no stored filter, choosing 0 ("none")
						// matches the default and does not trigger a refresh.
						if(bRet && (nFilter != -1 || whichButton != 0)) {
							mHandler.sendEmptyMessage(40);
						}
					}
					mFilterListDlg.dismiss();
				}
			}).create();
		}
		mFilterListDlg.show();
	}

	
	private void initBroadCastIntent(){
		if (mIntent==null) {
			mIntent = new Intent();
		} else {
			// mIntent is reused for every broadcast. Stale extras from an earlier send must be
			// stripped, or a receiver could see an old update flag or playlist bundle.
			mIntent.removeExtra("dalrodor.player.playlist");
			mIntent.removeExtra("dalrodor.player.playerlist.update_favorite");
			mIntent.removeExtra("dalrodor.player.playernowplay.update_favorite");
		}
	}
	
	private void sendCmd(int nRadId, int nSubId, String sRadName, String sURL, boolean bURLParse, boolean bEncrypt, int position) {
		initBroadCastIntent();
        mIntent.setAction("dalrodor.player.to_activity");
        if (mBundle==null) {
			mBundle=new Bundle();
		} else {
			// The shared bundle is cleared rather than replaced, so each send carries only the
			// keys put in this call.
			mBundle.clear();
		}
        mBundle.putInt("rad_id", nRadId);
        mBundle.putInt("sub_id", nSubId);
        mBundle.putString("rad_name", sRadName);
        mBundle.putBoolean("encrypt", bEncrypt);
        mBundle.putString("url_play", sURL);
        mBundle.putBoolean("parse", bURLParse);
        mBundle.putInt("index", position);
        mBundle.putInt("play_from", mnPlayFrom );
        mIntent.putExtra("dalrodor.player.playlist", mBundle);
        sendBroadcast(mIntent);
	}

	private void sendUpdateFavoriteCmd(boolean bUpdateStation) {
		initBroadCastIntent();
		if (mBundle == null) {
        	mBundle = new Bundle();
        } else {
        	mBundle.clear();
        }
		// Routing: outside the favorite dialog, the favorite list is told to refresh. Inside it,
		// the station list is told, unless this is a station update. A station update also always
		// notifies now-playing.
		if(mDlgType != DLG_TYPE.FAVORITE){
			mIntent.setAction("dalrodor.player.to_favoritelist");
			mIntent.putExtra("dalrodor.player.playerlist.update_favorite", true);
	        sendBroadcast(mIntent);
		} else {
			if(!bUpdateStation) {
				mIntent.setAction("dalrodor.player.to_list");
				mIntent.putExtra("dalrodor.player.playerlist.update_favorite", true);
		        sendBroadcast(mIntent);
			}
		}
		if(bUpdateStation) {
			// The extra is put again because the FAVORITE branch with bUpdateStation set has not
			// added it yet.
			mIntent.putExtra("dalrodor.player.playerlist.update_favorite", true);
			mIntent.setAction("dalrodor.player.to_nowplay");
	        sendBroadcast(mIntent);
		}
	}
	
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When storage goes away and the storage location setting is 0, the screen falls back
			// to home through the same path as the home button.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT) || 
	        	intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) || 
	        	intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) || 
	        	intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)) {
				int nLocation = getSharedPreferences(getPackageName(), 0).getInt("set_storage_location", 0);
				if (nLocation == 0) {
					onClick(mBtnHome);
				}
			} else if(intent.getAction().equalsIgnoreCase("dalrodor.player.to_favoritelist")  && (intent.getBooleanExtra("dalrodor.player.playerlist.update_favorite", false) 
					|| intent.getBooleanExtra("dalrodor.player.playernowplay.update_favorite", false))
					|| intent.getAction().equalsIgnoreCase("dalrodor.player.to_list") && intent.getBooleanExtra("dalrodor.player.playerlist.update_favorite", false)) {
				mbNeedUpdateAsPresestChanged = true;
			}
		}
	}
	
	/**
	 * get location and genre database infomation
	 */
	private class GetLocAndGenreThread extends Thread {
		public void getLocAndGenre(){
			Activity parent = PlayerList.this.getParent();
			if (parent!=null) {
				// The parent caches the location and genre arrays. Once they are initialised, the
				// database is never queried from this thread.
				if(((Player)parent).isLocAndGenInited()) {
					mArrayLocList = ((Player)parent).getLocListArray();
					mArrayGenreList = ((Player)parent).getGenListArray();
					return;
				} else {
					((Player)parent).initLocAndGen();
					mArrayLocList = ((Player)parent).getLocListArray();
					mArrayGenreList = ((Player)parent).getGenListArray();
				}
			}
			if (mDatabase==null) {
				// Polls once a second until the database lock flag clears. The thread blocks for
				// as long as the flag stays set.
				while(PlayerDBOperate.mbDatabaseLocked) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(openDatabase()) {
					String []sLanGroups = mLan.getSearchISO3LanGroups();
					// Columns are the three fixed fields followed by one column per language
					// group. For example, 2 groups give 5 columns: loc_id, con_id, loc_code3 and
					// the two group names.
					String []sColumnArray = new String[sLanGroups.length+3];
					sColumnArray[0] = "loc_id";
					sColumnArray[1] = "con_id";
					sColumnArray[2] = "loc_code3";
					int i;
					for (i = 0; i < sLanGroups.length; i++) {
						sColumnArray[i+3] = sLanGroups[i];
					}
					try {
						mCuror = mDatabase.query("location", sColumnArray, null, null, null, null, "loc_id");							
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return;
			        } catch (android.database.sqlite.SQLiteException e) {
			            e.printStackTrace();
					} catch (android.database.SQLException e) {
			            e.printStackTrace();
			        }
					
					if (mCuror != null) {
						try {
							mCount = mCuror.getCount();
							if (mCount > 0) {
								mCuror.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							e.printStackTrace();
							mCount = 0;
							closeDatabase();
							return;
						} catch (SQLiteDatabaseCorruptException e) {
							e.printStackTrace();
							mCount = 0;
							closeDatabase();
							return;
						}
					} else {
						mCount = 0;
					}
					int nLocId, nConId;
					String sCode3;
					while(mCount > 0) {
						// Stops building lists once the activity is finishing, so a closing screen
						// is not kept busy.
						if (PlayerList.this.isFinishing()) {
							return;
						}
						// The position equals the count only after the last row has been read, so
						// this ends the walk past the final row.
						if(mCuror.getPosition() == mCount) {
							break;
						}
						nLocId = mCuror.getInt(mCuror.getColumnIndex("loc_id"));
						nConId = mCuror.getInt(mCuror.getColumnIndex("con_id"));
						sCode3 = mCuror.getString(mCuror.getColumnIndex("loc_code3"));
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("loc_id", nLocId);
						item.put("con_id", nConId);
						item.put("loc_code3", sCode3);
						for (i = 0; i < sLanGroups.length; i++) {
							item.put(sLanGroups[i], mCuror.getString(mCuror.getColumnIndex(sLanGroups[i])));
						}
						mArrayLocList.add(item);
						
						try {
							mCuror.moveToNext();
						} catch (SQLiteDiskIOException e) {
							break;
						}
						try {
							// sleep(0) just yields between rows so the UI thread gets CPU during
							// long reads.
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (mCuror!=null) {
						try {
							mCuror.close();
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
				        } catch (android.database.sqlite.SQLiteException e) {
				            e.printStackTrace();
						} catch (android.database.SQLException e) {
				            e.printStackTrace();
				        } 
					}
					
					// Genre columns are gen_id plus one per language group. For example, 2 groups
					// give 3 columns.
					String []sColumnArray1 = new String[sLanGroups.length+1];
					sColumnArray1[0] = "gen_id";
					for (i = 0; i < sLanGroups.length; i++) {
						sColumnArray1[i+1] = sLanGroups[i];
					}
					try{
						mCuror = mDatabase.query("genre", sColumnArray1, null, null, null, null, "gen_id");
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return ;
			        } catch (android.database.sqlite.SQLiteException e) {
			            e.printStackTrace();
					} catch (android.database.SQLException e) {
			            e.printStackTrace();
			        }
					if (mCuror != null) {
						try {
							mCount = mCuror.getCount();
							if (mCount > 0) {
								mCuror.moveToFirst();
							}
						} catch (SQLiteDiskIOException e) {
							mCount = 0;
							closeDatabase();
							return;
						} catch (SQLiteDatabaseCorruptException e) {
							mCount = 0;
							closeDatabase();
							return;
						} 
					} else {
						mCount = 0;
					}
					int nGenId;
					while(mCount > 0) { 
						if (PlayerList.this.isFinishing()) {
							return;
						}
						// Same end-of-rows test as the location loop.
						if(mCuror.getPosition() == mCount) {
							break;
						}
						nGenId = mCuror.getInt(mCuror.getColumnIndex("gen_id"));
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("gen_id", nGenId);
						for(i = 0; i < sLanGroups.length; i++){
							item.put(sLanGroups[i], mCuror.getString(mCuror.getColumnIndex(sLanGroups[i])));
						}
						mArrayGenreList.add(item);
						
						try {
							mCuror.moveToNext();
						} catch (SQLiteDiskIOException e) {
							break;
						}
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The database is closed after both tables are read. Error paths above close
					// it themselves before returning.
					closeDatabase();
				}
			}
		}

		public void run() {
			getLocAndGenre();
			// Message 50 is sent even if loading returned early or failed, so the handler must
			// cope with empty or partial lists.
			mHandler.sendEmptyMessage(50);
		}
	}
}
