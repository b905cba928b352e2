/*
 * Enumerates grouping error and warning codes, each paired with a fixed German description text.
 */
package splg.output.grouper;

/** Fehler- und Warncodes der Gruppierung, sortiert nach Code */
public enum ErrorCode {
  e1001("keine Diagnose und keine Behandlung"),
  w10("NNB-Code"),
  w11("Alter ungueltig"),
  w12("Alter in Tagen ungueltig"),
  w13("SSW ungueltig"),
  w14("Geburtsgewicht ungueltig"),
  w15("DMB ungueltig"),
  w21("Alter in Tagen bei Alter > 0"),
  w31("Hauptdiagnose fehlt"),
  w32("kein Code einer Leistungsgruppe");

  public final String text;

  ErrorCode(String text) {
    this.text = text;
  }

  /**
   * Looks up by constant name, so the string must match exactly, e.g. "w31"; an unknown name
   * throws IllegalArgumentException.
   */
  public static ErrorCode get(String code) {
    return valueOf(code);
  }
}
