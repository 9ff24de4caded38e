/*
 * Contract for Async chain steps: then maps an input to an output of the same type.
 */
package org.fennolor.other.core.async;

public interface AsyncStep<Tp> {

    Tp then(Tp input) throws Exception;

    void rebuild();

}
