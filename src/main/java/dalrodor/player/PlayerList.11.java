package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import java.util.ArrayList;
import java.util.Map;

public class PlayerList extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	private Context mContext = null;

	private Button mBtnHome = null;

	private AdView mAdView = null;
	private AdRequest mAdRequest = null;

	private ArrayList<Map<String, Object>> mArrayList = null;

	private int mnCurrentLevel = 0;

	private int mnSearchCurrentLevel = 0;
	private boolean mbIsSearchRes = false;

	private String[] msCurrentDirName = msDirName;

	private boolean mbNeedUpdateAsPresestChanged;

	private int mnMenuItemSelectedIndex;
	private int mnAddOrDelFromMenuItem;

	private RemoveWindow mRemoveWindow;
	private Handler mSrcollHandler;
	private boolean mbShow;
	private boolean mbGetMyDalroDorData;

	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Root;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Folder;
	private ArrayList<Map<String, Object>> mArrayList_MyDalroDor_Station;

	private ArrayList<Map<String, Object>> mWidgetPresetsArrayList;

	private int mnWgSelectedIndex;
	private UpdateMyDalroDorListThread mUpdateMyDalroDorListThread;
	private Handler mHandler;

	private ProgressDialog mProgressDialog;
	private AlertDialog mWidgetPresetsListAlertDialog;
	private AlertDialog mConfirmDialog;
	private AlertDialog mManageWidgetPresetsAlertDialog;
	private Dialog mManageWidgetPresetsListOpDialog;
	private AlertDialog mHintDialog;

	private class MyAdListener implements AdListener {

		@Override
		public void onDismissScreen(Ad arg0) {
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		}

		@Override
		public void onLeaveApplication(Ad arg0) {
		}

		@Override
		public void onPresentScreen(Ad arg0) {
		}

		@Override
		public void onReceiveAd(Ad arg0) {
			// Message 201 is posted only until mbADReceived is set, so later ad refreshes post
			// nothing.
			if(!mbADReceived)
				mHandler.sendEmptyMessage(201);
		}
	}

	private void onClearMyDalroDorData() {
		mbGetMyDalroDorData = false;

		// Returns the list to the home level before the cached data is cleared, so the view does
		// not keep pointing into the cleared lists.
		onClick(mBtnHome);

		if (mArrayList_MyDalroDor_Root != null)
			mArrayList_MyDalroDor_Root.clear();

		if (mArrayList_MyDalroDor_Folder != null)
			mArrayList_MyDalroDor_Folder.clear();

		if (mArrayList_MyDalroDor_Station != null)
			mArrayList_MyDalroDor_Station.clear();
	}

	private void loadMyDalroDorData(boolean bSync) {
		// Only one load thread runs at a time; a call while one is running does nothing.
		if (mUpdateMyDalroDorListThread == null) {
			// The progress dialog is shown only if it is not already on screen, and any pending
			// mRemoveWindow is replaced by an immediate one.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				showDialog(0);
				mbShow = false;

				if ((mSrcollHandler != null) && (mRemoveWindow != null)) {
					mSrcollHandler.removeCallbacks(mRemoveWindow);
					mSrcollHandler.post(mRemoveWindow);
				}
			}
			mUpdateMyDalroDorListThread = new UpdateMyDalroDorListThread(bSync);
			mUpdateMyDalroDorListThread.start();
		}
	}

	private void syncWidgetPresets() {
		Activity parent = getParent();

		if (parent != null) {
			int nRadIds[] = PlayerWidgetData.getWidgetPresetsRadId(mContext);

			Map<String, Object> map = null;
			Object obj;

			int nSize = 0, i, j;
			String sName = null;
			String sURL = null;

			// Starts as "every slot deleted" and is decremented for each slot that is kept or
			// re-added.
			int nDelCount = nRadIds.length;

			if (mArrayList_MyDalroDor_Station != null)
				nSize = mArrayList_MyDalroDor_Station.size();

			// Each negative preset id that still matches a station is re-added in its slot and
			// cleared to 0; ids of zero or above are cleared without lookup, so whatever is still
			// nonzero afterwards is deleted.
			for (i = 0; i < nRadIds.length; i++) {
				if (nRadIds[i] < 0) {
					for (j = 0; j < nSize; j++) {
						map = mArrayList_MyDalroDor_Station.get(j);
						obj = map.get(getString(R.string.key_menuitem_id));
						// The id is matched through hashCode(), which equals the int value when
						// the stored object is an Integer; only negative ids are looked up here.
						if (obj != null && obj.hashCode() == nRadIds[i]) {
							sName = (String) map
									.get(getString(R.string.key_menuitem_title));
							sURL = (String) map
									.get(getString(R.string.key_menuitem_url));
							break;
						}
					}
					// j < nSize means the inner loop broke on a match; j == nSize means no station
					// carries this id.
					if (j < nSize) {
						((Player) parent).addToWidgetPresets(i, nRadIds[i],
								sName, sURL);

						nRadIds[i] = 0;
						nDelCount--;
					}
				} else {
					nRadIds[i] = 0;
					nDelCount--;
				}
			}

			// Deletion runs only when at least one slot is left nonzero, so an empty preset table
			// or a table where every id was resolved makes no call.
			if (nDelCount > 0)
				((Player) parent).deleteFromWidgetPresets(nRadIds);
		}
	}

	private void syncSchedulePlay() {
		SharedPreferences packagePrefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);

		int nSPRadId = packagePrefs.getInt(getString(R.string.key_sp_id), 0);

		// Only negative ids are checked against the station list; zero, the default when the key
		// is absent, and positive ids are left as they are.
		if (nSPRadId < 0) {
			Map<String, Object> map = null;
			Object obj;

			int nSize = 0, i;
			String sName = null;
			String sURL = null;

			if (mArrayList_MyDalroDor_Station != null)
				nSize = mArrayList_MyDalroDor_Station.size();

			for (i = 0; i < nSize; i++) {
				map = mArrayList_MyDalroDor_Station.get(i);

				obj = map.get(getString(R.string.key_menuitem_id));
				if (obj != null && obj.hashCode() == nSPRadId) {
					sName = (String) map
							.get(getString(R.string.key_menuitem_title));
					sURL = (String) map.get(getString(R.string.key_menuitem_url));

					break;
				}
			}

			SharedPreferences.Editor editor = packagePrefs.edit();
			if (i < nSize) {
				boolean bStationChanged = false;
				boolean bUrlChanged = false;

				String sSPName = packagePrefs.getString(
						getString(R.string.key_sp_station), null);
				String sSPURL = packagePrefs.getString(
						getString(R.string.key_sp_url), null);

				// Null-aware comparison: a change is any move between null and a value, or between
				// two different strings.
				if ((sSPName == null && sName != null)
						|| (sSPName != null && sName == null)
						|| (sSPName != null && sName != null && !sSPName
								.equals(sName))) {
					bStationChanged = true;
				}

				if ((sSPURL == null && sURL != null)
						|| (sSPURL != null && sURL == null)
						|| (sSPURL != null && sURL != null && !sSPURL
								.equals(sURL))) {
					bUrlChanged = true;
				}

				// A null name is stored as "" so the key is written rather than left at its old
				// value.
				if (bStationChanged) {
					if (sName == null)
						sName = "";

					editor.putString(getString(R.string.key_sp_station), sName);
				}

				if (bUrlChanged) {
					if (sURL == null)
						sURL = "";

					editor.putString(getString(R.string.key_sp_url), sURL);
				}

				// Commits only when something differs, which avoids a disk write on every sync.
				if (bStationChanged || bUrlChanged) {
					editor.commit();
				}
			} else {
				editor.remove(getString(R.string.key_sp_id));
				editor.remove(getString(R.string.key_sp_station));
				editor.remove(getString(R.string.key_sp_url));

				editor.commit();
			}
		}
	}

	private void addAD() {
		LinearLayout LLAds = (LinearLayout) findViewById(R.id.incAds);
		if (LLAds != null) {
			if (mAdView == null) {
				mAdView = new AdView(this, AdSize.BANNER,
						"YOUR_AD_UNIT_ID");
				mAdView.setAdListener(new MyAdListener());
				// The request is built and loaded once; a recreated AdView while mAdRequest is
				// already set is never loaded.
				if (mAdRequest == null) {
					mAdRequest = new AdRequest();
					mAdView.loadAd(mAdRequest);
				}
			}

			if (mAdView != null) {
				// addView throws IllegalStateException when the view already has a parent, for
				// example on a second call, and that case is ignored.
				try {
					LLAds.addView(mAdView);
				} catch (IllegalStateException isex) {

				}
			}
		}
	}

	/**
	 * Clears every message code this activity posts to mHandler; a new code must be added here or
	 * it can still run after this call.
	 */
	private void removeAllMessages() {
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		mHandler.removeMessages(4);
		mHandler.removeMessages(5);
		mHandler.removeMessages(6);
		mHandler.removeMessages(7);
		mHandler.removeMessages(8);
		mHandler.removeMessages(9);
		mHandler.removeMessages(10);
		mHandler.removeMessages(11);
		mHandler.removeMessages(12);
		mHandler.removeMessages(15);
		mHandler.removeMessages(20);
		mHandler.removeMessages(21);
		mHandler.removeMessages(22);
		mHandler.removeMessages(23);
		mHandler.removeMessages(24);
		mHandler.removeMessages(26);
		mHandler.removeMessages(27);
		mHandler.removeMessages(30);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bRes = false;

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The chosen position is kept in a field because the confirm dialog and its button
		// handlers read it later.
		mnMenuItemSelectedIndex = (int) menuInfo.position;

		Map<String, Object> map = mArrayList.get(mnMenuItemSelectedIndex);
		int nListType = map.get(getString(R.string.key_menuitem_listtype))
				.hashCode();

		// Play applies only to entries whose list type is 15; item 0 on any other entry falls to
		// the super call.
		if (item.getItemId() == 0 && nListType == 15) { // Play
			onItemClickToPlay(mnMenuItemSelectedIndex);

			bRes = true;
		} else if (item.getItemId() == 1) {
			// mnAddOrDelFromMenuItem tells the shared confirm dialog (id 2) which action it stands
			// for: 1 favorites, 2 one widget preset, 3 checked widget presets.
			mnAddOrDelFromMenuItem = 1;

			onItemLongClickOperation(1);

			bRes = true;
		} else if (item.getItemId() == 2) {
			// Dialog 2 is built only once by onCreateDialog, so after that its title and message
			// must be set here before it is shown again.
			if (mConfirmDialog != null) {
				map = mArrayList.get(mnMenuItemSelectedIndex);
				mConfirmDialog.setTitle(map.get(
						getString(R.string.key_menuitem_title)).toString());
				mConfirmDialog.setMessage(getString(R.string.delete_from_favorite_req));
			}

			mnAddOrDelFromMenuItem = 1;

			showDialog(2);

			bRes = true;
		} else if (item.getItemId() == 3) {
			mnAddOrDelFromMenuItem = 2;

			onItemLongClickOperation(3);

			bRes = true;
		} else if (item.getItemId() == 4) {
			if (mConfirmDialog != null) {
				map = mArrayList.get(mnMenuItemSelectedIndex);
				mConfirmDialog.setTitle(map.get(
						getString(R.string.key_menuitem_title)).toString());
				mConfirmDialog.setMessage(getString(R.string.remove_from_widget_presets_req));
			}

			mnAddOrDelFromMenuItem = 2;

			showDialog(2);

			bRes = true;
		} else {
			bRes = super.onContextItemSelected(item);
		}

		return bRes;
	}

	private boolean removeWidgetPresets() {
		boolean bRes = false;

		int[] nDelWidgetPresets = PlayerWidgetData
				.getWidgetPresetsRadId(mContext);

		Map<String, Object> map = null;
		Object obj;

		int nItemCount = mWidgetPresetsArrayList.size();
		int mMaxCount = nDelWidgetPresets.length;
		int nDelCount = 0;

		// Only slots present in both the preset table and the list are examined; any extra slots
		// in the table keep their ids and are passed to the delete call.
		if (mMaxCount > nItemCount)
			mMaxCount = nItemCount;

		for (int i = 0; i < mMaxCount; i++) {
			map = mWidgetPresetsArrayList.get(i);

			if (map != null) {
				obj = map.get(mContext.getString(R.string.key_menuitem_check));
				// Checked rows keep their id for deletion and unchecked rows are zeroed; checked
				// rows whose id is already 0 are not counted.
				if (obj != null && (Boolean) obj) {
					if (nDelWidgetPresets[i] != 0)
						nDelCount++;
				} else
					nDelWidgetPresets[i] = 0;
			}
		}

		// With nothing to delete the call still reports success and shows the success toast.
		if (nDelCount > 0) {
			Activity parentActivity = getParent();
			if (parentActivity != null) {
				bRes = (((Player) parentActivity)
						.deleteFromWidgetPresets(nDelWidgetPresets));
				if (bRes) {
					mbNeedUpdateAsPresestChanged = true;
					onPresetsChanged();
				}
			}
		} else {
			bRes = true;
		}

		if (bRes)
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT)
					.show();
		else
			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();

		if (mManageWidgetPresetsAlertDialog != null
				&& mManageWidgetPresetsAlertDialog.isShowing()) {
			// The manage dialog is dismissed only when it is showing, because dismissDialog on a
			// dialog that was never shown throws.
			dismissDialog(4);
		}

		return bRes;
	}

	private void hideSoftInput() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Button btn;
		switch (id) {
		// Remove is enabled only while at least one preset is checked; this runs each time dialog
		// 4 is shown.
		case 4:
			if (dialog != null) {
				btn = mManageWidgetPresetsAlertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				if (btn != null)
					btn.setEnabled(getWidgetPresestCheckedCount() > 0);
			}
			break;
		default:
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		String sTitle;
		int nMessageResId;

		switch (id) {
		case 0:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);

			dialog = mProgressDialog;
			break;
		case 1:
			dialog = mWidgetPresetsListAlertDialog;
			break;
		case 2:
			// The title depends on the mode set before showDialog(2); any other mode falls back to
			// the name of the current folder level, or the search level when viewing search
			// results.
			sTitle = null;
			nMessageResId = R.string.delete_from_favorite_req;
			if (mnAddOrDelFromMenuItem == 1) {
				sTitle = (String) mArrayList.get(mnMenuItemSelectedIndex).get(
						getString(R.string.key_menuitem_title));
			} else if (mnAddOrDelFromMenuItem == 2) {
				sTitle = (String) mArrayList.get(mnMenuItemSelectedIndex).get(
						getString(R.string.key_menuitem_title));

				nMessageResId = R.string.remove_from_widget_presets_req;
			} else if (mnAddOrDelFromMenuItem == 3) {
				sTitle = getString(R.string.station_selected) + '-'
						+ getWidgetPresestCheckedCount();

				nMessageResId = R.string.remove_from_widget_presets_req;
			} else {
				int nCurrentLevel;

				if (!mbIsSearchRes)
					nCurrentLevel = mnCurrentLevel;
				else
					nCurrentLevel = mnSearchCurrentLevel;

				sTitle = msCurrentDirName[nCurrentLevel];
			}

			mConfirmDialog = new AlertDialog.Builder(this)
					.setTitle(sTitle)
					.setMessage(nMessageResId)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									if (mnAddOrDelFromMenuItem == 1) {
										onItemLongClickOperation(2);
									} else if (mnAddOrDelFromMenuItem == 2) {
										onItemLongClickOperation(4);
									} else if (mnAddOrDelFromMenuItem == 3) {
										removeWidgetPresets();
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dialog = mConfirmDialog;
			break;
		case 4:
			dialog = mManageWidgetPresetsAlertDialog;
			break;
		case 5:
			dialog = mManageWidgetPresetsListOpDialog;
			break;
		case 6:
			mHintDialog = new  AlertDialog.Builder(this)
				.setTitle(R.string.manage_widget_presets_hint_title)
					.setMessage(R.string.manage_widget_presets_hint_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					}).create();
			
			// Closing the hint in any way stores widget_hint = false, so it is shown only once.
			mHintDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface d){
					SharedPreferences.Editor editor = getSharedPreferences(getPackageName(),
							MODE_PRIVATE).edit();

					editor.putBoolean("widget_hint", false);
					editor.commit();
				}
			});
			
			dialog = mHintDialog;
			break;
		default:
		}

		return dialog;
	}

	public void showWidgetPresetDialog() {
		ListView lv = null;

		if (mWidgetPresetsListAlertDialog != null) {
			lv = mWidgetPresetsListAlertDialog.getListView();
			// An old dialog without a list view is dropped so that a new one is built with the
			// click listener below.
			if (lv == null) {
				removeDialog(1);

				mWidgetPresetsListAlertDialog = null;
			}
		}

		if (mWidgetPresetsListAlertDialog == null) {
			lv = new ListView(mContext);
			if (lv != null) {
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (view instanceof LinearLayout) {
							// The preset slot is the clicked position; the station added is the
							// one chosen from the context menu.
							Map<String, Object> map = mArrayList.get(mnMenuItemSelectedIndex);
							
							int nRadId = map.get(getString(R.string.key_menuitem_id)).hashCode();
							String sName = (String) map.get(getString(R.string.key_menuitem_title));
							String sUrl = (String) map.get(getString(R.string.key_menuitem_url));

							boolean bRes = false;
							Activity parentActivity = getParent();
							if (parentActivity != null)
								bRes = ((Player) parentActivity)
										.addToWidgetPresets(position, nRadId,
												sName, sUrl);

							if (bRes) {
								Toast.makeText(PlayerList.this,
										R.string.add_success, Toast.LENGTH_SHORT)
										.show();

								mbNeedUpdateAsPresestChanged = true;
								onPresetsChanged();
							} else
								Toast.makeText(PlayerList.this, R.string.fail,
										Toast.LENGTH_SHORT).show();

							// Dismisses only when showing, for the same reason as dialog 4.
							if (mWidgetPresetsListAlertDialog != null
									&& mWidgetPresetsListAlertDialog
											.isShowing()) {
								dismissDialog(1);
							}
						}
					}
				});
			}
		}

		// The list is refilled every time, so it reflects the current presets even when the dialog
		// is reused.
		updateWidgetPresetsListView(lv);

		if (mWidgetPresetsListAlertDialog == null)
			mWidgetPresetsListAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.select_from_below).setView(lv).create();

		showDialog(1);
	}

	public void showManageWidgetPresetDialog() {
		ScrollView sv = null;
		LinearLayout ll = null;

		if (mManageWidgetPresetsAlertDialog == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sv = (ScrollView) inflater.inflate(R.layout.manage_widget_presets_list, null);
			if (sv != null)
				ll = (LinearLayout) sv.findViewById(R.id.LLManageWidgetPresets);
		} else {
			// When the dialog already exists its own layout is refilled, and sv stays null because
			// setView is skipped.
			ll = (LinearLayout) mManageWidgetPresetsAlertDialog
					.findViewById(R.id.LLManageWidgetPresets);
		}

		updateManageWidgetPresetsListView(ll);

		if (mManageWidgetPresetsAlertDialog == null) {
			mManageWidgetPresetsAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.manage_widget_presets)
					.setView(sv)
					.setPositiveButton(R.string.remove,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									if (mConfirmDialog != null) {
										String sTitle = getString(R.string.station_selected)
												+ '-'
												+ getWidgetPresestCheckedCount();
										mConfirmDialog.setTitle(sTitle);
										mConfirmDialog.setMessage(getString(R.string.remove_from_widget_presets_req));
									}

									mnAddOrDelFromMenuItem = 3;

									showDialog(2);
								}
							})
					.setNegativeButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			mManageWidgetPresetsAlertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// onPresetsChanged runs on every dismissal, including Done with
							// nothing changed.
							onPresetsChanged();

						}
					});
		}

		showDialog(4);

		SharedPreferences packagePrefs = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		boolean bShowHint = packagePrefs.getBoolean(
				"widget_hint", true);

		// The hint opens on top of the manage dialog until it has been dismissed once.
		if (bShowHint) {
			showDialog(6);
		}
	}

	private void updateManageWidgetPresetListOpButtons() {
		if (mManageWidgetPresetsListOpDialog != null) {
			LinearLayout LLWgOperate = (LinearLayout) mManageWidgetPresetsListOpDialog
					.findViewById(R.id.LLWgOperate);
			// Up and top are disabled at index 0, and down and bottom at the last index; with an
			// empty list, size() - 1 is -1, so down and bottom stay disabled.
			if (LLWgOperate != null && mWidgetPresetsArrayList != null) {
				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_up))
						.setEnabled(mnWgSelectedIndex > 0);

				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_top))
						.setEnabled(mnWgSelectedIndex > 0);

				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_down))
						.setEnabled(mnWgSelectedIndex < mWidgetPresetsArrayList
								.size() - 1);

				((Button) LLWgOperate.findViewById(R.id.btn_wg_move_bottom))
						.setEnabled(mnWgSelectedIndex < mWidgetPresetsArrayList
								.size() - 1);
			}
		}
	}
}
