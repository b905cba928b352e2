/*
 * Checks that FileFormat.of decides by file name alone, case-sensitively: SWISS_DRG and swissdrg
 * select different formats, _24F means PRISMA, while _24f and a plain .sql are UNKNOWN.
 */
package splg.data.fileformat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileFormatTest {

	@Test
	void byName() {
		StringBuilder s = new StringBuilder();
		for (String name : ("a.SWISS_DRG.txt b.swissdrg.txt c_24F.app d.splg.txt e.xml f.json g.wide.sql h.long.sql "
				+ "i.template.sql j.operateure.csv k.sdep l.dat m_24F.csv n_24f.csv o.sql").split(" "))
			s.append(FileFormat.of(new File(name))).append(' ');
		assertEquals("SWISS_DRG_LEGACY SWISS_DRG SPLG_APP SPLG_TEXT SPLG_XML SPLG_JSON SQL_QUERY_WIDE SQL_QUERY_LONG "
				+ "SQL_TEMPLATE OPERATEURE SDEP_ZH MS_BFS PRISMA UNKNOWN UNKNOWN ", s.toString());
	}
}
