/*
 * Plain holder for one rule, filled by SplgDefinition.load. Its groups are kept in file order by
 * the LinkedHashMap.
 */
package splg.definition.splgdefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/** Regel einer Leistungsgruppe */
public class Rule
{
    public String name;
    public SPLG splg;
    public Map<String, Group> groups = new LinkedHashMap<>();
    public boolean hd;
    public boolean icd_only;
    public int minGroupsRequired;
}
