/*
 * Checks how Spitalliste combines list files for 2024: a file without date suffix applies from the
 * start, one named _20240701 replaces it from that date, and a hospital found only in referenz.csv
 * has REFERENCE_LIST_EXISTS. A whitelisted LG is granted to a hospital with a local list but not
 * to one without.
 */
package splg.definition.spitalliste;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.grouper.ListState;

class SpitallisteTest
{
    @Test
    void listInForceAtDate(@TempDir Path dir) throws Exception
    {
        File jan = dir.resolve("liste.csv").toFile();
        File jul = dir.resolve("liste_20240701.csv").toFile();
        File later = dir.resolve("liste_20250101.csv").toFile();
        File referenz = dir.resolve("referenz.csv").toFile();
        Files.writeString(jan.toPath(), "100;8000;0;ZH;GEF1;HNO1\n");
        // HNO1 holds until 20240630 and is gone by 20241231 because this list omits it, while URO1
        // starts on 20240701.
        Files.writeString(jul.toPath(), "100;8000;0;ZH;GEF1;URO1\n");
        // NCH1 from the list dated 20250101 is expected to be absent even on 20251231 when loading
        // for 2024.
        Files.writeString(later.toPath(), "100;8000;0;ZH;NCH1\n");
        Files.writeString(referenz.toPath(), "300;9000;1;BE;HNO1\n");
        Spitalliste sl = Spitalliste.load(List.of(jan, jul, later, referenz), 2024).setWhitelist(List.of("DER1"));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        assertAll(
            () -> assertEquals(ListState.LOCAL_LIST_EXISTS, sl.getStatus("100", "8000", "ZH")),
            () -> assertEquals(ListState.NO_LIST_EXISTS, sl.getStatus("200", "8000", "ZH")),
            () -> assertEquals(ListState.REFERENCE_LIST_EXISTS, sl.getStatus("300", "9000", "ZH")),
            () -> assertFalse(sl.hasLA("100", "8000", "ZH", "URO1", fmt.parse("20240630"))),
            () -> assertTrue(sl.hasLA("100", "8000", "ZH", "URO1", fmt.parse("20240701"))),
            () -> assertTrue(sl.hasLA("100", "8000", "ZH", "HNO1", fmt.parse("20240630"))),
            () -> assertFalse(sl.hasLA("100", "8000", "ZH", "HNO1", fmt.parse("20241231"))),
            () -> assertFalse(sl.hasLA("100", "8000", "ZH", "NCH1", fmt.parse("20251231"))),
            () -> assertTrue(sl.hasLA("100", "8000", "ZH", "DER1", fmt.parse("20240101"))),
            () -> assertFalse(sl.hasLA("200", "8000", "ZH", "DER1", fmt.parse("20240101"))));
    }
}
