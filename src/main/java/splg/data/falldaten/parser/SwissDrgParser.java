/*
 * Parses one semicolon-separated SwissDRG 2017 line into a Falldaten after trimming every field.
 * The stay length ad is computed from the entry and exit dates minus vacation. The pipe-separated
 * diagnosis and treatment lists in fields 11 and 12 are expanded to at least 50 and 100 entries.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.Normalize;

/** SwissDRG Batchgrouper Format 2017 (;): fallid;agey;aged;ggw;geschlecht;ed;ea;
 * austrittsdatum;ana;urlaubstage;dmb;diagnosen|...;behandlungen code:seitigkeit:datum|...;medikamente */
public class SwissDrgParser {
	
	public static Falldaten parse(String line) {
		Falldaten fall = new Falldaten();
		String fields[] = line.split(";", -1);
		for (int i=0; i<fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		fall.fallid = fields[0];
		fall.agey = fields[1];
		fall.aged = fields[2];
		fall.ggw = Normalize.number(fields[3]);
		fall.ed = fields[5];
		fall.ea = fields[6];
		fall.ana = fields[8];
		// Vacation days are turned into hours because Aufenthaltsdauer subtracts hours divided by
		// 24; 3 days becomes "72" and removes 3 days. A non-digit value gives "", and then nothing
		// is subtracted.
		String urlaubStunden = fields[9].matches("\\d+") ? Long.toString(Long.parseLong(fields[9]) * 24) : "";
		fall.ad = Aufenthaltsdauer.get(fields[5], fields[7], urlaubStunden);
		fall.dmb = Normalize.number(fields[10]);
		
		String diagnosen[] = fields[11].split("\\|");
		CodeFelder.diagnosen(fall, diagnosen, 0, Math.max(50, diagnosen.length));
		String behandlungen[] = fields[12].split("\\|");
		CodeFelder.behandlungen(fall, behandlungen, 0, Math.max(100, behandlungen.length), false);
		return fall;
	}
}
