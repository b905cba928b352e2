package splg.data.falldaten;

public class FalldatenOperateur {
	public String gln = "";
	public String funktion = ""; // 1=Operateur, 2=Anästhesie
	public String zulassung = ""; // 1=zugelassen, 0=in Weiterbildung

	/** alte Rolle: 1=Operateur, 2=Operateur in Weiterbildung, 3/4=Anästhesie */
	public static String getFunctionFromLegacyRolle(String rolle) {
		return rolle.equals("3") || rolle.equals("4") ? "2" : "1";
	}

	public static String getZulassungFromLegacyRolle(String rolle) {
		return rolle.equals("1") || rolle.equals("3") || rolle.equals("4") ? "1" : "0";
	}
}
