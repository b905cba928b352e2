/*
 * Reads a semicolon-separated catalog whose first line names the columns and turns each data row
 * into a CatalogEntry, keyed by type and abbreviated code in file order. getEntry accepts dotted
 * or abbreviated codes and normalises dotted ones before lookup. loadFromDirectory picks the
 * catalog file from a directory.
 */
package splg.definition.splgcatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SplgCatalog implements Iterable<CatalogEntry>
{
    public static final CatalogType ICD = CatalogType.ICD;
    public static final CatalogType CHOP = CatalogType.CHOP;

    private Map<String, CatalogEntry> entries = new LinkedHashMap<>();

    public SplgCatalog(File aCatalogFile) throws IOException
    {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(aCatalogFile), "ISO-8859-1")))
        {
            // The file must start with a header line; the limit of 20 keeps trailing empty fields
            // and caps each row at 20 columns.
            String[] header = r.readLine().split(";", 20);

            String line = r.readLine();

            while (line != null)
            {
                String s = line.trim();
                if (!s.isEmpty())
                {
                    String[] vals = s.split(";", 20);
                    Map<String, String> map = new HashMap<>();

                    for (int i = 0; i < header.length; i++)
                    {
                        // Columns missing from a short row map to an empty string, so every header
                        // name is present.
                        map.put(header[i], (i < vals.length) ? vals[i] : "");
                    }
                    // CATALOG value 0 means ICD; anything else, including a missing column, means
                    // CHOP.
                    CatalogType type = (
                        getValue(map, "CATALOG").equals("0")) ?
                        CatalogType.ICD : CatalogType.CHOP;
                    CatalogEntry e = new CatalogEntry(type,
                    getValue(map, "LENGTH"),
                    getValue(map, "CODE"),
                    getValue(map, "CODABLE"),
                    getValue(map, "CODETEXT"),
                    getValue(map, "NNB"),
                    getValue(map, "CHILD"),
                    getValue(map, "AVS"));
                    // Always adds twelve slots, LG01 to LG12 in order, with empty strings for
                    // absent columns.
                    for (int i = 1; i <= 12; i++)
                    {
                        e.addSPLG(getValue(map, String.format("LG%02d", i)));
                    }
                    // A later row with the same key replaces the earlier entry but keeps its place
                    // in the order.
                    entries.put(getKey(type, e.getAbbrevCode()), e);
                }
                line = r.readLine();
            }
        }
    }

    private String getValue(Map<String, String> aMap, String aKey)
    {
        if (aMap.containsKey(aKey))
        {
            return aMap.get(aKey);
        }
        else
        {
            return "";
        }
    }

    private String getKey(CatalogType aType, String aCode)
    {
        return aType + "_" + aCode;
    }

    @Override
    public Iterator<CatalogEntry> iterator()
    {
        return entries.values().iterator();
    }

    public CatalogEntry getEntry(CatalogType aType, String aCode)
    {
        // Only codes containing a dot are abbreviated, so others must already be abbreviated;
        // returns null when nothing matches.
        String code = aCode.indexOf('.') != -1 ?
        CatalogCode.abbrevCode(aType, aCode) : aCode;

        return entries.get(getKey(aType, code));
    }

    public static SplgCatalog loadFromDirectory(File aDirectory) throws IOException
    {
        // Takes the first file whose name starts with cat in any case, in listFiles order, which
        // the platform does not fix.
        for (File f :  aDirectory.listFiles())
        {
            if (f.getName().toLowerCase().startsWith("cat"))
            {
                return new SplgCatalog(f);
            }
        }

        return null;
    }
}
