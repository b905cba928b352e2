package splg.grouper;

/*
 * Status der Spitalliste eines Spitals (Standort) fuer einen Kanton
 */
public enum ListState {

	LOCAL_LIST_EXISTS(0),
	REFERENCE_LIST_EXISTS(1),
	NO_LIST_EXISTS(2);

	private int code;

	private ListState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
