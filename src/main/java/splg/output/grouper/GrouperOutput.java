/*
 * Holds one case's grouping result as six values. They are set once in the constructor and read
 * back unchanged through the getters, with no checks or formatting.
 */
package splg.output.grouper;

/** Resultat eines Falls, wie es in die Ausgabe geschrieben wird */
public class GrouperOutput {

  private String splg;
  private int lactrl;
  private String lactrlCode;
  private String mfz;
  private String mfzo;
  private String errorcode;

  /**
   * Arguments are stored exactly as passed; null strings are kept and returned by the getters.
   */
  public GrouperOutput(String splg, int lactrl, String lactrlCode, String mfz, String mfzo, String errorcode) {
    this.splg = splg;
    this.lactrl = lactrl;
    this.lactrlCode = lactrlCode;
    this.mfz = mfz;
    this.mfzo = mfzo;
    this.errorcode = errorcode;
  }

  public String getSplg() {
    return splg;
  }

  public int getLactrl() {
    return lactrl;
  }

  public String getLactrlCode() {
    return lactrlCode;
  }

  public String getMfz() {
    return mfz;
  }

  public String getMfzoString() {
    return mfzo;
  }

  public String getErrorcode() {
    return errorcode;
  }
}
