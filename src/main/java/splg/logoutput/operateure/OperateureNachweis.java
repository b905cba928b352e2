/*
 * Collects text lines per GLN and per hospital case, then writes them as a grouped plain-text
 * report. Where a checker is present, each GLN's block is enriched with register person data it
 * looks up. log fills a sorted GLN-to-case-to-lines structure and addUnknown records GLNs in a
 * separate set. writeLog, which close calls with the stored output, renders both collections, and
 * reset empties them so the instance can be reused. GLNs and case keys come out sorted, while the
 * texts within a case keep the order they were logged in.
 */
package splg.logoutput.operateure;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.configuration.Spitaeler;
import splg.grouper.OperateureChecker;
import splg.logoutput.Output;
import splg.medreg.MedregPerson;
import splg.medreg.MedregQualification;

public class OperateureNachweis implements AutoCloseable {

  /**
   * Maps GLN to case key (spital/abteilung/fallid) to the logged texts; both map levels are
   * TreeMaps, so the report comes out sorted.
   */
  private Map<String,Map<String,List<String>>> data = new TreeMap<>();
  private Set<String> unknowns = new TreeSet<>();
  private OperateureChecker checker;
  private Output output;

  public OperateureNachweis(Output output, OperateureChecker checker) {
    this.output = output;
    this.checker = checker;
  }

  public void log(String gln, String spital, String abteilung, String fallid, String text) {
    if (!data.containsKey(gln)) data.put(gln, new TreeMap<>());
    Map<String,List<String>> faelle = data.get(gln);
    String fall = spital+"/"+abteilung+"/"+fallid;
    if (!faelle.containsKey(fall)) faelle.put(fall, new ArrayList<>());
    faelle.get(fall).add(text);
  }

  public void addUnknown(String gln) {
    unknowns.add(gln);
  }

  public void reset() {
    data.clear();
    unknowns.clear();
  }

  /**
   * Writes the report to the constructor's output before closing it, so closing is what produces
   * the contents.
   */
  @Override
  public void close() throws Exception {
    writeLog(output);
    output.close();
  }

  /**
   * The register block is skipped when no checker was given or the checker returns no person; the
   * unknown-GLN section likewise needs a checker and at least one entry.
   */
  public void writeLog(Output output) throws IOException {
    DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    for (String gln : data.keySet()) {
      output.append("============================================================================================");
      output.append("");
      output.append("GLN "+gln);
      output.append("");
      if (checker != null) {
        MedregPerson person = checker.getMedregPerson(gln);
        if (person != null) {
          output.append(person.name);
          for (MedregQualification medregQualification : person.qualifications) {
            // One row per qualification: title padded or cut to 60 chars, then year, country cut
            // to 15 chars, and the date as dd.MM.yyyy or "-" when absent.
            output.append(String.format("%-60s %d %-15s %s",
              limit(medregQualification.title, 60),
              medregQualification.year,
              limit(medregQualification.country, 15),
              medregQualification.date==null?"-":df.format(medregQualification.date)));
          }
          output.append("");
        }
      }
      for (String fall : data.get(gln).keySet()) {
        // The limit of 3 splits the key built in log back apart; any slash inside fallid stays in
        // the third part.
        String[] parts = fall.split("/", 3);
        String spital = parts[0];
        String abteilung = parts[1];
        String fallid = parts[2];
        output.append(String.format("%s, %s, %s, FALLID=%s", Spitaeler.getKuerzel(spital, abteilung), spital, abteilung, fallid));
        for (String text : data.get(gln).get(fall)) {
          output.append(text);
        }
        output.append("");
      }
    }
    if (checker != null && !unknowns.isEmpty()) {
      output.append("============================================================================================");
      output.append("");
      output.append("GLN ohne Medreg Infos");
      output.append("");
      for (String gln : unknowns) {
        output.append(gln);
      }
    }
  }

  /**
   * Cuts to len characters including a three-dot suffix, so a 70-char title with len 60 becomes
   * its first 57 chars plus "..."; null becomes an empty string.
   */
  private String limit(String s, int len) {
    if (s == null) return "";
    if (s.length()>len) return s.substring(0,len-3)+"...";
    return s;
  }
}
