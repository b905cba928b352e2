/*
 * Parses one semicolon-separated line of the old SwissDRG batch format into a Falldaten. Fields 0
 * to 9 map to case attributes, with 4 and 8 not read. Then come fixed blocks of 50 diagnoses from
 * field 10 and 100 treatments from field 60, without ambExt.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.Normalize;

/** SwissDRG Batchgrouper, altes Format (;): fallid;agey;aged;ggw;geschlecht;ea;ana;ad;
 * entlassung am selben tag;dmb; 50 Diagnosen; 100 Behandlungen code:seitigkeit:datum */
public class SwissDrgLegacyParser {
	
	public static Falldaten parse(String line) {
		Falldaten fall = new Falldaten();
		String fields[] = line.split(";", -1);
		fall.fallid = fields[0].trim();
		fall.agey = fields[1].trim();
		fall.aged = fields[2].trim();
		fall.ggw = Normalize.number(fields[3]);
		fall.ea = fields[5].trim();
		fall.ana = fields[6].trim();
		fall.ad = fields[7].trim();
		fall.dmb = Normalize.number(fields[9]);
		CodeFelder.diagnosen(fall, fields, 10, 50);
		CodeFelder.behandlungen(fall, fields, 60, 100, false);
		return fall;
	}
}
