/*
 * Runtime-retained field annotation naming a key, with a default value empty unless set and an
 * updatable flag true unless set.
 */
package org.fennolor.other.model.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServerEnv
{
	String key();

	String defaultVal() default "";

	boolean updatable() default true;
}
