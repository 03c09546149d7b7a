/*
 * Remembers the last station listened to, as an id, a name and a play path, kept in the app's
 * package-named SharedPreferences file. The constructor loads the saved entry into a cached
 * ListenHistory, and getListenHistory returns that cached object. writeListenHistory saves a new
 * entry only when it differs from the cache. setListenHistory changes the cache alone and saves
 * nothing.
 */
package dalrodor.player;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerListenHistory {

	private Context mContext = null;
	private ListenHistory mListenHistory = null;

	PlayerListenHistory(Context context) {
		mContext = context;
		mListenHistory = new ListenHistory();
		init();
	}

	private void init()
	{
		String sListenHistory;
		SharedPreferences packagePrefs;
		packagePrefs = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		sListenHistory = packagePrefs.getString(NAME_LISTEN_HISTORY, null);
		if(sListenHistory == null)
			return;
		
		// Current format is tab separated; older entries were comma separated with 10 fields
		String[] sArray = sListenHistory.split("\t", -1);
		if(sArray.length != 3) {
			// A comma split drops trailing empty fields, so a legacy entry must have a non-empty
			// last field to count as 10 parts.
			sArray = sListenHistory.split(",");
			if(sArray.length != 10) {
				sArray = null;
			}
		}
		// A 10-field legacy entry gives only the station id; name and path stay null.
		if(sArray != null && (sArray.length == 3 || sArray.length == 10)) {
			try {
				mListenHistory.mnRadId = Integer.valueOf(sArray[0]);
			}catch (NumberFormatException e) {
				mListenHistory.mnRadId = 0;
			}
			if(sArray.length == 3) {	
				mListenHistory.msRadName = sArray[1];
				mListenHistory.msPlayPath = sArray[2];
			}
		}
	}
	
	/**
	 * Only the cache changes, so a later writeListenHistory with these same values finds a match
	 * and never saves them.
	 */
	public void setListenHistory(int nRadId,String sRadName,String sUrl) {
		mListenHistory.mnRadId  = nRadId;
		mListenHistory.msRadName = sRadName;
		mListenHistory.msPlayPath = sUrl;
	}
	public ListenHistory getListenHistory() {
		return mListenHistory;
	}
	
	public boolean writeListenHistory(int nRadId,String sRadName,String sPlayPath) {
		boolean bRes = false;
		// Compares the values field by field, treating two nulls as equal; a match returns true
		// without touching storage.
		if(mListenHistory.mnRadId == nRadId &&
				((mListenHistory.msRadName != null && mListenHistory.msRadName.equals(sRadName)) || (mListenHistory.msRadName == null && sRadName == null)) &&
				((mListenHistory.msPlayPath != null && mListenHistory.msPlayPath.equals(sPlayPath)) || (mListenHistory.msPlayPath == null && sPlayPath == null))) {
			bRes = true;
		}
		else {
			String sName = sRadName;
			String sPath = sPlayPath;
			// Null name or path is saved as an empty string, so after a reload it comes back as ""
			// rather than null.
			if(sName == null) sName = "";
			if(sPath == null) sPath = "";
			String sHistory = nRadId + "\t" + sName + "\t" + sPath;
			SharedPreferences packagePrefs;
			packagePrefs = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor;
			prefEditor = packagePrefs.edit();
			prefEditor.putString(NAME_LISTEN_HISTORY , sHistory);
			bRes = prefEditor.commit();
			// The cache is updated only after a successful commit, so it keeps matching what is
			// stored.
			if(bRes) {
				mListenHistory.mnRadId = nRadId;
				mListenHistory.msRadName = sRadName;
				mListenHistory.msPlayPath = sPlayPath;
			}
		}
		return bRes;
	}
	
    public class ListenHistory  {
    	public int mnRadId = 0;
    	public String msRadName = null;
    	public String msPlayPath = null;
    }	
	
	
	private final String NAME_LISTEN_HISTORY = "listen_histroy";
	
}
