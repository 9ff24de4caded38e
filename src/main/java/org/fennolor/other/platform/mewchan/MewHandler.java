package org.fennolor.other.platform.mewchan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a fetched mew to the callback registered for its usage, or else for the nearest prefix
 * of it ("x.y.z", then "x.y", then "x"). The hub's own control mews become events of the client.
 */
public class MewHandler {

	private static final Logger logger = LoggerFactory.getLogger(MewHandler.class);

	/**
	 * The hub lost the client's state (rules and token): the client states its interests again.
	 */
	public static final String USAGE_RESET = "@mew.reset";
	/**
	 * The hub changed the client's state.
	 */
	public static final String USAGE_AMEND = "@mew.amend";

	public void handle(Mew mew, HttpKittyClient kitty) {
		String usage = mew.getUsage();
		if (usage == null) {
			return;
		}
		if (USAGE_RESET.equals(usage)) {
			if (kitty.isAutoRestatement()) {
				kitty.mew("@mew.interest", kitty.getRulesKeeper().getCachedRules(), new MewOptions());
			}
			emit(kitty, HttpKitty.CONNECTION_RESET);
			return;
		}
		if (USAGE_AMEND.equals(usage)) {
			emit(kitty, HttpKitty.CONNECTION_AMEND);
			return;
		}
		KittyCallback callback = null;
		for (String key = usage; callback == null && key != null; key = key.lastIndexOf('.') > 0 ? key.substring(0, key.lastIndexOf('.')) : null) {
			callback = kitty.getCallbackCache().get(key);
		}
		if (callback == null) {
			logger.debug("No callback for mew {}.", mew);
			return;
		}
		try {
			callback.call(kitty, mew);
		} catch (Exception e) {
			logger.error("Error in handling mew {}: {}.", mew, e);
		}
	}

	/**
	 * Listeners run on a thread of their own: one that calls through the hub needs the fetch loop
	 * that brings its answer.
	 */
	private static void emit(final HttpKittyClient kitty, final String event) {
		Thread listeners = new Thread(new Runnable() {
			@Override
			public void run() {
				kitty.emit(event, kitty);
			}
		}, event);
		listeners.setDaemon(true);
		listeners.start();
	}
}
