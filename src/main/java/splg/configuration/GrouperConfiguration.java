/*
 * Reads key=value settings with java.util.Properties and hands them out as typed values. File
 * paths are resolved against the folder holding the settings file, so relative entries do not
 * depend on the working directory. Every getter trims the raw value and falls back to a default
 * when the key is missing.
 */
package splg.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import splg.data.fallzuteilung.Bereich;

/*
 * Einstellungen aus splg_settings.ini (key=value), Pfade relativ zum Ordner der Datei
 */
public class GrouperConfiguration {
	private Properties props = new Properties();
	private File dir;

	public GrouperConfiguration(File settings) throws IOException {
		// getAbsoluteFile comes first so that getParentFile still returns the folder when the
		// settings file is given as a bare name.
		dir = settings.getAbsoluteFile().getParentFile();
		try (InputStream in = Files.newInputStream(settings.toPath())) {
			props.load(in);
		}
	}

	private String get(String key, String defaultValue) {
		// getProperty returns the default when the key is absent, so trim always receives a
		// string.
		return props.getProperty(key, defaultValue).trim();
	}

	private List<String> list(String key) {
		List<String> result = new ArrayList<String>();
		// Splits on commas and drops blank parts, so "a, ,b," yields [a, b] and a missing key
		// yields an empty list.
		for (String s : get(key, "").split(",")) {
			if (!s.isBlank())
				result.add(s.trim());
		}
		return result;
	}

	public File getDefFile() {
		return new File(dir, get("definition", ""));
	}

	public List<File> getSpitallisten() {
		List<File> result = new ArrayList<File>();
		for (String s : list("spitallisten"))
			result.add(new File(dir, s));
		return result;
	}

	public List<String> getWhitelist() {
		return list("whitelist");
	}

	public Bereich getBereich() {
		// valueOf throws IllegalArgumentException unless the value is exactly an enum constant
		// name, case included.
		return Bereich.valueOf(get("bereich", "Akutsomatik"));
	}

	public String getKanton() {
		return get("kanton", "");
	}

	public File getInput() {
		return new File(dir, get("input", "1_input"));
	}

	public File getOutput() {
		return new File(dir, get("output", "2_output"));
	}

	public String getAusgabe() {
		return get("ausgabe", "basic");
	}

	public boolean isProtokoll() {
		// parseBoolean gives true only for "true" in any case; any other text is false.
		return Boolean.parseBoolean(get("protokoll", "false"));
	}
}
