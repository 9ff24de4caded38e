/*
 * Two sort directions; DESC is declared first, so its ordinal is zero.
 */
package org.fennolor.other.core.dao.support;

public enum CommonEntitySearchSortType {

    DESC,
    ASC;
}
