/*
 * Runs BatchGrouper.gruppiere end to end on a temporary input folder, using the definition,
 * hospital list and catalog from 4_lib, so the expected lines depend on those files. The first
 * test checks grouping of a SPLG.APP file and a JSON file, operator data from a separate file
 * reaching the JSON case, the protocol and the operator proof. The second test checks that a file
 * of unknown format only produces a log entry and that a case changed to statistic type B yields
 * no output line.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.configuration.GrouperConfiguration;
import splg.data.fallzuteilung.Bereich;
import splg.definition.splgcatalog.SplgCatalog;
import splg.grouper.Grouper;
import splg.grouper.GrouperState;
import splg.grouper.GrouperStateCallback;
import splg.grouper.GrouperStateCallbackDummy;
import splg.grouper.GrouperTestHelper;
import splg.logoutput.Output;
import splg.logoutput.operateure.OperateureNachweis;

class BatchGrouperTest {

  @TempDir
  Path dir;

  /**
   * Record prefixes for two hospitals. Each use appends a case id and age, e.g. USZ + "A1;68".
   */
  private static final String USZ = "71291845;8091;ZH;", KSW = "71291850;8401;ZH;";

  @Test
  void gruppiertJedeFalldateiMitOperateurenProtokollUndNachweis() throws Exception {
    Files.createDirectories(dir.resolve("in"));
    Files.writeString(dir.resolve("in/faelle.app"),
        fall(USZ + "A1;68", "C61", "605:0:0:20250311")
        + fall(KSW + "A2;72", "R268", "8151:1:0:20250402[[7601000000002:1]]"));
    Files.writeString(dir.resolve("in/faelle.json"), "{\"splg-json\": [{\"burnr\": \"71291845\", \"plz\": \"8091\", "
        + "\"fallid\": \"J1\", \"falltyp\": \"A:3:1\", \"agey\": 60, \"diagnosen\": [{\"code\": \"M161\"}], "
        + "\"behandlungen\": [{\"code\": \"8151\", \"seitigkeit\": \"0\"}]}]}");
    // The operator file refers to the JSON case J1. It sorts after both case files, yet its data
    // still reaches J1 because gruppiere reads operator files in a separate first pass.
    Files.writeString(dir.resolve("in/ops.operateure.csv"), "fallid;burnr;behandlung;gln;rolle\nJ1;71291845;Z81.51;7601000000003;1\n");
    List<String> app = gruppiere("basic", true, "out/faelle.app.csv");
    List<String> json = lines("out/faelle.json.csv");
    // The builder can write several lines per case. Here there is a header plus four lines, with
    // the second case's BEW7.1 line last.
    assertEquals(5, app.size());
    assertTrue(app.get(0).startsWith("BURNR;PLZ;SKZ;FALLID;FALLTYP;SPLG;LACTRL;LACTRLCODE;MFZ;MFZO;"));
    assertTrue(app.get(1).startsWith("71291845;8091;;A1;A:3:1;URO1.1.1;0;;URO1.1.1;;;"), app.get(1));
    assertTrue(app.get(4).startsWith("71291850;8401;;A2;A:3:1;BEW7.1;30;8151;;BEW7.1:7601000000002:1;"), app.get(4));
    assertTrue(app.get(4).contains("Totalendoprothese der Hüfte"));
    assertEquals(3, json.size());
    assertTrue(json.get(2).contains(";BEW7.1;0;;;BEW7.1:7601000000003:2;"), json.get(2));
    assertTrue(json.get(2).contains("[7601000000003:1:1]"));
    String protokoll = String.join("\n", lines("protokoll.txt"));
    assertTrue(protokoll.contains("BEW7.1 R1") && protokoll.contains("CHOP 8151"), protokoll);
    String nachweis = String.join("\n", lines("nachweis.txt"));
    assertTrue(nachweis.contains("GLN 7601000000002") && nachweis.contains("KSW, 71291850, 8401, FALLID=A2"), nachweis);
  }

  @Test
  void unbekanntesFormatUndNichtGruppierbareFaelle() throws Exception {
    Files.createDirectories(dir.resolve("in"));
    Files.writeString(dir.resolve("in/notizen.txt"), "kein Fall");
    Files.writeString(dir.resolve("in/faelle.app"),
        fall(USZ + "B1;40", "O80", "").replace(";A;3;1;", ";B;3;1;") + fall(USZ + "A3;30", "O80", ""));
    List<String> csv = gruppiere("verbose", false, "out/faelle.app.csv");
    assertEquals(2, csv.size());
    assertTrue(csv.get(0).startsWith("BURNR;PLZ;SKZ;FALLID;MKCODE;FALLZAHL;SPLG;"));
    assertTrue(csv.get(1).startsWith("71291845;8091;;A3;;1;GEB1;"), csv.get(1));
    // The unknown file gets no CSV, only the log message checked below.
    assertFalse(Files.exists(dir.resolve("out/notizen.txt.csv")));
    assertTrue(lines("out/log.txt").contains("Input Datei notizen.txt hat unbekanntes Format und wird nicht gelesen"));
  }

  /** gruppiert den Inputordner mit der mitgelieferten Definition aus 4_lib */
  private List<String> gruppiere(String ausgabe, boolean protokoll, String datei) throws Exception {
    // The settings file is rewritten on each call, so each test chooses its own output layout.
    Files.writeString(dir.resolve("splg_settings.ini"),
        "input=in\noutput=out\nausgabe=" + ausgabe + "\n");
    GrouperConfiguration config = new GrouperConfiguration(dir.resolve("splg_settings.ini").toFile());
    GrouperStateCallback callback = protokoll
        ? new GrouperState(new Output(dir.resolve("protokoll.txt").toFile()))
        : new GrouperStateCallbackDummy();
    // The grouper comes from the test helper with 4_lib files instead of Grouper.create as used in
    // main.
    Grouper grouper = GrouperTestHelper.grouper(Bereich.Akutsomatik, new File("4_lib/splg_definition.csv"),
        List.of(new File("4_lib/spitalliste_zh.csv")), "ZH", callback);
    grouper.setOplog(new OperateureNachweis(new Output(dir.resolve("nachweis.txt").toFile()), grouper.getOpcheck()));
    BatchGrouper.gruppiere(grouper, callback, config, SplgCatalog.loadFromDirectory(new File("4_lib")));
    return lines(datei);
  }

  private List<String> lines(String datei) throws Exception {
    return Files.readAllLines(dir.resolve(datei), StandardCharsets.ISO_8859_1);
  }

  /** SPLG.APP Satz: Kopf bis agey, Statistikfall A, stationaer, SwissDRG; eine Diagnose */
  private static String fall(String kopf, String diagnose, String behandlung) {
    // Builds one SPLG.APP line. The 20 separators leave 19 empty fields between the age and A;3;1.
    // The diagnosis fills the first of 100 diagnosis fields, and the behandlung follows after
    // them.
    return kopf + ";".repeat(20) + "A;3;1;" + diagnose + ";".repeat(100) + behandlung + "\n";
  }
}
