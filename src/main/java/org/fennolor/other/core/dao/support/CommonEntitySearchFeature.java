/*
 * Runtime-readable, type-level annotation carrying search settings: a default sort key, a
 * removed-feature key and keyword search keys, each empty unless set.
 */
package org.fennolor.other.core.dao.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.TYPE
})
public @interface CommonEntitySearchFeature {

    public String defaultSortKey() default "";

    public String removedFeatureKey() default "";

    public String[] keywordSearchKeys() default {};

}
