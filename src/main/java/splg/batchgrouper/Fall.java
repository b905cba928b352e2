package splg.batchgrouper;

import splg.data.falldaten.Falldaten;
import splg.output.grouper.GrouperOutput;

/** Falldaten + Output als Holder-Objekt
 * mit public member ohne getter etc */
public class Fall {
  /**
   * No constructor, so fall and output start as null and isSwissDRG as false until a caller sets
   * them.
   */
  public Falldaten fall;
  public GrouperOutput output;
  public boolean isSwissDRG;
}
