package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;

/** SPLG-Text: Zeile SPLG-INPUT, dann die 27 Falldaten wie SPLG.APP, die Diagnosen
 * code:seitigkeit:zusatz und die Behandlungen wie SPLG.APP, je mit ; getrennt */
public class SplgTextParser {
	
	public static Falldaten parse(String text) {
		String lines[] = text.split("\r?\n");
		// zu einem SPLG.APP Satz mit 100 Diagnosefeldern zusammensetzen
		StringBuilder satz = new StringBuilder(line(lines, 1));
		String diagnosen[] = line(lines, 2).split(";", -1);
		for (int i=0; i<100; i++) {
			satz.append(';').append(i < diagnosen.length ? diagnosen[i] : "");
		}
		satz.append(';').append(line(lines, 3));
		return SplgAppParser.parse(satz.toString());
	}
	
	private static String line(String lines[], int i) {
		return i < lines.length ? lines[i].trim() : "";
	}
}
