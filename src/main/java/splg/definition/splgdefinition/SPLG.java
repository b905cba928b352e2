package splg.definition.splgdefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/** Spitalplanungs-Leistungsgruppe mit ihren Regeln */
public class SPLG
{
    public String name;
    public String display;
    public String priority; // tiefere zuerst, gewinnt als Hauptgruppe
    public boolean quer;
    public boolean icd_only;
    public int mfz_spital;
    public int mfz_operateur;
    public int min_alter = -1; // -1 = keine Altersgrenze, 0/0 = Neugeborene bis 29 Tage
    public int max_alter = -1;
    public Map<String, Rule> rules = new LinkedHashMap<>();
}
