/*
 * A diagnosis of a case with its rank, code, seitigkeit and zusatz, filled by CodeFelder.
 */
package splg.data.falldaten;

public class FalldatenDiagnose {
	public int rang;
	public String code = "";
	public String seitigkeit = "";
	public String zusatz = "";
}
