package org.fennolor.other.platform.mewchan;

import org.json.JSONObject;

/**
 * A message of the hub: its usage, its options (id, the id it follows), its content keyed by
 * usage, who sent it and what it plays.
 */
public class Mew {

	private String usage;
	private MewOptions options;
	private JSONObject content;
	private String from;
	private Object play;

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public MewOptions getOptions() {
		return options;
	}

	public void setOptions(MewOptions options) {
		this.options = options;
	}

	public JSONObject getContent() {
		return content;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Object getPlay() {
		return play;
	}

	public void setPlay(Object play) {
		this.play = play;
	}

	@Override
	public String toString() {
		return "Mew [usage=" + usage + ", from=" + from + ", id=" + (options == null ? null : options.getId()) + "]";
	}
}
