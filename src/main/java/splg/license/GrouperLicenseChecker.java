/*
 * Loads splg.lic from the folder of the settings file, checks its RSA signature and then enforces
 * it. findLicense separates the signatur= line from the other lines and verifies a SHA256withRSA
 * signature over those lines joined with newlines. Only then does it parse the key=value pairs
 * into a GrouperLicense. check takes that result and throws GrouperLicenseException on the first
 * unmet condition: no license, version too low, or area or definition year not covered.
 */
package splg.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import splg.data.fallzuteilung.Bereich;
import splg.definition.splgdefinition.SplgDefinition;

/** Liest und prueft die Lizenzdatei splg.lic neben der Settings-Datei */
public class GrouperLicenseChecker
{
    // oeffentlicher Schluessel (X.509, Base64) zur Signatur der Lizenzdateien
    private static final String PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnR+z8MbvZvKt5p0eAta9yrQbWpdbvL2bIhN8DVyD66mJ41Q1cfa7VUAo"
        + "HyTb6CWvUo00abeTfqNEJTtVn97zpp+5+ZXjDQCKaCQtjuwERPVtHHS4hWsSp9NEkt9HEn+x+Dccn/NXJzdH4xaFQnRr9mz/elyy"
        + "pHuGQSpjwBclFaa2OtHm8ABPJoHuifQ450ODHeY7NXtCV3F/kmS1zE8vctQTgdKfRBNrs+eD/qW43Hxe5saS+4YxLQOqCbFAMeh0"
        + "kBsDEvxW2Rf9UpK47N3KJqE4CerEMBifaekzuEVcMHvRzjR50v8htOrziXzj4WklS18IvbCQSzVpUaJ8YBzngQIDAQAB";

    // null, wenn die Datei fehlt oder ihre Signatur nicht stimmt
    public static GrouperLicense findLicense(File settings) throws IOException
    {
        // Resolved next to the settings file, like the paths in GrouperConfiguration, not against
        // the working directory.
        File file = new File(settings.getAbsoluteFile().getParentFile(), "splg.lic");
        if (!file.isFile())
            return null;

        List<String> lines = new ArrayList<>();
        String signatur = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
        {
            // The signature line is left out of the signed text, and if several exist the last one
            // wins. The order of the remaining lines matters because they are joined exactly as
            // signed.
            if (line.startsWith("signatur="))
                signatur = line.substring(9).trim();
            else
                lines.add(line);
        }
        // readAllLines drops line terminators and the lines are rejoined with "\n", so CRLF and LF
        // files give the same signed text, with no trailing newline.
        if (signatur == null || !verify(String.join("\n", lines), signatur))
            return null;

        GrouperLicense lic = new GrouperLicense();
        for (String line : lines)
        {
            String[] kv = line.split("=", 2);
            // A line without "=" gets an empty value, and unknown keys, blank lines included, are
            // ignored.
            String value = kv.length < 2 ? "" : kv[1].trim();
            switch (kv[0].trim())
            {
                case "lizenznehmer":
                    lic.lizenznehmer = value;
                    break;
                case "version":
                    // Once the signature has passed, a malformed version, area or year throws
                    // NumberFormatException or IllegalArgumentException instead of returning null.
                    lic.version = Integer.parseInt(value);
                    break;
                case "bereiche":
                    for (String s : value.split(","))
                        lic.bereiche.add(Bereich.valueOf(s.trim()));
                    break;
                case "jahre":
                    for (String s : value.split(","))
                        lic.jahre.add(Integer.valueOf(s.trim()));
                    break;
                default:
                    break;
            }
        }
        return lic;
    }

    private static boolean verify(String text, String signatur)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA256withRSA");
            // The public key is decoded from the embedded Base64 X.509 text on every call.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            sig.update(text.getBytes(StandardCharsets.ISO_8859_1));
            return sig.verify(Base64.getDecoder().decode(signatur));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // A bad key, an unsupported algorithm, or signature text that is not valid Base64
            // (IllegalArgumentException from the decoder) is treated as a failed verification.
            return false;
        }
    }

    public static void check(GrouperLicense lic, int major, Bereich bereich, SplgDefinition def)
    {
        if (lic == null)
            throw new GrouperLicenseException("Keine gültige Lizenz gefunden (splg.lic fehlt oder ihre Signatur stimmt nicht)");
        // version is the highest major covered: a license with version 3 passes this check for
        // majors 1 to 3 and fails for 4.
        if (lic.version < major)
            throw new GrouperLicenseException("Die Lizenz gilt nicht für die Version " + major + " des Groupers");
        if (!lic.bereiche.contains(bereich))
            throw new GrouperLicenseException("Die Lizenz gilt nicht für den Bereich " + bereich);
        // def.getYear() is boxed to Integer, so contains compares it by value against the listed
        // years.
        if (!lic.jahre.contains(def.getYear()))
            throw new GrouperLicenseException("Die Lizenz gilt nicht für das Definitionsjahr " + def.getYear());
    }
}
