/*
 * Builds a Grouper without a license file: an in-memory GrouperLicense for the given Bereich, the
 * current major version and the definition year goes to Grouper's private constructor via
 * reflection, together with the loaded definition, the lists loaded for that year, a new
 * OperateureChecker and no evidence log.
 */
package splg.grouper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;

import splg.data.fallzuteilung.Bereich;
import splg.definition.spitalliste.Spitalliste;
import splg.definition.splgdefinition.SplgDefinition;
import splg.license.GrouperLicense;
import splg.logoutput.operateure.OperateureNachweis;
import splg.util.version.Version;

/** Grouper hinter der Lizenzpruefung: Lizenz im Speicher, privater Konstruktor */
public class GrouperTestHelper {

	public static Grouper grouper(Bereich bereich, File definition, List<File> listen, String kanton, GrouperStateCallback callback) throws Exception {
		SplgDefinition def = SplgDefinition.load(definition);
		GrouperLicense lic = new GrouperLicense();
		lic.bereiche.add(bereich);
		lic.version = Version.getMajor();
		lic.jahre.add(def.getYear());
		Constructor<Grouper> c = Grouper.class.getDeclaredConstructor(Bereich.class, SplgDefinition.class, Spitalliste.class, String.class,
			OperateureChecker.class, OperateureNachweis.class, GrouperLicense.class, GrouperStateCallback.class);
		// The constructor is private, so access is opened before newInstance.
		c.setAccessible(true);
		return c.newInstance(bereich, def, Spitalliste.load(listen, def.getYear()), kanton, new OperateureChecker(), null, lic, callback);
	}
}
