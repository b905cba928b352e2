/*
 * Holds one year's hospital lists as Leistungsauftraege keyed by start date and answers
 * list-status and mandate questions. load groups the files by the yyyyMMdd date in their names and
 * skips dates from later years; each date's group becomes one Leistungsauftraege. A lookup for a
 * date uses the latest list starting on or before it. setWhitelist replaces the lg values for
 * which any existing list is enough.
 */
package splg.definition.spitalliste;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import splg.definition.leistungsauftraege.Leistungsauftraege;
import splg.grouper.ListState;

/** Spitallisten eines Jahres, je Datei gueltig ab dem Datum im Namen (sonst ab 1. Januar) */
public class Spitalliste
{
    private static final Pattern DATUM = Pattern.compile("\\d{8}");

    private TreeMap<Date, Leistungsauftraege> listen = new TreeMap<>();
    private List<String> whitelist = new ArrayList<>();
    private Date januar;

    public static Spitalliste load(List<File> files, int year)
    {
        Spitalliste result = new Spitalliste();
        result.januar = parse(year + "0101");
        // Dateien mit dem gleichen Beginn bilden zusammen eine Liste
        TreeMap<Date, List<File>> dateien = new TreeMap<>();
        for (File f : files)
        {
            Matcher m = DATUM.matcher(f.getName());
            // The first run of eight digits in the name is read as yyyyMMdd. A file without such a
            // run counts from 1 January of the year.
            String datum = m.find() ? m.group() : year + "0101";
            // Only the year part is compared, so files dated in a later year are dropped.
            // Earlier-year files are kept and stay in force until a newer list starts.
            if (Integer.parseInt(datum.substring(0, 4)) > year)
                continue;
            // Files with the same start date end up in one list, combined into one
            // Leistungsauftraege.
            dateien.computeIfAbsent(parse(datum), d -> new ArrayList<File>()).add(f);
        }
        for (Map.Entry<Date, List<File>> e : dateien.entrySet())
            result.listen.put(e.getKey(), new Leistungsauftraege(e.getValue()));
        return result;
    }

    private static Date parse(String datum)
    {
        try
        {
            // SimpleDateFormat is lenient by default, so out-of-range digits roll over instead of
            // failing. Only unreadable text throws, and it is rethrown as IllegalArgumentException
            // carrying the text.
            return new SimpleDateFormat("yyyyMMdd").parse(datum);
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException(datum, e);
        }
    }

    public Spitalliste setWhitelist(List<String> whitelist)
    {
        this.whitelist = whitelist;
        return this;
    }

    // Liste mit dem neusten Beginn nicht nach date
    private Leistungsauftraege inKraft(Date date)
    {
        // floorEntry gives the entry with the greatest start not after date, or null when every
        // list starts later.
        Map.Entry<Date, Leistungsauftraege> e = listen.floorEntry(date);
        return e == null ? null : e.getValue();
    }

    public ListState getStatus(String burnr, String plz, String kanton)
    {
        // The status is judged by the list in force on 1 January of the year, not by any case
        // date.
        Leistungsauftraege la = inKraft(januar);
        return la == null ? ListState.NO_LIST_EXISTS : la.listStatus(burnr, plz, kanton);
    }

    public boolean hasLA(String burnr, String plz, String kanton, String lg, Date date)
    {
        Leistungsauftraege la = inKraft(date);
        if (la == null)
            return false;
        // For whitelisted lg values, any list status other than NO_LIST_EXISTS counts as a
        // mandate, without asking whether the list allows that lg.
        if (whitelist.contains(lg))
            return la.listStatus(burnr, plz, kanton) != ListState.NO_LIST_EXISTS;
        return la.allows(burnr, plz, kanton, lg);
    }
}
