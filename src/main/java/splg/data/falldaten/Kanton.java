/*
 * Maps a Wohnregion string to a two-letter canton code. It trims and upper-cases the text, then
 * keeps the first two characters only if they are one of the listed codes.
 */
package splg.data.falldaten;

import java.util.Set;

public class Kanton {
	private static final Set<String> KANTONE = Set.of("AG", "AI", "AR", "BE", "BL", "BS", "FR", "GE", "GL", "GR",
		"JU", "LU", "NE", "NW", "OW", "SG", "SH", "SO", "SZ", "TG", "TI", "UR", "VD", "VS", "ZG", "ZH");

	/** Kanton aus der Wohnregion der Medizinischen Statistik (z.B. ZH05 -> ZH) */
	public static String fromWohnregion(String wohnregion) {
		String s = wohnregion.trim().toUpperCase();
		// For example " zh05" gives "ZH", while "X" (too short) or an unlisted prefix gives "".
		return s.length() >= 2 && KANTONE.contains(s.substring(0, 2)) ? s.substring(0, 2) : "";
	}
}
