package org.fennolor.other.platform.mewchan;

import org.json.JSONObject;

/**
 * An interest rule: the hub hands a client the mews for which the expression holds, with the
 * usages and senders of params.
 */
public class MewRule {

	private final String id;
	private final String expression;
	private final JSONObject params;

	public MewRule(String id, String expression, JSONObject params) {
		this.id = id;
		this.expression = expression;
		this.params = params;
	}

	public String getId() {
		return id;
	}

	public String getExpression() {
		return expression;
	}

	public JSONObject getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "MewRule [id=" + id + ", params=" + params + "]";
	}
}
