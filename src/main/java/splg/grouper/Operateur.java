/*
 * One operator of a treatment, holding gln, funktion and zulassung as passed in.
 */
package splg.grouper;

/** Operateur einer Behandlung */
public class Operateur
{
    public String gln;
    public String funktion;
    public String zulassung;

    public Operateur(String gln, String funktion, String zulassung)
    {
        this.gln = gln;
        this.funktion = funktion;
        this.zulassung = zulassung;
    }
}
