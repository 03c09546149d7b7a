package dalrodor.player.common;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The language columns of the station database (location, province, city and genre carry one
 * name column per language) and the one shown for the device's locale.
 */
public class Lan {
	/** Column names; for Chinese and Portuguese the column is named by its ISO3 country. */
	public static String[] msLanGroup = {"eng", "chn", "twn", "spn", "ger", "fre", "ita", "jpn", "kor", "dut",
		"bra", "prt", "rus", "pol", "swe", "nor", "dan", "fin", "cze", "slo", "hun", "gre", "tur", "tha", "ara"};
	/** ISO 639-2 language code of each column, as Locale.getISO3Language() gives it. */
	public static String[] msISO3LanGroup = {"eng", "zho", "zho", "spa", "deu", "fra", "ita", "jpn", "kor", "nld",
		"por", "por", "rus", "pol", "swe", "nor", "dan", "fin", "ces", "slk", "hun", "ell", "tur", "tha", "ara"};

	private String msISO3Coun = null;
	private String msDspISO3Lan = null;

	public String getISO3Country() {
		if (msISO3Coun == null) {
			try {
				msISO3Coun = Locale.getDefault().getISO3Country();
			} catch (MissingResourceException mre) {
				msISO3Coun = "eng";
			}
		}
		return msISO3Coun;
	}

	/** The name column for the locale's language, "eng" when there is none. */
	public String GetDspISO3LanColumnName() {
		if (msDspISO3Lan == null) {
			String sCoun = getISO3Country().equalsIgnoreCase("HKG") ? "twn" : getISO3Country();
			String sLan;
			try {
				sLan = Locale.getDefault().getISO3Language();
			} catch (MissingResourceException mre) {
				sLan = "eng";
			}
			for (int i = 0; i < msISO3LanGroup.length && msDspISO3Lan == null; i++) {
				if (msISO3LanGroup[i].equalsIgnoreCase(sLan)
						&& (!sLan.equalsIgnoreCase("ZHO") && !sLan.equalsIgnoreCase("POR") || msLanGroup[i].equalsIgnoreCase(sCoun)))
					msDspISO3Lan = msLanGroup[i];
			}
			if (msDspISO3Lan == null)
				msDspISO3Lan = "eng";
		}
		return msDspISO3Lan;
	}

	/** A station's own name (rad_name) when it is in the shown language, else its English name. */
	public String GetRadioDspISO3LanColumnName(String sLanCode) {
		return GetDspISO3LanColumnName().equalsIgnoreCase(sLanCode) ? "rad_name" : "rad_ename";
	}

	/** The columns a search looks in: the shown language and English. */
	public String[] getSearchISO3LanGroups() {
		String sLan = GetDspISO3LanColumnName();
		return sLan.equals("eng") ? new String[] {"eng"} : new String[] {sLan, "eng"};
	}
}
