package org.fennolor.other.platform.mewchan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the interest rules of a client by id, in the order they were made.
 */
public class MewRulesKeeper {

	private final Map<String, MewRule> rules = new LinkedHashMap<String, MewRule>();

	public synchronized void insertMewRule(MewRule rule) {
		rules.put(rule.getId(), rule);
	}

	public synchronized List<MewRule> getCachedRules() {
		return new ArrayList<MewRule>(rules.values());
	}
}
