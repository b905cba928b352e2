package splg.data.falldaten;

import java.util.List;

public class FalldatenBehandlung {
	public int rang;
	public String code = "";
	public String seitigkeit = "";
	public String ambExt = "";
	public String beginn = "";
	public List<FalldatenOperateur> operateure; // null, solange kein Operateur erfasst ist
}
