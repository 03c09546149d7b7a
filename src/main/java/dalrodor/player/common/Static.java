/*
 * Formats an hour and minute as HH:MM, following the system 12/24-hour setting and using 24-hour
 * when it is unset.
 */
package dalrodor.player.common;

import android.content.Context;

public class Static {
	public static String getDisplayTime(Context ctx, int nHour, int nMin) {
		String sTime = null;
		boolean bIs24Hour = true;
		String sTimeFormat = android.provider.Settings.System.getString(
				ctx.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		if (sTimeFormat != null) {
			bIs24Hour = sTimeFormat.equals("24");
		}
		
		if (bIs24Hour) {
			sTime = String.format("%02d:%02d", nHour, nMin);
		} else {
			boolean bAM = true;
			// Hours of 12 and up, and negative hours, count as PM, and hour 0 prints as 12, e.g.
			// 13:05 gives 01:05 PM and 0:30 gives 12:30 AM.
			if (nHour < 0 || nHour >= 12) {
				bAM = false;
				nHour = nHour % 12;
			}
			sTime = String.format("%02d:%02d", nHour == 0 ? 12 : nHour, nMin);
			if (bAM) {
				sTime += " AM";
			} else {
				sTime += " PM";
			}
		}
		return sTime;
	}
}
