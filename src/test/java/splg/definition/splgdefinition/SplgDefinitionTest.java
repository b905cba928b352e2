/*
 * Checks that SplgDefinition.load builds linked SPLG, rule, group and code objects from a CSV. The
 * year comes from VERSION 2024.1, comment and blank lines are skipped, GEB with value 10 sorts
 * before URO1 with 20, and each object refers back to its parent.
 */
package splg.definition.splgdefinition;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.definition.splgcatalog.CatalogType;

class SplgDefinitionTest
{
    @Test
    void loadLinksObjectsAndSortsByPriority(@TempDir Path dir) throws Exception
    {
        Path f = dir.resolve("def.csv");
        // Flags sit comma-separated in the last column; an empty field yields min_alter -1, and
        // the AD code carries S105 with bounds 18 and 120.
        Files.writeString(f, "# Test\nVERSION;2024.1\n\nSPLG;URO1;URO1;20;10;;;;\nSPLG;GEB;GEB;10;0;0;0;0;quer\n"
            + "RULE;URO1;R1;2;hd\nGROUP;URO1;R1;G1;1;must,bilateral\n"
            + "CODE;URO1;R1;G1;CHOP;5560;;;;;lc,mfzs\nCODE;URO1;R1;G1;AD;S105;;;18;120;\n");
        SplgDefinition def = SplgDefinition.load(f.toFile());
        SPLG uro = def.getSPLG("URO1");
        Group g = uro.rules.get("R1").groups.get("G1");
        Code chop = g.codes.get("5560"), ad = g.codes.get("S105");
        assertAll(
            () -> assertEquals(2024, def.getYear()),
            () -> assertEquals(2, def.getAllSPLGs().size()),
            () -> assertEquals("GEB", def.getSortedSPLGs().get(0).name),
            () -> assertTrue(def.getSPLG("GEB").quer),
            () -> assertNull(def.getSPLG("XX")),
            () -> assertEquals(-1, uro.min_alter),
            () -> assertSame(uro, g.rule.splg),
            () -> assertTrue(g.rule.hd),
            () -> assertTrue(g.mustGroup && g.needsBilateral && !g.stop),
            () -> assertSame(g, chop.group),
            () -> assertTrue(chop.lc && chop.mfzs && !chop.mfzo),
            () -> assertEquals("", chop.var),
            () -> assertEquals(CatalogType.AD, ad.catalogType),
            () -> assertEquals("S105", ad.var),
            () -> assertEquals(120, ad.max_value));
    }
}
