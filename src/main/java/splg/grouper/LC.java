/*
 * Lists the LA check result constants, each bound to a fixed integer that code() returns, such as
 * 99 for LA_UNBEKANNT.
 */
package splg.grouper;

/*
 * Liste der Kürzel für LA Checks
 */
public enum LC {
	
	LA_OK(0),
	LA_OK_ALT(10),
	LA_OK_AMB(11),
	LA_OK_LIGHT(12),
	LA_VERSTOSS(30),
	LA_VERSTOSS_ALT(40),
	LA_VERSTOSS_BPM(41),
	LA_VERSTOSS_BPE(42),
	LA_VERSTOSS_OP(43),
	LA_VERSTOSS_KIN(50),
	LA_UNBEKANNT(99);
	
	private int code;
	
	private LC(int code) {
		this.code = code;
	}
	
	public int code() {
		return code;
	}

}
