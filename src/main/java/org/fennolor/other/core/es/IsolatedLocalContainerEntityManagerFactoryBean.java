/*
 * Declares an empty public class in this package, with no state or behaviour.
 */
package org.fennolor.other.core.es;

public class IsolatedLocalContainerEntityManagerFactoryBean {
}
