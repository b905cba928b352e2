/*
 * Writes a readable trace of how one case is grouped to an Output. startFall prints a header with
 * the case identifiers and age. The three rule callbacks and the controlling callback then each
 * print a section headed by their area name. Rule sections list every rule with its groups and
 * codes, marking rules also found in the second collection with "++" and the rest with "--". The
 * case stored by startFall is read when controlling is printed, so startFall must run first.
 * IOExceptions in the callbacks are printed and not rethrown.
 */
package splg.grouper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import splg.data.falldaten.Falldaten;
import splg.definition.splgcatalog.CatalogEntry;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgcatalog.SplgCatalog;
import splg.logoutput.Output;

/*
 * Klasse zum protokollieren des Gruppiervorgangs.
 */
public class GrouperState extends GrouperStateCallbackDummy implements AutoCloseable {
	
	private Output out;
	private SplgCatalog cat;
	/**
	 * Set by startFall and read by visualizeControlling to filter AD codes against this case's
	 * age, SSW, GGW and DMB values.
	 */
	private Falldaten fall;
	
	
	/**
	 * Without a catalog, cat stays null and code lines get no catalog text.
	 */
	public GrouperState(Output out) { 
		this.out = out;
	}
	
	public GrouperState(Output out, SplgCatalog cat) {
		this.out = out;
		this.cat = cat;
	}

	@Override
	public void startFall(Falldaten fall) {
		this.fall = fall;
		try {
			out.append("-------------------------------------------------------------------------------");
			out.append("");
			
			// Kopfzeile erzeugen
			out.append((fall.skz.isEmpty() ? "" : fall.skz + " ") + fall.burnr + " " + fall.plz + " " + fall.fallid);
			// A missing, empty or "0" year age falls back to days, so agey "0" with aged "12"
			// prints "Age: 12 Days".
			if (fall.agey!=null && !fall.agey.isEmpty() && !fall.agey.equals("0")) {
				out.append("Age: " + fall.agey + " Years");
			} else {
				out.append("Age: " + fall.aged + " Days");
			}
			out.append("");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void calculateSplgRules(Collection<GRule> rules, Collection<GRule> otherRules) {
		try {
			visualizeRules("SPLG", rules, otherRules);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void calculateMfzsRules(Collection<GRule> rules, Collection<GRule> otherRules) {
		try {
			visualizeRules("MFZS", rules, otherRules);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void calculateMfzoRules(Collection<GRule> rules, Collection<GRule> otherRules) {
		try {
			visualizeRules("MFZO", rules, otherRules);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void calculateControlling(Controlling controlling) {
		try {
			visualizeControlling("LACTRL", controlling);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Regeln zur Darstellung in Konsole aufbereiten
	 * 
	 * Regeln aus rules, die auch in otherRules enthalten sind, werden mit ++ gekennzeichnet, alle anderen mit --.
	 */
	public void visualizeRules(String area, Collection<GRule> rules, Collection<GRule> otherRules) throws IOException {
		out.append("-------------------------------------------------------------------------------");
		out.append("");
		out.append(area + ":");
		out.append("");
		// Rules are matched by SPLG name plus rule name joined with "_", not by object identity,
		// so SPLG "X" with rule "R1" gives key "X_R1".
		Set<String> otherRulesKeys = new HashSet<String>();
		for (GRule otherRule : otherRules) {
			otherRulesKeys.add(otherRule.rule.splg.name+"_"+otherRule.rule.name);
		}
		for (GRule rule : rules) {
			boolean inOtherRules = otherRulesKeys.contains(rule.rule.splg.name+"_"+rule.rule.name);
			String text = rule.rule.splg.name + " " + rule.rule.name + " groups-required="+rule.rule.minGroupsRequired + " hd=" + rule.rule.hd;
			// The icd_only flag is shown if either the SPLG or the rule itself sets it.
			if (rule.rule.splg.icd_only || rule.rule.icd_only) {
				text += " icd_only";
			}
			if (rule.rule.splg.quer) {
				text += ( " quer" );
			}
			out.append((inOtherRules ? "++" : "--") + " " + text);
			for (GGroup group : rule.groups.values()) {
				String gtext = group.group.name + " codes-required="+group.group.minCodesRequired;
				if (group.group.hdGroup) {
					gtext += " hd-group";
				}
				if (group.group.needsBilateral) {
					gtext += " needs-bilateral";
				}
				if (group.group.stop) {
					gtext += " stop-group";
				}
				if (group.group.stopIfHD) {
					gtext += " stop-if-hd-group";
				}
				out.append( "   " + gtext);
				for (GCode code : group.codes.values()) {
					String ctext = code.code.catalogType + " " + code.code.name;
					if (code.code.nnb) {
						ctext += " nnb";
					}
					// A value of -1 means the bound is unset, so min 5 and max -1 prints "
					// age(5)". A max without a min prints nothing.
					if (code.code.min_alter != -1) {
						if (code.code.max_alter != -1) {
							ctext += " age(" + code.code.min_alter + "-" + code.code.max_alter + ")";
						} else {
							ctext += " age(" + code.code.min_alter + ")";
						}
					}
					if (code.code.catalogType == CatalogType.AD) {
						ctext += " " + code.code.var + "(" + code.code.min_value + "-" + code.code.max_value + ")";
					}
					if (code.first) {
						ctext += " is-first";
					}
					if (code.ambExt) {
						ctext += " is-amb-ext";
					}
					if (code.laterality!=null && !code.laterality.isEmpty()) {
						ctext += " laterality=" + code.laterality;
					}
					if (code.code.catalogType == CatalogType.AD) {
						ctext += " value=" + code.value;
					}
					// Operators with an empty GLN are skipped.
					for (Operateur op : code.operateure) {
						if (!op.gln.isEmpty()) { 
							ctext += " op(" + op.gln + "," + op.funktion + ")";
						}
					}
					// AD codes skip the catalog lookup; their variable and value range were
					// printed above instead.
					if (cat!=null && code.code.catalogType != CatalogType.AD) {
						CatalogEntry ce = cat.getEntry(code.code.catalogType, code.code.name);
						if (ce!=null) {
							ctext += " -- " + ce.textDE;
						}
					}
					out.append("       " + ctext);
				}
			}
		}
		
		out.append("");
	}
	
	/*
	 * Controlling darstellen.
	 * 
	 * Hinweise:
	 *  - ad-Codes werden nur angezeigt, wenn sie fuer den Falls gelten (Alter, DMB, GGW, SSW)
	 */
	public void visualizeControlling(String area, Controlling controlling) throws IOException {
		out.append("-------------------------------------------------------------------------------");
		out.append("");
		out.append(area + ":");
		out.append("");

		out.append("Valid-LGs: " + controlling.validLgs);
		for (ControllingLG lg : controlling.lgs.values()) {
			String text = lg.lg;
			if (lg.hasLA()) {
				text += " has-la";
			}
			if (lg.hasLAAlt()) {
				text += " has-la-alt";
			}
			if (lg.verstossKind) {
				text += " verstoss-kind";
			}
			if (lg.isAmbExt()) {
				text += " amb-ext";
			}
			if (lg.isLight) {
				text += " light";
			}
			if (lg.isBP) {
				text += " bp";
			}
			if (lg.isBPM) {
				text += " bpm";
			}
			if (lg.isBPE) {
				text += " bpe";
			}
			if (lg.isNEO) {
				text += " neo";
			}
			
			// The TreeSet sorts the entries and merges duplicate strings from codes and kinCodes.
			Set<String> codes = new TreeSet<>();
			if (!lg.codes.isEmpty()) {
				for (String codeName : lg.codes.keySet()) {
					for (ControllingCode code : lg.codes.get(codeName)) {
						// For AD codes whose var is one of the four listed, continue skips to the
						// next code of the inner loop, so an out-of-range code is not added. For
						// example, range 0-17 with agey "45" is dropped. Any other var, and every
						// non-AD code, is always added.
						if (code.code.catalogType == CatalogType.AD) { // nur die fuer den Fall relevanten ad-Codes anzeigen
							switch (code.code.var) {
								case "S105" : if (!inRange(code.code.min_value, fall.agey, code.code.max_value)) continue; break;
								case "S107" : if (!inRange(code.code.min_value, fall.ssw, code.code.max_value)) continue; break;
								case "S108" : if (!inRange(code.code.min_value, fall.ggw, code.code.max_value)) continue; break;
								case "S109" : if (!inRange(code.code.min_value, fall.dmb, code.code.max_value)) continue; break;
							}
						}
						codes.add(code.toString());
					}
				}
			}
			if (!lg.kinCodes.isEmpty()) {
				codes.addAll(lg.kinCodes);
			}
			if (!codes.isEmpty()) {
				text += ( " " + codes);
			}
			out.append(text);
		}
		
		out.append("");
	}

	/*
	 * Pruefe, ob ein Intervall-Target im aktuellen Falldatum zutrifft.
	 */
	private boolean inRange(int min_value, String wert, int max_value) {
		// An empty, null or unparseable case value counts as 0, so it is in range only if
		// min_value is at most 0.
		int value = intValue(wert, 0);
		return min_value<=value && value<=max_value;
	}
	
	private int intValue(String str, int def) {
		if (str!=null && !str.isEmpty()) {
			try {
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {
				// ok
			}
		}
		return def;
	}

	@Override
	public void close() throws Exception {
		// Closing this object also closes the Output passed to the constructor.
		out.close();
	}

}
