package org.fennolor.other.platform.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a part of the API for the description that the RPC bridge hands to clients.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
public @interface ApiReference {

	String value() default "";

	String usage() default "";

	String author() default "";

	String email() default "";

	String version() default "";
}
