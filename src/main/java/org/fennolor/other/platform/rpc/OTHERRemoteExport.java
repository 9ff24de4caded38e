/*
 * Runtime-retained annotation for types, holding a name plus separate debug and release host and
 * root host strings, each defaulting to empty.
 */
package org.fennolor.other.platform.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface OTHERRemoteExport {
    public abstract String name() default "";

    public abstract String debugHost() default "";

    public abstract String releaseHost() default "";

    public abstract String debugRootHost() default "";

    public abstract String releaseRootHost() default "";
}
