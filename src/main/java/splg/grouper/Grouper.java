/*
 * Assigns a case's diagnoses, procedures and numeric attributes to SPLG groups using a loaded
 * definition, then computes the main group, the hospital and operator minimum-case lists, and a
 * controlling status checked against the hospital list. create loads the configuration,
 * definition, license and hospital list, and the constructor indexes every definition code by
 * catalog key in codes. group runs calculateLGs, calculateMFZS, calculateMFZO and calculateLC in
 * that order on one shared Result. calculateLC reads the group name and list that calculateLGs
 * wrote. The state callback is told at the start and finish of each case and gets each step's
 * matched and triggered rules; close releases the operator log.
 */
package splg.grouper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.configuration.GrouperConfiguration;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.fallzuteilung.Bereich;
import splg.definition.spitalliste.Spitalliste;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgdefinition.Code;
import splg.definition.splgdefinition.Group;
import splg.definition.splgdefinition.Rule;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.definition.utils.DefinitionYears;
import splg.license.GrouperLicense;
import splg.license.GrouperLicenseChecker;
import splg.logoutput.operateure.OperateureNachweis;
import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;
import splg.util.version.Version;

public class Grouper implements AutoCloseable
{
    private GrouperLicense lic;
    private Bereich bereich;
    private SplgDefinition def;
    private Spitalliste las;
    private String kanton;
    private OperateureChecker opcheck;
    private OperateureNachweis oplog;
    private GrouperStateCallback callback;
    /**
     * Built once by initCodesMap: key is the catalog type's string form, "_", then the variable
     * name for AD codes or the code name otherwise; the list holds every definition Code sharing
     * that key across all SPLGs, rules and groups.
     */
    private Map<String, List<Code>> codes = new TreeMap<>();
    /**
     * Parses the yyyyMMdd strings used by calculateLC; as a SimpleDateFormat it is lenient by
     * default, so out-of-range fields roll over rather than fail.
     */
    private DateFormat datefmt = new SimpleDateFormat("yyyyMMdd");

    /**
     * Convenience overloads pass no operator log and/or a GrouperStateCallbackDummy so callers
     * need not supply either.
     */
    public static Grouper create(Bereich bereich, File configFile, String kanton) throws IOException
    {
        return create(bereich, configFile, kanton, null, new GrouperStateCallbackDummy());
    }

    public static Grouper create(Bereich bereich, File configFile, String kanton, OperateureNachweis oplog) throws IOException
    {
        return create(bereich, configFile, kanton, oplog, new GrouperStateCallbackDummy());
    }

    public static Grouper create(Bereich bereich, File configFile, String kanton, GrouperStateCallback callback) throws IOException
    {
        return create(bereich, configFile, kanton, null, callback);
    }

    /**
     * The definition path and hospital lists come from the configuration file, and the license is
     * looked up from the same file. The license is checked against the major version, Bereich and
     * definition before the hospital list is loaded for the definition's year and given the
     * configured whitelist.
     */
    public static Grouper create(Bereich bereich, File configFile, String kanton, OperateureNachweis oplog, GrouperStateCallback callback) throws IOException
    {
        GrouperConfiguration config = new GrouperConfiguration(configFile);
        SplgDefinition def = SplgDefinition.load(config.getDefFile());
        GrouperLicense lic = GrouperLicenseChecker.findLicense(configFile);
        GrouperLicenseChecker.check(lic, Version.getMajor(), bereich, def);
        Spitalliste las = Spitalliste.load(config.getSpitallisten(), def.getYear()).setWhitelist(config.getWhitelist());
        return new Grouper(bereich, def, las, kanton, new OperateureChecker(), oplog, lic, callback);
    }

    private Grouper(Bereich bereich, SplgDefinition def, Spitalliste las, String kanton, OperateureChecker opcheck, OperateureNachweis oplog, GrouperLicense lic, GrouperStateCallback callback)
    {
        this.lic = lic;
        this.bereich = bereich;
        this.def = def;
        this.las = las;
        this.kanton = kanton;
        this.opcheck = opcheck;
        this.oplog = oplog;
        this.callback = callback;
        initCodesMap();
    }

    /**
     * The previous log is closed before it is replaced, so the grouper owns whichever log it holds
     * last and close() releases it.
     */
    public void setOplog(OperateureNachweis oplog) throws Exception
    {
        if (this.oplog != null)
            this.oplog.close();
        this.oplog = oplog;
    }

    public Spitalliste getLeistungsauftraege()
    {
        return las;
    }

    public OperateureChecker getOpcheck()
    {
        return opcheck;
    }

    public SplgDefinition getDef()
    {
        return def;
    }

    /**
     * Flattens the whole definition tree into the codes index so lookups during grouping are one
     * map access per case code; for example two rules in different SPLGs that both list the same
     * CHOP code end up in one list under one key.
     */
    private void initCodesMap()
    {
        for (SPLG splg : def.getAllSPLGs())
            for (Rule r : splg.rules.values())
                for (Group g : r.groups.values())
                    for (Code c : g.codes.values())
                    {
                        String key = c.catalogType + "_" + (c.catalogType == CatalogType.AD ? c.var : c.name);
                        if (!codes.containsKey(key))
                            codes.put(key, new ArrayList<Code>());
                        codes.get(key).add(c);
                    }
    }

    public boolean filterFall(Falldaten fall)
    {
        return callback.filterFall(fall);
    }

    /**
     * The license is rechecked on every call, not only at creation.
     */
    public GrouperOutput group(Falldaten fall)
    {
        GrouperLicenseChecker.check(lic, Version.getMajor(), bereich, def);

        // When a Grouper was created with a non-empty kanton, that value replaces the patient's
        // home canton in this and every later list lookup.
        int listStatus = las.getStatus(fall.burnr, fall.plz, getApplicableKanton(fall.wohnkanton)).getCode();

        Result result = new Result(fall.fallid, listStatus);
        result.zusatz = fall.zusatz;

        callback.startFall(fall);

        // Grouping runs only if the first diagnosis or the first procedure has a non-empty code;
        // otherwise the case gets error e1001, an unknown controlling status and group "BP". Both
        // lists are dereferenced here, so they must be non-null.
        if ((!fall.diagnosen.isEmpty() && !fall.diagnosen.get(0).code.isEmpty()) ||
            (!fall.behandlungen.isEmpty() && !fall.behandlungen.get(0).code.isEmpty()))
        {
            // A missing year age becomes 50 and a missing day age becomes 0 (see parseAgeY and
            // parseAgeD).
            int ageY = parseAgeY(fall, result);
            int ageD = parseAgeD(fall, result);
            // Order matters: calculateLC reads result.splg and result.lgs, which calculateLGs
            // sets, so LC must run after it.
            calculateLGs(fall, ageY, ageD, result);
            calculateMFZS(fall, ageY, ageD, result);
            calculateMFZO(fall, ageY, ageD, result);
            calculateLC(fall, ageY, ageD, result);

            // The internal SPLG name is swapped for its display name only after LC has used the
            // internal name; an unknown name such as "BP" is left as it is.
            SPLG splg = def.getSPLG(result.splg);
            if (splg != null)
                result.splg = splg.display;

            callback.finishFall(fall, result);
        }
        else
        {
            result.errorcode.add(ErrorCode.get("e1001"));
            result.lc.lctrl = LC.LA_UNBEKANNT.code();
            result.splg = "BP";
            callback.finishFall(fall, result);
        }

        return result.toGrouperOutput();
    }
    
    /**
     * Only codes not flagged lc take part. Triggered SPLGs are walked in ascending priority string
     * order; cross-cutting (quer) ones go to result.quer and the rest to result.lgs. The first of
     * result.lgs becomes the main group, or "BP" when none triggered.
     */
    private void calculateLGs(Falldaten fall, int ageY, int ageD, Result result)
    {
        Map<String, GRule> rulesGroupsCodes = collectCodesGroupsRules(fall, result, new CodeFilter() {
            @Override
            public boolean skip(Code c)
            {
                return c.lc;
            }
        });
        // Warning w32 is added when no case code reached any rule at all, before any rule
        // conditions are tested.
        if (rulesGroupsCodes.isEmpty())
            result.errorcode.add(ErrorCode.get("w32"));

        Map<String, GRule> rules = getTriggeredRules(rulesGroupsCodes, ageY, ageD);

        callback.calculateSplgRules(rulesGroupsCodes.values(), rules.values());

        for (String lg : getLGs(rules))
        {
            SPLG splg = def.getSPLG(lg);

            if (splg == null)
                continue;

            if (splg.quer)
                result.quer.add(lg);
            else
                result.lgs.add(lg);
        }

        if (result.lgs.isEmpty())
            result.splg = "BP";
        else
            result.splg = result.lgs.get(0);
    }

    /**
     * Uses only codes flagged mfzs, and keeps triggered non-quer SPLGs whose mfz_spital is
     * positive; the main group is not changed here.
     */
    private void calculateMFZS(Falldaten fall, int ageY, int ageD, Result result)
    {
        Map<String, GRule> rulesGroupsCodes = collectCodesGroupsRules(fall, result, new CodeFilter() {
            @Override
            public boolean skip(Code c)
            {
                return !c.mfzs;
            }
        });
        Map<String, GRule> rules = getTriggeredRules(rulesGroupsCodes, ageY, ageD);

        callback.calculateMfzsRules(rulesGroupsCodes.values(), rules.values());

        for (String lg : getLGs(rules))
        {
            SPLG splg = def.getSPLG(lg);

            if (splg == null)
                continue;

            if (!splg.quer && splg.mfz_spital > 0)
                result.mfzs.add(lg);
        }
    }

    /**
     * Skipped for definition versions that sort below "2017.3". The comparison is on strings, so
     * it follows character order, not numeric order.
     */
    private void calculateMFZO(Falldaten fall, int ageY, int ageD, Result result)
    {
        if (def.defVersion.compareTo("2017.3") < 0)
            return;

        // Uses only codes flagged mfzo; each triggered SPLG is evaluated separately for its
        // operators and laterality factor.
        Map<String, GRule> rulesGroupsCodes = collectCodesGroupsRules(fall, result, new CodeFilter() {
            @Override
            public boolean skip(Code c)
            {
                return !c.mfzo;
            }
        });
        Map<String, GRule> rules = getTriggeredRules(rulesGroupsCodes, ageY, ageD);

        callback.calculateMfzoRules(rulesGroupsCodes.values(), rules.values());

        for (String lg : getLGs(rules))
        {
            SPLG splg = def.getSPLG(lg);

            if (splg.mfz_operateur > 0)
                result.mfzo.mfzo.add(lg);

            OpStateOperateur main = null;
            OpStateOperateur assist = null;
            double seitFaktor = 1.0d;
            // Scans every triggered rule of this SPLG. The laterality factor is the largest seen
            // over those rules, and operators are taken from their codes in map order.
            for (GRule rule : getTriggeredRules(rulesGroupsCodes, ageY, ageD).values())
            {
                if (!rule.rule.splg.name.equals(lg))
                    continue;

                // all groups bilateral -> factor 2
                boolean bilateral = true;
                for (GGroup group : rule.groups.values())
                {
                    String seit = "";
                    for (GCode code : group.codes.values())
                        seit = consolidateLaterality(code.laterality, seit);
                    if (!seit.equals("0"))
                    {
                        bilateral = false;
                        break;
                    }
                }
                // For example, one rule with both sides in every group gives max(2, 1.0) = 2.0,
                // and later one-sided rules cannot lower it.
                seitFaktor = Math.max(bilateral ? 2 : 1, seitFaktor);

                for (GGroup group : rule.groups.values())
                {
                    for (GCode code : group.codes.values())
                    {
                        // The first operator with a non-empty GLN becomes main and the second
                        // becomes assistant; every later operator is ignored.
                        for (Operateur op : code.operateure)
                        {
                            if (op.gln == null || op.gln.isEmpty())
                                continue;
                            if (main == null)
                                main = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
                            else if (assist == null)
                                assist = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
                        }
                    }
                }
            }
            if (main != null)
                main.setSeitigkeitsFaktor(seitFaktor);
            if (assist != null)
                assist.setSeitigkeitsFaktor(seitFaktor);

            // Main or assistant may still be null here when no code carried an operator GLN.
            calculateMFZO(lg, main, assist, fall, result, getTriggeredRules(rulesGroupsCodes, ageY, ageD).values());
        }
    }

    /**
     * The year passed to the calculator is derived from the definition version by DefinitionYears;
     * the calculator receives the Result and writes its outcome through it.
     */
    private void calculateMFZO(String lg, OpStateOperateur op1, OpStateOperateur op2, Falldaten fall, Result result, Collection<GRule> rules)
    {
        MFZOCalculator calc = new MFZOCalculator(result, opcheck, oplog, rules, DefinitionYears.getYear(def.defVersion));
        calc.calculate(lg, op1, op2, fall);
    }

    /**
     * An unparseable string yields the current time instead of an exception.
     */
    private Date parseDate(String date)
    {
        try
        {
            return datefmt.parse(date);
        }
        catch (ParseException e)
        {
            return new Date();
        }
    }

    /**
     * No list for the hospital gives an unknown status; for "NLG" the status set earlier is left
     * untouched. Otherwise every case code is checked against the list, and the resulting
     * Controlling drives one status from the branch tree below.
     */
    private void calculateLC(Falldaten fall, int ageY, int ageD, Result result)
    {
        if (las.getStatus(fall.burnr, fall.plz, getApplicableKanton(fall.wohnkanton)) == ListState.NO_LIST_EXISTS)
        {
            result.lc.lctrl = LC.LA_UNBEKANNT.code();
            return;
        }

        if (result.splg.equals("NLG"))
            return;

        // The year is the first four characters of the definition version, e.g. "2017.3" gives
        // 2017 and a window from 20170101 to 20171231.
        int year = Integer.parseInt(def.defVersion.substring(0, 4));
        Date dateFrom = parseDate(year + "0101");
        Date dateTo = parseDate(year + "1231");

        Controlling controlling = new Controlling(result.lgs);
        for (FalldatenDiagnose d : fall.diagnosen)
            collectControllingStatus(fall, CatalogType.ICD, d.code, "", ageY, dateFrom, controlling, result);
        for (FalldatenBehandlung b : fall.behandlungen)
        {
            Date dateB = parseDate(b.beginn);
            // Procedure dates before or after the definition year are moved to January 1. An
            // unparseable date first becomes the current time and is moved the same way if that
            // falls outside the year.
            if (dateFrom.compareTo(dateB) > 0 || dateB.compareTo(dateTo) > 0)
                dateB = dateFrom;
            collectControllingStatus(fall, CatalogType.CHOP, b.code, b.ambExt, ageY, dateB, controlling, result);
        }
        // AD variables are checked only when some AD code's value range contains the case's value;
        // parseAgeY is recomputed here rather than reusing ageY.
        if (matchingCode("S105", parseAgeY(fall, result)))
            collectControllingStatus(fall, CatalogType.AD, "S105", "", ageY, dateFrom, controlling, result);
        if (matchingCode("S107", parseSSW(fall, result)))
            collectControllingStatus(fall, CatalogType.AD, "S107", "", ageY, dateFrom, controlling, result);
        if (matchingCode("S108", parseGGW(fall, result)))
            collectControllingStatus(fall, CatalogType.AD, "S108", "", ageY, dateFrom, controlling, result);
        if (matchingCode("S109", parseDMB(fall, result)))
            collectControllingStatus(fall, CatalogType.AD, "S109", "", ageY, dateFrom, controlling, result);
        if (matchingCode("S110", parseFreiwilligkeit(fall, result)))
            collectControllingStatus(fall, CatalogType.AD, "S110", "", ageY, dateFrom, controlling, result);

        // When the main group itself has a service mandate, the status depends on whether any
        // secondary group breaks the rules. It is then tested in turn for a light mandate,
        // outpatient, the BPM and BPE violations, and finally an alternative-mandate violation.
        if (controlling.hasLA(result.splg))
        {
            if (!controlling.isVerstossSecondary(result.splg))
            {
                if (controlling.isVerstossKind())
                    result.lc.lctrl = LC.LA_VERSTOSS_KIN.code();
                else
                    result.lc.lctrl = LC.LA_OK.code();
            }
            else if (controlling.isLight(result.splg))
            {
                result.lc.lctrl = LC.LA_OK_LIGHT.code();
            }
            else if (controlling.isAmbulant(result.splg))
            {
                result.lc.lctrl = LC.LA_OK_AMB.code();
            }
            else if (controlling.isVerstossBPM())
            {
                result.lc.lctrl = LC.LA_VERSTOSS_BPM.code();
            }
            else if (controlling.isVerstossBPE())
            {
                result.lc.lctrl = LC.LA_VERSTOSS_BPE.code();
            }
            else
            {
                result.lc.lctrl = LC.LA_VERSTOSS_ALT.code();
            }
        }
        else if (controlling.hasLAAlt(result.splg))
        {
            if (controlling.isVerstossSecondary(result.splg))
                result.lc.lctrl = LC.LA_VERSTOSS_ALT.code();
            else
            {
                if (controlling.isVerstossKind())
                    result.lc.lctrl = LC.LA_VERSTOSS_KIN.code();
                else
                    result.lc.lctrl = LC.LA_OK_ALT.code();
            }
        }
        else
        {
            // With no mandate of either kind, outpatient procedures and the BP flags of the main
            // group's controlling entry decide the status. Anything else is a plain violation.
            if (controlling.getControllingLG(result.splg).isAmbExt())
            {
                if (controlling.isVerstossSecondary(result.splg) && !controlling.isAmbulant(result.splg))
                    result.lc.lctrl = LC.LA_VERSTOSS.code();
                else
                {
                    if (controlling.isVerstossKind())
                        result.lc.lctrl = LC.LA_VERSTOSS_KIN.code();
                    else
                        result.lc.lctrl = LC.LA_OK_AMB.code();
                }
            }
            else if (controlling.getControllingLG(result.splg).isBP)
            {
                if (controlling.getControllingLG(result.splg).isBPM)
                    result.lc.lctrl = LC.LA_VERSTOSS_BPM.code();
                else if (controlling.getControllingLG(result.splg).isBPE)
                    result.lc.lctrl = LC.LA_VERSTOSS_BPE.code();
                else
                    result.lc.lctrl = LC.LA_UNBEKANNT.code();
            }
            else
            {
                result.lc.lctrl = LC.LA_VERSTOSS.code();
            }
        }

        // For every status other than LA_OK, the codes that caused it are copied into
        // result.lc.codes.
        if (result.lc.lctrl != LC.LA_OK.code())
            collectCodes(controlling, fall, result);

        callback.calculateControlling(controlling);
    }

    /**
     * validLgs is the set of SPLGs owning this code whose mandate the list confirms for the
     * hospital, postcode, canton and date. Each owning code is then recorded on its SPLG's
     * ControllingLG, and NLG codes are skipped. Procedures whose ambExt is "3" are marked as
     * outpatient.
     */
    private void collectControllingStatus(Falldaten fall, CatalogType catalogType, String name, String ambExt, int ageY, Date date, Controlling controlling, Result result)
    {
        if (!codes.containsKey(catalogType + "_" + name))
            return;

        Set<String> validLgs = new TreeSet<>();
        for (Code code : codes.get(catalogType + "_" + name))
            if (las.hasLA(fall.burnr, fall.plz, getApplicableKanton(fall.wohnkanton), code.group.rule.splg.name, date))
                validLgs.add(code.group.rule.splg.name);

        for (Code code : codes.get(catalogType + "_" + name))
        {
            if (code.nnb)
                result.errorcode.add(ErrorCode.get("w10"));

            if (code.group.rule.splg.name.equals("NLG"))
                continue;

            ControllingLG controllingLg = controlling.getControllingLG(code.group.rule.splg.name);

            if (!controllingLg.codes.containsKey(name))
                controllingLg.codes.put(name, new ArrayList<ControllingCode>());

            ControllingCode controllingCode = new ControllingCode(code, ambExt != null && ambExt.equals("3"), code.group.rule.splg.name.startsWith("RHE"));
            controllingLg.codes.get(name).add(controllingCode);

            if (ambExt != null)
                if (ambExt.equals("3"))
                    controllingCode.ambExt = true;

            // hasLA is cleared when the code's own SPLG has no mandate. hasLAAlt is then cleared
            // only if, in addition, no other SPLG owning the code has one.
            if (!validLgs.contains(code.group.rule.splg.name))
                controllingCode.hasLA = false;

            boolean foundNonAltLg = false;
            for (String lg : validLgs)
                if (!lg.equals(code.group.rule.splg.name))
                {
                    foundNonAltLg = true;
                    break;
                }
            if (foundNonAltLg == false && controllingCode.hasLA == false)
                controllingCode.hasLAAlt = false;

            // The children check applies only for known ages below 16 and only if the hospital
            // lacks a KINC mandate; NEO groups are exempt.
            if (ageY != -1 && ageY < 16)
            {
                // KINC -> 16Jahre overruled
                // KINB -> xx Jahre
                // wenn Alter < 16
                //  -> wenn nicht KINC  wenn nicht NEO
                //      wenn KINB
                //          Alter < xx -> Verstoss KIN
                //      sonst
                //          Verstoss KIN
                if (!las.hasLA(fall.burnr, fall.plz, getApplicableKanton(fall.wohnkanton), "KINC", date))
                {
                    boolean hasKinbLA = las.hasLA(fall.burnr, fall.plz, getApplicableKanton(fall.wohnkanton), "KINB", date);
                    if (!controllingLg.isNEO)
                    {
                        // With a KINB mandate, the code's min_alter is the limit: age 10 with
                        // min_alter 12 records "age12". Without KINB, the fixed limit 16 records
                        // "age16".
                        int kinb = code.min_alter;
                        if (hasKinbLA && ageY < kinb)
                        {
                            controllingLg.verstossKind = true;
                            controllingLg.kinCodes.add("age" + kinb);
                        }
                        else if (!hasKinbLA && ageY < 16)
                        {
                            controllingLg.verstossKind = true;
                            controllingLg.kinCodes.add("age16");
                        }
                    }
                }
            }
        }
    }

    /**
     * For the status already chosen, walks the controlling SPLGs and asks each qualifying one to
     * add its codes to result.lc.codes. The test for qualifying differs per status; for KIN the
     * recorded age tokens are copied.
     */
    private void collectCodes(Controlling ctrl, Falldaten fall, Result result)
    {
        for (String lgString : ctrl.validLgs)
        {
            ControllingLG lg = ctrl.getControllingLG(lgString);

            if (result.lc.lctrl == LC.LA_OK_ALT.code())
            {
                if (!lg.hasLA()
                && lg.hasLAAlt())
                    lg.collectCodesOKLAAlt(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_OK_AMB.code())
            {
                if (lg.isAmbExt())
                    lg.collectCodesAmbExt(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_OK_LIGHT.code())
            {
                if (lg.isLight)
                    lg.collectCodes(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_VERSTOSS.code())
            {
                if (lg.isVerstoss())
                    lg.collectCodesNoLA(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_VERSTOSS_ALT.code())
            {
                if (!lg.hasLAAlt())
                    lg.collectCodesNoLAAlt(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_VERSTOSS_BPM.code())
            {
                if (lg.isVerstossBPM())
                    lg.collectCodes(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_VERSTOSS_BPE.code())
            {
                if (lg.isVerstossBPE())
                    lg.collectCodes(result.lc.codes);
            }
            else if (result.lc.lctrl == LC.LA_VERSTOSS_OP.code())
            {
            	// no codes collected for operator violations
            }
            else if (result.lc.lctrl == LC.LA_VERSTOSS_KIN.code())
            {
                if (lg.verstossKind)
                    result.lc.codes.addAll(lg.kinCodes);
            }
        }
    }

    /**
     * Builds the map from rule key to matched groups and codes for one filter. Case codes are
     * visited in a fixed order: diagnoses, then procedures, then AD variables.
     */
    private Map<String, GRule> collectCodesGroupsRules(Falldaten fall, Result result, CodeFilter f)
    {
        Map<String, GRule> rulesGroupsCodes = new TreeMap<>();

        boolean first = true;
        // w31 is added for an empty diagnosis list; processCode also adds it when the main
        // diagnosis code is empty.
        if (fall.diagnosen == null || fall.diagnosen.isEmpty())
            result.errorcode.add(ErrorCode.get("w31"));
        for (FalldatenDiagnose diagnose : fall.diagnosen)
        {
            CodeData data = new CodeData();
            data.laterality = diagnose.seitigkeit;
            data.first = first;
            data.ambExt = false;
            processCode(result, CatalogType.ICD, diagnose.code, data, rulesGroupsCodes, f, fall);

            // Only the main diagnosis's zusatz code is used, and it is recorded as a non-main ICD
            // code with the main diagnosis's laterality.
            if (first && !diagnose.zusatz.isEmpty())
            {
                data.first = false;
                processCode(result, CatalogType.ICD, diagnose.zusatz, data, rulesGroupsCodes, f, fall);
            }

            first = false;
        }

        boolean firstOp = true;
        for (FalldatenBehandlung procedure : fall.behandlungen)
        {
            CodeData data = new CodeData();
            data.laterality = procedure.seitigkeit;
            data.first = firstOp;
            // Only ambExt "3" marks a procedure as outpatient. Only the first two operators of
            // each procedure are kept, in list order.
            data.ambExt = procedure.ambExt != null && procedure.ambExt.equals("3");
            if (procedure.operateure != null)
            {
                if (procedure.operateure.size() > 0)
                {
                    FalldatenOperateur op = procedure.operateure.get(0);
                    data.op1 = op.gln;
                    data.funktion1 = op.funktion;
                    data.zulassung1 = op.zulassung;
                }
                if (procedure.operateure.size() > 1)
                {
                    FalldatenOperateur op = procedure.operateure.get(1);
                    data.op2 = op.gln;
                    data.funktion2 = op.funktion;
                    data.zulassung2 = op.zulassung;
                }
            }
            processCode(result, CatalogType.CHOP, procedure.code, data, rulesGroupsCodes, f, fall);

            firstOp = false;
        }

        // AD variables are added only when a diagnosis or procedure already matched a rule, so
        // attribute values alone never start a rule.
        if (!rulesGroupsCodes.isEmpty())
        {
            CodeData data = new CodeData();
            data.laterality = "";
            data.first = false;
            data.ambExt = false;
            if (matchingCode("S105", parseAgeY(fall, result)))
                processCode(result, CatalogType.AD, "S105", data, rulesGroupsCodes, f, fall);
            if (matchingCode("S107", parseSSW(fall, result)))
                processCode(result, CatalogType.AD, "S107", data, rulesGroupsCodes, f, fall);
            if (matchingCode("S108", parseGGW(fall, result)))
                processCode(result, CatalogType.AD, "S108", data, rulesGroupsCodes, f, fall);
            if (matchingCode("S109", parseDMB(fall, result)))
                processCode(result, CatalogType.AD, "S109", data, rulesGroupsCodes, f, fall);
            if (matchingCode("S110", parseFreiwilligkeit(fall, result)))
                processCode(result, CatalogType.AD, "S110", data, rulesGroupsCodes, f, fall);
        }

        return rulesGroupsCodes;
    }

    /**
     * True when any AD code for this variable has value in [min_value, max_value); e.g. with range
     * 0 to 16 a value of 15 matches and 16 does not. Missing values other than age arrive as -1.
     */
    private boolean matchingCode(String code, int value)
    {
        if (codes.containsKey(CatalogType.AD + "_" + code))
        {
            for (Code c : codes.get(CatalogType.AD + "_" + code))
            {
                boolean match = c.min_value <= value && value < c.max_value;
                if (match)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the rules whose conditions all hold, keyed by SPLG name and rule name. Checks run in
     * order: ICD-only, group count, age, main diagnosis, mandatory groups, then per-group code
     * checks; the first failure skips the rule.
     */
    private Map<String, GRule> getTriggeredRules(Map<String, GRule> rulesGroupsCodes, int ageY, int ageD)
    {
        Map<String, GRule> lgs = new TreeMap<>();

        for (GRule rule : rulesGroupsCodes.values())
        {
            boolean skip = false;

            // LG Schluesselwoerter
            SPLG splg = rule.rule.splg;
            // An ICD-only rule fails if any code matched anywhere in the case is neither ICD nor
            // AD, unless it is a CHOP code belonging to NLG; every rule in the map is scanned, not
            // just this one.
            if (splg.icd_only || rule.rule.icd_only)
            {
                boolean onlyIcd = true;
                for (GRule checkRule : rulesGroupsCodes.values())
                    for (GGroup gg : checkRule.groups.values())
                        for (GCode code : gg.codes.values())
                            if (code.code.catalogType != CatalogType.ICD
                             && code.code.catalogType != CatalogType.AD
                             && !(code.code.catalogType == CatalogType.CHOP && code.code.group.rule.splg.name.equals("NLG")))
                                onlyIcd = false;
                if (!onlyIcd)
                    skip = true;
            }
            if (skip)
                continue;
            
            // A quick pre-check that counts matched groups except stopIfHD ones before AD values
            // are filtered; the exact count follows in the loop further below.
            if (getGroupCount(rule) < rule.rule.minGroupsRequired)
                skip = true;
            if (skip)
                continue;

            // Age limits apply only when both bounds are set. The pair 0/0 means age 0 years and 0
            // to 29 days; otherwise the range is inclusive, e.g. 18 to 65 accepts 18 and 65.
            if (splg.min_alter != -1 && splg.max_alter != -1)
            {
                if ((splg.min_alter == 0) && (splg.max_alter == 0))
                {
                    if (!(ageY == 0 && 0 <= ageD && ageD <= 29))
                        skip = true;
                }
                else
                {
                    if (!(splg.min_alter <= ageY && ageY <= splg.max_alter))
                        skip = true;
                }
            }
            if (skip)
                continue;

            // An hd rule needs the main diagnosis (an ICD code flagged first) inside one of its
            // hdGroup groups.
            if (rule.rule.hd)
            {
                boolean foundHD = false;
                for (GGroup gg : rule.groups.values())
                {
                    if (!gg.group.hdGroup)
                        continue;
                    for (GCode code : gg.codes.values()) 
                        if ((code.code.catalogType == CatalogType.ICD)
                         && code.first)
                        {
                            foundHD = true;
                            break;
                        }
                    if (foundHD)
                        break;
                }
                if (!foundHD)
                    skip = true;
            }
            if (skip)
                continue;

            // Every group the definition marks mustGroup must appear among the matched groups,
            // compared by group name and rule name.
            for (Group group : rule.rule.groups.values())
            {
                if (!group.mustGroup)
                    continue;
                boolean foundGroup = false;
                for (GGroup gg : rule.groups.values())
                {
                    if (!gg.group.name.equals(group.name))
                        continue;
                    if (!gg.group.rule.name.equals(group.rule.name))
                        continue;
                    foundGroup = true;
                    break;
                }
                if (!foundGroup)
                {
                    skip = true;
                    break;
                }
            }
            if (skip)
                continue;

            int requiredGroups = 0;
            for (GGroup gg : rule.groups.values())
            {
                boolean groupSkip = false;

                // AD codes whose stored value lies outside their range are removed from the group
                // in place. Later readers of this GRule, including the callback and calculateMFZO,
                // see only the filtered codes.
                Map<String, GCode> groupCodes = new TreeMap<>();
                for (Map.Entry<String, GCode> e : gg.codes.entrySet())
                {
                    GCode c = e.getValue();
                    if (c.code.catalogType != CatalogType.AD)
                        groupCodes.put(e.getKey(), c);
                    else if (c.code.min_value <= c.value && c.value < c.code.max_value)
                        groupCodes.put(e.getKey(), c);
                }
                gg.codes.clear();
                gg.codes.putAll(groupCodes);

                // A group with fewer codes than minCodesRequired is not counted but does not veto
                // the rule.
                if (gg.codes.size() < gg.group.minCodesRequired)
                    groupSkip = true;

                if (groupSkip)
                    continue;

                if (gg.group.mustGroup && gg.codes.isEmpty())
                {
                    skip = true;
                    break;
                }

                // A stop group that has enough codes vetoes the whole rule, as does a stopIfHD
                // group that contains the main diagnosis.
                if (gg.group.stop && gg.codes.size() >= gg.group.minCodesRequired)
                {
                    skip = true;
                    break;
                }

                if (gg.group.stopIfHD)
                {
                    boolean foundHD = false;
                    for (GCode code : gg.codes.values()) 
                        if ((code.code.catalogType == CatalogType.ICD)
                         && code.first)
                        {
                            foundHD = true;
                            break;
                        }
                    if (foundHD)
                    {
                        skip = true;
                        break;
                    }
                }

                // A needsBilateral group counts only when its codes' lateralities consolidate to
                // "0"; e.g. one code on side "1" and one on side "2" qualifies.
                if (gg.group.needsBilateral)
                {
                    String seit = "";
                    for (GCode code : gg.codes.values())
                        seit = consolidateLaterality(code.laterality, seit);
                    if (!seit.equals("0"))
                        groupSkip = true;
                }
                if (groupSkip)
                    continue;

                requiredGroups++;
            }

            if (requiredGroups < rule.rule.minGroupsRequired)
                skip = true;
            if (skip)
                continue;

            lgs.put(rule.rule.splg.name + "_" + rule.rule.name, rule);
        }

        return lgs;
    }

    /**
     * Groups flagged stopIfHD can only veto a rule, so they are left out of the count compared
     * against minGroupsRequired.
     */
    private int getGroupCount(GRule rule)
    {
        int i = 0;
        for (GGroup gg : rule.groups.values())
        {
            if (gg.group.stopIfHD)
                continue;

            i++;
        }
        return i;
    }
    
    /**
     * Keys are priority strings, so order is by character (e.g. "10" before "9"); two SPLGs with
     * equal priority keep only the last one seen.
     */
    private Collection<String> getLGs(Map<String, GRule> rules)
    {
        Map<String, String> lgs = new TreeMap<>();
        for (GRule rule : rules.values())
            lgs.put(rule.rule.splg.priority, rule.rule.splg.name);
        return lgs.values();
    }

    @Override
    public void close() throws Exception
    {
        if (oplog != null)
            oplog.close();
    }

    /**
     * Returning true removes a definition code from the current calculation.
     */
    private interface CodeFilter
    {
        boolean skip(Code c);
    }
    
    /**
     * Adds every definition code matching catalogType and name to the nested rule → group → code
     * map, creating missing levels. Codes the filter rejects are skipped, but their w10 warning is
     * still recorded.
     */
    private void processCode(Result result, CatalogType catalogType, String name, CodeData data, Map<String, GRule> rulesGroupsCodes
                             , CodeFilter f, Falldaten fall)
    {
        // An empty main-diagnosis code adds w31; other empty codes are silently ignored.
        if (name.isEmpty())
        {
            if (data.first && catalogType == CatalogType.ICD)
                result.errorcode.add(ErrorCode.get("w31"));
            return;
        }

        String key = catalogType + "_" + name;
        if (!codes.containsKey(key))
            return;

        for (Code code : codes.get(key))
        {
            if (code.nnb)
                result.errorcode.add(ErrorCode.get("w10"));

            if (f.skip(code))
                continue;

            String key2 = code.group.rule.splg.name + "_" + code.group.rule.name;
            if (!rulesGroupsCodes.containsKey(key2))
            {
                GRule grule = new GRule();
                grule.rule = code.group.rule;
                rulesGroupsCodes.put(key2, grule);
            }

            GRule grule = rulesGroupsCodes.get(key2);

            String key3 = code.group.rule.splg.name + "_" + code.group.rule.name + "_" + code.group.name;
            if (!grule.groups.containsKey(key3))
            {
                GGroup group = new GGroup();
                group.group = code.group;
                grule.groups.put(key3, group);
            }

            GGroup group = grule.groups.get(key3);

            // A repeated code keeps the first flag of its earliest occurrence. Lateralities are
            // merged, and it stays outpatient only if every occurrence had ambExt "3".
            if (!group.codes.containsKey(key))
            {
                GCode c = new GCode();
                c.code = code;
                c.first = data.first;
                c.laterality = data.laterality;
                c.ambExt = data.ambExt;
                group.codes.put(key, c);
            }
            else
            {
                GCode c = group.codes.get(key);
                c.laterality = consolidateLaterality(c.laterality, data.laterality);
                c.ambExt = c.ambExt && data.ambExt;
            }

            GCode c = group.codes.get(key);

            // AD codes get the case's current value of their variable; if reading it throws, the
            // code is removed and any group or rule left empty is removed with it.
            if (c.code.var != null && !c.code.var.isEmpty())
            {
                try
                {
                    switch (c.code.var)
                    {
                        case "S105":
                            c.value = parseAgeY(fall, result);
                            break;
                        case "S107":
                            c.value = parseSSW(fall, result);
                            break;
                        case "S108":
                            c.value = parseGGW(fall, result);
                            break;
                        case "S109":
                            c.value = parseDMB(fall, result);
                            break;
                        case "S110":
                            c.value = parseFreiwilligkeit(fall, result);
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    group.codes.remove(key);
                    if (group.codes.isEmpty())
                        grule.groups.remove(key3);
                    if (grule.groups.isEmpty())
                        rulesGroupsCodes.remove(key2);
                }
            }

            // A missing function or approval value defaults to "1", and all three fields are
            // trimmed. Operators are appended on each occurrence of the code.
            if (data.op1 != null && !data.op1.isEmpty())
            {
                String funktion = data.funktion1;
                if (funktion == null)
                    funktion = "1";
                String zulassung = data.zulassung1;
                if (zulassung == null)
                    zulassung = "1";
                c.operateure.add(new Operateur(data.op1.trim(), funktion.trim(), zulassung.trim()));
            }
            if (data.op2 != null && !data.op2.isEmpty())
            {
                String funktion = data.funktion2;
                if (funktion == null)
                    funktion = "1";
                String zulassung = data.zulassung2;
                if (zulassung == null)
                    zulassung = "1";
                c.operateure.add(new Operateur(data.op2.trim(), funktion.trim(), zulassung.trim()));
            }
        }
    }

    /**
     * Truncates to at most len characters; e.g. limit("405", 2) gives "40".
     */
    private String limit(String str, int len)
    {
        if (str.length() <= len)
            return str;
        return str.substring(0, len);
    }

    /**
     * Equal values are kept; a "0" on either side, or "1" meeting "2", gives "0"; otherwise the
     * first argument wins. Starting from "", codes on sides "1" then "2" give "1" then "0".
     */
    private String consolidateLaterality(String seit, String tot)
    {
        if (seit.equals(tot))
            return seit;
        if (seit.equals("0"))
            return "0";
        if (tot.equals("0"))
            return "0";
        if (seit.equals("1") && tot.equals("2"))
            return "0";
        if (seit.equals("2") && tot.equals("1"))
            return "0";
        return seit;
    }

    /**
     * A missing or non-numeric age adds w11 and becomes 50. An age outside 0 to 200 also adds w11
     * but is returned unchanged.
     */
    private int parseAgeY(Falldaten fall, Result result)
    {
        Integer age = parseIntValue(fall.agey);

        if (age == null || age < 0 || age > 200)
            result.errorcode.add(ErrorCode.get("w11"));

        return age == null ? 50 : age;
    }

    /**
     * w12 is added when the year age is the string "0" and the day age is missing or outside 1 to
     * 365. w21 is added when both ages are positive; parseAgeY is re-run here and may add w11
     * again.
     */
    private int parseAgeD(Falldaten fall, Result result)
    {
        Integer age = parseIntValue(fall.aged);

        if (fall.agey != null && fall.agey.equals("0") && (age == null || age < 1 || age > 365))
            result.errorcode.add(ErrorCode.get("w12"));

        if (age != null && age > 0 && parseAgeY(fall, result) > 0)
            result.errorcode.add(ErrorCode.get("w21"));

        return age == null ? 0 : age;
    }

    /**
     * Only the first two characters are parsed. A value outside 0 to 52 adds w13 but is still
     * returned, and a missing value becomes -1.
     */
    private int parseSSW(Falldaten fall, Result result)
    {
        Integer ssw = parseIntValue(limit(fall.ssw, 2));

        if (ssw != null && (ssw < 0 || ssw > 52))
            result.errorcode.add(ErrorCode.get("w13"));

        return ssw == null ? -1 : ssw;
    }

    /**
     * Values outside 250 to 20000 add w14 but are returned unchanged; missing becomes -1.
     */
    private int parseGGW(Falldaten fall, Result result)
    {
        Integer ggw = parseIntValue(fall.ggw);

        if (ggw != null && (ggw < 250 || ggw > 20000))
            result.errorcode.add(ErrorCode.get("w14"));

        return ggw == null ? -1 : ggw;
    }

    /**
     * Values outside 0 to 10000 add w15 but are returned unchanged; missing becomes -1.
     */
    private int parseDMB(Falldaten fall, Result result)
    {
        Integer dmb = parseIntValue(fall.dmb);

        if (dmb != null && (dmb < 0 || dmb > 10000))
            result.errorcode.add(ErrorCode.get("w15"));

        return dmb == null ? -1 : dmb;
    }

    /**
     * No range check; missing or non-numeric becomes -1.
     */
    private int parseFreiwilligkeit(Falldaten fall, Result result)
    {
        Integer wert = parseIntValue(fall.freiwilligkeit);

        return wert == null ? -1 : wert;
    }

    /**
     * Null, empty or non-numeric text gives null. Integer.valueOf accepts a leading sign but
     * rejects surrounding spaces.
     */
    private Integer parseIntValue(String value)
    {
        if (value == null)
            return null;
        if (value.isEmpty())
            return null;
        try
        {
            return Integer.valueOf(value);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * "BP;" is always first, and BP is skipped in the loop so it is not listed twice.
     */
    public List<String> getLGs()
    {
        List<String> result = new ArrayList<>();

        result.add("BP;");

        for (SPLG splg : def.getSortedSPLGs())
        {
            if (splg.display.equals("BP"))
                continue;
            result.add(splg.display + ";");
        }

        return result;
    }

    /**
     * SPLGs with mfz_spital 0 are left out; a value of 1 prints as an empty field, e.g. "X;"
     * versus "X;2".
     */
    public List<String> getMFZSs()
    {
        List<String> result = new ArrayList<>();

        for (SPLG splg : def.getSortedSPLGs())
        {
            if (splg.mfz_spital == 0)
                continue;
            result.add(splg.display + ";" + (splg.mfz_spital == 1 ? "" : splg.mfz_spital));
        }

        return result;
    }

    /**
     * Same format as getMFZSs, using mfz_operateur.
     */
    public List<String> getMFZOs()
    {
        List<String> result = new ArrayList<>();

        for (SPLG splg : def.getSortedSPLGs())
        {
            if (splg.mfz_operateur == 0)
                continue;
            result.add(splg.display + ";" + (splg.mfz_operateur == 1 ? "" : splg.mfz_operateur));
        }

        return result;
    }

    /**
     * A non-empty configured canton takes precedence over the patient's home canton.
     */
    private String getApplicableKanton(String wohnkanton)
    {
        if (!kanton.isEmpty())
            return kanton;
        return wohnkanton;
    }
}
