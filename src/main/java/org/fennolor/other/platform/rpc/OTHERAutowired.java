/*
 * Runtime field annotation carrying connection settings: a name, app id and secret, host values in
 * plain, debug and release forms, a username and password, and an auto-login switch.
 */
package org.fennolor.other.platform.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OTHERAutowired {

    String name() default "";

    String appID() default "";

    String appSecret() default "";

    String appHost() default "";

    String appHostDebug() default "";

    String appHostRelease() default "";

    String rootHost() default "";

    String rootHostDebug() default "";

    String rootHostRelease() default "";

    String username() default "";

    String password() default "";

    /**
     * The only non-string member; it defaults to false, and every other member defaults to the
     * empty string.
     */
    boolean autoLogin() default false;
}
