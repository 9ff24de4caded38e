/*
 * Wraps a text message. A received message splits its raw text at the first colon into an
 * identifier and a body. A sent message has an empty identifier and uses its whole raw text as the
 * body.
 */
package org.fennolor.other.model.mbus;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class TextMessageObject extends AbstractMessageObject {

	@JsonIgnore
	private final String	rawText;

	@JsonIgnore
	private Matcher			matcher;

	@JsonIgnore
	private boolean			received;

	public TextMessageObject(String text) {
		this(text, true);
	}

	public TextMessageObject(String text, boolean received) {
		super();
		this.rawText	= text;
		this.received	= received;
	}

	public void setMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	@JsonIgnore
	public String getIdentifier() {
		if (received) {
			// For "abc:hello", the identifier is "abc" and getText gives "hello"; with no colon,
			// the identifier is the whole text and the body is empty.
			return StringUtils.substringBefore(this.rawText, ":");
		} else {
			return "";
		}
	}

	public String getText() {
		if (this.received) {
			return StringUtils.substringAfter(this.rawText, ":");
		} else {
			return this.rawText;
		}

	}

	public String getRawText()	{
		return rawText;
	}
	
	public String match(int index) {
		// setMatcher must already have been given a matcher that has matched.
		return this.matcher.group(index);
	}
	
}
