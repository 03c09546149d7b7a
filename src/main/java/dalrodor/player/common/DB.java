package dalrodor.player.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dalrodor.player.PlayerDBOperate;

/**
 * Opens radio.db where the storage setting says (1: app-private storage, otherwise the sd card)
 * and raises PlayerDBOperate.mbDatabaseLocked while it is open, as the screens' own helpers do.
 */
public class DB {
	private Context mContext = null;
	private SQLiteDatabase mDatabase = null;

	public DB(Context ctx) {
		mContext = ctx;
	}

	/** Returns null when the database can't be opened. */
	public SQLiteDatabase openDatabase() {
		try {
			int nLocation = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).getInt("set_storage_location", 0);
			if (nLocation == 1)
				mDatabase = mContext.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
			else
				mDatabase = SQLiteDatabase.openOrCreateDatabase(PlayerDBOperate.mRootDir + "radio.db", null);
			PlayerDBOperate.mbDatabaseLocked = true;
		} catch (SQLException e) {
			e.printStackTrace();
			mDatabase = null;
		}
		return mDatabase;
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	/** The lock flag is cleared only when a handle was held. */
	public void closeDatabase() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
			PlayerDBOperate.mbDatabaseLocked = false;
		}
	}
}
