/*
 * A set of search states that supports insert, taking one out, a membership test and removing a
 * given state.
 */
package org.fennolor.other.core.data.search;

import java.util.Iterator;

public interface INodeSet {

	void insert(INode node);

	INode remove();

	boolean isEmpty();

	int size();

	Iterator<INode> iterator();

	INode contains(INode node);

	boolean remove(INode node);
}
