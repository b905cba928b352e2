/*
 * Parses a pipe-delimited text record into a Falldaten object. Lines are trimmed, split on "|" and
 * stored by their first field, so a later line with the same key replaces an earlier one, while
 * every ZO line is also handed to an OperateureReader. The MX, MB, MD and MN sections then fill
 * fields by fixed position. MD also drives the diagnosis and procedure helpers, which append 50
 * and 100 entries respectively. Age in days is derived once all sections are read, and the
 * operateure reader augments the finished object last.
 */
package splg.data.falldaten.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.Kanton;
import splg.data.falldaten.Normalize;
import splg.data.falldaten.OperateureReader;
import splg.data.falldaten.Wiedereintritt;

public class BfsMsParser {
	
    public static Falldaten parse(String text) {
    	// Trimming each line also strips a trailing carriage return, so CRLF input splits the same
    	// as LF input.
    	String lines[] = text.split("\n");
    	for (int i=0; i<lines.length; i++) {
    		lines[i] = lines[i].trim();
    	}
    	OperateureReader operateureReader = new OperateureReader();
    	
    	// extract sections
    	Map<String, String[]> sections = new HashMap<>();
    	for (String line : lines) {
    		// The bar must be quoted because split takes a regex, where a bare "|" matches the
    		// empty string. String.split also drops trailing empty fields, which is why later
    		// reads check the array length first.
    		String fields[] = line.split(Pattern.quote("|"));
    		if (fields[0].equals("ZO")) {
    			operateureReader.addOperateure(line);
    		}
    		// Only the last ZO line survives in the map; earlier ones reach the reader only
    		// through the call above.
    		sections.put(fields[0], fields);
    	}
    	
    	String date = null;
    	
    	// create Falldaten fields
    	Falldaten out = new Falldaten();
    	
    	if (sections.containsKey("MX")) {
    		String fields[] = sections.get("MX");
    		// MX is assumed to have at least six fields, since neither index is length-checked.
    		// Erhebungsjahr keeps the first four characters of field 5, or is empty if that field
    		// is shorter.
    		out.skz = fields[2];
    		out.erhebungsjahr = fields[5].length() >= 4 ? fields[5].substring(0, 4) : "";
    	}
    	
    	if (sections.containsKey("MB")) {
    		String fields[] = sections.get("MB");
    		out.burnr = fields[1];
    		out.standortkanton = fields[3];
    		out.statistikfall = fields[5];
    		if (fields.length > 12) // field may be unset
    			out.agey = fields[12];
    		if (fields.length > 13) // field may be unset
    			out.wohnkanton = Kanton.fromWohnregion(fields[13]);
    		if (fields.length > 15) // field may be unset
    			out.ed = fields[15];
    		if (fields.length > 16) // field may be unset
    			out.ave = fields[16];
    		if (fields.length > 27) // field may be unset
    			out.ana = fields[27];
    		if (fields.length > 19) // field may be unset
    			out.behandlungsart = fields[19];
    		if (fields.length > 17) // field may be unset
    			out.ea = fields[17];
    		if (fields.length > 18) // field may be unset
    			out.ei = fields[18];
    		// The length check on 25 also covers indexes 15 and 22.
    		if (fields.length > 25) // field may be unset
    			out.ad = Aufenthaltsdauer.get(fields[15], fields[25], fields[22]);
    		// Date stays null when no MB line exists and is passed to the age calculation below.
    		date = fields[11]; // used later
    	}
    	
    	if (sections.containsKey("MD")) {
    		String fields[] = sections.get("MD");
    		out.plz = fields[1];
    		// Checking for more than 674 fields covers all four reentry fields from 665 to 674.
    		if (fields.length > 674) // field may be unset
    			out.weg = Wiedereintritt.get(fields[665], fields[668], fields[671], fields[674]);
    		collectDiagnosen(out, fields);
    		collectBehandlungen(out, fields);
    		if (fields.length > 654) // field may be unset
    			out.dmb = Normalize.number(fields[654]);
    		if (fields.length > 660) // field may be unset
    			out.gew = fields[660];
    		if (fields.length > 662) // field may be unset
    			out.fallid = fields[662];
    		if (fields.length > 676) // field may be unset
    			out.tarifsystem = fields[676];
    	}
    	
    	if (sections.containsKey("MN")) {
    		String fields[] = sections.get("MN");
    		if (fields.length > 6) // field may be unset
    			out.ggw = Normalize.number(fields[6]);
    		if (fields.length > 12) // field may be unset
    			out.ssw = Normalize.number(fields[12]);
    	}
    	
    	out.aged = AlterInTagen.get(out.agey, out.ed, date);
    	
    	// augment operateure
    	operateureReader.augmentFall(out);
    	
    	return out;
    }
    
    private static void collectDiagnosen(Falldaten out, String fields[]) {
    	int MD_DIAG_ID = 3;
    	int MD_DIAG_COUNT = 50;
    	int MD_DIAG_STEP = 3;
    	int MD_DIAG_SEITE_OFFSET = 1;
    	int MD_DIAG_ZUS_OFFSET = 3;
    	// Code indexes are 3, 7, 10, 13 and so on: the main diagnosis spans fields 3 to 6, with
    	// zusatz at 6, and the others take three fields each. The last one (i=49) starts at 151,
    	// so diagnoses end just before procedures begin at 154.
    	for (int i=0; i<MD_DIAG_COUNT; i++) {
    		// the main diagnosis occupies one extra field (zusatz)
    		int code_index = MD_DIAG_ID + MD_DIAG_STEP*(i) + MD_DIAG_SEITE_OFFSET*(i > 0 ? 1:0);
    		// Past the end of the record, a placeholder with an empty code is still added, so
    		// ranks 0 to 49 are always present.
    		if (fields.length <= code_index) {
    			FalldatenDiagnose diagnose = new FalldatenDiagnose();
    			diagnose.rang = i;
    			diagnose.code = "";
    			out.diagnosen.add(diagnose);
    			continue;
    		}
    		String diagCode = fields[code_index];
    		FalldatenDiagnose diagnose = new FalldatenDiagnose();
    		diagnose.rang = i;
    		diagnose.code = diagCode;
    		diagnose.seitigkeit = fields.length > code_index+MD_DIAG_SEITE_OFFSET ? fields[code_index+MD_DIAG_SEITE_OFFSET] : "";
    		if (i == 0)
    			diagnose.zusatz = fields.length > code_index+MD_DIAG_ZUS_OFFSET ? fields[code_index+MD_DIAG_ZUS_OFFSET] : "";
    		out.diagnosen.add(diagnose);
    	}
    }
    
    private static void collectBehandlungen(Falldaten out, String fields[]) {
    	int MD_PROC_ID = 154;
    	int MD_PROC_COUNT = 100;
    	int MD_PROC_STEP = 5;
    	int MD_PROC_SEITE_OFFSET = 1;
    	int MD_PROC_ZEIT_OFFSET = 2;
    	int MD_PROC_AMBEXT_OFFSET = 3;
    	for (int i=0; i<MD_PROC_COUNT; i++) {
    		// Each procedure takes five fields: i=0 starts at 154 and i=99 at 649, ending at 653,
    		// just before dmb at 654.
    		int code_index = MD_PROC_ID + MD_PROC_STEP*(i);
    		// Missing procedures still get an empty-code entry, so the list always holds 100
    		// ranks.
    		if (fields.length <= code_index) {
    			FalldatenBehandlung behandlung = new FalldatenBehandlung();
    			behandlung.rang = i;
    			behandlung.code = "";
    			out.behandlungen.add(behandlung);
    			continue;
    		}
    		String prozCode = fields[code_index];
    		FalldatenBehandlung behandlung = new FalldatenBehandlung();
    		behandlung.rang = i;
    		behandlung.code = prozCode;
    		behandlung.seitigkeit = fields.length > code_index+MD_PROC_SEITE_OFFSET ? fields[code_index+MD_PROC_SEITE_OFFSET] : "";
    		behandlung.beginn = fields.length > code_index+MD_PROC_ZEIT_OFFSET ? fields[code_index+MD_PROC_ZEIT_OFFSET] : "";
    		behandlung.ambExt = fields.length > code_index+MD_PROC_AMBEXT_OFFSET ? fields[code_index+MD_PROC_AMBEXT_OFFSET] : "";
    		out.behandlungen.add(behandlung);
    	}
    }
    
}
