/*
 * Marker interface: a jabsorb InvocationCallback that adds no methods.
 */
package org.fennolor.other.platform.rpc;

import org.jabsorb.callback.InvocationCallback;

public interface OTHERRPCCallback extends InvocationCallback {
    
}
