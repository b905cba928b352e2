/*
 * Collects the grouping result of one case and flattens it into a GrouperOutput of comma-joined
 * strings. The nested Lactrl holds the LA controlling result, starting at LC.LA_OK with no codes.
 * Mfzo holds the MFZO groups and the operator credited for each group.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;

/** Resultat der Gruppierung eines Falls */
public class Result
{
    public String fallid;
    public int listStatus;
    public String zusatz;
    public String splg;
    public List<String> lgs = new ArrayList<>();
    public List<String> quer = new ArrayList<>();
    public List<String> mfzs = new ArrayList<>();
    public Set<ErrorCode> errorcode = new TreeSet<>();
    public Lactrl lc = new Lactrl();
    public Mfzo mfzo = new Mfzo();

    public Result(String fallid, int listStatus)
    {
        this.fallid = fallid;
        this.listStatus = listStatus;
    }

    public GrouperOutput toGrouperOutput()
    {
        List<String> mfzoText = new ArrayList<>();
        for (String lg : mfzo.mfzo)
        {
            OpStateOperateur op = mfzo.operateure.get(lg);
            // A group without a credited operator is written bare; otherwise it is written as
            // lg:gln:faktor, so a factor of 1.0 ends in ":1".
            mfzoText.add(op == null ? lg : lg + ":" + op.gln + ":" + op.faktor());
        }
        List<String> errors = new ArrayList<>();
        // errorcode is a TreeSet, so each error appears once, in the set's sorted order.
        for (ErrorCode e : errorcode)
            errors.add(e.toString());
        // Empty lists join to an empty string rather than null.
        return new GrouperOutput(splg, lc.lctrl, String.join(",", lc.codes), String.join(",", mfzs),
                                 String.join(",", mfzoText), String.join(",", errors));
    }

    /** LA-Controlling: Resultat und betroffene Codes */
    public static class Lactrl
    {
        public int lctrl = LC.LA_OK.code();
        public Collection<String> codes = new TreeSet<>();
    }

    /** MFZO-Gruppen und die angerechneten Operateure je Gruppe */
    public static class Mfzo
    {
        public List<String> mfzo = new ArrayList<>();
        public Map<String, OpStateOperateur> operateure = new TreeMap<>();
    }
}
