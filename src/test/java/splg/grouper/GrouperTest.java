/*
 * Tests Grouper on the small definition DEF and a list granting burnr 1 in ZH the groups HER, GYN
 * and ANA. check groups each case spec and compares one pipe-joined line of output fields and of
 * the Result that the callback from grouper() stores in last. Further tests cover the operateur
 * evidence log, the protocol written through GrouperState and the group lists.
 */
package splg.grouper;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.fallzuteilung.Bereich;
import splg.logoutput.Output;
import splg.logoutput.operateure.OperateureNachweis;
import splg.output.grouper.GrouperOutput;

class GrouperTest {
	/**
	 * Each SPLG has rules of groups of codes; the last column holds flags such as stop,
	 * stop_if_hd, hd, must, bilateral, nnb, mfzo, mfzs, icd_only and quer.
	 */
	static final String DEF = """
		VERSION;2024.1
		SPLG;NEO;NEO;05;0;0;0;0;
		RULE;NEO;R1;1;
		GROUP;NEO;R1;G1;1;
		CODE;NEO;R1;G1;ICD;P07;;;;;
		SPLG;HER;HER1;10;0;10;;;
		RULE;HER;R1;1;
		GROUP;HER;R1;G1;1;
		CODE;HER;R1;G1;CHOP;3611;;;;;mfzo
		GROUP;HER;R1;S;1;stop
		CODE;HER;R1;S;ICD;I99;;;;;
		GROUP;HER;R1;H;1;stop_if_hd
		CODE;HER;R1;H;ICD;I50;;;;;
		SPLG;GYN;GYN;20;1;0;;;
		RULE;GYN;R1;1;hd
		GROUP;GYN;R1;G1;1;hd
		CODE;GYN;R1;G1;ICD;C50;;;;;mfzs
		RULE;GYN;R2;2;
		GROUP;GYN;R2;A;1;
		CODE;GYN;R2;A;ICD;K40;;;;;
		GROUP;GYN;R2;B;1;
		CODE;GYN;R2;B;ICD;N80;;;;;
		SPLG;CHI;CHI;30;0;0;16;120;
		RULE;CHI;R1;1;
		GROUP;CHI;R1;G1;1;
		CODE;CHI;R1;G1;ICD;K40;;;;;nnb
		SPLG;URO;URO;40;0;0;;;
		RULE;URO;R1;1;
		GROUP;URO;R1;G1;1;must
		CODE;URO;R1;G1;CHOP;5555;;;;;
		GROUP;URO;R1;G2;1;
		CODE;URO;R1;G2;ICD;N20;;;;;
		SPLG;ORT;ORT;50;0;0;;;
		RULE;ORT;R1;1;
		GROUP;ORT;R1;G1;1;bilateral
		CODE;ORT;R1;G1;CHOP;8154;;;;;
		SPLG;GER;GER;60;0;0;;;
		RULE;GER;R1;2;icd_only
		GROUP;GER;R1;A;1;
		CODE;GER;R1;A;ICD;F03;;;;;
		GROUP;GER;R1;B;1;
		CODE;GER;R1;B;AD;S105;;;65;200;
		SPLG;ANA;ANA;90;0;0;;;quer
		RULE;ANA;R1;1;
		GROUP;ANA;R1;G1;1;
		CODE;ANA;R1;G1;CHOP;8888;;;;;
		""";

	@TempDir
	Path dir;
	/**
	 * Set by finishFall during group, so check reads it right after the same call.
	 */
	Result last;

	Grouper grouper(GrouperStateCallback cb) throws Exception {
		File def = Files.writeString(dir.resolve("def.csv"), DEF).toFile();
		// Only burnr 1 in ZH has a list, so the burnr 2 cases below all get lactrl 99.
		File liste = Files.writeString(dir.resolve("liste.csv"), "1;8000;0;ZH;HER;GYN;ANA\n").toFile();
		return GrouperTestHelper.grouper(Bereich.Akutsomatik, def, List.of(liste), "ZH", cb);
	}

	Grouper grouper() throws Exception {
		return grouper(new GrouperStateCallbackDummy() {
			@Override
			public void finishFall(Falldaten f, Result r) {
				last = r;
			}
		});
	}

	/** "burnr agey[.aged] diagnosen behandlungen", Behandlung code:seitigkeit:ambext:gln.funktion.zulassung:... */
	static Falldaten fall(String spec) {
		// Example: 2 0.10 P07 - gives burnr 2, agey 0, aged 10, diagnosis P07 and no treatment;
		// fallid holds the whole spec so failures name their case.
		String[] f = spec.split(" "), a = f[1].split("\\.");
		Falldaten d = new Falldaten();
		d.fallid = spec;
		d.burnr = f[0];
		d.plz = "8000";
		d.agey = a[0];
		d.aged = a.length > 1 ? a[1] : "";
		for (String s : f[2].split(",")) {
			if (!s.equals("-")) {
				FalldatenDiagnose x = new FalldatenDiagnose();
				x.code = s;
				d.diagnosen.add(x);
			}
		}
		for (String s : f[3].split(",")) {
			if (s.equals("-")) continue;
			// 3611:1::g1.1.0:g2.1.1 gives code 3611, seitigkeit 1, empty ambExt and two operateure
			// with funktion 1 and zulassung 0 and 1.
			String[] p = s.split(":");
			FalldatenBehandlung b = new FalldatenBehandlung();
			b.code = p[0];
			b.seitigkeit = p.length > 1 ? p[1] : "";
			b.ambExt = p.length > 2 ? p[2] : "";
			b.operateure = new ArrayList<>();
			for (int i = 3; i < p.length; i++) {
				String[] o = p[i].split("\\.");
				FalldatenOperateur op = new FalldatenOperateur();
				op.gln = o[0];
				op.funktion = o[1];
				op.zulassung = o[2];
				b.operateure.add(op);
			}
			d.behandlungen.add(b);
		}
		return d;
	}

	void check(Grouper g, String... table) {
		// table alternates spec and expected line; assertAll reports every failing pair.
		assertAll(Stream.iterate(0, i -> i < table.length, i -> i + 2).map(i -> () -> {
			GrouperOutput o = g.group(fall(table[i]));
			assertEquals(table[i + 1], String.join("|", o.getSplg(), last.lgs + "", last.quer + "", o.getLactrl() + "",
				o.getLactrlCode(), o.getMfz(), o.getMfzoString(), o.getErrorcode()), table[i]);
		}));
	}

	@Test
	void gruppiertNachRegeln() throws Exception {
		// Stop group I99 always blocks HER, stop_if_hd I50 only as first diagnosis; bilateral ORT
		// needs seitigkeit 0 and adds w31; GER needs agey 70, not 50; ANA shows only as quer; NEO
		// takes 10 days but not one year.
		check(grouper(),
			"2 50 N80,C50 -", "BP|[]|[]|99||||",
			"2 50 N20 -", "BP|[]|[]|99||||",
			"2 50 I99 3611", "BP|[]|[]|99|||HER|",
			"2 50 I50 3611", "BP|[]|[]|99|||HER|",
			"2 50 N80,I50 3611", "HER1|[HER]|[]|99|||HER|",
			"2 50 - 8154:0", "ORT|[ORT]|[]|99||||w31",
			"2 50 Z00 8154:1", "BP|[]|[]|99||||",
			"2 70 F03 -", "GER|[GER]|[]|99||||",
			"2 50 F03 -", "BP|[]|[]|99||||",
			"2 70 F03 8888", "BP|[]|[ANA]|99||||",
			"2 0.10 P07 -", "NEO|[NEO]|[]|99||||",
			"2 1 P07 -", "BP|[]|[]|99||||",
			"2 50 - -", "BP|[]|[]|99||||e1001",
			"2 x Z00 -", "BP|[]|[]|99||||w11,w32");
	}

	@Test
	void kontrolliertLeistungsauftraege() throws Exception {
		// lactrl is 0 when HER, GYN or ANA cover the valid LGs, otherwise a code with the causing
		// codes, e.g. 50 with age16 for a ten-year-old with K40, matching CHI's bound 16.
		check(grouper(),
			"1 50 C50 3611,8888", "HER1|[HER, GYN]|[ANA]|0||GYN|HER|",
			"1 50 K40 -", "CHI|[CHI]|[]|10|K40|||w10",
			"1 50 Z00 5555::3", "URO|[URO]|[]|11|5555|||",
			"1 50 N20 5555", "URO|[URO]|[]|30|5555,N20|||",
			"1 50 Z00 3611,5555", "HER1|[HER, URO]|[]|40|5555||HER|",
			"1 50 N20 3611", "HER1|[HER]|[]|0|||HER|",
			"1 10 K40 3611", "HER1|[HER]|[]|50|age16||HER|w10");
	}

	@Test
	void rechnetMfzoDemOperateurAn() throws Throwable {
		File log = dir.resolve("nachweis.txt").toFile();
		// With g1 qualified and zugelassen for HER, the dumps show HER:g1:1, HER:g1:2 for
		// seitigkeit 0, HER:g2:1 when g1 carries zulassung 0, and no GLN for g3 with funktion 2.
		OperateureCheckerTest.withLib(() -> {
			Grouper g = grouper();
			g.setOplog(new OperateureNachweis(new Output(log), g.getOpcheck()));
			check(g,
				"2 50 Z00 3611:1::g1.1.1", "HER1|[HER]|[]|99|||HER:g1:1|",
				"2 50 Z00 3611:1::g1.1.0:g2.1.1", "HER1|[HER]|[]|99|||HER:g2:1|",
				"2 50 Z00 3611:1::g1.1.0:g3.2.1", "HER1|[HER]|[]|99|||HER|",
				"2 50 Z00 3611:0::g1.1.1", "HER1|[HER]|[]|99|||HER:g1:2|");
			g.close();
		}, "medreg.csv", "GLN;NAME;TITEL;JAHR;LAND;DATUM\ng1;A;Herz;2010;CH;\n",
			"mfzo_regeln.csv", "JAHR;LG;TITEL\n2024;HER;Herz\n",
			"mfzo_operateure.csv", "JAHR;LG;GLN;ZULASSUNG\n2024;HER;g1;1\n");
		List<String> lines = Files.readAllLines(log.toPath(), ISO_8859_1);
		// Three cases write a Faktor line; the log ends with g2.
		assertAll(
			() -> assertEquals(3, lines.stream().filter(l -> l.startsWith("HER: Regeln R1 (CHOP 3611); Faktor ")).count()),
			() -> assertTrue(lines.contains("HER: Regeln R1 (CHOP 3611); Faktor 2; qualifiziert ja, zugelassen ja, bekannt ja")),
			() -> assertTrue(lines.contains("HER: Regeln R1 (CHOP 3611); Faktor 1; qualifiziert ja, zugelassen nein, bekannt nein")),
			() -> assertEquals("g2", lines.get(lines.size() - 1)));
	}

	@Test
	void protokolliertRegelnGruppenCodes() throws Exception {
		File f = dir.resolve("protokoll.txt").toFile();
		// GrouperState writes the protocol and is also the callback; it is closed before the file
		// is read.
		GrouperState state = new GrouperState(new Output(f));
		grouper(state).group(fall("1 50 C50,N80 3611,8888"));
		state.close();
		List<String> lines = Files.readAllLines(f.toPath(), ISO_8859_1);
		assertAll(Stream.of("++ ANA R1 groups-required=1 hd=false quer", "++ GYN R1 groups-required=1 hd=true", "   G1 codes-required=1 hd-group",
			"       ICD C50 is-first", "-- GYN R2 groups-required=2 hd=false", "       CHOP 3611 is-first", "Valid-LGs: [HER, GYN]",
			"HER has-la has-la-alt [CHOP 3611]").map(l -> () -> assertTrue(lines.contains(l), l)));
	}

	@Test
	void listetGruppen() throws Exception {
		Grouper g = grouper();
		// getLGs starts with BP and follows DEF order; only GYN has an mfzs code, and the MFZO
		// entry pairs HER1 with the 10 from its SPLG line.
		assertEquals(Arrays.asList("BP;", "NEO;", "HER1;", "GYN;", "CHI;", "URO;", "ORT;", "GER;", "ANA;"), g.getLGs());
		assertEquals(List.of("GYN;"), g.getMFZSs());
		assertEquals(List.of("HER1;10"), g.getMFZOs());
	}
}
