package dalrodor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dalrodor.player.common.Lan;

public class PlayerList extends Activity implements View.OnClickListener, AbsListView.OnScrollListener
{

	private Context mContext = null;
	
	private Lan mLan = null;
	
    private SQLiteDatabase mDatabase = null;
	private RelativeLayout mRLListRoot = null;;
	private ListView mListView = null;
	private int mCount = 0;
	private Cursor mCuror = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	private ListAdapter mAdapter = null;
	private int mnCurrentLevel = 0;
	private boolean mbIsSearchRes = false;
	private int[] mnContinentResId = { R.string.africa,
			R.string.asia,
			R.string.europe,
			R.string.north_america,
			R.string.south_america,
			R.string.middle_east,
			R.string.ocean_or_pacific,
			R.string.internet_only
			};
	// continent ids, in the order of mnContinentResId
	private int[] mnConID = { 1, 2, 3, 6, 4, 5, 7, 8 };
	private DLG_TYPE mDlgType;
	private RemoveWindow mRemoveWindow;
	private Handler mSrcollHandler;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	private boolean mbShowing;
	private boolean mbReady;
	private char mPrevLetter;
	private boolean mbShow;
	private ArrayList<Map<String, Object>> mWidgetPresetsArrayList;
	private WidgetPresetsListAdapter mWidgetPresetsAdapter;
	private View.OnLongClickListener mOnWidgetListLongClickListener;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private AlertDialog mManageWidgetPresetsAlertDialog;
	
	
	enum DLG_TYPE
	{
		LIST, FAVORITE
	};
	
	
	/**
	 * Description: update presets List ArrayList information
	 * @param nStyle presets ListView style. it will have two values , 1: only display settings name, 2: display the CheckBox on the left-hand side.
	 * 
	 */
	private void updateWidgetPresetsArrayList(int nStyle)
	{
		String SqlStr;
		if (mWidgetPresetsArrayList == null)
		{
			mWidgetPresetsArrayList = new ArrayList<Map<String, Object>>();
		}
		else
		{
			mWidgetPresetsArrayList.clear();
		}
		// If the database is locked, the method returns with the list cleared and no entries, so
		// callers see an empty presets list.
		if (!PlayerDBOperate.mbDatabaseLocked)
		{
			if (mDatabase == null)
			{
				// The lock is checked again right before opening, because it may have been set
				// since the outer check.
				if (PlayerDBOperate.mbDatabaseLocked)
				{
					return;
				}
				openDatabase();
			}
			if (mDatabase != null)
			{
				// One entry is built per preset slot, in slot order, so list index i always
				// matches preset slot i.
				int[] nPresetsRadId = PlayerWidgetData.getWidgetPresetsRadId(mContext);
				for (int i = 0; i < nPresetsRadId.length; i++)
				{
					if (nPresetsRadId[i] > 0)
					{
						// Only slots with a positive station id are looked up. mCuror is closed
						// and nulled at the end of every pass, so a slot that skips the query
						// falls through to the fallback branch below.
						SqlStr = "SELECT rad_name, rad_ename, lan_code FROM radio WHERE rad_id = "+nPresetsRadId[i];
						try
						{
							mCuror = mDatabase.rawQuery(SqlStr, null);
						}
						catch (SQLException e1)
						{
						}
						if (null == mCuror)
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
							catch (SQLiteDiskIOException diskError)
							{
								mCount = 0;
							}
							catch (SQLiteDatabaseCorruptException diskError)
							{
								mCount = 0;
							}
						}
					}
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(getString(R.string.key_menuitem_id), nPresetsRadId[i]);
					// A station found in the database takes its title from the column matching its
					// lan_code.
					if ((mCuror != null) && (mCount != 0))
					{
						String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
						String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
						String sRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName));;
						item.put(getString(R.string.key_menuitem_title), sRadName);
					}
					else
					{
						// A slot with a station id but no usable database row takes its name from
						// the stored preset extras for slot i, with null shown as an empty title.
						// Slot id 0 shows the "not set" text.
						if (nPresetsRadId[i] != 0)
						{
							String	sPresetsEx = PlayerWidgetData.getPresetsEx(mContext, i);
							String sLan_code = PlayerWidgetData.getLanCode(sPresetsEx);
							String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
							String sRadName = PlayerWidgetData.getDispRadName(sPresetsEx, sRadioColumnName);
							if (sRadName==null)
							{
								sRadName = "";
							}
							item.put(getString(R.string.key_menuitem_title), sRadName);
						}
						else
						{
							item.put(getString(R.string.key_menuitem_title), getString(R.string.not_set));
						}
					}
					// Style 2 adds an unchecked flag for the manage list's CheckBox. Style 1
					// entries carry no check key.
					if (nStyle==2)
					{
						item.put(getString(R.string.key_menuitem_check), false);
					}
					mWidgetPresetsArrayList.add(item);
					if (mCuror!=null)
					{
						mCuror.close();
						mCuror = null;
					}
					
					try
					{
						// A zero sleep yields the thread between slots; an interrupt is ignored.
						Thread.sleep(0);
					}
					catch (InterruptedException e)
					{
					}
				}
				// The database is opened only for this pass and closed after the last slot.
				closeDatabase();
				return;
			}
		}
	}
	
	/**
	 * Description: update presets ListView
	 * @param lv presets ListView
	 * 
	 */
	private void updateWidgetPresetsListView(ListView lv)
	{
		if (lv!=null)
		{
			updateWidgetPresetsArrayList(1);
			if (mWidgetPresetsAdapter == null)
			{
				mWidgetPresetsAdapter = new WidgetPresetsListAdapter(this, mWidgetPresetsArrayList);
			}
			lv.setAdapter(mWidgetPresetsAdapter);
			// The adapter is built once on the shared list, so later refreshes only need this
			// notify.
			if (lv.getAdapter() != null)
			{
				((WidgetPresetsListAdapter)lv.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Description: get the checked Presets count
	 * @return get the checked Presets count
	 */
	private int getWidgetPresestCheckedCount()
	{
		// Entries without a check key, as in style 1, count as unchecked. A null list gives 0.
		int nCount = 0;
		if (mWidgetPresetsArrayList != null)
		{
			Map<String, Object> item = null;
			Object obj = null;
			int nSize = mWidgetPresetsArrayList.size();
			for (int i=0;i<nSize;i++)
			{
				item = mWidgetPresetsArrayList.get(i);
				obj = item.get(mContext.getString(R.string.key_menuitem_check));
				if (obj!=null&&(Boolean)obj)
				{
					nCount++;
				}
			}
			return nCount;
		}
		return nCount;
	}
	
	/** 
	 * Description: update the rows of the manage presets list
	 * @param llParent layout holding one row per preset
	 * 
	 */
	private void updateManageWidgetPresetsListView(LinearLayout llParent)
	{
		if (llParent!=null)
		{
			int nIndex = 0;
			updateWidgetPresetsArrayList(2);
			boolean bRecreate = false;
			// Rows are inflated again only when the row count differs from the preset count;
			// otherwise the existing rows are reused and refreshed.
			if (llParent.getChildCount() != mWidgetPresetsArrayList.size())
			{
				llParent.removeAllViews();
				bRecreate = true;
			}
			for (int i=0;i<mWidgetPresetsArrayList.size();i++)
			{
				LinearLayout ll = null;
				CheckBox cb = null;
				TextView tvNo = null;
				TextView tvName = null;
				if (bRecreate)
				{
					final String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater li = (LayoutInflater)mContext.getSystemService(inflater);
					// The row layout must have the CheckBox, number and name at child positions 0,
					// 1 and 2.
					ll = (LinearLayout)li.inflate(R.layout.manage_widget_presets_item, null);
					if (ll!=null)
					{
						cb = (CheckBox)ll.getChildAt(0);
						tvNo = (TextView)ll.getChildAt(1);
						tvName = (TextView)ll.getChildAt(2);
					}
					if ((tvNo!=null)&&(tvName!=null))
					{
						Map<String, Object> item = mWidgetPresetsArrayList.get(i);
						Object obj = item.get(mContext.getString(R.string.key_menuitem_check));
						
						if ((cb!=null) && (cb.isChecked()))
						{
							if (obj!=null&&(Boolean)obj)
								cb.setChecked(true);
							else
								cb.setChecked(false);
						}
						obj = item.get(mContext.getString(R.string.key_menuitem_id));
						if (cb!=null)
						{
							// The id is an Integer, whose hashCode is its value, so the box is
							// enabled only for a slot that has a station.
							if (obj!=null&&obj.hashCode()!=0)
								cb.setEnabled(true);
							else
								cb.setEnabled(false);
						}
						// View ids are index + 1, so the listener can recover the list index by
						// subtracting one.
						cb.setId(i+1);
						cb.setOnCheckedChangeListener
								(
									new CompoundButton.OnCheckedChangeListener()
									{
										public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
										{
											int nIndex = buttonView.getId()-1;
											Map<String, Object> item = mWidgetPresetsArrayList.get(nIndex);
											item.put(mContext.getString(R.string.key_menuitem_check), isChecked);
											mWidgetPresetsArrayList.set(nIndex, item);
											// The positive button stays enabled only while at
											// least one preset is checked.
											Button btn = mManageWidgetPresetsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
											if (btn!=null)
											{
												btn.setEnabled(getWidgetPresestCheckedCount()>0);
											}
										}
									}
								);
						tvNo.setText(String.valueOf(i+1));
						tvName.setText((String)mWidgetPresetsArrayList.get(i).get(mContext.getString(R.string.key_menuitem_title)));
						ll.setId(i+1);
						ll.setClickable(true);
						ll.setFocusable(true);
						ll.setFocusableInTouchMode(true);
						ll.setOnLongClickListener(mOnWidgetListLongClickListener);
						ll.setOnFocusChangeListener
								(
									new View.OnFocusChangeListener()
									{
										public void onFocusChange(View v,boolean hasFocus)
										{
											v.setSelected(hasFocus);
										}
									}
								);
						llParent.addView(ll, i);
					}
					else
					{
						return;
					}
				}
				else
				{
					ll = (LinearLayout)llParent.getChildAt(i);
					if (ll!=null)
					{
						nIndex = 0;
						cb = (CheckBox)ll.getChildAt(nIndex);
						tvNo = (TextView)ll.getChildAt(++nIndex);
						tvName = (TextView)ll.getChildAt(++nIndex);
					}
					// Reused rows start unchecked. Unchecking fires the listener, which writes
					// false back into the entry.
					if ((cb!=null) && (cb.isChecked()))
					{
						cb.setChecked(false);
					}
					Map<String, Object> item = mWidgetPresetsArrayList.get(i);
					Object obj = item.get(mContext.getString(R.string.key_menuitem_id));
					if (cb!=null)
					{
						if (obj!=null&&obj.hashCode()!=0)
							cb.setEnabled(true);
						else
							cb.setEnabled(false);
					}
					if (tvName!=null)
					{
						tvName.setText((String)item.get(mContext.getString(R.string.key_menuitem_title)));
					}
				}
				if (cb.isEnabled())
				{
					ll.setOnLongClickListener(mOnWidgetListLongClickListener);
					tvNo.setBackgroundResource(R.drawable.img_menuitem_wg_station);
				}
				else
				{
					ll.setOnLongClickListener(null);
					tvNo.setBackgroundResource(R.drawable.img_menuitem_wg_station);
				}
			}
		}
	}
	
	
	
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount)
	{
		// The letter indicator is used only when the list is longer than what fits on screen.
		if((visibleItemCount != 0) && (visibleItemCount < totalItemCount))
		{
			scrollPostRunnalbe();
			if (mbReady)
			{
				Map<String,Object> item = null;
				if((mArrayList != null) && (mArrayList.size()>firstVisibleItem))
				{
					item = mArrayList.get(firstVisibleItem);
				}
				if((item != null) && (mDialogText != null))
				{
					if (this.mbShow)
					{
						// The first character of the top visible item's title is shown, so titles
						// must be non-empty.
						char firstLetter = ((String)item.get(getString(R.string.key_menuitem_title))).charAt(0);
						// The indicator is made visible only when the letter changes, not on every
						// scroll event.
						if (!mbShowing && (firstLetter != mPrevLetter))
						{
							mbShowing = true;
							mDialogText.setVisibility(View.VISIBLE);
						}
						mDialogText.setText(Character.valueOf(firstLetter).toString());
						mPrevLetter = firstLetter;
					}
					mSrcollHandler.removeCallbacks(mRemoveWindow);
					// Each scroll pushes the hide back, so the letter disappears 2000 ms after
					// scrolling stops.
					mSrcollHandler.postDelayed(mRemoveWindow, 2000);
				}
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView listView, int scrollState)
	{
		 switch (scrollState)
		 {
		 	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		 	{
		 		// When scrolling stops, only the visible rows are filled in. A row's views carry a
		 		// tag while their text is still pending, and the tag is cleared once the text is
		 		// set.
		 		int first = listView.getFirstVisiblePosition();
		 		int count = listView.getChildCount();
		 		int nArrayListSize = mArrayList.size();
		 		// The bound on first+i keeps indexes inside mArrayList when there are more child
		 		// views than items.
		 		for (int i=0; i<count && first+i<nArrayListSize; i++)
		 		{
		 			TextView sampleRate = null;
		 			TextView locOrGenre = null;
		 			TextView name = null;
		 			RelativeLayout rLayout = (RelativeLayout)listView.getChildAt(i);
		 			
		 			for(int k=0; k<rLayout.getChildCount(); k++)
		 			{
		 				View v = rLayout.getChildAt(k);
		 				switch (v.getId())
		 				{
			 				case R.id.TVName:
			 				{
			 					name = (TextView)v;
			 					break;
			 				}
			 				case R.id.TVSamplerate:
			 				{
			 					sampleRate = (TextView)v;
			 					break;
			 				}
			 				case R.id.LinearLayout:
			 				{
			 					LinearLayout ll = (LinearLayout)v;
			 					 
			 					 for(int j=0; j<ll.getChildCount(); j++)
			 					 {
			 						 v = ll.getChildAt(j);
			 						 switch(v.getId())
			 						 {
				 						 case R.id.TVName:
				 						 {
				 							 name = (TextView)v;
				 							 break;
				 						 }
				 						 case R.id.TVLocandGenre:
				 						 {
				 							 locOrGenre = (TextView)v;
				 							 break;
				 						 }
			 						 }
			 					 }
			 					 break;
			 				}
		 				}
		 			}
		 			
		 			if(sampleRate != null)
		 			{
		 				if(sampleRate.getTag() != null)
		 				{
		 					// The sample rate is stored as an Integer (hashCode is its value) and
		 					// shown in thousands, e.g. 128000 gives "128K". A value below 1000
		 					// shows only "K".
		 					int nSampleRateInKps = mArrayList.get(first+i).get(getString(R.string.key_menuitem_samplerate)).hashCode() / 1000;
		 					String sSampleRateInKps;
		 					if(nSampleRateInKps == 0)
		 					{
		 						sSampleRateInKps  = "K";
		 					}
		 					else
		 					{
		 						sSampleRateInKps = String.valueOf(nSampleRateInKps)+"K";
		 					}
		 					sampleRate.setText(sSampleRateInKps);
		 					sampleRate.setTag(null);
		 				}		 				
		 			}
		 			
		 			if(locOrGenre != null)
		 			{
		 				if(locOrGenre.getTag() != null)
		 				{
		 					locOrGenre.setText(
		 							(String)mArrayList.get(
		 									first+i).get(
		 											getString(R.string.key_menuitem_locandgenre)));
		 					locOrGenre.setTag(null);
		 				}	 				
		 			}
		 			
		 			if(name != null)
		 			{
		 				if(name.getTag() != null)
		 				{
		 					name.setText(
		 							(String)mArrayList.get(
		 									first+i).get(
		 											getString(R.string.key_menuitem_title)));
		 					name.setTag(null);
		 				}
		 			}
		 		}
		 		break;
		 	} 
	
		 	default:
		 	{
		 		break;
		 	}
		 }
	}
	
	/**
	 * The overlay TextView is created only once. Adding it to the window is posted, so it is
	 * attached on a later pass of the handler, and mbReady is set only then.
	 */
	void scrollPostRunnalbe()
	{
		if (mDialogText == null)
		{
			mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			mDialogText = new TextView(this);
			mDialogText.setTextSize(50);
			mDialogText.setGravity(Gravity.CENTER);
			mDialogText.setMaxWidth(70);
			mDialogText.setMinWidth(70);
			mDialogText.setFadingEdgeLength(10);
			mDialogText.setVisibility(View.INVISIBLE);
			mSrcollHandler.post
								(
									new Runnable()
									{
										public void run()
										{
											mbReady = true;
											WindowManager.LayoutParams lp = new WindowManager.LayoutParams
																							(
																								WindowManager.LayoutParams.WRAP_CONTENT,
																								WindowManager.LayoutParams.WRAP_CONTENT,
																								WindowManager.LayoutParams.TYPE_APPLICATION,
																								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
																										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
																								PixelFormat.TRANSLUCENT
																							);
											mWindowManager.addView(mDialogText, lp);
										}
									}
								);
		}
	}

	private void removeWindow()
	{
		if(mbShowing)
		{
			mbShowing = false;
			if(mDialogText != null)
			{
				mDialogText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Description: update Continent List
	 * 
	 */
	private void updateContinentList()
	{
		// This runs in two passes. The first call shows the progress dialog and signals mHandler.
		// Entries are added only on a call made while that dialog is showing.
		if ((mProgressDialog != null)&&(mProgressDialog.isShowing()))
		{
			for (int i = 0; i < mnContinentResId.length; i++)
			{
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(getString(R.string.key_menuitem_title),getString(mnContinentResId[i]));
				item.put(getString(R.string.key_menuitem_listtype),2);
				// mnConID is parallel to mnContinentResId, so both arrays must keep the same order
				// and length.
				item.put(getString(R.string.key_menuitem_id), mnConID[i]);
				mArrayList.add(item);
			}
			// List type 2 marks continent rows.
			onFinishListUpdate(30);
		}
		else
		{
			showDialog(0);
			// Posting mRemoveWindow hides any letter still on screen before the list changes.
			mbShow = false;// hide the scroll letter indicator
			if(mSrcollHandler != null && mRemoveWindow != null)
	        {
	        	mSrcollHandler.removeCallbacks(mRemoveWindow);
	        	mSrcollHandler.post(mRemoveWindow);
	        }
			initListView(true);
			setTitle(R.string.continent);
			// Message 1 to mHandler triggers the rest of the continent update.
			mHandler.sendEmptyMessage(1);
			try
			{
				Thread.sleep(0);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Description: update Root List
	 * 
	 */
	private void updateRootList()
	{
		// Search results replace the root list with the location list. Otherwise the root menu is
		// rebuilt.
		if (((mDlgType == DLG_TYPE.LIST) && !mbIsSearchRes) || (mDlgType == DLG_TYPE.FAVORITE))
		{
			mbShow = false;// hide the scroll letter indicator
			if(mSrcollHandler != null && mRemoveWindow != null)
	        {
	        	mSrcollHandler.removeCallbacks(mRemoveWindow);
	        	mSrcollHandler.post(mRemoveWindow);
	        }
			initListView(false);
			
			Map<String, Object> item = new HashMap<String, Object>();
			// List types: 1 is location, 5 is genre and 6 is my location for the browse list; 20
			// is local and 21 is my media for favorites. The ids are the row positions 0, 1 and 2.
			if (mDlgType != DLG_TYPE.FAVORITE)
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.location));
				item.put(getString(R.string.key_menuitem_listtype),1);
			}
			else
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.local));
				item.put(getString(R.string.key_menuitem_listtype),20);
			}
			item.put(getString(R.string.key_menuitem_id), 0);
			mArrayList.add(item);
	
			item = new HashMap<String, Object>();
			if (mDlgType != DLG_TYPE.FAVORITE)
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.genre));
				item.put(getString(R.string.key_menuitem_listtype),5);
			}
			else
			{
				item.put(getString(R.string.key_menuitem_title),getString(R.string.my_media_u));
				item.put(getString(R.string.key_menuitem_listtype),21);
			}
			item.put(getString(R.string.key_menuitem_id), 1);
			mArrayList.add(item);
	
			// Favorites have only two root rows.
			if (mDlgType != DLG_TYPE.FAVORITE)
			{
				item = new HashMap<String, Object>();
				item.put(getString(R.string.key_menuitem_title),getString(R.string.my_location));
				item.put(getString(R.string.key_menuitem_listtype),6);
				item.put(getString(R.string.key_menuitem_id), 2);
				mArrayList.add(item);
			}
	
			if (mRLListRoot != null)
			{
				mRLListRoot.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			mListView.setFocusable(true);
			if (mListView.getCount() > 0)
			{
				mListView.setSelection(0);
			}
			// Level 0 marks the root of the list hierarchy.
			mnCurrentLevel = 0;
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
		else if (mbIsSearchRes)
		{
			updateLocList();
		}
	}
	
	
}
