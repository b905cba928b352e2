/*
 * Holds a fixed hospital registry that maps a BUR number to a three-letter code and a display
 * name, and maps each code back to its key. The static initializer fills all three maps once, when
 * the class loads. Some sites share a BUR number and are told apart by a postal-code suffix in the
 * key. For that reason the lookups by BUR number first try "burnr:plz" and then the bare BUR
 * number.
 */
package splg.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Spitaeler {
	/**
	 * Keyed by BUR number, or by "BUR:PLZ" for sites split by postal code; it stays in step with
	 * name because initSpital writes both with the same key.
	 */
	private static Map<String, String> kuerzel = new TreeMap<String, String>();
	private static Map<String, String> name = new TreeMap<String, String>();
	/**
	 * A code registered twice keeps only its last key, so "ZRD" (used for 71281873 and
	 * 71281889:7272) resolves to "71281889:7272".
	 */
	private static Map<String, String> burFromKuerzel = new TreeMap<String, String>();
	
	static {
		initSpitaeler();
	}
		
	private static void initSpitaeler() {
		initSpital("71279130", "ADU", "Adus Medica");
		initSpital("71292351", "AFL", "Spital Affoltern");
		initSpital("71283734", "BAL", "Universitätsklinik Balgrist");
		initSpital("71319102", "BET", "Privatklinik Bethanien");
		initSpital("71292519", "BUE", "Spital Bülach");
		initSpital("87430002", "EUL", "Eulachklinik");
		initSpital("71277877", "GBD", "Geburtshaus Delphys");
		initSpital("71276784", "GBZ", "Geburtshaus Zürcher Oberland");
		initSpital("71319029", "GZO", "GZO AG Spital Wetzikon");
		initSpital("71276669", "HIS", "Klinik Hirslanden");
		initSpital("71290642", "KIP", "Klinik im Park");
		initSpital("71280309", "KIS", "Kinderspital Zürich");
		initSpital("71291850", "KSW", "Kantonsspital Winterthur");
		initSpital("79511135", "LEN", "Klinik Lengg");
		initSpital("73817345", "LIK", "Limmatklinik");
		initSpital("71293381", "LIM", "Spital Limmattal");
		initSpital("71297119", "LIN", "Klinik Lindberg");
		initSpital("71272926", "MAN", "Spital Männedorf");
		initSpital("71276999", "PAR", "Paracelsus-Spital Richterswil");
		initSpital("71288638", "PYS", "Klinik Pyramide Schwerzenbach");
		initSpital("71283755", "PYR", "Klinik Pyramide am See");
		initSpital("71280864", "SCH", "Schulthess-Klinik");
		initSpital("71327166", "SEE", "See-Spital");
		// A ":PLZ" suffix lets one BUR number carry several codes: getKuerzel("71327166", "8810")
		// gives "SEH", while any other postal code falls back to the bare key and gives "SEE".
		initSpital("71327166:8810", "SEH", "See-Spital Horgen");
		initSpital("71327166:8802", "SEK", "See-Spital Kilchberg");
		initSpital("71283053", "SUE", "Sune-Egge");
		initSpital("71276559", "SSB", "Klinik Susenberg");
		initSpital("71294736", "TIE", "Klinik Tiefenbrunnen");
		initSpital("71273275", "TRI", "Stadtspital Triemli");
		initSpital("71382586", "URO", "Uroviva Klinik für Urologie");
		initSpital("71272910", "UST", "Spital Uster");
		initSpital("71291845", "USZ", "UniversitätsSpital Zürich");
		initSpital("71273254", "WAI", "Stadtspital Waid");
		initSpital("71294542", "ZOL", "Spital Zollikerberg");
		
		initSpital("71298505", "KSH", "Kantonsspital Schaffhausen");
		
		initSpital("82284237", "RCK", "RehaClinic Kilchberg");
		initSpital("80755601", "RCZ", "RehaClinic Zollikerberg");
		initSpital("71281873", "ZRD", "Zürcher RehaZentrum Davos");
		initSpital("71281889:8636", "ZRW", "Zürcher RehaZentrum Wald");
		initSpital("71281889:7272", "ZRD", "Zürcher RehaZentrum Davos");

		initSpital("71274918", "FRA", "Suchtfachklinik Zürich");
		initSpital("71275670", "HOH", "Privatklinik Hohenegg");
		initSpital("71277725", "FOR", "Forel Klinik");
		initSpital("71281894", "CLI", "Clienia Privatklinik Schlössli");
		initSpital("71289631", "KIL", "Sanatorium Kilchberg");
		initSpital("71291866", "IPW", "Integrierte Psychiatrie Winterthur");
		initSpital("71292105", "PUK", "Psychiatrische Universitätsklinik Zürich");
		initSpital("71318439", "SOM", "Modellstation SOMOSA");

		initSpital("84363279", "AK1", "AK1");
		initSpital("71282018", "AK2", "AK2");
	}
	
	/**
	 * A repeated key or code overwrites the earlier entry in the affected map.
	 */
	private static void initSpital(String burnr, String code, String spitalName) {
		kuerzel.put(burnr, code);
		name.put(burnr, spitalName);
		burFromKuerzel.put(code, burnr);
	}

	/**
	 * Returns null for an unknown code, and the result may carry a ":PLZ" suffix.
	 */
	public static String getBurFromKuerzel(String kuerzel) {
		return burFromKuerzel.get(kuerzel);
	}

	/**
	 * A null plz becomes the text "null" in the composite key, so only the bare BUR number can
	 * match.
	 */
	public static boolean hasKuerzel(String burnr, String plz) {
		return (kuerzel.containsKey(burnr) || kuerzel.containsKey(burnr+":"+plz));
	}

	/** Bestimmt anhand BUR-Nummer und allfaelliger PLZ das zugehoerige Spitalkuerzel */
	public static String getKuerzel(String burnr, String plz) {
		// The postal-code-specific entry wins over the bare BUR number; an unknown pair yields an
		// empty string rather than null.
		if (kuerzel.containsKey(burnr+":"+plz)) {
			return kuerzel.get(burnr+":"+plz);
		} else if (kuerzel.containsKey(burnr)) {
			return kuerzel.get(burnr);
		} else {
			return "";
		}
	}

	/** Bestimmt anhand BUR-Nummer und allfaelliger PLZ den zugehoerigen Spitalnamen */
	public static String getName(String burnr, String plz) {
		if (name.containsKey(burnr+":"+plz)) {
			return name.get(burnr+":"+plz);
		} else if (name.containsKey(burnr)) {
			return name.get(burnr);
		} else {
			return "";
		}
	}
	
	/**
	 * Keys come in ascending string order from the TreeMap, so "71327166:8802" follows "71327166";
	 * each row is {key, code, name}.
	 */
	public static List<String[]> getListe() { // burnr, kuerzel, name
		List<String[]> liste = new ArrayList<String[]>();
		for (String bur : kuerzel.keySet()) {
			liste.add(new String[] {bur, kuerzel.get(bur), name.get(bur)});
		}
		return liste;
	}
}
