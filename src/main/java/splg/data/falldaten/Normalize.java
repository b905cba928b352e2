package splg.data.falldaten;

public class Normalize {
	/** Zahl ohne führende Nullen, sonst der getrimmte Text */
	public static String number(String value) {
		String s = value.trim();
		if (s.matches("\\d+")) {
			s = s.replaceFirst("^0+", "");
			return s.isEmpty() ? "0" : s;
		}
		return s;
	}
}
