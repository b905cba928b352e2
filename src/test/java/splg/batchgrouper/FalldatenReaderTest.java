/*
 * Checks that FalldatenReader turns each input format into Falldaten. read writes the content in
 * ISO-8859-1 to a temporary file, lets the reader hand every case to a list, stores the log text
 * in log and returns one dump line per case. SQL tests first fill a named H2 in-memory database
 * via sql, whose URL the content then names. Each dump ends with the sizes of the diagnosis and
 * treatment lists.
 */
package splg.batchgrouper;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;

class FalldatenReaderTest {

  @TempDir
  Path dir;
  /**
   * Log text of the latest read call; meaningful only after read has run in the same test.
   */
  String log;

  /**
   * Shared by sqlLong and sqlTemplate: the template query keeps only rows with K = '2', so it
   * yields this line alone.
   */
  static final String LONG_F2 = "burnr=1 plz=2 wohnkanton=BE fallid=F2 erhebungsjahr=2024 standortkanton=ZH D0=E119:: 1/0";

  @Test
  void splgApp() throws Exception {
    // The 99 padding semicolons move the treatment fields into place; GLNs given with roles 1 and
    // 3 come out as funktion:zulassung 1:1 and 2:1, and the short F2 line still yields a case.
    assertEquals("""
        burnr=71291845 plz=8091 wohnkanton=ZH statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F1 agey=45 aged=0 dmb=12 ave=1 weg=0 skz=USZ ea=1 ad=5 ana=0 ed=20240101 \
        D0=I2511:L: D1=E119:: B0=360610:B:0:20240102[7601000000001:1:1][7601000000002:2:1] B1=8872::: 100/100
        burnr=1 fallid=F2 100/100""",
        read("a.app", FileFormat.SPLG_APP,
            "71291845;8091;ZH;F1;45;0;;;012;1;0;;;;;USZ;;;;1;5;0;20240101;;A;3;1;I2511:L;E119" + ";".repeat(99)
            + "360610:B:0:20240102[[7601000000001:1],[7601000000002:3]];8872\n1;;;F2"));
  }

  @Test
  void prisma() throws Exception {
    // The 16 padding pipes give line F2 enough fields; erhebungsjahr=2024 is expected for both
    // cases although no field of the content holds it.
    assertEquals("""
        burnr=71291845 plz=8091 wohnkanton=ZH statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F1 agey=0 aged=12 ssw=38 ggw=3200 dmb=0 ave=1 skz=USZ ea=1 ana=0 ed=20240101 ei=3 \
        erhebungsjahr=2024 D0=P073:0: D1=Z380:: B0=360610:B:0:20240102 B1=8872::: 50/100
        burnr=1 plz=2 fallid=F2 skz=- erhebungsjahr=2024 50/100""",
        read("p_24F.txt", FileFormat.PRISMA,
            "71291845|8091|F1|ZH|A|3|1|0|12|38|03200|0|20240101|1|1|0|3|P073:0:,Z380|360610:B:0:20240102,8872\n1|2|F2"
            + "|".repeat(16)));
  }

  @Test
  void failedLine() throws Exception {
    assertEquals("burnr=1 fallid=F2 skz=- erhebungsjahr=2024 50/100", read("e_24F.txt", FileFormat.PRISMA, "1||x\n1||F2" + "|".repeat(16)));
    assertEquals("Failed to parse line 1\r\n", log);
  }

  @Test
  void unknown() throws Exception {
    assertEquals("", read("u.txt", FileFormat.UNKNOWN, "1;2"));
    assertEquals("Input Datei u.txt hat unbekanntes Format und wird nicht gelesen\r\n", log);
  }

  @Test
  void bfsMs() throws Exception {
    // The ZO line's code Z36.06.10 is matched to treatment 360610 and adds its GLN as
    // [7601000000001:1:0]; the second case, from a short MB record and a two-field MD line, still
    // yields plz 8092.
    assertEquals("""
        burnr=71291845 plz=8091 wohnkanton=ZH statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F1 agey=0 aged=7 ssw=38 ggw=3200 dmb=12 ave=1 weg=1 skz=USZ ea=2 ad=8 ana=0 \
        ed=20240101 ei=3 gew=1 standortkanton=ZH D0=P073:0:Z380 D1=Q210:: B0=360610:B:0:20240102[7601000000001:1:0] 50/100
        burnr=71291845 plz=8092 statistikfall=A aged=0 skz=USZ 50/100""",
        read("m.dat", FileFormat.MS_BFS, String.join("\n",
            rec(28, 0, "MB", 1, "71291845", 3, "ZH", 5, "A", 11, "20231225", 12, "0", 13, "ZH05", 15, "20240101", 16, "1",
                17, "2", 18, "3", 19, "3", 22, "48", 25, "20240111", 27, "0"),
            rec(677, 0, "MD", 1, "8091", 3, "P073", 4, "0", 6, "Z380", 7, "Q210", 154, "360610", 155, "B", 156, "20240102",
                157, "0", 654, "012", 660, "1", 662, "F1", 665, "1", 676, "1"),
            rec(13, 0, "MN", 6, "03200", 12, "38"), "ZO|71291845|F1|7601000000001|1|2|Z36.06.10",
            rec(12, 0, "MB", 1, "71291845", 5, "A", 11, "20240101"), "MD|8092")));
  }

  @Test
  void swissDrgLegacy() throws Exception {
    // After 49 empty fields a single treatment code:seitigkeit:beginn follows, so ambExt stays
    // empty in B0; skz=KSW is expected although no field carries it.
    assertEquals("""
        fallid=F1 agey=0 aged=3 ggw=3200 dmb=12 skz=KSW ea=1 ad=5 ana=0 isSwissDRG=true D0=P073:: D1=Z380:: B0=360610:B::20240102 50/100
        fallid=F2 skz=KSW isSwissDRG=true 50/100""",
        read("ksw_2024.swiss_drg.txt", FileFormat.SWISS_DRG_LEGACY,
            "F1;0;3;03200;W;1;0;5;0;0012;P073;Z380" + ";".repeat(49) + "360610:B:20240102\nF2;;;;;;;;;"));
  }

  @Test
  void swissDrg() throws Exception {
    // Diagnoses and treatments are each joined with | inside one field; F2's empty fields leave
    // only fallid, skz=- and isSwissDRG=true.
    assertEquals("""
        fallid=F1 agey=0 aged=3 ggw=3200 dmb=12 skz=- ea=1 ad=8 ana=0 ed=20240101 isSwissDRG=true D0=P073:: D1=Z380:: B0=360610:B::20240102 B1=8872::: 50/100
        fallid=F2 skz=- isSwissDRG=true 50/100""",
        read("s.swissdrg.txt", FileFormat.SWISS_DRG,
            "F1;0;3;03200;W;20240101;1;20240111;0;2;0012;P073|Z380;360610:B:20240102|8872;A01\nF2;;;;;;;;;;;;"));
  }

  @Test
  void splgText() throws Exception {
    // Each case is a block opened by SPLG-INPUT with a case line, a diagnosis line and a treatment
    // line; F2's unranked E119 and 8872 become D0 and B0.
    assertEquals("""
        burnr=71291845 plz=8091 wohnkanton=ZH statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F1 agey=45 aged=0 \
        D0=I2511:L: D1=E119:: B0=360610:B:0:20240102 B1=8872::: 100/100
        burnr=1 fallid=F2 D0=E119:: B0=8872::: 100/100""",
        read("t.splg.txt", FileFormat.SPLG_TEXT, "SPLG-INPUT\n71291845;8091;ZH;F1;45;0" + ";".repeat(19) + "A;3;1\n"
            + "I2511:L:;E119\n360610:B:0:20240102;8872\n\nSPLG-INPUT\n1;;;F2" + ";".repeat(23) + "\nE119\n8872\n"));
  }

  @Test
  void splgXml() throws Exception {
    // falltyp A:3:1 splits into statistikfall, behandlungsart and tarifsystem, while - sets none;
    // lists hold only the given elements (2/1, 0/0), and rolle 2 comes out as funktion 1 zulassung
    // 0.
    assertEquals("""
        burnr=71291845 statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F1 agey=45 erhebungsjahr=2024 \
        D0=I2511:L: D1=E119:: B0=360610:B:0:20240102[7601000000001:1:0][7601000000002:2:1] 2/1
        fallid=F2 0/0""",
        read("x.xml", FileFormat.SPLG_XML, """
            <!DOCTYPE splg-xml SYSTEM "splg-xml.dtd"><splg-xml><fall burnr="71291845" falltyp="A:3:1" fallid="F1" agey="45" erhebungsjahr="2024">
            <diagnose rang="0" code="I2511" seitigkeit="L"/><diagnose rang="1" code="E119"/>
            <behandlung rang="0" code="360610" seitigkeit="B" ambext="0" beginn="20240102">
            <operateur gln="7601000000001" rolle="2"/><operateur gln="7601000000002" funktion="2" zulassung="1"/>
            </behandlung></fall><fall fallid="F2" falltyp="-"/></splg-xml>"""));
  }

  @Test
  void splgJson() throws Exception {
    // The parser skips the null ssw, the unknown key x with its nested values and the bare number
    // 5; the escaped quote stays in F"1, the JSON escape becomes é, rolle 3 maps to 2:1 and a
    // missing role to 1:1.
    assertEquals("""
        burnr=71291845 statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F"1 agey=0 aged=12 weg=true \
        D0=P073::Z380 B1=360610::0:[7601000000001:2:1][7601000000002:1:1] 1/1
        fallid=F2 zusatz=\u00e9 0/0""",
        read("j.json", FileFormat.SPLG_JSON, """
            {"splg-json": [ {"burnr": 71291845, "falltyp": "A:3:1", "fallid": "F\\"1", "agey": 0, "aged": 12, "weg": true,
              "ssw": null, "x": [-1.5e3, false, {}, []], "diagnosen": [{"rang": 0, "code": "P073", "zusatz": "Z380"}],
              "behandlungen": [{"rang": 1, "code": "360610", "ambext": "0",
                "operateure": [{"gln": "7601000000001", "rolle": 3}, {"gln": "7601000000002"}]}]},
             {"fallid": "F2", "zusatz": "\\u00e9"}, 5 ]}"""));
  }

  @Test
  void sqlWide() throws Exception {
    // The loop bounds yield exactly the columns S101 to S114, S200 to S212 and S300 to S499 of
    // table W.
    StringBuilder cols = new StringBuilder("S101 VARCHAR");
    for (int i = 102; i < 500; i++)
      if (i < 115 || i > 199 && i < 213 || i > 299) cols.append(",S" + i + " VARCHAR");
    // The roles 1 and 4 of F1's nested operateure appear as 1:1 and 2:1; F2's NULL columns leave
    // no fields in its dump.
    sql("w", "CREATE TABLE W(" + cols + ")", "INSERT INTO W(S101,S104,S105,S210,S300,S301,S400) VALUES "
        + "('71291845','F1','45','A','I2511:L','E119','360610:B:0:20240102[[7601000000001:1],[7601000000002:4]]'),"
        + "('1','F2',NULL,NULL,NULL,NULL,NULL)");
    assertEquals("""
        burnr=71291845 statistikfall=A fallid=F1 agey=45 D0=I2511:L: D1=E119:: B0=360610:B:0:20240102[7601000000001:1:1][7601000000002:2:1] 100/100
        burnr=1 fallid=F2 100/100""",
        read("w.wide.sql", FileFormat.SQL_QUERY_WIDE, "-- wide\njdbc:h2:mem:w;DB_CLOSE_DELAY=-1\nSELECT * FROM W"));
  }

  @Test
  void sqlLong() throws Exception {
    longTable("l");
    // ganze Kalendertage, auch ueber die Umstellung auf Sommerzeit
    TimeZone zone = TimeZone.getDefault();
    // The expected aged=31 spans 20240301 to 20240401, which contains the Zurich switch to summer
    // time and so a 23-hour day; finally restores the previous zone for other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
    try {
      assertEquals("""
          burnr=71291845 plz=8091 wohnkanton=ZH statistikfall=A behandlungsart=3 tarifsystem=1 fallid=F1 agey=0 aged=31 ssw=38 ggw=3200 dmb=0 ave=1 skz=USZ ea=1 ad=9 \
          ana=0 ed=20240401 erhebungsjahr=2024 standortkanton=ZH D0=I2511:L:Z951 B0=360610:B:0:20240102[7601000000001:1:0] 1/1
          """ + LONG_F2,
          read("l.long.sql", FileFormat.SQL_QUERY_LONG, "-- long\n-- jdbc:h2:mem:l;DB_CLOSE_DELAY=-1\nSELECT * FROM L"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  void sqlTemplate() throws Exception {
    longTable("t");
    File folder = new File("12_SQL_Templates"), template = new File(folder, "template-t.sql");
    // mkdir returns false if the folder exists, so an existing folder is not deleted in finally.
    boolean created = folder.mkdir();
    try {
      // The input line after -- TEMPLATE t fills {WHERE-CLAUSE} of template-t.sql, so only F2's
      // rows are selected.
      Files.writeString(template.toPath(), "-- t\n-- jdbc:h2:mem:t;DB_CLOSE_DELAY=-1\nSELECT * FROM L WHERE {WHERE-CLAUSE}");
      assertEquals(LONG_F2, read("q.template.sql", FileFormat.SQL_TEMPLATE, "-- TEMPLATE t\nK = '2'"));
    } finally {
      template.delete();
      if (created) folder.delete();
    }
  }

  void longTable(String db) throws Exception {
    String f1 = "('1','2024','ZH','71291845','8091','F1','ZH','";
    // Case F1 spreads over rows whose eighth column is 0, 1, 2 or 3; the two rows with 1 merge
    // into D0 with Z951 as its additional code, and the 3 row adds the GLN to B0.
    sql(db, "CREATE TABLE L(K VARCHAR,J VARCHAR,SK VARCHAR,B VARCHAR,P VARCHAR,F VARCHAR,W VARCHAR,C VARCHAR,V VARCHAR)",
        "INSERT INTO L VALUES " + f1 + "0','A;3;1;20240401;0;20240301;0;3200;38;;;;;;9;1;1;0;;;;;')," + f1 + "1','0;I2511;L'),"
            + f1 + "1','1;Z951')," + f1 + "2','0;360610;B;0;20240102')," + f1 + "3','x;7601000000001;1;0;0'),"
            + "('2','2024','ZH','1','2','F2','BE','1','0;E119')");
  }

  static void sql(String db, String... statements) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database after this connection, so read reaches
    // the same tables by URL later.
    try (Statement s = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1").createStatement()) {
      for (String statement : statements) s.execute(statement);
    }
  }

  /** n Felder mit | getrennt, gesetzt an den Positionen index, wert, ... */
  static String rec(int n, Object... values) {
    // Values alternate Integer index and String; rec(13, 0, "MN", 6, "03200", 12, "38") gives MN,
    // five empty fields, 03200, five empty fields and 38.
    String[] f = new String[n];
    Arrays.fill(f, "");
    for (int i = 0; i < values.length; i += 2) f[(int) values[i]] = (String) values[i + 1];
    return String.join("|", f);
  }

  String read(String name, FileFormat format, String content) throws Exception {
    File input = dir.resolve(name).toFile(), output = dir.resolve("log").toFile();
    Files.writeString(input.toPath(), content, ISO_8859_1);
    List<Falldaten> faelle = new ArrayList<>();
    try (Output out = new Output(output)) {
      // The reader does all its work in its constructor; the log is read only after the try block
      // has closed Output.
      new FalldatenReader(input, format, Bereich.Akutsomatik, out, faelle::add);
    }
    log = Files.readString(output.toPath(), ISO_8859_1);
    List<String> dumps = new ArrayList<>();
    for (Falldaten fall : faelle) dumps.add(dump(fall));
    // No trailing newline, so expected text blocks end right after the last count.
    return String.join("\n", dumps);
  }

  /** gesetzte Felder, Diagnosen und Behandlungen mit Code, Anzahl Diagnosen/Behandlungen */
  static String dump(Falldaten f) throws Exception {
    StringBuilder s = new StringBuilder();
    // Public fields via reflection, skipping lists, empty strings and Boolean false, so only set
    // values show.
    for (Field x : Falldaten.class.getFields())
      if (!(x.get(f) instanceof List) && !"".equals(x.get(f)) && !Boolean.FALSE.equals(x.get(f)))
        s.append(x.getName() + "=" + x.get(f) + " ");
    // Empty codes hide the padding entries of some formats; the printed number is rang, not list
    // position.
    for (FalldatenDiagnose d : f.diagnosen)
      if (!d.code.isEmpty()) s.append("D" + d.rang + "=" + d.code + ":" + d.seitigkeit + ":" + d.zusatz + " ");
    for (FalldatenBehandlung b : f.behandlungen) {
      if (b.code.isEmpty()) continue;
      s.append("B" + b.rang + "=" + b.code + ":" + b.seitigkeit + ":" + b.ambExt + ":" + b.beginn);
      if (b.operateure != null)
        for (FalldatenOperateur o : b.operateure) s.append("[" + o.gln + ":" + o.funktion + ":" + o.zulassung + "]");
      s.append(" ");
    }
    // The counts include skipped entries, e.g. 50/100 in the PRISMA test although F1 shows two
    // diagnoses and two treatments.
    return s + "" + f.diagnosen.size() + "/" + f.behandlungen.size();
  }
}
