package splg.data.falldaten;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.parser.SplgAppParser;
import splg.data.fileformat.FileFormat;

class OperateureReaderTest {

	@Test
	void readAndAugment(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("o.operateure.csv"), sdep = dir.resolve("z.sdep");
		Files.writeString(csv, "fallid;burnr;behandlung;gln;rolle\nF1;71291845;Z36.06.10;7601000000001;2\nF1;71291845;6011;7601000000002;3\n");
		Files.writeString(sdep, "Kopf\nZO|71291845|F1|7601000000003|1|2|1\nXX|71291845|F1|7601000000004|1|1|0\n");
		OperateureReader reader = new OperateureReader();
		reader.readOperateure(csv.toFile(), FileFormat.OPERATEURE);
		reader.readOperateure(sdep.toFile(), FileFormat.SDEP_ZH);
		Falldaten fall = SplgAppParser.parse("71291845;;;F1" + ";".repeat(124) + "360610;8872");
		reader.augmentFall(fall);
		StringBuilder s = new StringBuilder();
		for (FalldatenBehandlung b : fall.behandlungen)
			if (b.operateure != null)
				for (FalldatenOperateur o : b.operateure)
					s.append(b.rang + ":" + o.gln + ":" + o.funktion + ":" + o.zulassung + " ");
		assertEquals("0:7601000000001:1:0 1:7601000000002:2:1 1:7601000000003:1:0 ", s.toString());
	}
}
