/*
 * Turns one semicolon-separated case record into a Falldaten object. parse maps fields 0 to 26 by
 * position onto the case's scalar attributes. It then passes the same field array to
 * collectDiagnosen, which reads fields 27 to 126, and to collectBehandlungen, which reads fields
 * 127 to 226. Each helper adds exactly 100 entries ranked 0 to 99, with an empty code for any slot
 * past the end of the record, so a short line still yields full lists.
 */
package splg.data.falldaten.parser;

import java.util.ArrayList;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Normalize;

public class SplgAppParser {
	
    public static Falldaten parse(String text) {
    	Falldaten fall = new Falldaten();
    	// The limit -1 keeps trailing empty fields, so a record ending in ';;' still counts those
    	// positions; attributes whose position lies past the end of a short record stay unset.
    	String fields[] = text.split(";", -1);
    	if (fields.length > 0)
    		fall.burnr = fields[0].trim();
    	if (fields.length > 1)
    		fall.plz = fields[1].trim();
    	if (fields.length > 2)
    		fall.wohnkanton = fields[2].trim();
    	if (fields.length > 3)
    		fall.fallid = fields[3].trim();
    	if (fields.length > 4)
    		fall.agey = fields[4].trim();
    	if (fields.length > 5)
    		fall.aged = fields[5].trim();
    	if (fields.length > 6)
    		fall.ssw = Normalize.number(fields[6].trim());
    	if (fields.length > 7)
    		fall.ggw = Normalize.number(fields[7].trim());
    	if (fields.length > 8)
    		fall.dmb = Normalize.number(fields[8].trim());
    	if (fields.length > 9)
    		fall.ave = fields[9].trim();
    	if (fields.length > 10)
    		fall.weg = fields[10].trim();
    	if (fields.length > 11)
    		fall.pccl = fields[11].trim();
    	if (fields.length > 12)
    		fall.ei = fields[12].trim();
    	if (fields.length > 13)
    		fall.gew = fields[13].trim();
    	if (fields.length > 14)
    		fall.sn = fields[14].trim();
    	if (fields.length > 15)
    		fall.skz = fields[15].trim();
    	if (fields.length > 16)
    		fall.drg = fields[16].trim();
    	if (fields.length > 17)
    		fall.cw = fields[17].trim();
    	if (fields.length > 18)
    		fall.mdc = fields[18].trim();
    	if (fields.length > 19)
    		fall.ea = fields[19].trim();
    	if (fields.length > 20)
    		fall.ad = fields[20].trim();
    	if (fields.length > 21)
    		fall.ana = fields[21].trim();
    	if (fields.length > 22)
    		fall.ed = fields[22].trim();
    	if (fields.length > 23)
    		fall.mk = fields[23].trim();
    	if (fields.length > 24)
    		fall.statistikfall = fields[24].trim();
    	if (fields.length > 25)
    		fall.behandlungsart = fields[25].trim();
    	if (fields.length > 26)
    		fall.tarifsystem = fields[26].trim();
    	
    	collectDiagnosen(fall, fields);
    	collectBehandlungen(fall, fields);
    	
    	return fall;
    }
    
    private static void collectDiagnosen(Falldaten fall, String fields[]) {
    	int DIAG_ID = 27;
    	int DIAG_COUNT = 100;
    	int DIAG_STEP = 1;
    	for (int i=0; i<DIAG_COUNT; i++) {
    		// With a step of 1, slot i sits at field 27+i: slot 0 is field 27 and slot 99 is field
    		// 126, just below the first procedure field.
    		int code_index = DIAG_ID + DIAG_STEP*(i);
    		if (code_index >= fields.length) {
    			FalldatenDiagnose diagnose = new FalldatenDiagnose();
    			diagnose.rang = i;
    			diagnose.code = "";
    			fall.diagnosen.add(diagnose);
    			continue;
    		}
    		// A diagnosis field has the form code:seitigkeit:zusatz; split drops trailing empty
    		// parts and anything after the third part is ignored, so 'A01' gives an empty side and
    		// addition.
    		String diag[] = fields[code_index].trim().split(":");
    		FalldatenDiagnose diagnose = new FalldatenDiagnose();
    		diagnose.rang = i;
    		diagnose.code = diag[0].trim();
    		diagnose.seitigkeit = diag.length > 1 ? diag[1].trim() : "";
    		diagnose.zusatz = diag.length > 2 ? diag[2].trim() : "";
    		fall.diagnosen.add(diagnose);
    	}
    }
    
    private static void collectBehandlungen(Falldaten fall, String fields[]) {
    	int PROC_ID = 127;
    	int PROC_COUNT = 100;
    	int PROC_STEP = 1;
    	for (int i=0; i<PROC_COUNT; i++) {
    		// Slot i sits at field 127+i, so the 100 procedure slots cover fields 127 to 226.
    		int code_index = PROC_ID + PROC_STEP*(i);
    		if (code_index >= fields.length) {
    			FalldatenBehandlung behandlung = new FalldatenBehandlung();
    			behandlung.rang = i;
    			behandlung.code = "";
    			fall.behandlungen.add(behandlung);
    			continue;
    		}
    		String proc = fields[code_index];
    		String operateure = "";
    		// The operator block starts at the first '[[' and is taken to end at the last
    		// character. For 'P1:B[[111:1],[222:2]]' the block becomes '[111:1],[222:2]', with one
    		// bracket removed at each end, and proc becomes 'P1:B'.
    		if (proc.contains("[[")) {
    			operateure = proc.substring(proc.indexOf("[[")+1, proc.length()-1).trim();
    			proc = proc.substring(0, proc.indexOf("[[")).trim();
    		}
    		// The parts are code, seitigkeit, ambExt and beginn in that order; the code itself is
    		// not trimmed, so surrounding spaces stay unless the '[[' branch trimmed them.
    		String prozedur[] = proc.split(":");
    		FalldatenBehandlung behandlung = new FalldatenBehandlung();
    		behandlung.rang = i;
    		behandlung.code = prozedur[0];
    		behandlung.seitigkeit = prozedur.length > 1 ? prozedur[1].trim() : "";
    		behandlung.ambExt = prozedur.length > 2 ? prozedur[2].trim() : "";
    		behandlung.beginn = prozedur.length > 3 ? prozedur[3].trim() : "";
    		
    		if (!operateure.isEmpty()) {
    			if (behandlung.operateure == null)
    				behandlung.operateure = new ArrayList<>();
    			
    			for (String operateur : operateure.split(",")) {
    				// Strips each operator's enclosing brackets, so '[111:1]' becomes '111:1';
    				// because the list is split on commas, an operator cannot contain a comma.
    				operateur = operateur.substring(1, operateur.length()-1);
    				FalldatenOperateur falldatenOperateur = new FalldatenOperateur();
    				String[] operateurFields = operateur.split(":");
    				falldatenOperateur.gln = operateurFields[0].trim();
    				// Three parts give gln, funktion and zulassung directly and untrimmed.
    				// Otherwise the second part is a legacy role that FalldatenOperateur converts
    				// into both values; for example, '111:1' passes role '1'.
    				if (operateurFields.length == 3) {
    					falldatenOperateur.funktion = operateurFields[1];
    					falldatenOperateur.zulassung = operateurFields[2];
    				}
    				else {
    					String rolle = operateur.split(":")[1].trim();
    					falldatenOperateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(rolle);
    					falldatenOperateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(rolle);
    				}
					behandlung.operateure.add(falldatenOperateur);
    			}
    		}
    		
    		fall.behandlungen.add(behandlung);
    	}
    }
    
}
