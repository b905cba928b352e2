/*
 * Loads the grouping definition from a semicolon-separated ISO-8859-1 file into a tree of SPLG,
 * Rule, Group and Code objects. Each RULE, GROUP and CODE line finds its parent through the names
 * in its leading fields, so parents must appear on earlier lines. The maps keep file order, and
 * the queries read the tree by name, in file order, or sorted by priority.
 */
package splg.definition.splgdefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import splg.definition.splgcatalog.CatalogType;
import splg.definition.utils.DefinitionYears;

/** SPLG-Definition: Leistungsgruppen mit Regeln, Gruppen und Codes */
public class SplgDefinition
{
    public String defVersion;
    /**
     * Keyed by SPLG name. A later SPLG line with the same name replaces the earlier entry, and
     * following RULE lines attach to the new one.
     */
    private Map<String, SPLG> splgs = new LinkedHashMap<>();

    // Zeilen VERSION, SPLG, RULE, GROUP, CODE; das letzte Feld sind die Flags
    public static SplgDefinition load(File file) throws IOException
    {
        SplgDefinition def = new SplgDefinition();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
        {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            // The -1 limit keeps trailing empty fields, so blank numeric columns and an empty
            // flags column are still present in v.
            String[] v = line.split(";", -1);
            // The whole flags column is trimmed and then split on commas, and each entry is
            // compared exactly. Example: "hd,must" on a GROUP line sets hdGroup and mustGroup.
            List<String> flags = Arrays.asList(v[v.length - 1].trim().split(","));
            switch (v[0])
            {
                case "VERSION":
                    def.defVersion = v[1].trim();
                    break;
                case "SPLG":
                    SPLG s = new SPLG();
                    s.name = v[1];
                    s.display = v[2];
                    s.priority = v[3];
                    s.mfz_spital = number(v[4]);
                    s.mfz_operateur = number(v[5]);
                    s.min_alter = number(v[6]);
                    s.max_alter = number(v[7]);
                    s.quer = flags.contains("quer");
                    s.icd_only = flags.contains("icd_only");
                    def.splgs.put(s.name, s);
                    break;
                case "RULE":
                    Rule r = new Rule();
                    // The SPLG must be defined on an earlier line. Otherwise splg is null and
                    // adding the rule fails with a NullPointerException.
                    r.splg = def.splgs.get(v[1]);
                    r.name = v[2];
                    r.minGroupsRequired = number(v[3]);
                    r.hd = flags.contains("hd");
                    r.icd_only = flags.contains("icd_only");
                    r.splg.rules.put(r.name, r);
                    break;
                case "GROUP":
                    Group g = new Group();
                    g.rule = def.splgs.get(v[1]).rules.get(v[2]);
                    g.name = v[3];
                    g.minCodesRequired = number(v[4]);
                    g.hdGroup = flags.contains("hd");
                    g.mustGroup = flags.contains("must");
                    g.stop = flags.contains("stop");
                    g.stopIfHD = flags.contains("stop_if_hd");
                    g.needsBilateral = flags.contains("bilateral");
                    g.rule.groups.put(g.name, g);
                    break;
                case "CODE":
                    Code c = new Code();
                    c.group = def.splgs.get(v[1]).rules.get(v[2]).groups.get(v[3]);
                    c.catalogType = CatalogType.valueOf(v[4]);
                    c.name = v[5];
                    // Only AD codes get var, set to their own name; codes of other catalog types
                    // leave it unset here.
                    if (c.catalogType == CatalogType.AD)
                        c.var = c.name;
                    c.min_alter = number(v[6]);
                    c.max_alter = number(v[7]);
                    c.min_value = number(v[8]);
                    c.max_value = number(v[9]);
                    c.lc = flags.contains("lc");
                    c.mfzs = flags.contains("mfzs");
                    c.mfzo = flags.contains("mfzo");
                    c.nnb = flags.contains("nnb");
                    c.group.codes.put(c.name, c);
                    break;
                default:
                    break;
            }
        }
        return def;
    }

    private static int number(String value)
    {
        // A blank column becomes -1, the marker the fields use for no limit (see min_alter). Any
        // other text must be an integer, or loading fails with NumberFormatException.
        return value.isBlank() ? -1 : Integer.parseInt(value.trim());
    }

    public int getYear()
    {
        // This needs a VERSION line whose value starts with a four-digit year; for example, 2024.1
        // gives 2024.
        return DefinitionYears.getYear(defVersion);
    }

    public SPLG getSPLG(String name)
    {
        return splgs.get(name);
    }

    public Collection<SPLG> getAllSPLGs()
    {
        return splgs.values();
    }

    public List<SPLG> getSortedSPLGs()
    {
        List<SPLG> sorted = new ArrayList<>(splgs.values());
        // priority is compared as a string, so "10" sorts before "9". List.sort is stable, so
        // equal priorities keep file order.
        sorted.sort(Comparator.comparing(s -> s.priority));
        return sorted;
    }
}
