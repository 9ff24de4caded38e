/*
 * Method annotation kept at runtime, whose only attribute, retryCount, is 3 when omitted.
 */
package org.fennolor.other.platform.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DeadLockRetry {
    int retryCount() default 3;
}
