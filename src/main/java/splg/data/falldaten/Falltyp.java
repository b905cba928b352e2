/*
 * Builds a case type key by joining statistikfall, behandlungsart and tarifsystem with colons, or
 * returns "-" when all three are empty.
 */
package splg.data.falldaten;

public class Falltyp {
	/** statistikfall:behandlungsart:tarifsystem, "-" wenn alle leer */
	public static String get(Falldaten fall) {
		if (fall.statistikfall.isEmpty() && fall.behandlungsart.isEmpty() && fall.tarifsystem.isEmpty()) {
			return "-";
		}
		return fall.statistikfall + ":" + fall.behandlungsart + ":" + fall.tarifsystem;
	}
}
