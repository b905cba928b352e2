/*
 * Lists the input formats and detects one from the file name alone, with UNKNOWN when no rule
 * matches.
 */
package splg.data.fileformat;

import java.io.File;

public enum FileFormat {
	UNKNOWN, SPLG_APP, PRISMA, MS_BFS, SWISS_DRG_LEGACY, SWISS_DRG, SQL_QUERY_WIDE, SQL_QUERY_LONG,
	SPLG_TEXT, SPLG_XML, SPLG_JSON, SQL_TEMPLATE, OPERATEURE, SDEP_ZH;

	/** Format anhand des Dateinamens (erste Endung, die passt) */
	public static FileFormat of(File file) {
		// The name is lower-cased so endings match in any case. The checks run in order and the
		// first match wins, so a name ending in ".swiss_drg.txt" is SWISS_DRG_LEGACY.
		String name = file.getName().toLowerCase();
		if (name.endsWith(".swiss_drg.txt")) return SWISS_DRG_LEGACY;
		if (name.endsWith(".swissdrg.txt")) return SWISS_DRG;
		if (name.endsWith(".app")) return SPLG_APP;
		if (name.endsWith(".splg.txt")) return SPLG_TEXT;
		if (name.endsWith(".xml")) return SPLG_XML;
		if (name.endsWith(".json")) return SPLG_JSON;
		if (name.endsWith(".wide.sql")) return SQL_QUERY_WIDE;
		if (name.endsWith(".long.sql")) return SQL_QUERY_LONG;
		if (name.endsWith(".template.sql")) return SQL_TEMPLATE;
		if (name.endsWith(".operateure.csv")) return OPERATEURE;
		if (name.endsWith(".sdep")) return SDEP_ZH;
		if (name.endsWith(".dat")) return MS_BFS;
		// PRISMA is tested on the original-case name: an underscore, two digits and a capital F,
		// as in "K_17F.txt". A lower-case "_17f" does not match.
		if (file.getName().matches("^.*_\\d\\dF.*$")) return PRISMA;
		return UNKNOWN;
	}
}
