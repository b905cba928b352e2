package splg.grouper;

import java.io.File;
import java.util.Collection;

import splg.data.falldaten.Falldaten;

/**
 * Callback, um den Verlauf des Grouping schrittweise zu erkennen
 */
public interface GrouperStateCallback {
	
	/**
	 * Start der Verarbeitung einer Eingabedatei
	 * 
	 * @param input Die Eingabedatei mit allen Fällen
	 * @param output Die Ausgabedatei, in die das Ergebnis geschrieben wird
	 * @param outputName ein Name für diese Ausgabedatei
	 * @param log Die Logdatei, in die Fehlermeldungen geschrieben werden können
	 */
	public void startProcessing(File input, File output, String outputName, File log);
	
	/**
	 * Prüfung, ob ein Fall grupiert werden soll.
	 */
	public boolean filterFall(Falldaten falldaten);
	
	/**
	 * Start Gruppierung eines Falls
	 */
	public void startFall(Falldaten fall);
	
	/**
	 * Berechnung der SPLG Regeln
	 */
	public void calculateSplgRules(Collection<GRule> rules, Collection<GRule> filteredRules);

	/**
	 * Berechnung der MFZS Regeln
	 */
	public void calculateMfzsRules(Collection<GRule> rules, Collection<GRule> filteredRules);

	/**
	 * Berechnung der MFZO Regeln
	 */
	public void calculateMfzoRules(Collection<GRule> rules, Collection<GRule> filteredRules);

	public void calculateControlling(Controlling controlling);

	/**
	 * Fall ist abgearbeitet, hier können Ausgaben (Konsole) oder Statistiken (Konsole) erzeugt werden
	 */
	public void finishFall(Falldaten falldaten, Result result);

	/**
	 * Bearbeitung abgeschlossen.
	 */
	public void finishProcessing();
}
