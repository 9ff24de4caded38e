/*
 * A Transition that also carries an integer depth, stored next to the move and the previous node
 * passed to the superclass.
 */
package org.fennolor.other.core.data.search.transition;

import org.fennolor.other.core.data.search.IMove;
import org.fennolor.other.core.data.search.INode;
import org.fennolor.other.core.data.search.Transition;

public class DepthTransition extends Transition
{
    public final int depth; // The tree depth

    public DepthTransition(IMove move, INode prev, int depth)
    {
        super(move, prev);
        this.depth = depth;
    }
}
