package splg.data.falldaten;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class AlterInTagen {
	/** bei agey 0 die Tage von der Geburt bis zum Eintritt, sonst 0 */
	public static String get(String agey, String eintrittsdatum, String geburtsdatum) {
		if ("0".equals(agey)) {
			try {
				long tage = ChronoUnit.DAYS.between(datum(geburtsdatum), datum(eintrittsdatum));
				return Long.toString(Math.max(0, tage));
			} catch (Exception e) {
				// Datum nicht lesbar
			}
		}
		return "0";
	}

	/** die ersten 8 Stellen als yyyyMMdd */
	static LocalDate datum(String s) {
		return LocalDate.parse(s.trim().substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
	}
}
