/*
 * Loads a semicolon-separated register file into a map keyed by the first column. Each key maps to
 * a person with a list of title entries, and getPerson answers lookups by that key. If the file is
 * absent, load returns an empty instance marked unavailable instead of failing.
 */
package splg.medreg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Medizinalberuferegister: Personen mit ihren Weiterbildungstiteln.
 */
public class Medreg {
	private boolean available;
	private Map<String, MedregPerson> persons = new HashMap<String, MedregPerson>();

	public static Medreg load() throws IOException {
		return load(new File("4_lib/medreg.csv"));
	}

	/** GLN;NAME;TITEL;JAHR;LAND;DATUM nach einer Kopfzeile, eine Zeile pro Titel; fehlt die Datei, ist Medreg nicht verfuegbar */
	public static Medreg load(File file) throws IOException {
		Medreg medreg = new Medreg();
		if (!file.exists()) {
			return medreg;
		}
		medreg.available = true;
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		try {
			for (int i = 1; i < lines.size(); i++) {
				if (lines.get(i).isBlank()) {
					continue;
				}
				String[] v = lines.get(i).split(";", -1);
				// Rows with a repeated key add to the same person, and the name from the last such
				// row wins.
				MedregPerson person = medreg.persons.computeIfAbsent(v[0], gln -> new MedregPerson());
				person.name = v[1];
				MedregQualification q = new MedregQualification();
				q.title = v[2];
				// A non-numeric year throws NumberFormatException, which is not wrapped into an
				// IOException like date errors are.
				q.year = Integer.parseInt(v[3]);
				q.country = v[4];
				// An empty date column gives null; any other value must parse as day.month.year,
				// e.g. 03.07.2015.
				q.date = v[5].isEmpty() ? null : df.parse(v[5]);
				person.qualifications.add(q);
			}
		} catch (ParseException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
		return medreg;
	}

	public boolean isMedregAvailable() {
		return available;
	}

	public MedregPerson getPerson(String gln) {
		return persons.get(gln);
	}
}
