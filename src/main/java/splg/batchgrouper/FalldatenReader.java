/*
 * Reads hospital case data in one of several input formats, from a file or from an already opened
 * reader, and hands each parsed Falldaten to the FalldatenCallback as soon as it is read. Each
 * constructor does all the work: it picks a read method by FileFormat and returns once the input
 * is consumed, so the object keeps no results. Line-based formats are parsed record by record, and
 * a failing record is reported to Output and Log and then skipped. The SQL formats open the JDBC
 * connection named in the input and build cases from the result rows. The skz field holds a
 * hospital short code that is set from the file name or a BFS header and copied into cases.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import splg.configuration.Spitaeler;
import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.parser.BfsMsParser;
import splg.data.falldaten.parser.PrismaParser;
import splg.data.falldaten.parser.SplgAppParser;
import splg.data.falldaten.parser.SplgJsonParser;
import splg.data.falldaten.parser.SplgTextParser;
import splg.data.falldaten.parser.SplgXmlParser;
import splg.data.falldaten.parser.SwissDrgLegacyParser;
import splg.data.falldaten.parser.SwissDrgParser;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;
import splg.logoutput.log.Log;

/** alle möglichen Inputs einlesen und das Resultat via Callback an den
 * BatchGrouper übergeben */
public class FalldatenReader {

  /** SKZ von Inputs also CH-DRG */
  private String skz = "-";

  /** Callback für Falldaten */
  private FalldatenCallback callback;

  /** Loggt Fehler beim einlesen */
  private Output output;

  /** Falldaten aus einem Reader einlesen */
  public FalldatenReader(int erhebungsjahr, Reader reader, FileFormat format,
      Bereich bereich, Output output, FalldatenCallback callback) {
    this.callback = callback;
    this.output = output;
    // Any exception that escapes a read method, such as an I/O error or a parse error in the SQL
    // readers, ends up in the catch below and is only logged; cases already passed to the callback
    // stay delivered.
    try {
      // Unlike the file constructor, an unknown format returns here without any message to output.
      if(format == FileFormat.UNKNOWN) return;
      // Closing this BufferedReader at the end of the try also closes the reader passed in by the
      // caller.
      try (BufferedReader textreader = new BufferedReader(reader)) {
        switch(format) {
          case SPLG_APP :
            // splg app schnittstelle
            readSplgApp(textreader);
            break;
          case PRISMA :
            // prisma export
            readPrisma(textreader, erhebungsjahr);
            break;
          case MS_BFS :
            // Minimaldatensatz des Bundesamts für Statistik
            readBfsMs(textreader);
            break;
          case SWISS_DRG_LEGACY :
            // swiss drg legacy
            readSwissDrgLegacy(textreader);
            break;
          case SWISS_DRG :
            // swiss drg
            readSwissDrg(textreader);
            break;
          case SQL_QUERY_WIDE :
            // wide format
            readSQL(textreader);
            break;
          case SQL_QUERY_LONG :
            // long format
            readSQLLong(textreader);
            break;
          case SPLG_TEXT :
            // text file in splg eigenem textformat
            readSplgText(textreader);
            break;
          case SPLG_XML :
            // splg xml export
            readSplgXml(textreader, "-");
            break;
          case SPLG_JSON :
            // splg json export
            readSplgJson(textreader, "-");
            break;
          default :
            break;
        }
      }
    } catch(Exception e) {
      Log.log("Fehler beim Einlesen der Daten", e);
    }
  }

  /** Falldaten aus einer Datei einlesen */
  public FalldatenReader(final File input, final FileFormat format,
      final Bereich bereich, Output output, FalldatenCallback callback) {
    this.callback = callback;
    this.output = output;
    try {
      // An unknown format is reported to both the user output and the log, naming the file, and
      // nothing is read.
      if(format == FileFormat.UNKNOWN) {
        output.append("Input Datei " + input.getName()
            + " hat unbekanntes Format und wird nicht gelesen");
        Log.log("Input Datei " + input.getName()
            + " hat unbekanntes Format und wird nicht gelesen");
        return;
      }
      // The charset depends on the format (see getFileEncoding), and the reader uses a buffer of
      // 1,000,000 characters.
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(new FileInputStream(input),
              getFileEncoding(format)), 1000000)) {
        switch(format) {
          case SPLG_APP :
            // splg app schnittstelle
            readSplgApp(reader);
            break;
          case PRISMA :
            // prisma export
            readPrisma(reader, getErhebungsjahr(input.getName()));
            break;
          case MS_BFS :
            // Minimaldatensatz des Bundesamts für Statistik
            readBfsMs(reader);
            break;
          case SWISS_DRG_LEGACY :
            // swiss drg legacy
            skz = getSpitalKurzzeichen(input);
            readSwissDrgLegacy(reader);
            break;
          case SWISS_DRG :
            // swiss drg
            readSwissDrg(reader);
            break;
          case SQL_QUERY_WIDE :
            // wide format
            readSQL(reader);
            break;
          case SQL_QUERY_LONG :
            // long format
            readSQLLong(reader);
            break;
          case SPLG_TEXT :
            // text file in splg eigenem textformat
            readSplgText(reader);
            break;
          case SPLG_XML :
            // splg xml export
            readSplgXml(reader, input.getName());
            break;
          case SPLG_JSON :
            // splg json export
            readSplgJson(reader, input.getName());
            break;
          case SQL_TEMPLATE :
            // sql template, ergibt long format query
            readSQLTemplate(reader);
            break;
          default :
            break;
        }
      }
    } catch(Exception e) {
      Log.log("Fehler beim Einlesen der Datei " + input, e);
    }
  }

  /** splg app schnittstelle */
  private void readSplgApp(BufferedReader reader) throws Exception {
    // One line is one case. line_no is 1-based and names the failing line in the message, after
    // which reading goes on with the next line.
    String line = reader.readLine();
    int line_no = 1;
    while(line != null) {
      try {
        callback.fall(SplgAppParser.parse(line));
      } catch(Exception e) {
        output.append("Failed to parse line " + line_no);
        Log.log("Failed to parse line " + line_no, e);
        // ignore errors -- TODO think about improvements
      }
      line = reader.readLine();
      line_no++;
    }
  }

  /** prisma export */
  private void readPrisma(BufferedReader reader, int erhebungsjahr)
      throws Exception {
    String line = reader.readLine();
    int line_no = 1;
    while(line != null) {
      try {
        Falldaten fall = PrismaParser.parse(line, erhebungsjahr);
        // The hospital code falls back in two steps: first the code from the line itself, then the
        // hospital list looked up by BUR number and postal code, and finally "-". Because or()
        // treats an empty string as missing, an empty code also falls through.
        fall.skz = or(fall.skz, Spitaeler.getKuerzel(fall.burnr, fall.plz));
        fall.skz = or(fall.skz, "-"); // todo l3/internes kuerzel?
        callback.fall(fall);
      } catch(Exception e) {
        output.append("Failed to parse line " + line_no);
        Log.log("Failed to parse line " + line_no, e);
        // ignore errors -- TODO think about improvements
      }
      line = reader.readLine();
      line_no++;
    }
  }

  /** swiss drg legacy, CH-DRG legacy */
  private void readSwissDrgLegacy(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int line_no = 1;
    while(line != null) {
      try {
        Falldaten fall = SwissDrgLegacyParser.parse(line);
        // skz is the code taken from the file name in the file constructor, or "-" when read from
        // a Reader; it overwrites whatever the parser set.
        fall.skz = skz;
        fall.isSwissDRG = true;
        callback.fall(fall);
      } catch(Exception e) {
        output.append("Failed to parse line " + line_no);
        Log.log("Failed to parse line " + line_no, e);
        // ignore errors -- TODO think about improvements
      }
      line = reader.readLine();
      line_no++;
    }
  }

  /** swiss drg CH-DRG */
  private void readSwissDrg(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int line_no = 1;
    while(line != null) {
      try {
        Falldaten fall = SwissDrgParser.parse(line);
        // No read path sets skz for this format, so every case gets the initial "-".
        fall.skz = skz;
        fall.isSwissDRG = true;
        callback.fall(fall);
      } catch(Exception e) {
        output.append("Failed to parse line " + line_no);
        Log.log("Failed to parse line " + line_no, e);
        // ignore errors -- TODO think about improvements
      }
      line = reader.readLine();
      line_no++;
    }
  }

  /** splg text im eigenen format */
  private void readSplgText(BufferedReader reader) throws Exception {
    // Each case spans three non-empty lines. Blank lines and "SPLG-INPUT" header lines are
    // dropped, and the header is put back in front of each three-line slice before it is parsed.
    String line = reader.readLine();
    int line_nr = 1;
    int slice_nr = 0;
    StringBuilder slice = new StringBuilder();
    while(line != null) {
      String str = line.trim();
      if(!str.equals("SPLG-INPUT") && !str.isEmpty()) {
        slice.append(str).append("\r\n");
        slice_nr++;
        // The slice is parsed after its third collected line. For example, the lines header, L1,
        // blank, L2, L3 give one parse of "SPLG-INPUT\r\nL1\r\nL2\r\nL3\r\n". Lines are trimmed,
        // so indentation is lost.
        if(slice_nr == 3) {
          try {
            callback.fall(
                SplgTextParser.parse("SPLG-INPUT\r\n" + slice.toString()));
          } catch(Exception e) {
            // line_nr here is the number of the third line of the slice.
            output.append("Failed to parse line " + line_nr);
            Log.log("Failed to parse line " + line_nr, e);
            // ignore errors -- TODO think about improvements
          }
          slice = new StringBuilder();
          slice_nr = 0;
        }
      }
      line = reader.readLine();
      line_nr++;
    }
    // A final slice of one or two lines is still parsed; for example, four case lines give one
    // full case plus a slice of one line. The reported line_nr is then one past the last line.
    if(slice.length() > 0)
      try {
        callback
            .fall(SplgTextParser.parse("SPLG-INPUT\r\n" + slice.toString()));
      } catch(Exception e) {
        output.append("Failed to parse line " + line_nr);
        Log.log("Failed to parse line " + line_nr, e);
        // ignore errors -- TODO think about improvements
      }
  }

  /** splg xml export */
  private void readSplgXml(BufferedReader reader, String filename)
      throws Exception {
    try {
      // The parser reads the whole stream and calls the callback itself. Any exception aborts the
      // rest of the file and is reported once, with the file name.
      SplgXmlParser.parseAll(reader, callback);
    } catch(Exception e) {
      output.append("Failed to parse xml file " + filename);
      Log.log("Failed to parse xml file " + filename, e);
      // ignore errors -- TODO think about improvements
    }
  }

  /** splg json export */
  private void readSplgJson(BufferedReader reader, String filename)
      throws Exception {
    try {
      // Handled the same way as XML: the parser pushes cases to the callback, and one failure ends
      // the file.
      SplgJsonParser.parseAll(reader, callback);
    } catch(Exception e) {
      output.append("Failed to parse json file " + filename);
      Log.log("Failed to parse json file " + filename, e);
      // ignore errors -- TODO think about improvements
    }
  }

  /** bfs minimaldatensatz */
  private void readBfsMs(BufferedReader reader) throws Exception {
    String line = reader.readLine();
    int line_nr = 1;
    // An optional first line starting with "MX" sets skz from its third pipe-separated field, e.g.
    // "MX|a|ABC|..." gives "ABC". Without that line skz stays "-".
    if(line.startsWith("MX")) {
      skz = line.split("\\|")[2];
      // eine MB-Zeile direkt nach dem MX-Header wird übersprungen
      line = reader.readLine();
      line_nr++;
      // The MB line right after the header is consumed here, so the first slice starts with the
      // line after it.
      if(line.startsWith("MB")) {
        line = reader.readLine();
        line_nr++;
      }
    }
    StringBuilder slice = new StringBuilder();
    while(line != null) {
      // Every later MB line closes the collected slice as one case and starts a new slice with
      // itself. The length check keeps an MB line at the very start from flushing an empty slice.
      if(line.startsWith("MB") && slice.length() > 0) {
        try {
          Falldaten fall = BfsMsParser.parse(slice.toString());
          fall.skz = getPatchedSKZ(skz, fall);
          callback.fall(fall);
        } catch(Exception e) {
          // line_nr points at the MB line that starts the next case, not at a line of the failing
          // slice.
          output.append("Failed to parse line " + line_nr);
          Log.log("Failed to parse line " + line_nr, e);
          // ignore errors -- TODO think about improvements
        }
        slice = new StringBuilder();
      }
      slice.append(line).append("\r\n");
      line = reader.readLine();
      line_nr++;
    }
    // The last case has no following MB line, so it is flushed after the loop.
    if(slice.length() > 0)
      try {
        Falldaten fall = BfsMsParser.parse(slice.toString());
        fall.skz = getPatchedSKZ(skz, fall);
        callback.fall(fall);
      } catch(Exception e) {
        output.append("Failed to parse line " + line_nr);
        Log.log("Failed to parse line " + line_nr, e);
        // ignore errors -- TODO think about improvements
      }
  }

  /* bei SKZ XYZ oder bekanntem Spital das Kürzel aus der Spitalliste
   * verwenden */
  private String getPatchedSKZ(String skz, Falldaten fall) {
    // The code from the hospital list is used when the file code is "XYZ" or when the list knows
    // the BUR number and postal code. If the lookup still returns null, the file code is kept.
    if(skz.equals("XYZ") || Spitaeler.hasKuerzel(fall.burnr, fall.plz)) {
      String kuerzel = Spitaeler.getKuerzel(fall.burnr, fall.plz);
      if(kuerzel != null) return kuerzel;
    }
    return skz;
  }

  /** wide sql query */
  private void readSQL(BufferedReader reader) throws Exception {
    // 1. line
    reader.readLine();
    // The first line was skipped. The second line is used unchanged as the JDBC URL, and every
    // remaining line forms the query.
    String url = reader.readLine();
    String query = readQuery(reader);
    try(Connection c = DriverManager.getConnection(url);
        Statement stmt = c.createStatement()) {
      // Columns are read by name: S101 to S114 and S200 to S212 hold case fields, S300 to S399
      // hold diagnoses and S400 to S499 hold procedures. A missing column makes getString throw
      // SQLException, which ends the query through the catch below.
      ResultSet sz = stmt.executeQuery(query);
      while(sz.next()) {
        // Each result row is one complete case; null or empty columns become "" through or().
        Falldaten fall = new Falldaten();
        // burnr plz
        fall.burnr = or(sz.getString("S101"), "");
        fall.plz = or(sz.getString("S102"), "");
        // wohnkanton
        fall.wohnkanton = or(sz.getString("S103"), "");
        fall.fallid = or(sz.getString("S104"), "");
        // age
        fall.agey = or(sz.getString("S105"), "");
        fall.aged = or(sz.getString("S106"), "");
        // ssw ggw dmb
        fall.ssw = or(sz.getString("S107"), "");
        fall.ggw = or(sz.getString("S108"), "");
        fall.dmb = or(sz.getString("S109"), "");
        // ave weg pccl
        fall.ave = or(sz.getString("S110"), "");
        fall.weg = or(sz.getString("S111"), "");
        fall.pccl = or(sz.getString("S112"), "");
        // sn skz drg
        fall.sn = or(sz.getString("S200"), "");
        fall.skz = or(sz.getString("S201"), "");
        fall.drg = or(sz.getString("S202"), "");
        // cw mdc
        fall.cw = or(sz.getString("S203"), "");
        fall.mdc = or(sz.getString("S204"), "");
        // ea ad ana
        fall.ea = or(sz.getString("S205"), "");
        fall.ad = or(sz.getString("S206"), "");
        fall.ana = or(sz.getString("S207"), "");
        // ed mk
        fall.ed = or(sz.getString("S208"), "");
        fall.mk = or(sz.getString("S209"), "");
        // ei gew
        fall.ei = or(sz.getString("S113"), "");
        fall.gew = or(sz.getString("S114"), "");
        // statistikfall
        fall.statistikfall = or(sz.getString("S210"), "");
        // behandlungsart tarifsystem
        fall.behandlungsart = or(sz.getString("S211"), "");
        fall.tarifsystem = or(sz.getString("S212"), "");
        // 100x diag, und 100x behandlung
        for(int rang = 0; rang < 100; rang++)
          collectDiagnose(sz, fall, rang);
        // Both loops always add 100 entries, one per rank from 0 to 99, including entries with an
        // empty code for empty columns.
        for(int rang = 0; rang < 100; rang++)
          collectBehandlung(sz, fall, rang);
        callback.fall(fall);
      }
    } catch(SQLException e) {
      output.append("Failed to query case " + e.getMessage());
      Log.log("Failed to query case", e);
    }
  }

  /** SQL template ersetzen, erste Zeile
   * "-- TEMPLATE name" */
  private void readSQLTemplate(BufferedReader reader) throws Exception {
    // The first line must look like "-- TEMPLATE name"; the third token split on spaces is the
    // name. For example, "-- TEMPLATE faelle" opens 12_SQL_Templates/template-faelle.sql relative
    // to the working directory.
    String template_name = reader.readLine().split(" ")[2].trim();
    File template_file = new File("12_SQL_Templates",
        "template-" + template_name + ".sql");
    if(!template_file.exists())
      throw new Exception(
          "Template file " + template_file + " does not exist");
    // All further input lines, joined with CRLF, become the text put in place of the placeholder.
    StringBuilder params = new StringBuilder();
    String line = reader.readLine();
    while(line != null) {
      params.append(line).append("\r\n");
      line = reader.readLine();
    }
    StringBuilder sb = new StringBuilder();
    try(BufferedReader template_reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(template_file),
            StandardCharsets.UTF_8))) {
      String l = template_reader.readLine();
      while(l != null) {
        // Every occurrence of {WHERE-CLAUSE} on every template line is replaced. The template
        // itself must therefore start with the query line and the "-- " JDBC URL line that
        // readSQLLong expects.
        sb.append(l.replace("{WHERE-CLAUSE}", params.toString()))
            .append("\r\n");
        l = template_reader.readLine();
      }
    }
    try(BufferedReader tmp_reader = new BufferedReader(
        new StringReader(sb.toString()))) {
      // The expanded text goes through the same path as a long-format query file.
      readSQLLong(tmp_reader);
    }
  }

  /** long sql query */
  private void readSQLLong(BufferedReader reader) throws Exception {
    // The first line is skipped, and the second must be "-- " followed by the JDBC URL; everything
    // after that is the query.
    reader.readLine(); // -- query
    String url = reader.readLine().substring(
        "-- ".length()); // -- jdbc url
    String query = readQuery(reader);

    // Rows must arrive grouped by the case key in column 1. Consecutive rows with the same key are
    // merged into one Falldaten, and a change of key emits the previous case, so rows of one key
    // split by another key become two cases.
    String lastKey = null; 
    Falldaten lastFall = null;
    try(Connection c = DriverManager.getConnection(url);
        Statement stmt = c.createStatement()) {
      ResultSet sz = stmt.executeQuery(query);
      while(sz.next()) {
        // Columns 1 to 7 carry the case identity; columns 8 and 9 carry a record type code and its
        // semicolon-separated value.
        String key = or(sz.getString(1), "");
        String erhebungsjahr = or(sz.getString(2), "");
        String standortkanton = or(sz.getString(3), "");                
        String burnr = or(sz.getString(4), "");
        String plz = or(sz.getString(5), "");
        String fallid = or(sz.getString(6), "");
        String wohnkanton = or(sz.getString(7), "");
        String key_code = sz.getString(8);
        String key_value = sz.getString(9);
        if(lastFall == null || !lastKey.equals(key)) {
          // neuen Fall generieren
          if(lastFall != null)
            callback.fall(lastFall);
          lastFall = new Falldaten();
          lastFall.burnr = burnr;
          lastFall.plz = plz;
          lastFall.fallid = fallid;
          lastFall.wohnkanton = wohnkanton;
          lastFall.standortkanton = standortkanton;
          lastFall.erhebungsjahr = erhebungsjahr;
          // The hospital code comes only from the list lookup and may be null, which the next step
          // replaces with "-".
          lastFall.skz = Spitaeler.getKuerzel(lastFall.burnr, lastFall.plz);
          lastKey = key;
        }
        if(lastFall.skz == null)
          lastFall.skz = "-";
        // The -1 limit keeps trailing empty fields, e.g. "a;;" gives three entries, so the fixed
        // positions stay aligned.
        String[] sp = key_value.split(";", -1);
        switch(key_code) {
          // Record 0 holds the case fields at fixed positions 0 to 22. A value with fewer fields
          // throws ArrayIndexOutOfBoundsException, which is not an SQLException and therefore
          // leaves this method.
          case "0" :
            // falldaten list
            lastFall.statistikfall = sp[0];
            lastFall.behandlungsart = sp[1];
            lastFall.tarifsystem = sp[2];
            lastFall.ed = sp[3];
            lastFall.agey = sp[4];
            lastFall.aged = AlterInTagen.get(sp[4], sp[3], sp[5]);
            lastFall.dmb = sp[6];
            lastFall.ggw = sp[7];
            lastFall.ssw = sp[8];
            lastFall.mk = sp[9];
            lastFall.drg = sp[10];
            lastFall.mdc = sp[11];
            lastFall.cw = sp[12];
            lastFall.pccl = sp[13];
            lastFall.ad = sp[14];
            lastFall.ea = sp[15];
            lastFall.ave = sp[16];
            lastFall.ana = sp[17];
            lastFall.ei = sp[18];
            lastFall.weg = sp[19];
            lastFall.gew = sp[20];
            lastFall.freiwilligkeit = sp[21];
            lastFall.zusatz = sp[22];
            break;
            //  diagnosen
          case "1" :
            // A diagnosis gets its rank from its list position, so row order decides it. sp[0] is
            // only checked for 1: if a diagnosis is already present, that code is stored as the
            // zusatz of the first diagnosis instead of being added.
            int index = Integer.parseInt(sp[0]);
            FalldatenDiagnose diag = new FalldatenDiagnose();
            diag.rang = lastFall.diagnosen.size();
            diag.code = sp[1];
            diag.seitigkeit = sp.length >= 3 ? sp[2] : "";
            if(index == 1 && lastFall.diagnosen.size() > 0) {
              lastFall.diagnosen.get(0).zusatz = diag.code;
            } else {
              lastFall.diagnosen.add(diag);
            }
            break;
            // procedures
          case "2" :
            FalldatenBehandlung beh = new FalldatenBehandlung();
            // Procedures keep the rank given in the data and are appended in row order.
            beh.rang = Integer.parseInt(sp[0]);
            beh.code = sp[1];
            beh.seitigkeit = sp[2];
            beh.ambExt = sp[3];
            beh.beginn = sp.length >= 5 ? sp[4] : "";
            lastFall.behandlungen.add(beh);
            break;
            // Operateur
          case "3":
            FalldatenOperateur op = new FalldatenOperateur();
            op.gln = sp[1];
            op.funktion = sp[2];
            op.zulassung = sp[3];
            // sp[4] is a 0-based position in the case's procedure list, not a rank, so an operator
            // row must come after its procedure row.
            int behandlung_index = Integer.parseInt(sp[4]);
            if(behandlung_index < lastFall.behandlungen.size()) {
              FalldatenBehandlung behandlung = lastFall.behandlungen.get(behandlung_index);
              if(behandlung.operateure == null) behandlung.operateure = new ArrayList<>();
              behandlung.operateure.add(op);
            } else {
              // An index at or past the list size is reported and the operator is dropped; the
              // case itself is kept.
              output.append("Operateur: invalid procedure index " + 
                behandlung_index + ", ignore operateur");
              Log.log("Operateur: invalid procedure index " + 
                behandlung_index + ", ignore operateur");
            }
            break;
          default :
            break;
        }
      }
      // The last grouped case has no following key change, so it is emitted here.
      if(lastFall != null)
        callback.fall(lastFall);
    } catch(SQLException e) {
      // A SQL error stops the whole query. Cases already emitted stay delivered, and the case
      // being built is not emitted.
      output.append("Failed to query case " + e.getMessage());
      Log.log("Failed to query case", e);
    }
  }

  /** ageD: bei agey 0 die Differenz in Tagen zwischen Geburt und Eintritt,
   * sonst 0 */
  private String getAgeD(final String agey, final String eintrittsdatum, final String geburtsdatum) {
    if(agey.equals("0")) {
      DateFormat format = new SimpleDateFormat("yyyyMMdd");
      try {
        Date eintritt = format.parse(eintrittsdatum);
        Date geburt = format.parse(geburtsdatum);
        long differenz = (eintritt.getTime() - geburt.getTime())
            / 60 / 60 / 24 / 1000;
        return differenz <= 0 ? "0" : Integer.toString((int) differenz); 
      } catch(Exception e) {
      }
    }
    return "0";
  }

  /** collect diagnose */
  private void collectDiagnose(ResultSet sz, Falldaten fall, int rang)
      throws SQLException {
    FalldatenDiagnose diag = new FalldatenDiagnose();
    diag.rang = rang;
    diag.code = "";
    // Every rank yields a diagnosis, with an empty code when column S300+rang is empty. A value
    // such as "X1:L:Z2" splits into code X1, seitigkeit L and zusatz Z2, each trimmed.
    String value = or(sz.getString("S" + (300 + rang)), "");
    if(!value.isEmpty()) {
      String[] parts = value.split(":");
      diag.code = parts[0].trim();
      if(parts.length > 1) diag.seitigkeit = parts[1].trim();
      if(parts.length > 2) diag.zusatz = parts[2].trim();
    }
    fall.diagnosen.add(diag);
  }

  /** collect behandlung */
  private void collectBehandlung(ResultSet sz, Falldaten fall, int rang)
      throws SQLException {
    FalldatenBehandlung behandlung = new FalldatenBehandlung();
    behandlung.rang = rang;
    behandlung.code = "";
    // The procedure for a rank is read from column S400+rang; an empty column leaves an entry with
    // an empty code.
    String value = or(sz.getString("S" + (400 + rang)), "");
    if(!value.isEmpty()) {
      // Operateure in line vorhanden [[GLN:ROLLE],[GLN:ROLLE]]
      String operateures = "";
      // For "P1:L[[g1:r1],[g2:r2]]", operateures becomes "[g1:r1],[g2:r2]" with the outer brackets
      // cut off, and value becomes "P1:L".
      if(value.contains("[[")) {
        operateures = value.substring(value.indexOf("[[") + 1,
            value.length() - 1);
        value = value.substring(0, value.indexOf("[["));
      }
      // The rest is code:seitigkeit:ambExt:beginn; fields for missing trailing parts are not
      // assigned.
      String[] parts = value.split(":");

      behandlung.code = parts[0].trim();
      if(parts.length > 1) behandlung.seitigkeit = parts[1].trim();
      if(parts.length > 2) behandlung.ambExt = parts[2].trim();
      if(parts.length > 3) behandlung.beginn = parts[3].trim();
      // operateures parsen
      if(!operateures.isEmpty()) {
        // Splitting on commas gives "[g1:r1]" and "[g2:r2]"; the first and last characters are cut
        // and "g1:r1" is passed on.
        String[] splits = operateures.split(",");
        for(String str : splits)
          addOperateur(behandlung, str.substring(1, str.length() - 1).trim());
      }
    }
    fall.behandlungen.add(behandlung);
  }

  /** operateure */
  private void addOperateur(FalldatenBehandlung proc, String string) {
    FalldatenOperateur op = new FalldatenOperateur();
    // The part before the first colon is the GLN and the second part is the legacy role, which
    // sets both the function and the admission; an entry without a colon throws.
    op.gln = string.split(":")[0].trim();
    String rolle = string.split(":")[1].trim();
    op.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(rolle);
    op.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(rolle);
    // The list is created on first use.
    if(proc.operateure == null) proc.operateure = new ArrayList<>();
    proc.operateure.add(op);
  }

  /** Utilities, return alternative wenn s null oder leer */
  private String or(final String s, final String alternative) {
    // An empty string counts as missing, just like null.
    return s == null || s.isEmpty() ? alternative : s;
  }

  /**
   * Only the long SQL format is read as UTF-8; every other format, including XML, JSON and
   * template inputs, falls back to ISO-8859-1 after the switch.
   */
  private String getFileEncoding(FileFormat format) {
    switch(format) {
      case SPLG_APP :
        return "ISO-8859-1";
      case PRISMA :
        return "ISO-8859-1";
      case MS_BFS :
        return "ISO-8859-1";
      case SWISS_DRG_LEGACY :
        return "ISO-8859-1";
      case SWISS_DRG :
        return "ISO-8859-1";
      case SQL_QUERY_WIDE :
        return "ISO-8859-1";
      case SQL_QUERY_LONG :
        return "UTF-8";
      case SPLG_TEXT :
        return "ISO-8859-1";
      // default
    }
    return "ISO-8859-1";
  }

  /**
   * Reads all remaining lines and joins them with CRLF, so the query is everything after the
   * header lines.
   */
  private String readQuery(BufferedReader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    String line = reader.readLine();
    while(line != null) {
      sb.append(line).append("\r\n");
      line = reader.readLine();
    }
    return sb.toString();
  }

  /** spitalkürzel anhand dateiname
   *  z.b. abcs_2005f.test.swiss_drg.txt -> ABCS
   *  DAT.2004.swiss_drg.txt -> DAT */
  private String getSpitalKurzzeichen(File input) {
    // Splits once at the first dot or underscore and upper-cases the first part; a name with
    // neither is used whole.
    return input.getName().split("\\.|_", 2)[0].toUpperCase();
  }

  /**
   * Takes the two digits after the last underscore that is followed by two digits and an
   * upper-case F, e.g. "abc_17F.dat" gives 2017. If the pattern is not found, the result is
   * Integer.MAX_VALUE.
   */
  private int getErhebungsjahr(String filename) {
    String s = filename.replaceAll("^.*_(\\d\\d)F.*$", "$1");
    return s.matches("^\\d\\d$") ? 2000 + Integer.parseInt(s) : Integer.MAX_VALUE;
  }
}
