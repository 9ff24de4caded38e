package org.fennolor.other.platform.mewchan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MewUtil {

	/**
	 * The content as a content object: {"!content": true, usage: content}, unless it is one
	 * already.
	 */
	public static Object ensure(Object content, String usage) {
		if (content instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) content).get("!content"))) {
			return content;
		}
		Map<String, Object> wrapped = new LinkedHashMap<String, Object>();
		wrapped.put("!content", true);
		wrapped.put(usage, content);
		return wrapped;
	}

	/**
	 * Drops the cached mews of finished calls. A call reads its cache entry until its deadline and
	 * a late reply until twice the wait, so an entry goes only when that time is over too.
	 */
	public static void clearExpiredMewCaches(HttpKittyClient kitty) {
		long now = System.currentTimeMillis();
		if (now - kitty.getLastClearDate() < kitty.getExpiredTime()) {
			return;
		}
		kitty.setLastClearDate(now);
		Map<String, HttpKittyClient.CachePoolElement<MewToSend>> caches = kitty.getMewCaches();
		synchronized (caches) {
			for (String id : new ArrayList<String>(caches.keySet())) {
				HttpKittyClient.CachePoolElement<MewToSend> element = caches.get(id);
				if (element != null && element.expiredDate + kitty.getExpiredTime() * 2 + kitty.getPeriod() < now) {
					caches.remove(id);
				}
			}
		}
	}
}
