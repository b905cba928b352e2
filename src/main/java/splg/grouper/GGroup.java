package splg.grouper;

import java.util.Map;
import java.util.TreeMap;

import splg.definition.splgdefinition.Group;

/** Gruppe mit den Codes, die der Fall trifft */
public class GGroup
{
    public Group group;
    public Map<String, GCode> codes = new TreeMap<>();
}
