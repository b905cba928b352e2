/*
 * Credits a case in an MFZO service group to one surgeon and writes the matching line to the
 * operator proof. calculate returns early unless the group is listed in result.mfzo.mfzo. It then
 * picks the surgeon from the first two operators and stores it in result.mfzo.operateure. When a
 * proof is attached, it asks the checker about qualification and admission and lists the case's
 * matched rules and codes for that group.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import splg.data.falldaten.Falldaten;
import splg.logoutput.operateure.OperateureNachweis;

/** Rechnet einen Fall einer MFZO-Gruppe dem Operateur an und weist es im Operateure-Nachweis aus */
public class MFZOCalculator
{
    private Result result;
    private OperateureChecker checker;
    private OperateureNachweis oplog;
    private Collection<GRule> rules;
    private int year;

    public MFZOCalculator(Result result, OperateureChecker checker, OperateureNachweis oplog, Collection<GRule> rules, int year)
    {
        this.result = result;
        this.checker = checker;
        this.oplog = oplog;
        this.rules = rules;
        this.year = year;
    }

    public void calculate(String lg, OpStateOperateur op1, OpStateOperateur op2, Falldaten fall)
    {
        if (!result.mfzo.mfzo.contains(lg))
            return;

        // zugelassener Operateur; in Weiterbildung geht der Fall an den zweiten, Anaesthesie nie
        OpStateOperateur op = null;
        // Example: op1 with funktion 1 and zulassung 0, and op2 with funktion 1 and zulassung 1,
        // gives op2. With an anaesthetist (funktion 2) as op1, nobody is chosen, whatever op2 is.
        if (isOperateur(op1, "1"))
            op = op1;
        else if (isOperateur(op1, "0") && isOperateur(op2, "1"))
            op = op2;
        if (op == null)
            return;
        result.mfzo.operateure.put(lg, op);

        if (oplog == null)
            return;
        String qualifiziert = "-";
        String zugelassen = "-";
        String bekannt = "-";
        // Without checker data, all three answers stay "-". Admission and known status also need
        // the admission data to be available.
        if (checker.isAvailable())
        {
            qualifiziert = janein(checker.isQualified(op.gln, lg, year));
            if (checker.isZulassungAvailable())
            {
                zugelassen = janein(checker.isZugelassen(op.gln, lg, year));
                bekannt = janein(checker.isKnown(op.gln, lg, year));
            }
            // GLNs for which the checker has no person are also reported to the proof as unknown.
            if (!checker.isMedregPersonAvailable(op.gln))
                oplog.addUnknown(op.gln);
        }
        List<String> regeln = new ArrayList<>();
        // Only rules of this service group are listed, each as its name followed by the catalog
        // type and code of every matched code, e.g. R1 (CHOP 8151).
        for (GRule rule : rules)
        {
            if (!rule.rule.splg.name.equals(lg))
                continue;
            List<String> codes = new ArrayList<>();
            for (GGroup group : rule.groups.values())
                for (GCode code : group.codes.values())
                    codes.add(code.code.catalogType + " " + code.code.name);
            regeln.add(rule.rule.name + " (" + String.join(", ", codes) + ")");
        }
        oplog.log(op.gln, fall.burnr, fall.plz, fall.fallid, lg + ": Regeln " + String.join(", ", regeln) + "; Faktor " + op.faktor()
                  + "; qualifiziert " + qualifiziert + ", zugelassen " + zugelassen + ", bekannt " + bekannt);
    }

    private boolean isOperateur(OpStateOperateur op, String zulassung)
    {
        return op != null && op.funktion.equals("1") && op.zulassung.equals(zulassung);
    }

    private String janein(boolean b)
    {
        return b ? "ja" : "nein";
    }
}
