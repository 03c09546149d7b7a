/*
 * Sends a record of one playback session to PlayerJNI.listenLog on a background thread, once the
 * caller starts it. The record holds the start and end times, the station id, a source label, an
 * OK/NG status and a language column resolved from the default Locale against the Lan tables. The
 * boolean result of the call is discarded.
 */
package dalrodor.player;

import android.content.Context;

import java.util.Locale;
import java.util.MissingResourceException;

import dalrodor.player.common.Lan;

public class PlayerListenLogThread extends Thread {

	Context mContext = null;
	String msStartTime = null;
	String msEndtTime = null;
	int mnRad_id = -1;
	int mnFrom = -1;
	boolean mbPlayResult = false;

	private String msISO3Coun = null;
	private String msISO3Lan = null;
	private String msDspISO3Lan = null;

	PlayerListenLogThread(Context ctx, String sStartTime, String sEndtTime,
			int nRad_id, int nFrom,boolean bPlayResult) {
		mContext = ctx;
		msStartTime = sStartTime;
		msEndtTime = sEndtTime;
		mnRad_id = nRad_id;
		mnFrom = nFrom;
		mbPlayResult = bPlayResult;
	}

	/**
	 * Each value is worked out once and kept in its field. An ISO3 lookup that throws falls back
	 * to "eng".
	 */
	private String GetDspISO3LanColumnName() {

		if (msISO3Coun == null) {
			Locale loc = Locale.getDefault();

			try {
				msISO3Coun = loc.getISO3Country();
			} catch (MissingResourceException mre) {
				msISO3Coun = "eng";
			}

			// Hong Kong is reported as "twn" for the country match below.
			if (msISO3Coun.equalsIgnoreCase("HKG"))
				msISO3Coun = "twn";

		}

		if (msISO3Lan == null) {
			Locale loc = Locale.getDefault();
			try {
				msISO3Lan = loc.getISO3Language();
			} catch (MissingResourceException mre) {
				msISO3Lan = "eng";
			}
		}

		if (msDspISO3Lan == null) {
			for (int i = 0; i < Lan.msISO3LanGroup.length; i++) {
				if (Lan.msISO3LanGroup[i].equalsIgnoreCase(msISO3Lan)) {
					// For ZHO and POR the matching group entry must also equal the country code;
					// other languages take the first match.
					if (msISO3Lan.equalsIgnoreCase("ZHO")) {
						if (Lan.msLanGroup[i].equalsIgnoreCase(msISO3Coun)) {
							msDspISO3Lan = Lan.msLanGroup[i];
							break;
						}
					} else if (msISO3Lan.equalsIgnoreCase("POR")) {

						if (Lan.msLanGroup[i].equalsIgnoreCase(msISO3Coun)) {
							msDspISO3Lan = Lan.msLanGroup[i];
							break;
						}

					} else {
						msDspISO3Lan = Lan.msLanGroup[i];
						break;
					}
				}
			}
			// With no match, for example a ZHO locale whose country is absent from the groups, the
			// column is "eng".
			if (msDspISO3Lan == null)
				msDspISO3Lan = "eng";
		}

		return msDspISO3Lan;
	}

	private boolean listentLog() {
		String sLan = GetDspISO3LanColumnName();
		String sFrom;
		String sStatus;
		// 0 gives "Radio", 1 gives "Top"; any other value, including the default -1, gives "Lite".
		switch (mnFrom) {
		case 0:
			sFrom = "Radio";
			break;
		case 1:
			sFrom = "Top";
			break;
		default:
			sFrom = "Lite";
			break;
		}
		if(mbPlayResult) sStatus = "OK";
		else sStatus = "NG";
		
		return PlayerJNI.listenLog(mContext, msStartTime, msEndtTime,
				String.valueOf(mnRad_id), sLan, sFrom,sStatus);
	}

	public void run() {
		listentLog();
	}
}
