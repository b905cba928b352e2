/*
 * Turns colon-separated code fields into FalldatenDiagnose and FalldatenBehandlung entries and
 * appends them to the case. Both methods read anzahl fields starting at von and use an empty
 * string for any field past the array end. rang is the position within the run, so callers always
 * get exactly anzahl entries, padded with empty codes.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

/** Diagnosen und Behandlungen aus anzahl Feldern ab von, fehlende Felder leer */
class CodeFelder {
	
	/** code:seitigkeit:zusatz */
	static void diagnosen(Falldaten fall, String felder[], int von, int anzahl) {
		for (int i=0; i<anzahl; i++) {
			// A limit of -1 keeps trailing empty parts, so "A01::" gives three parts. A field
			// without a colon gives one part, and teil fills the missing positions with "".
			String teile[] = feld(felder, von+i).split(":", -1);
			FalldatenDiagnose diagnose = new FalldatenDiagnose();
			diagnose.rang = i;
			diagnose.code = teile[0].trim();
			diagnose.seitigkeit = teil(teile, 1);
			diagnose.zusatz = teil(teile, 2);
			fall.diagnosen.add(diagnose);
		}
	}
	
	/** code:seitigkeit:ambext:beginn, ohne ambExt code:seitigkeit:beginn */
	static void behandlungen(Falldaten fall, String felder[], int von, int anzahl, boolean ambExt) {
		for (int i=0; i<anzahl; i++) {
			String teile[] = feld(felder, von+i).split(":", -1);
			FalldatenBehandlung behandlung = new FalldatenBehandlung();
			behandlung.rang = i;
			behandlung.code = teile[0].trim();
			behandlung.seitigkeit = teil(teile, 1);
			behandlung.ambExt = ambExt ? teil(teile, 2) : "";
			// The position of beginn depends on the format: it is index 3 with ambExt and index 2
			// without. For example "C:R:d" without ambExt gives beginn "d".
			behandlung.beginn = teil(teile, ambExt ? 3 : 2);
			fall.behandlungen.add(behandlung);
		}
	}
	
	private static String feld(String felder[], int i) {
		return i < felder.length ? felder[i] : "";
	}
	
	private static String teil(String teile[], int i) {
		return i < teile.length ? teile[i].trim() : "";
	}
}
