/*
 * Checks that SplgCatalog reads a catalog CSV where CATALOG 0 gives ICD and 1 gives CHOP entries,
 * finds codes with or without dots, keeps the catalogs apart and renders entries in fixed-width
 * columns.
 */
package splg.definition.splgcatalog;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplgCatalogTest
{
    @Test
    void getEntryAndDisplay(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("catalog.csv");
        Files.writeString(file, "CATALOG;LENGTH;CODE;CODABLE;CODETEXT;NNB;CHILD;AVS;LG01;LG02\n"
                + "0;5;I25.11;1;Atherosklerotische Herzkrankheit, Ein-Gefaess-Erkrankung, stabil;0;;;KAR1;KAR2\n"
                + "1;8;Z39.61.10;1;Kardioplegie;0;;;;\n");
        SplgCatalog catalog = new SplgCatalog(file.toFile());
        CatalogEntry icd = catalog.getEntry(CatalogType.ICD, "I2511");
        CatalogEntry chop = catalog.getEntry(CatalogType.CHOP, "396110");
        // display pads each column, cuts long text ending in ..., and joins set LG columns with a
        // comma, leaving blanks when none are set.
        assertAll(
            () -> assertEquals(icd, catalog.getEntry(CatalogType.ICD, "I25.11")),
            () -> assertEquals(chop, catalog.getEntry(CatalogType.CHOP, "Z39.61.10")),
            () -> assertNull(catalog.getEntry(CatalogType.ICD, "396110")),
            () -> assertEquals("ICD  I25.11     1          Atherosklerotische Herzkrankheit, Ein-Gefaess-Erkran... 0"
                    + " ".repeat(24) + "KAR1, KAR2", icd.display()),
            () -> assertEquals("CHOP Z39.61.10  1          Kardioplegie" + " ".repeat(44) + "0" + " ".repeat(24), chop.display()));
    }
}
