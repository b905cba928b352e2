/*
 * Forwards each callback hook to two GrouperStateCallback instances set once by the constructor.
 * For every void hook the first delegate is called before the second with the same arguments, so
 * the second sees any changes the first made to shared objects such as the rule collections or
 * Controlling. If the first throws, the second is not called. filterFall differs from the other
 * hooks: its answer comes from the first delegate alone.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;

import splg.data.falldaten.Falldaten;

/*
 * Callback Implementierung, die zwei andere Callbacks zusammenfuehrt
 */
public class GrouperStateCallbackTee implements GrouperStateCallback {
	
	/**
	 * Stored without a null check, so a null delegate raises NullPointerException on the first
	 * call forwarded to it.
	 */
	GrouperStateCallback first;
	GrouperStateCallback second;
	
	public GrouperStateCallbackTee(GrouperStateCallback first, GrouperStateCallback second) {
		this.first = first;
		this.second = second;
	}
	

	@Override
	public void startProcessing(File input, File output, String outputName, File log) {
		first.startProcessing(input, output, outputName, log);
		second.startProcessing(input, output, outputName, log);
	}

	@Override
	public boolean filterFall(Falldaten falldaten) {
		// The second delegate is not consulted, so its filterFall is never called through this
		// object.
		return first.filterFall(falldaten);
	}

	@Override
	public void startFall(Falldaten fall) {
		first.startFall(fall);
		second.startFall(fall);
	}

	@Override
	public void calculateSplgRules(Collection<GRule> rules, Collection<GRule> filteredRules) {
		first.calculateSplgRules(rules, filteredRules);
		second.calculateSplgRules(rules, filteredRules);
	}

	@Override
	public void calculateMfzsRules(Collection<GRule> rules, Collection<GRule> filteredRules) {
		first.calculateMfzsRules(rules, filteredRules);
		second.calculateMfzsRules(rules, filteredRules);
	}

	@Override
	public void calculateMfzoRules(Collection<GRule> rules, Collection<GRule> filteredRules) {
		first.calculateMfzoRules(rules, filteredRules);
		second.calculateMfzoRules(rules, filteredRules);
	}

	@Override
	public void calculateControlling(Controlling controlling) {
		first.calculateControlling(controlling);
		second.calculateControlling(controlling);
	}

	@Override
	public void finishFall(Falldaten falldaten, Result result) {
		first.finishFall(falldaten, result);
		second.finishFall(falldaten, result);
	}

	@Override
	public void finishProcessing() {
		first.finishProcessing();
		second.finishProcessing();
	}

}
