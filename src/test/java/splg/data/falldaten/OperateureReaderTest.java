/*
 * Checks that OperateureReader collects operateure from a CSV file and an SDEP_ZH file and
 * attaches them through augmentFall. By the expectations, Z36.06.10 matches treatment 360610,
 * codes 6011, 6061 and 6001 match treatments of rang 1, 6 and 0, and entries without a match are
 * dropped while the other operateure stay.
 */
package splg.data.falldaten;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.parser.SplgAppParser;
import splg.data.falldaten.parser.SplgJsonParser;
import splg.data.fileformat.FileFormat;

class OperateureReaderTest {

	@Test
	void readAndAugment(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("o.operateure.csv"), sdep = dir.resolve("z.sdep");
		// Z99.99 passt auf keine Behandlung, 6011 bei F2 auf keinen Rang: die anderen Operateure bleiben
		Files.writeString(csv, "fallid;burnr;behandlung;gln;rolle\nF1;71291845;Z36.06.10;7601000000001;2\nF1;71291845;6011;7601000000002;3\n"
			+ "F1;71291845;Z99.99;7601000000005;1\nF1;71291845;6061;7601000000006;1\nF2;71291845;6011;7601000000007;1\nF2;71291845;6001;7601000000008;1\n");
		// The first line is skipped; only the ZO record adds an operateur, the XX line leaves no
		// trace.
		Files.writeString(sdep, "Kopf\nZO|71291845|F1|7601000000003|1|2|1\nXX|71291845|F1|7601000000004|1|1|0\n");
		OperateureReader reader = new OperateureReader();
		reader.readOperateure(csv.toFile(), FileFormat.OPERATEURE);
		reader.readOperateure(sdep.toFile(), FileFormat.SDEP_ZH);
		// The padding places 360610 and 8872 in the treatment fields.
		Falldaten fall = SplgAppParser.parse("71291845;;;F1" + ";".repeat(124) + "360610;8872");
		reader.augmentFall(fall);
		assertEquals("0:7601000000001:1:0 1:7601000000002:2:1 1:7601000000003:1:0 6:7601000000006:1:1 ", operateure(fall));
		Falldaten f2 = SplgJsonParser.parse("{\"splg-json\": [{\"burnr\": \"71291845\", \"fallid\": \"F2\", \"behandlungen\": [{\"code\": \"8872\"}]}]}");
		reader.augmentFall(f2);
		assertEquals("0:7601000000008:1:1 ", operateure(f2));
	}

	private static String operateure(Falldaten fall) {
		StringBuilder s = new StringBuilder();
		for (FalldatenBehandlung b : fall.behandlungen)
			if (b.operateure != null)
				for (FalldatenOperateur o : b.operateure)
					s.append(b.rang + ":" + o.gln + ":" + o.funktion + ":" + o.zulassung + " ");
		return s.toString();
	}
}
