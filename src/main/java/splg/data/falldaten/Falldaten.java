package splg.data.falldaten;

import java.util.ArrayList;
import java.util.List;

public class Falldaten {
	public String burnr = "";
	public String plz = "";
	public String wohnkanton = ""; // PLZ oder Inzidenzknoten
	public String statistikfall = ""; // muss A sein
	public String behandlungsart = ""; // muss 3 sein
	public String tarifsystem = ""; // muss 1,2,3,4,5,6 sein
	public String fallid = "";
	public String agey = "";
	public String aged = "";
	public String ssw = "";
	public String ggw = "";
	public String dmb = ""; // F=7, M=5, T=3, H=9
	public String freiwilligkeit = "";
	
	public List<FalldatenDiagnose> diagnosen = new ArrayList<FalldatenDiagnose>();
	public List<FalldatenBehandlung> behandlungen = new ArrayList<FalldatenBehandlung>();
	
	public String ave = "";
	public String weg = "";
	public String pccl = "";
	public String sn = "";
	public String skz = "";
	public String drg = "";
	public String cw = "";
	public String mdc = "";
	
	// nur wenn vorhanden
	public String ea = ""; // nur Anzahl, keine Liste gespeichert
	public String ad = ""; // Aufenthaltstage
	public String ana = "";
	public String ed = "";
	public String mk = "";
	public String ei = "";
	public String gew = "";
	public String zusatz = "";
	
	public String erhebungsjahr = ""; // (1.-4. Stelle der BFS_ID)
	public String standortkanton = ""; // aus Burnr, optional

	public boolean isSwissDRG = false; // bei BFS geführte DRG-Version in SwissDRG, Rehab, Psychi
}
