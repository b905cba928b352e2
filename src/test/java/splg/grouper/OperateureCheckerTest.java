/*
 * Tests OperateureChecker against medreg.csv, mfzo_regeln.csv and mfzo_operateure.csv in 4_lib,
 * which withLib creates only for a test's duration. By the expectations, a GLN is qualified when
 * its title matches a rule of that LG and year, and also when no rule applies or medreg lacks the
 * GLN; isZugelassen and isKnown follow the operateure list.
 */
package splg.grouper;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class OperateureCheckerTest {
	static final File LIB = new File("4_lib");

	/** schreibt die Dateien (Name, Inhalt, ...) nach 4_lib, fuehrt body aus und loescht genau sie wieder */
	public static void withLib(Executable body, String... files) throws Throwable {
		// Skips the test instead of overwriting a file already in 4_lib.
		for (int i = 0; i < files.length; i += 2) {
			assumeFalse(new File(LIB, files[i]).exists());
		}
		boolean created = LIB.mkdir();
		try {
			for (int i = 0; i < files.length; i += 2) {
				Files.writeString(new File(LIB, files[i]).toPath(), files[i + 1], StandardCharsets.ISO_8859_1);
			}
			body.execute();
		} finally {
			// Deletes only the files written here, and 4_lib only if this call created it.
			for (int i = 0; i < files.length; i += 2) {
				new File(LIB, files[i]).delete();
			}
			if (created) {
				LIB.delete();
			}
		}
	}

	@Test
	void checksQualificationAndZulassung() throws Throwable {
		// GLN 2's title Chirurgie matches neither URO1 rule of 2024; BEW7 and 2023 have no rules,
		// and GLN 9 is not in medreg.
		withLib(() -> {
			OperateureChecker c = new OperateureChecker();
			assertAll(
				() -> assertTrue(c.isAvailable() && c.isZulassungAvailable()),
				() -> assertTrue(c.isQualified("1", "URO1", 2024)),
				() -> assertFalse(c.isQualified("2", "URO1", 2024)),
				() -> assertTrue(c.isQualified("2", "BEW7", 2024)),
				() -> assertTrue(c.isQualified("2", "URO1", 2023)),
				() -> assertTrue(c.isQualified("9", "URO1", 2024)),
				() -> assertTrue(c.isZugelassen("1", "URO1", 2024)),
				() -> assertFalse(c.isZugelassen("2", "URO1", 2024)),
				() -> assertTrue(c.isKnown("2", "URO1", 2024)),
				() -> assertFalse(c.isKnown("2", "URO1", 2023)),
				() -> assertFalse(c.isKnown("9", "URO1", 2024)));
		}, "medreg.csv", "GLN;NAME;TITEL;JAHR;LAND;DATUM\n1;A;Urologie;2010;Schweiz;\n2;B;Chirurgie;2012;Schweiz;01.02.2012\n",
			"mfzo_regeln.csv", "JAHR;LG;TITEL\n2024;URO1;Urologie\n2024;URO1;Nephrologie\n",
			"mfzo_operateure.csv", "JAHR;LG;GLN;ZULASSUNG\n2024;URO1;1;1\n2024;URO1;2;0\n");
	}

	@Test
	void missingFilesMakeChecksUnavailable() throws Throwable {
		// Runs only if none of the three files exists, so the checker has nothing to load.
		for (String f : new String[] {"medreg.csv", "mfzo_regeln.csv", "mfzo_operateure.csv"}) {
			assumeFalse(new File(LIB, f).exists());
		}
		OperateureChecker c = new OperateureChecker();
		assertFalse(c.isAvailable() || c.isZulassungAvailable() || c.isZugelassen("1", "URO1", 2024));
	}
}
