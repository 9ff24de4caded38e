/*
 * A jabsorb LocalArgResolver that also reports its argument type as a Class.
 */
package org.fennolor.other.platform.rpc;

import org.jabsorb.localarg.LocalArgResolver;

public interface OTHERRPCArgResolver extends LocalArgResolver {
    
    public Class<?> getArgType();
    
}
