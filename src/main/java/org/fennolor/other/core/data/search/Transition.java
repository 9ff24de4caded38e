package org.fennolor.other.core.data.search;

/**
 * The move that led to a state, and the state it came from.
 */
public class Transition {

	public final IMove move;
	public final INode prev;

	public Transition(IMove move, INode prev) {
		this.move = move;
		this.prev = prev;
	}
}
