/*
 * Collects one ControllingLG per service group touched by a case and answers questions across
 * them. getControllingLG creates entries on demand, and callers fill the per-group codes through
 * it. The secondary checks look only at the other groups that are in validLgs and already present
 * in lgs. A group counts as a violation when it has a code with neither hasLA nor hasLAAlt.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/** LA-Controlling eines Falls ueber alle Leistungsgruppen seiner Codes */
public class Controlling
{
    public List<String> validLgs;
    public Map<String, ControllingLG> lgs = new TreeMap<>();

    public Controlling(List<String> lgs)
    {
        this.validLgs = lgs;
    }

    public ControllingLG getControllingLG(String lg)
    {
        // hasLA and hasLAAlt also go through computeIfAbsent, so asking about a group not seen
        // before adds an empty ControllingLG; its checks are true because it has no codes.
        return lgs.computeIfAbsent(lg, ControllingLG::new);
    }

    public boolean hasLA(String splg)
    {
        return getControllingLG(splg).hasLA();
    }

    public boolean hasLAAlt(String splg)
    {
        return getControllingLG(splg).hasLAAlt();
    }

    // eine andere Gruppe des Falls ohne LA und ohne Alternative
    public boolean isVerstossSecondary(String splg)
    {
        // Returns true as soon as one other group is in violation; the group splg itself is never
        // looked at.
        for (ControllingLG lg : andere(splg))
            if (lg.isVerstoss())
                return true;
        return false;
    }

    // jeder Verstoss-Code der anderen Gruppen ist light
    public boolean isLight(String splg)
    {
        return allViolations(splg, c -> c.light);
    }

    // jeder Verstoss-Code der anderen Gruppen ist ambulant/extern
    public boolean isAmbulant(String splg)
    {
        return allViolations(splg, c -> c.ambExt);
    }

    public boolean isVerstossKind()
    {
        // Unlike the secondary checks, the kind, BPM and BPE checks scan every group in lgs,
        // including one passed elsewhere as splg.
        for (ControllingLG lg : lgs.values())
            if (lg.verstossKind)
                return true;
        return false;
    }

    public boolean isVerstossBPM()
    {
        for (ControllingLG lg : lgs.values())
            if (lg.isVerstossBPM())
                return true;
        return false;
    }

    public boolean isVerstossBPE()
    {
        for (ControllingLG lg : lgs.values())
            if (lg.isVerstossBPE())
                return true;
        return false;
    }

    private boolean allViolations(String splg, Predicate<ControllingCode> p)
    {
        for (ControllingLG lg : andere(splg))
            for (List<ControllingCode> codes : lg.codes.values())
                for (ControllingCode c : codes)
                    if (!c.hasLA && !c.hasLAAlt && !p.test(c))
                        return false;
        return true;
    }

    // die anderen Gruppen des Falls (validLgs) mit Codes
    private List<ControllingLG> andere(String splg)
    {
        List<ControllingLG> result = new ArrayList<>();
        // The result follows the order of validLgs. Groups in lgs that are missing from validLgs
        // are never returned.
        for (String lg : validLgs)
            if (!lg.equals(splg) && lgs.containsKey(lg))
                result.add(lgs.get(lg));
        return result;
    }
}
