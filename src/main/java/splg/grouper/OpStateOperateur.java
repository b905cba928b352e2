/*
 * An operator who can be credited with a case for MFZO, with a laterality factor that defaults to
 * 1. faktor prints whole factors without decimals, so 2.0 gives "2" and 0.5 gives "0.5".
 */
package splg.grouper;

/** Operateur, dem ein Fall fuer die MFZO angerechnet werden kann */
public class OpStateOperateur
{
    public String gln;
    public String funktion;
    public String zulassung;
    public double seitigkeitsFaktor = 1.0d;

    public OpStateOperateur(String gln, String funktion, String zulassung)
    {
        this.gln = gln;
        this.funktion = funktion;
        this.zulassung = zulassung;
    }

    public void setSeitigkeitsFaktor(double seitigkeitsFaktor)
    {
        this.seitigkeitsFaktor = seitigkeitsFaktor;
    }

    // ganzzahliger Faktor ohne Nachkommastellen
    public String faktor()
    {
        return seitigkeitsFaktor == Math.rint(seitigkeitsFaktor) ? Long.toString((long) seitigkeitsFaktor) : Double.toString(seitigkeitsFaktor);
    }
}
