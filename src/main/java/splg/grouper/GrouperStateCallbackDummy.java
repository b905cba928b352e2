/*
 * Empty implementations of every GrouperStateCallback hook: the void hooks ignore their arguments
 * and do nothing, and filterFall answers true. A subclass therefore keeps that filter result
 * unless it overrides filterFall.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;

import splg.data.falldaten.Falldaten;

/**
 * Callback Dummy erleichert das Implementieren, da nicht alle Methoden überschrieben werden müssen.
 */
public class GrouperStateCallbackDummy implements GrouperStateCallback {

	@Override
	public void startProcessing(File input, File output, String outputName, File log) {}

	/**
	 * Returns true for any argument, including null, since the argument is never read.
	 */
	@Override
	public boolean filterFall(Falldaten falldaten) { return true; }

	@Override
	public void startFall(Falldaten fall) {}

	@Override
	public void calculateSplgRules(Collection<GRule> rules, Collection<GRule> filteredRules) {}

	@Override
	public void calculateMfzsRules(Collection<GRule> rules, Collection<GRule> filteredRules) {}

	@Override
	public void calculateMfzoRules(Collection<GRule> rules, Collection<GRule> filteredRules) {}

	@Override
	public void calculateControlling(Controlling controlling) {}

	@Override
	public void finishFall(Falldaten falldaten, Result result) {}

	@Override
	public void finishProcessing() {}

}
