package splg.data.falldaten;

public class Wiedereintritt {
	/** 1, wenn eines der Wiedereintrittsfelder gesetzt ist */
	public static String get(String... felder) {
		for (String feld : felder) {
			if (feld != null && !feld.trim().isEmpty() && !feld.trim().equals("0")) {
				return "1";
			}
		}
		return "0";
	}
}
