package splg.data.falldaten;

import java.time.temporal.ChronoUnit;

public class Aufenthaltsdauer {
	/** Tage vom Eintritt bis zum Austritt abzüglich Urlaub (Stunden / 24) */
	public static String get(String eintritt, String austritt, String urlaubStunden) {
		try {
			long tage = ChronoUnit.DAYS.between(AlterInTagen.datum(eintritt), AlterInTagen.datum(austritt));
			try {
				tage -= Long.parseLong(urlaubStunden.trim()) / 24;
			} catch (Exception e) {
				// kein Urlaub angegeben
			}
			return Long.toString(Math.max(0, tage));
		} catch (Exception e) {
			return "";
		}
	}
}
