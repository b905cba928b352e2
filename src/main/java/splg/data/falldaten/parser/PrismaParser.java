/*
 * Parses one pipe-separated PRISMA line into a Falldaten. Every field is trimmed, ssw, ggw and dmb
 * are normalised as numbers, and the comma lists in fields 17 and 18 are expanded through
 * CodeFelder. A line with fewer than 19 fields throws ArrayIndexOutOfBoundsException.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.Normalize;

/** PRISMA Export, ein Fall pro Zeile:
 * burnr|plz|fallid|wohnkanton|statistikfall|behandlungsart|tarifsystem|agey|aged|
 * ssw|ggw|dmb|ed|ea|ave|ana|ei|diagnosen|behandlungen (je mit , getrennt) */
public class PrismaParser {
	
	public static Falldaten parse(String line, int erhebungsjahr) {
		Falldaten fall = new Falldaten();
		// A limit of -1 keeps trailing empty fields, so a line ending in "|" still has its last
		// field.
		String fields[] = line.split("\\|", -1);
		for (int i=0; i<fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		fall.burnr = fields[0];
		fall.plz = fields[1];
		fall.fallid = fields[2];
		fall.wohnkanton = fields[3];
		fall.statistikfall = fields[4];
		fall.behandlungsart = fields[5];
		fall.tarifsystem = fields[6];
		fall.agey = fields[7];
		fall.aged = fields[8];
		// Strips leading zeros from digit-only values: "0040" becomes "40" and "000" becomes "0".
		fall.ssw = Normalize.number(fields[9]);
		fall.ggw = Normalize.number(fields[10]);
		fall.dmb = Normalize.number(fields[11]);
		fall.ed = fields[12];
		fall.ea = fields[13];
		fall.ave = fields[14];
		fall.ana = fields[15];
		fall.ei = fields[16];
		// Integer.MAX_VALUE marks an unknown erhebungsjahr; in that case the field is left unset.
		if (erhebungsjahr != Integer.MAX_VALUE)
			fall.erhebungsjahr = Integer.toString(erhebungsjahr);
		
		String diagnosen[] = fields[17].split(",");
		// At least 50 diagnoses and 100 treatments are created, or more if the line lists more; 60
		// listed diagnoses give 60 entries. An empty field splits to one empty string, which still
		// yields the padded 50.
		CodeFelder.diagnosen(fall, diagnosen, 0, Math.max(50, diagnosen.length));
		String behandlungen[] = fields[18].split(",");
		CodeFelder.behandlungen(fall, behandlungen, 0, Math.max(100, behandlungen.length), true);
		return fall;
	}
}
