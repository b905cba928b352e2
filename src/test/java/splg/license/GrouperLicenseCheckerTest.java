/*
 * Tests the license lookup and the license check. `findLicense` is tried against a temp folder in
 * three stages: with no license file, with an unsigned one, and with one whose signature does not
 * fit its content; it must return null each time. `check` is given one accepting case, and then
 * one changed input per call must raise `GrouperLicenseException`.
 */
package splg.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.fallzuteilung.Bereich;
import splg.definition.splgdefinition.SplgDefinition;

class GrouperLicenseCheckerTest
{
    @Test
    void findLicenseRefusesMissingUnsignedAndAlteredFiles(@TempDir Path dir) throws Exception
    {
        // The settings file is never created; the license file `splg.lic` is written into the same
        // temp folder.
        File settings = dir.resolve("splg_settings.ini").toFile();
        assertNull(GrouperLicenseChecker.findLicense(settings));
        String lic = "lizenznehmer=X\nbereiche=Akutsomatik\nversion=9\njahre=2024\n";
        Files.writeString(dir.resolve("splg.lic"), lic);
        // The license text has every field except a signature line.
        assertNull(GrouperLicenseChecker.findLicense(settings));
        Files.writeString(dir.resolve("splg.lic"), lic + "signatur=AAAA\n");
        // A signature line is present but does not match the text, so the license must still be
        // refused.
        assertNull(GrouperLicenseChecker.findLicense(settings));
    }

    @Test
    void checkRefusesWhatIsNotLicensed()
    {
        SplgDefinition def = new SplgDefinition();
        def.defVersion = "2024.1";
        GrouperLicense lic = new GrouperLicense();
        lic.version = 1;
        lic.bereiche = List.of(Bereich.Akutsomatik);
        lic.jahre = List.of(2023, 2024);
        // Baseline: license version 1, area Akutsomatik and years 2023 and 2024 cover a definition
        // of 2024.1.
        assertDoesNotThrow(() -> GrouperLicenseChecker.check(lic, 1, Bereich.Akutsomatik, def));
        assertThrows(GrouperLicenseException.class, () -> GrouperLicenseChecker.check(null, 1, Bereich.Akutsomatik, def));
        assertThrows(GrouperLicenseException.class, () -> GrouperLicenseChecker.check(lic, 2, Bereich.Akutsomatik, def));
        assertThrows(GrouperLicenseException.class, () -> GrouperLicenseChecker.check(lic, 1, Bereich.Psychiatrie, def));
        // The lambdas hold a reference to `def`, so this change reaches the next call: 2025.1 lies
        // outside the licensed years 2023 and 2024.
        def.defVersion = "2025.1";
        assertThrows(GrouperLicenseException.class, () -> GrouperLicenseChecker.check(lic, 1, Bereich.Akutsomatik, def));
    }
}
