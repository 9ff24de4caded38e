/*
 * Fluent hash-building contract: each append overload takes one primitive, object or array and
 * returns a HashCode so calls chain, appendSuper folds in an int, and toHashCode yields the final
 * int.
 */
package org.fennolor.other.model.utils;

public interface HashCode
{

	HashCode append(boolean b);

	HashCode append(boolean[] bs);

	HashCode append(byte b);

	HashCode append(byte[] bs);

	HashCode append(char b);

	HashCode append(char[] bs);

	HashCode append(double b);

	HashCode append(double[] bs);

	HashCode append(float b);

	HashCode append(float[] bs);

	HashCode append(int b);

	HashCode append(int[] bs);

	HashCode append(long b);

	HashCode append(long[] bs);

	HashCode append(Object b);

	HashCode append(Object[] bs);

	HashCode append(short b);

	HashCode append(short[] bs);

	HashCode appendSuper(int b);

	int toHashCode();

}
