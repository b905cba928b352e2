/*
 * Shared base for building semicolon-separated GAF export lines from a case's data and its grouper
 * result. Subclasses fill one Map per output line through the collect helpers, keyed by column
 * name. convertToLine then emits the values in the order of the subclass's header and writes an
 * empty field for any column that no helper set. getLineCount tells subclasses how many lines a
 * case produces, so they can size their result array up front.
 */
package splg.output.gaf;

import java.util.Map;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Falltyp;
import splg.definition.splgcatalog.CatalogEntry;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgcatalog.SplgCatalog;
import splg.output.grouper.GrouperOutput;

public abstract class GafBuilder {

  protected SplgCatalog catalog;

  protected GafBuilder(SplgCatalog catalog) {
    this.catalog = catalog;
  }

  public abstract String getHeader();
  public abstract String[] getLines(String skz, Falldaten falldaten, GrouperOutput grouperOutput);

  public static GafBuilder getBasicBuilder(SplgCatalog catalog) {
    return new GafBuilderBasic(catalog);
  }

  public static GafBuilder getVerboseBuilder(SplgCatalog catalog) {
    return new GafBuilderVerbose(catalog);
  }

  /**
   * Formats operators as [gln:funktion:zulassung] joined by commas, so two operators give
   * "[g1:f1:z1],[g2:f2:z2]"; the final comma is trimmed, and a null or empty list yields an empty
   * string.
   */
  protected String getOperateure(FalldatenBehandlung falldatenBehandlung) {
    StringBuilder sb = new StringBuilder();
    if (falldatenBehandlung.operateure != null) {
      for (FalldatenOperateur operateur : falldatenBehandlung.operateure) {
        sb.append("[");
        sb.append(operateur.gln);
        sb.append(":");
        sb.append(operateur.funktion);
        sb.append(":");
        sb.append(operateur.zulassung);
        sb.append("]");
        sb.append(",");
      }
      if (sb.length()>0) {
        sb.setLength(sb.length()-1);
      }
    }
    return sb.toString();
  }

  protected String getFalltyp(Falldaten falldaten) {
    return Falltyp.get(falldaten);
  }

  protected String convertToLine(Map<String, Object> map, String[] header) {
    StringBuilder sb = new StringBuilder();
    for (String s : header) {
      sb.append(map.getOrDefault(s, "")).append(";");
    }
    // Drops the trailing separator; this expects at least one header column.
    sb.setLength(sb.length()-1);
    return sb.toString();
  }

  protected void collectDiagnose(Map<String, Object> map, FalldatenDiagnose diagnose, boolean is_hd) {
    map.put("HD", is_hd?"1":"0");
    map.put("SEITIGKEIT", diagnose.seitigkeit);
  }

  protected void collectBehandlung(Map<String, Object> map, FalldatenBehandlung behandlung) {
    map.put("HD", "0");
    map.put("BEGINN", behandlung.beginn);
    map.put("SEITIGKEIT", behandlung.seitigkeit);
    map.put("AMB-EXT", behandlung.ambExt);
    map.put("OPERATEURE", getOperateure(behandlung));
  }

  /**
   * A null code adds nothing, leaving all catalog columns blank. An unknown code still gets
   * CATALOG, LENGTH and a formatted CODE. A known code also gets the entry text and flags plus its
   * SPLG assignments as LG01, LG02 and so on, with the index zero-padded to two digits; the
   * headers shown have columns up to LG12.
   */
  protected void collectCatalog(Map<String, Object> map, CatalogType catalog, String code) {
    if (code == null) return;
    CatalogEntry entry = this.catalog.getEntry(catalog, code);
    map.put("CATALOG", catalog == CatalogType.ICD ? "0" : "1");
    if (entry == null) {
      map.put("LENGTH", code.length());
      map.put("CODE", formattedCode(code, catalog));
      return;
    }
    map.put("LENGTH", entry.length);
    map.put("CODE", entry.fullCode);
    map.put("CODABLE", entry.codable);
    map.put("CODETEXT", entry.textDE);
    map.put("NNB", entry.nnb);
    map.put("CHILD", entry.child);
    map.put("AVS", entry.avs);
    int nr = 1;
    for (String s : entry.splgs) {
      String idx = Integer.toString(nr++);
      if (idx.length()<2) idx="0"+idx;
      map.put("LG"+idx, s);
    }
  }

  /**
   * ICD codes pass through unchanged; other codes get a Z prefix and a dot before every second
   * character, so "123456" becomes "Z12.34.56" and "12345" becomes "Z12.34.5".
   */
  private String formattedCode(String code, CatalogType catalog) {
    if (catalog == CatalogType.ICD) {
      return code;
    }
    String result = "Z";
    for (int i=0; i<code.length(); i++) {
      if (i > 0 && i % 2 == 0) {
        result+=".";
      }
      result+=code.charAt(i);
    }
    if (result.endsWith(".")) {
      result = result.substring(0, result.length()-1);
    }
    return result;
  }

  /**
   * Must match the loops in the subclasses' getLines: one line per diagnosis with a code, one more
   * if it has a zusatz code, and one per treatment with a code. Two coded diagnoses, one with
   * zusatz, plus one coded treatment give 4.
   */
  protected int getLineCount(Falldaten falldaten) {
    int res = 0;
    for (FalldatenDiagnose diagnose : falldaten.diagnosen) {
      if (diagnose.code.isEmpty()) continue;
      if (!diagnose.zusatz.isEmpty()) res++;
      res++;
    }
    for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
      if (behandlung.code.isEmpty()) continue;
      res++;
    }
    return res;
  }

}
