/*
 * Builds the extended GAF variant, which adds further case fields such as DRG, MDC, CW and PCCL to
 * each line. Lines come out in the same order and number as in the basic builder. The main-line
 * marker here is the FALLZAHL column rather than HD, and it falls on a treatment when the case has
 * no coded diagnosis.
 */
package splg.output.gaf;

import java.util.HashMap;
import java.util.Map;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgcatalog.SplgCatalog;
import splg.output.grouper.GrouperOutput;
import splg.util.Join;

public class GafBuilderVerbose extends GafBuilder {

  private static final String[] HEADER = new String[]{
    "BURNR",
    "PLZ",
    "SKZ",
    "FALLID",
    "MKCODE",
    "FALLZAHL", // 1=Hauptdiagnose (ohne Diagnose: erste Behandlung)
    "SPLG",
    "DRG",
    "MDC",
    "CW",
    "PCCL",
    "LACTRL",
    "LACTRLCODE",
    "MFZ",
    "MFZO",
    "ERRORCODE",
    "EA",
    "AvE",
    "AHD",
    "AnA",
    "ED",
    "WE",
    "EI",
    "GEW",

    "FALLTYP",
    "WK",
    "AGE_Y",
    "AGE_D",
    "SSW",
    "GGW",
    "DMB",
    "BEGINN",
    "SEITIGKEIT",
    "AMB-EXT",
    "OPERATEURE",
    "CATALOG",
    "LENGTH",
    "CODE",
    "CODABLE",
    "CODETEXT",
    "NNB",
    "CHILD",
    "AVS",
    "LG01",
    "LG02",
    "LG03",
    "LG04",
    "LG05",
    "LG06",
    "LG07",
    "LG08",
    "LG09",
    "LG10",
    "LG11",
    "LG12",
  };


  public GafBuilderVerbose(SplgCatalog catalog) {
    super(catalog);
  }

  @Override
  public String getHeader() {
    return Join.semicolon((Object[]) HEADER);
  }

  @Override
  public String[] getLines(String skz, Falldaten falldaten, GrouperOutput grouperOutput) {
    int lineCount = getLineCount(falldaten);
    // At least one slot: a case with nothing coded still yields one line, marked FALLZAHL=1, with
    // blank code columns.
    String[] res = new String[Math.max(1, lineCount)];
    int next=0;
    if (lineCount == 0) {
      // no diagnosis or treatment --> only error line from grouper is written
      Map<String,Object> map = new HashMap<>();
      collectCommon(map, skz, falldaten, grouperOutput, "1");
      collectCatalog(map, CatalogType.ICD, null);
      res[next++] = convertToLine(map, HEADER);
    } else {
      // one line per Diagnose and Behandlung
      boolean first = true;
      for (FalldatenDiagnose diag : falldaten.diagnosen) {
        if (diag.code.isEmpty()) continue;
        Map<String,Object> map = new HashMap<>();
        // first stays true through the diagnosis loop when no diagnosis has a code, and then the
        // first coded treatment gets FALLZAHL=1 instead. With all diagnoses empty and treatments A
        // and B, A gets 1 and B gets 0.
        collectCommon(map, skz, falldaten, grouperOutput, first?"1":"0");
        // collectDiagnose also sets HD, which has no column in this header, so only its SEITIGKEIT
        // appears.
        collectDiagnose(map, diag, first);
        collectCatalog(map, CatalogType.ICD, diag.code);
        res[next++] = convertToLine(map, HEADER);
        if (!diag.zusatz.isEmpty()) {
          Map<String,Object> map2 = new HashMap<>();
          collectCommon(map2, skz, falldaten, grouperOutput, "0");
          // Unlike the basic builder, the zusatz line takes SEITIGKEIT from its parent diagnosis;
          // its FALLZAHL is always 0.
          collectDiagnose(map2, diag, false);
          collectCatalog(map2, CatalogType.ICD, diag.zusatz);
          res[next++] = convertToLine(map2, HEADER);
        }
        first = false;
      }
      for (FalldatenBehandlung beh : falldaten.behandlungen) {
        if (beh.code.isEmpty()) continue;
        Map<String,Object> map = new HashMap<>();
        collectCommon(map, skz, falldaten, grouperOutput, first?"1":"0");
        collectBehandlung(map, beh);
        collectCatalog(map, CatalogType.CHOP, beh.code);
        res[next++] = convertToLine(map, HEADER);
        // Cleared after each treatment so that at most one line in the case gets FALLZAHL=1.
        first = false;
      }
    }
    return res;
  }

  /**
   * Puts the case-level and grouper fields that repeat on every line; the first argument is
   * written as FALLZAHL.
   */
  private void collectCommon(Map<String, Object> map, String skz, Falldaten falldaten, GrouperOutput grouperOutput, String first) {
    map.put("BURNR", falldaten.burnr);
    map.put("PLZ", falldaten.plz);
    map.put("SKZ", skz);
    map.put("FALLID", falldaten.fallid);
    map.put("MK", falldaten.mk);
    map.put("MKCODE", falldaten.mk);
    map.put("FALLZAHL", first);
    map.put("SPLG", grouperOutput.getSplg());
    map.put("DRG", falldaten.drg);
    map.put("MDC", falldaten.mdc);
    map.put("CW", falldaten.cw);
    map.put("PCCL", falldaten.pccl);
    map.put("LACTRL", grouperOutput.getLactrl());
    map.put("LACTRLCODE", grouperOutput.getLactrlCode());
    map.put("MFZ", grouperOutput.getMfz());
    map.put("MFZS", grouperOutput.getMfz());
    map.put("MFZO", grouperOutput.getMfzoString());
    map.put("ERRORCODE", grouperOutput.getErrorcode());
    map.put("EA", falldaten.ea);
    map.put("AvE", falldaten.ave);
    map.put("AVE", falldaten.ave);
    map.put("AHD", falldaten.ad);
    map.put("AnA", falldaten.ana);
    map.put("ANA", falldaten.ana);
    map.put("ED", falldaten.ed);
    // Column names differ from the field names here: AHD comes from ad and WE from weg.
    map.put("WE", falldaten.weg);
    map.put("EI", falldaten.ei);
    map.put("GEW", falldaten.gew);
    map.put("FALLTYP", getFalltyp(falldaten));
    map.put("WK", falldaten.wohnkanton);
    map.put("AGE_Y", falldaten.agey);
    map.put("AGE_D", falldaten.aged);
    map.put("SSW", falldaten.ssw);
    map.put("GGW", falldaten.ggw);
    // A DMB of "0" is written as an empty field.
    map.put("DMB", falldaten.dmb.equals("0")?"":falldaten.dmb);
  }

}
