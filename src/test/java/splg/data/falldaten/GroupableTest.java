/*
 * Checks Groupable.isGroupable for several falltyp values against every Bereich, one digit each:
 * tarifsystem 1 and 2 fit the first, 3 and 4 the second, 5 and 6 the third, and statistikfall B,
 * behandlungsart 1 or an empty tarifsystem fit none.
 */
package splg.data.falldaten;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import splg.data.fallzuteilung.Bereich;

class GroupableTest {

	@Test
	void perBereich() {
		StringBuilder s = new StringBuilder();
		for (String falltyp : "A:3:1 A:3:2 A:3:3 A:3:4 A:3:5 A:3:6 B:3:1 A:1:1 A:3:".split(" ")) {
			Falldaten fall = new Falldaten();
			// Limit -1 keeps the trailing empty part, so A:3: still yields three parts.
			String teile[] = falltyp.split(":", -1);
			fall.statistikfall = teile[0];
			fall.behandlungsart = teile[1];
			fall.tarifsystem = teile[2];
			for (Bereich bereich : Bereich.values())
				s.append(Groupable.isGroupable(bereich, fall) ? 1 : 0);
			s.append(' ');
		}
		assertEquals("100 100 010 010 001 001 000 000 000 ", s.toString());
	}
}
