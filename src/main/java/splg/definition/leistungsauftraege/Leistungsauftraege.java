/*
 * Loads hospital service-assignment lists from semicolon-separated files and answers whether a
 * hospital site may provide a given service for a canton. The constructor fills a sorted map from
 * a key of hospital, site, canton and a 0/1 flag to that line's service codes. It also collects
 * distinct hospitals and hospital_site pairs in first-seen order. listStatus and allows both try
 * the canton-specific key flagged 0 first, then fall back to any list flagged 1 for the same
 * hospital and site.
 */
package splg.definition.leistungsauftraege;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import splg.grouper.ListState;

public class Leistungsauftraege implements Iterable<String>
{
    private Map<String, List<String>> lists = new TreeMap<>();
    private List<String> spitaeler = new ArrayList<>();
    private List<String> standorte = new ArrayList<>();

    public Leistungsauftraege(List<File> aFiles)
    {
        this(aFiles.toArray(new File[aFiles.size()]));
    }

    public Leistungsauftraege(File... aFiles)
    {
        for (File f : aFiles)
        {
            // Files are read in the given order into the same map, so a later file cannot replace
            // a list an earlier one defined.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.ISO_8859_1)))
            {
                String line = r.readLine();
                while (line != null)
                {
                    String s = line.trim();
                    if (!s.isEmpty())
                    {
                        // Each non-blank line needs at least four fields
                        // (hospital;site;flag;canton), otherwise the indexing below throws.
                        String[] vals = s.split(";");

                        String spital = vals[0];
                        String standort = vals[1];
                        // Only the exact text "1" sets the flag; any other value gives 0 in the
                        // key.
                        boolean lokal = vals[2].equals("1");
                        String kanton = vals[3];

                        List<String> leistungen =
                            new ArrayList<>(Arrays.asList(vals)
                                        .subList(4, vals.length));

                        String key = listKey(spital, standort, kanton, lokal);
                        // A repeated key keeps the first list and only prints a message, but its
                        // hospital and site are still recorded below.
                        if (lists.containsKey(key))
                        {
                            System.out.println(
                                "Duplicate spitalliste " + key);
                        }
                        else
                        {
                            lists.put(key, leistungen);

                            if (!leistungen.contains("BPE"))
                            {
                                lists.get(key).add(
                                    "BPN");
                            }
                        }

                        if (!spitaeler.contains(spital))
                        {
                            spitaeler.add(spital);
                        }

                        if (!standorte.contains(spital + "_" + standort))
                        {
                            standorte.add(spital + "_" + standort);
                        }
                    }
                    line = r.readLine();
                }
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    public List<String> getSpitaeler()
    {
        return spitaeler;
    }

    public List<String> getStandorte()
    {
        return standorte;
    }

    /**
     * The flag-0 list for the canton wins over the site's first flag-1 list, whose canton is
     * ignored.
     */
    public ListState listStatus(String aSpital, String aStandort, String aKanton)
    {
        if (lists.containsKey(listKey(aSpital, aStandort, aKanton, false)))
        {
            return ListState.LOCAL_LIST_EXISTS;
        }
        else if (lists.containsKey(referenceKey(aSpital, aStandort)))
        {
            return ListState.REFERENCE_LIST_EXISTS;
        }
        else
        {
            return ListState.NO_LIST_EXISTS;
        }
    }

    public boolean allows(String aSpital,
                             String aStandort,
                             String aKanton,
                             String aLeistung)
    {
        String key = listKey(aSpital, aStandort, aKanton, false);
        if (!lists.containsKey(key))
        {
            // With no canton-specific list, fall back to the first flag-1 list of the same
            // hospital and site.
            key = referenceKey(aSpital, aStandort);
        }
        if (!lists.containsKey(key))
        {
            return false;
        }

        List<String> liste = lists.get(key);
        if (liste.contains(aLeistung))
        {
            return true;
        }
        
        // BP* and NLG fall back to the basic package entry
        String leistung = aLeistung;
        // Example: on the list [X, BPN], a query for NLG or BPE misses the direct check, maps to
        // BPN and returns true.
        if (aLeistung.startsWith("BP") || aLeistung.equals("NLG"))
        {
            leistung = "BPN";
        }
        
        return liste.contains(leistung);
    }

    private String listKey(String aSpital,
                           String aStandort,
                           String aKanton,
                           boolean aLocal)
    {
        // For example, A, S1, ZH and false give A_S1_ZH_0.
        return aSpital + "_" + aStandort + "_" + aKanton + "_" +
               (aLocal ? "1" : "0");
    }

    // first key of a list flagged "1" for the given hospital and site
    private String referenceKey(String aSpital, String aStandort)
    {
        for (String key : lists.keySet())
        {
            // Field 3 is the flag only when no part of the key itself contains an underscore.
            String[] vals = key.split("_");

            if (vals[0].equals(aSpital) && vals[1]
                .equals(aStandort) && vals[3].equals("1"))
            {
                return key;
            }
        }

        return "";
    }

    @Override
    public Iterator<String> iterator()
    {
        // Yields the keys in sorted order.
        return lists.keySet().iterator();
    }
}
