/*
 * Reads an XML document and turns each fall element into a Falldaten, passing them to the callback
 * one at a time in document order. Case fields are copied from attributes of the same name, and
 * the falltyp attribute is split on colons into statistikfall, behandlungsart and tarifsystem.
 * Nested diagnose and behandlung elements become the case's lists, and operateur elements inside a
 * behandlung become that treatment's operator list. An absent attribute reads as an empty string
 * under DOM, so missing fields end up empty, not null.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;

/** SPLG-XML: <splg-xml> mit einem <fall> pro Fall, Attribute wie die Schlüssel von SPLG-JSON */
public class SplgXmlParser {
	
	public static void parseAll(Reader in, FalldatenCallback callback) throws Exception {
		// externe Entitaeten und DTDs nicht laden
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = factory.newDocumentBuilder()
				.parse(new InputSource(in)).getDocumentElement();
		// getElementsByTagName searches all descendants, not only direct children, so fall
		// elements at any depth below the root are read.
		NodeList faelle = root.getElementsByTagName("fall");
		for (int i=0; i<faelle.getLength(); i++) {
			callback.fall(parse((Element) faelle.item(i)));
		}
	}
	
	private static Falldaten parse(Element e) {
		Falldaten fall = new Falldaten();
		fall.burnr = e.getAttribute("burnr");
		fall.plz = e.getAttribute("plz");
		fall.wohnkanton = e.getAttribute("wohnkanton");
		fall.standortkanton = e.getAttribute("standortkanton");
		fall.erhebungsjahr = e.getAttribute("erhebungsjahr");
		String falltyp = e.getAttribute("falltyp");
		// An empty or "-" falltyp leaves the three fields at their Falldaten defaults. Example:
		// "A:3" gives statistikfall A, behandlungsart 3 and an empty tarifsystem.
		if (!falltyp.isEmpty() && !falltyp.equals("-")) {
			String parts[] = falltyp.split(":", -1);
			fall.statistikfall = parts[0];
			fall.behandlungsart = parts.length > 1 ? parts[1] : "";
			fall.tarifsystem = parts.length > 2 ? parts[2] : "";
		}
		fall.fallid = e.getAttribute("fallid");
		fall.agey = e.getAttribute("agey");
		fall.aged = e.getAttribute("aged");
		fall.ssw = e.getAttribute("ssw");
		fall.ggw = e.getAttribute("ggw");
		fall.dmb = e.getAttribute("dmb");
		fall.ave = e.getAttribute("ave");
		fall.weg = e.getAttribute("weg");
		fall.pccl = e.getAttribute("pccl");
		fall.sn = e.getAttribute("sn");
		fall.skz = e.getAttribute("skz");
		fall.drg = e.getAttribute("drg");
		fall.cw = e.getAttribute("cw");
		fall.mdc = e.getAttribute("mdc");
		fall.ea = e.getAttribute("ea");
		fall.ad = e.getAttribute("ad");
		fall.ana = e.getAttribute("ana");
		fall.ed = e.getAttribute("ed");
		fall.mk = e.getAttribute("mk");
		fall.ei = e.getAttribute("ei");
		fall.gew = e.getAttribute("gew");
		fall.freiwilligkeit = e.getAttribute("freiwilligkeit");
		fall.zusatz = e.getAttribute("zusatz");
		
		// The search covers all descendants of this fall, so a diagnose nested anywhere inside it
		// is collected, in document order.
		NodeList diagnosen = e.getElementsByTagName("diagnose");
		for (int i=0; i<diagnosen.getLength(); i++) {
			Element d = (Element) diagnosen.item(i);
			FalldatenDiagnose diagnose = new FalldatenDiagnose();
			diagnose.rang = rang(d);
			diagnose.code = d.getAttribute("code");
			diagnose.seitigkeit = d.getAttribute("seitigkeit");
			diagnose.zusatz = d.getAttribute("zusatz");
			fall.diagnosen.add(diagnose);
		}
		
		NodeList behandlungen = e.getElementsByTagName("behandlung");
		for (int i=0; i<behandlungen.getLength(); i++) {
			Element b = (Element) behandlungen.item(i);
			FalldatenBehandlung behandlung = new FalldatenBehandlung();
			behandlung.rang = rang(b);
			behandlung.code = b.getAttribute("code");
			behandlung.seitigkeit = b.getAttribute("seitigkeit");
			behandlung.ambExt = b.getAttribute("ambext");
			behandlung.beginn = b.getAttribute("beginn");
			NodeList operateure = b.getElementsByTagName("operateur");
			for (int j=0; j<operateure.getLength(); j++) {
				Element o = (Element) operateure.item(j);
				FalldatenOperateur operateur = new FalldatenOperateur();
				operateur.gln = o.getAttribute("gln");
				// A rolle attribute, even an empty one, takes precedence over funktion and
				// zulassung, and an empty rolle counts as 1. Example: rolle 2 gives funktion 1 and
				// zulassung 0, while rolle 3 gives funktion 2 and zulassung 1.
				if (o.hasAttribute("rolle")) {
					String rolle = or(o.getAttribute("rolle"), "1");
					operateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(rolle);
					operateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(rolle);
				} else {
					// Without rolle, a missing funktion or zulassung defaults to 1.
					operateur.funktion = or(o.getAttribute("funktion"), "1");
					operateur.zulassung = or(o.getAttribute("zulassung"), "1");
				}
				// operateure stays null for a behandlung without operateur elements and is created
				// only when the first one is found.
				if (behandlung.operateure == null)
					behandlung.operateure = new ArrayList<>();
				behandlung.operateure.add(operateur);
			}
			fall.behandlungen.add(behandlung);
		}
		return fall;
	}
	
	private static int rang(Element e) {
		try {
			// A missing or non-numeric rang reads as 0, because the empty attribute also fails
			// parseInt.
			return Integer.parseInt(e.getAttribute("rang"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	private static String or(String value, String defaultValue) {
		return value.isEmpty() ? defaultValue : value;
	}
}
