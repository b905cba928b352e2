package splg.medreg;

import java.util.Date;

public class MedregQualification {
	public String title;
	public int year;
	public String country;
	public Date date; // null, wenn kein Datum
}
