/*
 * Runtime annotation for types with an optional name, scope and interface class; iface defaults to
 * Object.class, the other two to empty strings.
 */
package org.fennolor.other.platform.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OTHERRPCController {
    
    /*
    router name
    */
    String name() default "";
    
    String scope() default "";
    
    Class<?> iface() default Object.class;
    
    
}
