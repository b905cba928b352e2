/*
 * Loads two optional semicolon-separated tables into sets keyed by all columns except the last.
 * One holds the qualifying titles per year and group; the other holds admission values per year,
 * group and GLN. A missing file only marks its table as unavailable. isQualified compares a
 * person's titles with the titles for the year and group, while isZugelassen and isKnown look up
 * the operator table.
 */
package splg.mfzo.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import splg.medreg.Medreg;
import splg.medreg.MedregPerson;
import splg.medreg.MedregQualification;

/*
 * MFZO Regeln (welche Medreg Titel fuer eine Leistungsgruppe qualifizieren) und zugelassene Operateure.
 */
public class MFZOConfig {
	private boolean rulesAvailable;
	private boolean operateureAvailable;
	private Map<String, Set<String>> regeln = new HashMap<String, Set<String>>(); // JAHR;LG -> TITEL
	private Map<String, Set<String>> operateure = new HashMap<String, Set<String>>(); // JAHR;LG;GLN -> ZULASSUNG

	public static MFZOConfig load() throws IOException {
		// These paths are resolved against the working directory.
		return load(new File("4_lib/mfzo_regeln.csv"), new File("4_lib/mfzo_operateure.csv"));
	}

	public static MFZOConfig load(File regeln, File operateure) throws IOException {
		MFZOConfig config = new MFZOConfig();
		config.rulesAvailable = read(regeln, config.regeln);
		config.operateureAvailable = read(operateure, config.operateure);
		return config;
	}

	/** Zeilen nach der Kopfzeile: alle Spalten ausser der letzten sind der Schluessel, die letzte der Wert */
	private static boolean read(File file, Map<String, Set<String>> map) throws IOException {
		if (!file.exists()) {
			return false;
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		// Starting at 1 skips the header line. Lines without any semicolon are ignored.
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			int pos = line.lastIndexOf(';');
			if (pos >= 0) {
				map.computeIfAbsent(line.substring(0, pos), k -> new HashSet<String>()).add(line.substring(pos + 1));
			}
		}
		return true;
	}

	public boolean isRulesAvailable() {
		return rulesAvailable;
	}

	public boolean isOperateureAvailable() {
		return operateureAvailable;
	}

	/** hat die Person einen der Titel, die im Jahr year fuer la gelten? Ohne Regel immer true */
	public boolean isQualified(String gln, String la, int year, Medreg medreg) {
		// The key year;la matches the file's first two columns. Once a rule exists, a GLN with no
		// person in medreg counts as not qualified.
		Set<String> titel = regeln.get(year + ";" + la);
		if (titel == null) {
			return true;
		}
		MedregPerson person = medreg.getPerson(gln);
		if (person != null) {
			for (MedregQualification q : person.qualifications) {
				if (titel.contains(q.title)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isZugelassen(String gln, String la, int year) {
		Set<String> zulassung = operateure.get(year + ";" + la + ";" + gln);
		// A key listed only with value 0 gives false; a line with value 1 for the key gives true.
		return zulassung != null && zulassung.contains("1");
	}

	public boolean isKnown(String gln, String la, int year) {
		// True for any listed value, so an operator with only a 0 entry is known but not admitted.
		return operateure.containsKey(year + ";" + la + ";" + gln);
	}
}
