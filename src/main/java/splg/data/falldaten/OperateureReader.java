/*
 * Loads per-case operator records (surgery or anaesthesia) from a file or reader, keeps them in
 * memory keyed by BUR number and case ID, and attaches them to the matching treatments of a
 * Falldaten. Callers first feed lines through readOperateure or addOperateure, then call
 * augmentFall for each case. For every record, getRang decides which entry of the case's treatment
 * list it belongs to. Lines are either pipe-separated or semicolon-separated.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import splg.data.fileformat.FileFormat;

public class OperateureReader {
	private static class Operateur {
		public String fallid;
		public String burnr;
		public String behandlung; // CHOP-Code (meist), kann auch Gruppennummer sein (selten), teilweise 4.3.Vxx für invasive Beatmung
		public String gln;
		public String funktion; // 1=OP, 2=Anästhesie
		public String zulassung; // 1=zugelassen, 2=Weiterbildung

		/**
		 * Position in the case's treatment list, set by augmentFall; -1 means no match.
		 */
		public int rang;
		
		public Operateur(String dataset) {
			// Any "|" selects the pipe layout, whose first field is ignored.
			if (dataset.contains("|")) {
				// split takes a regular expression, so the pipe must be quoted or it would split
				// between every character.
				String[] data = dataset.split(Pattern.quote("|"));
				burnr = data[1];
				fallid = data[2];
				gln = data[3];
				funktion = data[4];
				zulassung = data[5];
				if (zulassung.equals("2")) {
					zulassung = "0";
				}
				behandlung = data[6];
			} else {
				// Fields are case ID, BUR number, treatment, GLN and role; a line with fewer than
				// five fields throws ArrayIndexOutOfBoundsException.
				String[] data = dataset.split(";");
				fallid = data[0];
				burnr = data[1];
				behandlung = data[2];
				gln = data[3];
				String rolle = data[4];
				// Roles 3 and 4 give funktion 2 with zulassung 1, role 1 gives 1/1, and role 2 or
				// any unknown role gives 1/0.
				switch (rolle) {
					case "1":
						funktion = "1";
						zulassung = "1";
						break;
					case "2":
						funktion = "1";
						zulassung = "0";
						break;
					case "3":
					case "4":
						funktion = "2";
						zulassung = "1";
						break;
					default:
						funktion = "1";
						zulassung = "0";
						break;
				}
			}
		}
	}
	
	/**
	 * Records per "burnr_fallid"; filled by addOperateure and read by augmentFall, size and glns.
	 */
	private Map<String, List<Operateur>> infos = new HashMap<String, List<Operateur>>();
	
	/**
	 * Formats other than OPERATEURE and SDEP_ZH are ignored without error.
	 */
	public void readOperateure(File file, FileFormat format) throws IOException {
		if (format == FileFormat.OPERATEURE) {
			readOperateureZusatzfile(file);
		} else if (format == FileFormat.SDEP_ZH) {
			readOperateureSdepZH(file);
		}
	}

	public void readOperateure(BufferedReader br, FileFormat format) throws IOException {
		if (format == FileFormat.OPERATEURE) {
			readOperateureZusatzfile(br);
		} else if (format == FileFormat.SDEP_ZH) {
			readOperateureSdepZH(br);
		}
	}

	private void readOperateureZusatzfile(File file) throws IOException {
		try (
			var fis = new FileInputStream(file);
			var osr = new InputStreamReader(fis, "ISO-8859-1");
			var br = new BufferedReader(osr);	
		) {
			readOperateureZusatzfile(br);
		}
	}
	
	private void readOperateureZusatzfile(BufferedReader br) throws IOException {
		// Dateikopf überspringen
		String line = br.readLine();
		// The first line is a header and is discarded; empty input returns at once.
		if (line == null) {
			return;
		} else {			
			line = br.readLine();
		}
		while (line != null) {
			addOperateure(line);			
			line = br.readLine();
		}			
	}

	private void readOperateureSdepZH(File file) throws IOException {
		try (
			var fis = new FileInputStream(file);
			var osr = new InputStreamReader(fis, "ISO-8859-1");
			var br = new BufferedReader(osr);	
		) {
			readOperateureSdepZH(br);
		}
	}

	private void readOperateureSdepZH(BufferedReader br) throws IOException {
		// Dateikopf überspringen
		String line = br.readLine();
		if (line == null) {
			return;
		} else {			
			line = br.readLine();
		}
		while (line != null) {
			// Only lines starting with "ZO" are parsed; all others are skipped.
			if (line.startsWith("ZO")) {
				addOperateure(line);
			}
			line = br.readLine();
		}					
	}
	
	/**
	 * Nothing is merged, so a line added twice yields two records.
	 */
	public void addOperateure(String dataset) {
		Operateur info = new Operateur(dataset);
		String fid = info.burnr + "_" + info.fallid;
		if (!infos.containsKey(fid)) {
			infos.put(fid, new ArrayList<Operateur>());
		}
		List<Operateur> liste = infos.get(fid);
		liste.add(info);
	}
		
	public void augmentFall(Falldaten falldaten) {
		String fid = falldaten.burnr + "_" + falldaten.fallid;
		if (!infos.containsKey(fid)) {
			return;
		}
		List<Operateur> liste = infos.get(fid);
		// Liste nach Rang auftrennen
		Map<String, List<Operateur>> grouped = new HashMap<String, List<Operateur>>();
		for (Operateur info : liste) {
			info.rang = getRang(info, falldaten);
			if (!grouped.containsKey(fid + "_" + info.rang)) {
				grouped.put(fid + "_" + info.rang, new ArrayList<Operateur>());
			}
			List<Operateur> fallliste = grouped.get(fid + "_" + info.rang);
			fallliste.add(info);
		}
		for (Map.Entry<String, List<Operateur>> entry : grouped.entrySet()) {
			for (Operateur info : entry.getValue()) {
				if (info.rang == -1) {
					continue;
				} else if (info.rang >= 0 && info.rang < falldaten.behandlungen.size()) {
					FalldatenBehandlung behandlung = falldaten.behandlungen.get(info.rang);
					FalldatenOperateur operateur = new FalldatenOperateur();
					operateur.gln = info.gln;
					operateur.funktion = info.funktion;
					operateur.zulassung = info.zulassung;
					// Each call appends again, so augmenting the same case twice doubles its
					// operators.
					if (behandlung.operateure == null) {
						behandlung.operateure = new ArrayList<FalldatenOperateur>();
					}
					behandlung.operateure.add(operateur);					
				} else {
					continue;
				}
			}
		}
	}
	
	public int getRang(Operateur info, Falldaten falldaten) {
		// "4.3.V25" gives 25 / 10 - 1 = 1; digits that fail to parse give -1.
		if (info.behandlung.toUpperCase().startsWith("4.3.V")) {
			try {
				// Die zweitletzte Stelle ergibt den Rang (anstatt Code von 1. direkt)
				return Integer.parseInt(info.behandlung.substring("4.3.V".length()), 10) / 10 - 1;
			} catch (Exception e) {
				return -1;
			}			
		}
		try {
			// Annahme: Gruppennummer, Rang in Letzter Stelle
			int i = Integer.parseInt(info.behandlung, 10);
			if (i < 6000) {
				// TarMed
				return i;
			} else {
				// SwissDRG/Tarpsy/ST-Reha
				return (i - 6000) / 10;
			}
		} catch (Exception e) {
			// Andere CHOP-Version...
			String codePrüfung = info.behandlung.substring(1).replace(".", "");
			for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
				if (behandlung.code.equals(codePrüfung)) {
					return behandlung.rang;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Counts distinct cases, not records.
	 */
	public int size() {
		return infos.size();
	}

	/**
	 * Counts distinct GLNs across all cases and roles.
	 */
	public int glns() {
		Set<String> set = new HashSet<String>();
		for (List<Operateur> liste : infos.values()) {
			for (Operateur info : liste) {
				set.add(info.gln);
			}
		}
		return set.size();
	}
	
}
