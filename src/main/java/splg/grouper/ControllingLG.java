/*
 * Holds the case's codes for one service group, grouped by code key, and derives the group's LA
 * results from them. The kind flags are fixed in the constructor from the group name. Each query
 * walks all codes with a predicate, so a group without codes passes every all-check. The collect
 * methods add the keys of matching codes to a collection supplied by the caller.
 */
package splg.grouper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/** LA-Controlling einer Leistungsgruppe mit den Codes des Falls */
public class ControllingLG
{
    public String lg;
    /**
     * Maps a code key to every occurrence of that code in the case; the TreeMap iterates keys in
     * sorted order.
     */
    public Map<String, List<ControllingCode>> codes = new TreeMap<>();
    public boolean verstossKind;
    public Collection<String> kinCodes = new TreeSet<>();
    public boolean isNEO;
    public boolean isLight;
    public boolean isBP;
    public boolean isBPM;
    public boolean isBPE;

    public ControllingLG(String lg)
    {
        this.lg = lg;
        // Prefix and name tests: "NEO1" sets isNEO, "RHE2" sets isLight, and "BPM" sets both isBP
        // and isBPM.
        isNEO = lg.startsWith("NEO");
        isLight = lg.startsWith("RHE");
        isBP = lg.startsWith("BP");
        isBPM = lg.equals("BPM");
        isBPE = lg.equals("BPE");
    }

    public boolean hasLA()
    {
        return all(c -> c.hasLA);
    }

    public boolean hasLAAlt()
    {
        // A code passes with either its own LA or an alternative, so hasLAAlt is true whenever
        // hasLA is.
        return all(c -> c.hasLA || c.hasLAAlt);
    }

    public boolean isAmbExt()
    {
        // The empty check is needed because all() is true with no codes; a group without codes
        // does not count as ambulant or external.
        return !codes.isEmpty() && all(c -> c.ambExt);
    }

    public boolean isVerstoss()
    {
        // A violation needs at least one code with neither hasLA nor hasLAAlt.
        return !hasLAAlt();
    }

    public boolean isVerstossBPM()
    {
        return isBPM && isVerstoss();
    }

    public boolean isVerstossBPE()
    {
        return isBPE && isVerstoss();
    }

    public void collectCodes(Collection<String> c)
    {
        collect(c, cc -> true);
    }

    public void collectCodesOKLAAlt(Collection<String> c)
    {
        // Selects codes covered only by the alternative: no LA, but hasLAAlt.
        collect(c, cc -> !cc.hasLA && cc.hasLAAlt);
    }

    public void collectCodesAmbExt(Collection<String> c)
    {
        collect(c, cc -> cc.ambExt);
    }

    public void collectCodesNoLA(Collection<String> c)
    {
        collect(c, cc -> !cc.hasLA);
    }

    public void collectCodesNoLAAlt(Collection<String> c)
    {
        collect(c, cc -> !cc.hasLA && !cc.hasLAAlt);
    }

    private boolean all(Predicate<ControllingCode> p)
    {
        for (List<ControllingCode> l : codes.values())
            for (ControllingCode c : l)
                if (!p.test(c))
                    return false;
        return true;
    }

    private void collect(Collection<String> c, Predicate<ControllingCode> p)
    {
        for (Map.Entry<String, List<ControllingCode>> e : codes.entrySet())
            for (ControllingCode cc : e.getValue())
                if (p.test(cc))
                    c.add(e.getKey());
    }
}
