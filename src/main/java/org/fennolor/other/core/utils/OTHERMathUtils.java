/*
 * Bit helpers for int and long values, and histogram builders that count how many numbers fall
 * into equal-width buckets between two bounds. Both histogram methods swap reversed bounds, reject
 * a negative bucket count, and put a value equal to the upper bound into the last bucket. One
 * returns counts keyed by each bucket's lower bound, the other counts by bucket index.
 */
package org.fennolor.other.core.utils;

import java.util.Map;
import java.util.TreeMap;

public class OTHERMathUtils {

	public static boolean isSet(int value, int index) {
		// index is a bit position from the least significant bit; Java masks int shift counts to
		// five bits, so index 32 acts as 0.
		return (value & (1 << index)) != 0;
	}

	public static boolean isSet(long value, int index) {
		// Long shift counts are masked to six bits.
		return (value & (1L << index)) != 0;
	}

	public static int clrBit(int value, int index) {
		return value & ~(1 << index);
	}

	public static long clrBit(long value, int index) {
		return value & ~(1L << index);
	}

	public static int setBit(int value, int index) {
		// Shift binds tighter than '|', so this is value | (1 << index); setBit(4, 0) gives 5.
		return value | 1 << index;
	}

	public static long setBit(long value, int index) {
		return value | 1L << index;
	}

	public static int flipBit(int value, int index) {
		return value ^ 1 << index;
	}

	public static long flipBit(long value, int index) {
		return value ^ 1L << index;
	}

	public static int bitValue(int index) {
		return 1 << index;
	}
	
	public static long bitValue(long index) {
		// index is cast to int before the shift.
		return 1L << (int)index;
	}
	
	public static Map<Double, Integer> pairedDistribution(double[] sequense,
			double upper, double bottom, int size) {
		if (size < 0) {
			throw new IllegalArgumentException("error argument");
		}
		if (upper < bottom) {
			// Reversed bounds are swapped by calling again, so (10, 0) and (0, 10) give the same
			// result.
			return pairedDistribution(sequense, bottom, upper, size);
		}
		Map<Double, Integer> map = new TreeMap<Double, Integer>();
		if (size == 0) {
			return map;
		}
		// With bottom 0, upper 10 and size 5 the step is 2, so 3 falls in the bucket keyed 2.0 and
		// 10, after the clamp, in the one keyed 8.0.
		double step = (upper - bottom) / size;
		for (int i = 0; i < size; i++) {
			map.put(bottom + i * step, 0);
		}
		for (double seq : sequense) {
			// Values outside [bottom, upper] are not counted.
			if (seq < bottom || seq > upper) {
				continue;
			}
			int idx = (int) ((seq - bottom) / step);
			// a value equal to the upper bound belongs to the last bucket
			if (idx >= size) {
				idx = size - 1;
			}
			// The lookup key comes from the same expression as the key put above, so it matches
			// the stored Double exactly.
			map.put(bottom + idx * step, map.get(bottom + idx * step) + 1);
		}
		return map;
	}

	public static int[] distibution(double[] sequense, double upper,
			double bottom, int size) {
		if (size < 0) {
			throw new IllegalArgumentException("error argument");
		}
		if (upper < bottom) {
			return distibution(sequense, bottom, upper, size);
		}
		int[] out = new int[size];
		if (size == 0) {
			return out;
		}
		for (int i = 0; i < out.length; i++) {
			out[i] = 0;
		}
		// Same bucketing as pairedDistribution but counted by bucket number; with 0 to 10 and size
		// 5, 9.9 lands at index 4.
		double step = (upper - bottom) / size;
		for (double seq : sequense) {
			if (seq < bottom || seq > upper) {
				continue;
			}
			int idx = (int) ((seq - bottom) / step);
			// a value equal to the upper bound belongs to the last bucket
			if (idx >= size) {
				idx = size - 1;
			}
			out[idx]++;
		}
		return out;
	}

}
