/*
 * A code group of a Rule, holding its codes keyed by name in insertion order, plus flags and a
 * minimum number of required codes.
 */
package splg.definition.splgdefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/** Codegruppe einer Regel */
public class Group
{
    public String name;
    public Rule rule;
    public Map<String, Code> codes = new LinkedHashMap<>();
    public boolean hdGroup;
    public boolean mustGroup;
    public boolean stop;
    public boolean stopIfHD;
    public boolean needsBilateral;
    public int minCodesRequired;
}
