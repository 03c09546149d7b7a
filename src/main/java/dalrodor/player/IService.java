package dalrodor.player;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of PlayerControlMusicService. The service runs in the app's own process, so a
 * binder handed to a client is the Stub itself.
 */
public interface IService extends IInterface {
	int getWidgetNo() throws RemoteException;
	String getRadName() throws RemoteException;
	Bitmap getSmallStationLogo() throws RemoteException;
	boolean playMusic() throws RemoteException;
	boolean playNext(boolean bLoop, boolean bFromCur) throws RemoteException;
	boolean stopMusic() throws RemoteException;
	boolean exitMusic() throws RemoteException;
	int getPlayStatus() throws RemoteException;
	boolean isSP() throws RemoteException;
	boolean isConnecting() throws RemoteException;
	boolean isPlaying() throws RemoteException;
	String getPlayPath() throws RemoteException;
	boolean isDBUpdating() throws RemoteException;
	boolean isFullVersion() throws RemoteException;
	boolean isMainBinded() throws RemoteException;
	boolean findInFavorite(int nRadId, int nGenId, int nLocId, String sProvId, String sCityId) throws RemoteException;
	boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence) throws RemoteException;
	boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence) throws RemoteException;
	boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence) throws RemoteException;
	boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name) throws RemoteException;
	boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id) throws RemoteException;
	boolean deleteGenreFromFavorite(int nGen_id) throws RemoteException;
	boolean addToWidgetPresets(int nIndex, int nRadId, String sName, String sURL) throws RemoteException;
	void deinitWidgetBeforeExitAP(boolean bDeinitWidget) throws RemoteException;
	boolean deleteAllMymediaUWidgetPresets() throws RemoteException;
	boolean deleteFromWidgetPresets(int nRadId) throws RemoteException;
	boolean deleteMultiFromWidgetPresets(String sRadIds) throws RemoteException;
	boolean moveWidgetPreset(int nIndexOne, int nIndexTwo) throws RemoteException;
	void onPrepareAPExit() throws RemoteException;
	void stopSelf() throws RemoteException;

	public static abstract class Stub extends Binder implements IService {
		private static final String DESCRIPTOR = "dalrodor.player.IService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Returns the local Stub behind the binder, or null for a binder of another interface. */
		public static IService asInterface(IBinder obj) {
			return obj == null ? null : (IService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
