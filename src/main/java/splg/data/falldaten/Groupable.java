/*
 * Decides whether a case record can be grouped for an area: every area needs statistikfall "A" and
 * behandlungsart "3", and the area picks which tarifsystem codes must match.
 */
package splg.data.falldaten;

import splg.data.fallzuteilung.Bereich;

public class Groupable {
	public static boolean isGroupable(Bereich bereich, Falldaten falldaten) {
		switch (bereich) {
			case Rehabilitation:
				return (isFallA(falldaten) && isStationaer(falldaten) && isRehabilitation(falldaten));
			case Psychiatrie:
				return (isFallA(falldaten) && isStationaer(falldaten) && isPsychiatrie(falldaten));
			// Any Bereich other than Rehabilitation or Psychiatrie uses the tarifsystem codes "1"
			// or "2"; a null bereich throws NullPointerException at the switch.
			default:
				return (isFallA(falldaten) && isStationaer(falldaten) && isAkutsomatisch(falldaten));				
		}
	}

	public static boolean isFallA(Falldaten falldaten) {
		// Checking for null first makes a missing field give false instead of throwing.
		return (falldaten.statistikfall != null && falldaten.statistikfall.equals("A"));
	}
	
	public static boolean isStationaer(Falldaten falldaten) {
		return (falldaten.behandlungsart != null && falldaten.behandlungsart.equals("3"));
	}

	public static boolean isAkutsomatisch(Falldaten falldaten) {
		// The three tarifsystem checks accept separate code pairs, so "3" passes only
		// isRehabilitation.
		return (falldaten.tarifsystem != null && (falldaten.tarifsystem.equals("1") || falldaten.tarifsystem.equals("2")));
	}

	public static boolean isRehabilitation(Falldaten falldaten) {
		return (falldaten.tarifsystem != null && (falldaten.tarifsystem.equals("3") || falldaten.tarifsystem.equals("4")));
	}

	public static boolean isPsychiatrie(Falldaten falldaten) {
		return (falldaten.tarifsystem != null && (falldaten.tarifsystem.equals("5") || falldaten.tarifsystem.equals("6")));
	}	
}
