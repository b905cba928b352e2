package splg.grouper;

/** Angaben zu einem Code des Falls (Seitigkeit, Operateure, Position) */
public class CodeData
{
    public String laterality;
    public String op1;
    public String funktion1;
    public String zulassung1;
    public String op2;
    public String funktion2;
    public String zulassung2;
    public boolean first;
    public boolean ambExt;
}
