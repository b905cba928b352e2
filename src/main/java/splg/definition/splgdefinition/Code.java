/*
 * A code of a definition group with its catalog type, owning group, boolean flags, and age and
 * value bounds that start at -1.
 */
package splg.definition.splgdefinition;

import splg.definition.splgcatalog.CatalogType;

/** Code einer Gruppe (ICD, CHOP oder AD-Variable) */
public class Code
{
    public String name;
    public String var = ""; // nur AD-Codes
    public CatalogType catalogType;
    public Group group;
    public boolean lc;
    public boolean mfzs;
    public boolean mfzo;
    public boolean nnb;
    public int min_alter = -1;
    public int max_alter = -1;
    public int min_value = -1;
    public int max_value = -1;
}
