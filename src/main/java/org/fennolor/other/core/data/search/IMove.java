package org.fennolor.other.core.data.search;

/**
 * A move that leads from one state to another.
 */
public interface IMove {
}
