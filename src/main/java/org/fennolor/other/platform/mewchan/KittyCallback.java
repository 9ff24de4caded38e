/*
 * Handler given the client and a received mew; may throw any exception.
 */
package org.fennolor.other.platform.mewchan;

public interface KittyCallback {
    Object call(HttpKittyClient kitty, Mew mew) throws Exception;
}
