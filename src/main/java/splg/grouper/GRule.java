package splg.grouper;

import java.util.Map;
import java.util.TreeMap;

import splg.definition.splgdefinition.Rule;

/** Regel mit den Gruppen, die der Fall trifft */
public class GRule
{
    public Rule rule;
    public Map<String, GGroup> groups = new TreeMap<>();
}
