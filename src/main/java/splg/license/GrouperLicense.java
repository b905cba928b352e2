/*
 * License contents read from splg.lic: holder, covered areas, highest major version and definition
 * years. The fields stay empty until GrouperLicenseChecker fills them.
 */
package splg.license;

import java.util.ArrayList;
import java.util.List;

import splg.data.fallzuteilung.Bereich;

/** Lizenz: Lizenznehmer, Bereiche, Hauptversion und Definitionsjahre */
public class GrouperLicense
{
    public String lizenznehmer = "";
    public List<Bereich> bereiche = new ArrayList<>();
    public int version;
    public List<Integer> jahre = new ArrayList<>();
}
