/*
 * Checks the text written by `OperateureNachweis`: a block per known GLN listing the person's
 * Medreg titles and the logged case, then a section for GLNs without Medreg data.
 */
package splg.logoutput.operateure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.grouper.OperateureChecker;
import splg.grouper.OperateureCheckerTest;
import splg.logoutput.Output;

class OperateureNachweisTest {

	@Test
	void writesPersonCasesAndUnknowns(@TempDir Path dir) throws Throwable {
		File file = dir.resolve("nachweis.txt").toFile();
		// The last argument gives the contents of `medreg.csv`, with two rows for GLN 7601.
		OperateureCheckerTest.withLib(() -> {
			OperateureNachweis n = new OperateureNachweis(new Output(file), new OperateureChecker());
			n.log("7601", "71291845", "", "F1", "URO1 R1 605 1.0");
			n.addUnknown("7699");
			n.close();
		}, "medreg.csv", "GLN;NAME;TITEL;JAHR;LAND;DATUM\n7601;Dr. Müller;Urologie;2012;Schweiz;01.02.2012\n7601;Dr. Müller;Chirurgie;2008;Österreich;\n");
		String sep = "=".repeat(92);
		// Runs of spaces are collapsed so the test ignores column padding, and the file is read as
		// ISO-8859-1 so the umlauts compare correctly.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1).stream()
			.map(l -> l.replaceAll(" +", " ")).collect(Collectors.toList());
		// The second Medreg row has an empty DATUM and appears with "-" in its place; the empty
		// third log argument shows as the empty field between the commas.
		assertEquals(List.of(sep, "", "GLN 7601", "", "Dr. Müller", "Urologie 2012 Schweiz 01.02.2012",
			"Chirurgie 2008 Österreich -", "", "USZ, 71291845, , FALLID=F1", "URO1 R1 605 1.0", "",
			sep, "", "GLN ohne Medreg Infos", "", "7699"), lines);
	}
}
