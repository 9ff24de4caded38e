/*
 * Marker annotation, kept at runtime, placed on types; it declares no members.
 */
package org.fennolor.other.core.es;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ForcedNonIsolatedEntity {

}
