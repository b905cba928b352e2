/*
 * Checks whether an operator, identified by GLN, may perform a service group in a given year. It
 * combines the Medreg register with the MFZO configuration, and the constructor loads both once.
 * Medreg is consulted only to find whether a GLN is known; the approval decisions come from the
 * configuration.
 */
package splg.grouper;

import java.io.IOException;

import splg.medreg.Medreg;
import splg.medreg.MedregPerson;
import splg.mfzo.config.MFZOConfig;

/*
 * Pruefe, ob ein Operateur fuer Leistungsgruppen zugelassen ist.
 */
public class OperateureChecker {
	
	private Medreg medreg;
	
	private MFZOConfig mfzoconfig;
	
	/**
	 * Any IOException from either load is passed on to the caller, and no checker is created.
	 */
	public OperateureChecker() throws IOException {
		medreg = Medreg.load();
		mfzoconfig = MFZOConfig.load();
	}
	
	public boolean isAvailable() {
		return medreg.isMedregAvailable() && mfzoconfig.isRulesAvailable();
	}
	
	public boolean isZulassungAvailable() {
		return mfzoconfig.isOperateureAvailable();
	}

	public boolean isMedregPersonAvailable(String gln) {
		return medreg.getPerson(gln)!=null;
	}

	public MedregPerson getMedregPerson(String gln) {
		return medreg.getPerson(gln);
	}

	/*
	 * Wird gln von medreg gefuehrt? Wenn nicht, dann kann die Zulassung nicht geprüft werden.
	 */
	public boolean isQualified(String gln, String la, int year) {
		// If a GLN is not in Medreg, a message is printed to standard output and true is returned,
		// so unknown operators pass the check.
		if (medreg.getPerson(gln)!=null) {
			return mfzoconfig.isQualified(gln, la, year, medreg);
		} else {
			System.out.println("Operateur mit GLN " + gln + " nicht gefunden");
			return true;
		}
	}
	
	/**
	 * Unlike isQualified, this ask the configuration directly without looking up Medreg.
	 */
	public boolean isZugelassen(String gln, String la, int year) {
		return mfzoconfig.isZugelassen(gln, la, year);
	}
	
	public boolean isKnown(String gln, String la, int year) {
		return mfzoconfig.isKnown(gln, la, year);
	}

}
