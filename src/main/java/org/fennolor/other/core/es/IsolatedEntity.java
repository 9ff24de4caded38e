/*
 * Type annotation, kept at runtime, that carries an isolation level, APPLICATION unless set
 * otherwise.
 */
package org.fennolor.other.core.es;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IsolatedEntity {

	IsolatedEntityLevel level() default IsolatedEntityLevel.APPLICATION;

}
