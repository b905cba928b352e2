/*
 * Reads case records from JSON into Falldaten objects. parseAll takes each object delivered by a
 * JsonParser, builds a case with its diagnoses, procedures and operators, and hands the case to
 * the caller's callback. parse reuses parseAll for a single case: its callback stores the first
 * case and throws a private exception to stop parsing at once. The two or helpers supply the
 * fallback used wherever a JSON value is missing, null or empty.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

public class SplgJsonParser {
	
	/**
	 * Serves only as a control-flow signal to abort parsing after the first case and carries no
	 * data.
	 */
	private static class FoundFalldatenException extends RuntimeException {}
	
    public static Falldaten parse(String text) {
    	// A one-element array lets the lambda write the result, because a captured local variable
    	// must be effectively final.
    	Falldaten[] out = new Falldaten[1];
    	FalldatenCallback callback = fall -> {
    		out[0] = fall;
    		throw new FoundFalldatenException();
    	};
    	try {
    		parseAll(new StringReader(text), callback);
    	}
    	catch (FoundFalldatenException e) {
    		// break
    	}
    	catch (Exception e) {
    		// ignore any exception here
    	}
    	// This is null when no case was delivered, either because the input held none or because
    	// an exception, swallowed above, ended parsing before the first case.
    	return out[0];
    }
    
    /**
     * Parses a list of json objects
     * 
     * @param in json stream
     * @param callback called for every found case
     */
    public static void parseAll(Reader in, FalldatenCallback callback) throws Exception {
    	JsonParser parser = new JsonParser(in).withListid("splg-json");
    	parser.parse(object -> {
    		Falldaten fall = new Falldaten();
        	fall.burnr = or(object.entries.get("burnr"), "");
        	fall.plz = or(object.entries.get("plz"), "");
        	fall.wohnkanton = or(object.entries.get("wohnkanton"), "");
        	fall.standortkanton = or(object.entries.get("standortkanton"), "");
        	fall.erhebungsjahr = or(object.entries.get("erhebungsjahr"), "");
        	// falltyp is split so that 'a:b:c' fills statistikfall, behandlungsart and
        	// tarifsystem, with -1 keeping empty parts; a missing value or '-' leaves those three
        	// fields untouched.
        	String falltyp = object.entries.get("falltyp") == null ? null : object.entries.get("falltyp").asString().value;
        	if (falltyp != null && !falltyp.equals("-")) {
        		String[] parts = falltyp.split(":", -1);
        		fall.statistikfall = parts.length > 0 ? parts[0] : "";
        		fall.behandlungsart = parts.length > 1 ? parts[1] : "";
        		fall.tarifsystem = parts.length > 2 ? parts[2] : "";
        	}
        	fall.fallid = or(object.entries.get("fallid"), "");
        	fall.agey = or(object.entries.get("agey"), "");
        	fall.aged = or(object.entries.get("aged"), "");
        	fall.ssw = or(object.entries.get("ssw"), "");
        	fall.ggw = or(object.entries.get("ggw"), "");
        	fall.dmb = or(object.entries.get("dmb"), "");
        	fall.ave = or(object.entries.get("ave"), "");
        	fall.weg = or(object.entries.get("weg"), "");
        	fall.pccl = or(object.entries.get("pccl"), "");
        	fall.sn = or(object.entries.get("sn"), "");
        	fall.skz = or(object.entries.get("skz"), "");
        	fall.drg = or(object.entries.get("drg"), "");
        	fall.cw = or(object.entries.get("cw"), "");
        	fall.mdc = or(object.entries.get("mdc"), "");
        	fall.ea = or(object.entries.get("ea"), "");
        	fall.ad = or(object.entries.get("ad"), "");
        	fall.ana = or(object.entries.get("ana"), "");
        	fall.ed = or(object.entries.get("ed"), "");
        	fall.mk = or(object.entries.get("mk"), "");
        	fall.ei = or(object.entries.get("ei"), "");
        	fall.gew = or(object.entries.get("gew"), "");
        	fall.freiwilligkeit = or(object.entries.get("freiwilligkeit"), "");
        	fall.zusatz = or(object.entries.get("zusatz"), "");
        	fall.isSwissDRG = false;
        	
        	JsonValue diagnosen = object.entries.get("diagnosen");
        	if (diagnosen != null && diagnosen.isList()) {
        		for (JsonValue diagV : diagnosen.asList().elements) {
        			// Non-object entries are skipped; diagnoses are appended in JSON order, and
        			// rang comes from the data rather than from position.
        			if (!diagV.isObject())
        				continue;
        			
        			JsonObject diag = diagV.asObject();
        			FalldatenDiagnose diagnose = new FalldatenDiagnose();
        			diagnose.code = or(diag.entries.get("code"), "");
    				diagnose.zusatz = or(diag.entries.get("zusatz"), "");
    				diagnose.seitigkeit = or(diag.entries.get("seitigkeit"), "");
    				try {
    					// rang falls back to 0 when it is missing, empty or not an integer; a
    					// non-string value is parsed from its toString text.
    					diagnose.rang = Integer.parseInt(or(diag.entries.get("rang"), "0"));
    				}
    				catch (NumberFormatException e) {
    					diagnose.rang = 0;
    				}
            		
            		fall.diagnosen.add(diagnose);
        		}
        	}
        	
        	JsonValue behandlungen = object.entries.get("behandlungen");
        	if (behandlungen != null && behandlungen.isList()) {
        		for (JsonValue behV : behandlungen.asList().elements) {
        			if (!behV.isObject())
        				continue;
        			
        			JsonObject beh = behV.asObject();
        			FalldatenBehandlung behandlung = new FalldatenBehandlung();
        			behandlung.code = or(beh.entries.get("code"), "");
    				behandlung.seitigkeit = or(beh.entries.get("seitigkeit"), "");
    				behandlung.ambExt = or(beh.entries.get("ambext"), "");
    				behandlung.beginn = or(beh.entries.get("beginn"), "");
    				try {
    					behandlung.rang = Integer.parseInt(or(beh.entries.get("rang"), "0"));
    				}
    				catch (NumberFormatException e) {
    					behandlung.rang = 0;
    				}
    				
    				JsonValue operateure = beh.entries.get("operateure");
    				if (operateure != null && operateure.isList()) {
    					// The operator list is created whenever operateure is a list, even an
    					// empty one.
    					if (behandlung.operateure == null)
    						behandlung.operateure = new ArrayList<>();
    					
    					for (JsonValue opV : operateure.asList().elements) {
    						if (!opV.isObject())
    							continue;
    						// An operator without a usable gln (absent, JSON null or an empty
    						// string) is dropped.
    						String gln = or(opV.asObject().entries.get("gln"), null);
    						
    						if (gln == null)
    							continue;
    						
    						FalldatenOperateur operateur = new FalldatenOperateur();
    						operateur.gln = gln;
    						
    						// A present rolle key selects the legacy mapping, with role '1' when
    						// its value is null or empty; otherwise funktion and zulassung are
    						// read separately and each defaults to '1'.
    						if (opV.asObject().entries.get("rolle") != null) {
    							String rolle = or(opV.asObject().entries.get("rolle"), "");
    							operateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(or(rolle, "1"));
    	    					operateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(or(rolle, "1"));
    						}
    						else {
    							operateur.funktion = or(opV.asObject().entries.get("funktion"), "1");
    							operateur.zulassung = or(opV.asObject().entries.get("zulassung"), "1");
    						}
    						behandlung.operateure.add(operateur);
    					}
    				}
            		
            		fall.behandlungen.add(behandlung);
        		}
        	}
        	
        	// The callback runs once per object after the case is fully built; parse relies on an
        	// exception thrown here to end parsing.
        	callback.fall(fall);
    	});
    }
    
    /**
     * Maps a JSON value to text: a null reference, JSON null or an empty string gives the default,
     * any other string gives its value, and non-string values give their toString form.
     */
    private static String or(JsonValue value, String defaultValue) {
    	if (value == null || value.isNull()) {
    		return defaultValue;
    	}
    	if (value.isString() && value.asString().value.isEmpty())
    		return defaultValue;
    	if (value.isString()) {
    		return value.asString().value;
    	}
    	return value.toString();
    }
    
    /**
     * Applies the same fallback to plain strings, treating null and empty alike; it is used to
     * supply the '1' role default after the JSON lookup.
     */
    private static String or(String value, String defaultValue) {
    	if (value == null || value.isEmpty())
    		return defaultValue;
    	return value;
    }
    
}
