/*
 * Holds a name and the title entries collected for one register key.
 */
package splg.medreg;

import java.util.ArrayList;
import java.util.List;

public class MedregPerson {
	public String name;
	public List<MedregQualification> qualifications = new ArrayList<MedregQualification>();
}
