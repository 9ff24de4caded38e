/*
 * Single-method callback that receives one mew and returns nothing.
 */
package org.fennolor.other.platform.mewchan;

public interface MewCallback {
    public void call(Mew mew);
}
