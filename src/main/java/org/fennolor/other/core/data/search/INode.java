package org.fennolor.other.core.data.search;

/**
 * A state of a search space; used as a hash key.
 */
public interface INode {
}
