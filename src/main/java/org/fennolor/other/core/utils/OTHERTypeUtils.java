package org.fennolor.other.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utils for easy casting from one class to another.
 */
public class OTHERTypeUtils {
	
	/**
	 * Just cast with the @SuppressWarnings(unchecked) version.
	 * 
	 * @param object The object to cast.
	 * 
	 * @return The casted object.
	 */
	@SuppressWarnings("unchecked")
	public static<T> T cast(final Object object){
		// Nothing is checked here; because of erasure a wrong type raises ClassCastException at
		// the caller's assignment, not inside this method.
		return (T) object;
	}
	
	/**
	 * Cast to boolean
	 *
	 * @param object The object to cast to boolean.
	 * @param defaultValue The value returned for null.
	 */
	public static boolean cast(final Object object, boolean defaultValue){
		// Like every overload below, the static type of defaultValue selects the overload: cast(o,
		// 0) returns int, cast(o, 0L) long, cast(o, 'a') char.
		if (object == null) {
			return defaultValue;
		}
		
		// Only Boolean is accepted; the string "true" or a number throws.
		if (object instanceof Boolean) {
			return (boolean) object;
		}
		
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to boolean");
	}

	/**
	 * Cast to float
	 *
     * @param object The object to cast to float.
     * @param defaultValue The value returned for null.
	 */
	public static float cast(final Object object, float defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		// Only the six numeric wrappers are handled; Character, String, BigDecimal and other
		// Number types reach the ClassCastException.
		if (object instanceof Float) {
			return (float) object;
		}
		
		// Double to float rounds to the nearest float; values beyond Float.MAX_VALUE become
		// infinity.
		if (object instanceof Double) {
			return ((Double) object).floatValue();
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).floatValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).floatValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).floatValue();
		}
		
		if (object instanceof Long) {
			// Float holds 24 bits of mantissa, so large longs round: 16777217L becomes
			// 16777216.0f.
			return ((Long) object).floatValue();
		}
		
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to float");
	}
	
	/**
	 * Cast to double
	 * @param object The object to cast to double.
	 * @param defaultValue The value returned for null.
	 */	
	public static double cast(final Object object, double defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		if (object instanceof Float) {
			return ((Float) object).doubleValue();
		}
		
		if (object instanceof Double) {
			return (double) object;
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).doubleValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).doubleValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).doubleValue();
		}
		
		if (object instanceof Long) {
			// Double holds 53 bits of mantissa: 9007199254740993L becomes 9007199254740992.0.
			return ((Long) object).doubleValue();
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to double");
	}
	
	/**
	 * Cast to byte
	 *
     * @param object The object to cast to byte.
     * @param defaultValue The value returned for null.
	 */
	public static byte cast(final Object object, byte defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		if (object instanceof Float) {
			// Math.round rounds halves up (2.5 gives 3, -2.5 gives -2) and maps NaN to 0. The byte
			// cast then keeps only the low 8 bits, so 300.0 gives 44.
			return (byte) Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (byte) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return (byte) object;
		}
		
		if (object instanceof Short) {
			return ((Short) object).byteValue();
		}
		
		if (object instanceof Integer) {
			// byteValue keeps the low 8 bits as well: 200 becomes -56.
			return ((Integer) object).byteValue();
		}
		
		if (object instanceof Long) {
			return ((Long) object).byteValue();
		}
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to byte");
	}
	
	/**
	 * Cast to short
	 *
     * @param object The object to cast to short.
     * @param defaultValue The value returned for null.
	 */
	public static short cast(final Object object, short defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		if (object instanceof Float) {
			// The short cast keeps the low 16 bits: 70000.0 rounds to 70000 and becomes 4464.
			return (short) Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (short) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).shortValue();
		}
		
		if (object instanceof Short) {
			return (short) object;
		}
		
		if (object instanceof Integer) {
			// shortValue wraps the same way: 40000 becomes -25536.
			return ((Integer) object).shortValue();
		}
		
		if (object instanceof Long) {
			return ((Long) object).shortValue();
		}
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to short");
	}
	
	/**
	 * Cast to int
	 *
     * @param object The object to cast to int.
     * @param defaultValue The value returned for null.
	 */
	public static int cast(final Object object, int defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		if (object instanceof Float) {
			// Math.round(Float) returns an int clamped to the int range, so Float.MAX_VALUE gives
			// Integer.MAX_VALUE.
			return Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			// Math.round(Double) returns a long; the int cast keeps its low 32 bits, so 3.0E9
			// gives -1294967296 instead of clamping.
			return (int) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).intValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).intValue();
		}
		
		if (object instanceof Integer) {
			return (int) object;
		}
		
		if (object instanceof Long) {
			// intValue keeps the low 32 bits: 4294967297L becomes 1.
			return ((Long) object).intValue();
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to int");
	}
	
	/**
	 * Cast to long
	 *
     * @param object The object to cast to long.
     * @param defaultValue The value returned for null.
	 */
	public static long cast(final Object object, long defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		if (object instanceof Float) {
			// rounded as a double, whose Math.round gives a long: past the int range too
			return Math.round(((Float) object).doubleValue());
		}
		
		if (object instanceof Double) {
			return Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).longValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).longValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).longValue();
		}
		
		if (object instanceof Long) {
			return (long) object;
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to long");
	}

	/**
	 * Cast to char
	 *
     * @param object The object to cast to char.
     * @param defaultValue The value returned for null.
	 */
	public static char cast(final Object object, char defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		if (object instanceof Float) {
			// char is unsigned 16 bits, so negative and large values wrap: -1.0 gives char 65535
			// and 65536.0 gives 0.
			return (char) Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (char) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			// The byte is sign-extended first, so -1 becomes char 65535, not 255.
			return (char) ((Byte) object).intValue();
		}
		
		if (object instanceof Short) {
			return (char) ((Short) object).intValue();
		}
		
		if (object instanceof Integer) {
			return (char) ((Integer) object).intValue();
		}
		
		if (object instanceof Long) {
			return (char) ((Long) object).longValue();
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to char");
	}
	
	/**
	 * Cast to Date
	 *
     * @param object The object to cast to Date.
     * @param defaultValue The value returned for null.
	 */	
	public static Date cast(final Object object, Date defaultValue){
		if (object == null) {
			return defaultValue;
		}
		
		// The argument itself is returned, not a copy.
		if (object instanceof Date) {
			return (Date) object;
		}
		
		if (object instanceof String) {
			// A new formatter per call: SimpleDateFormat is not thread-safe, so it must not become
			// a shared static field.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
			try {
				// parse may stop before the end of the string and ignore trailing text. A string
				// that fails to parse falls through to the ClassCastException, not a
				// ParseException.
				return sdf.parse((String) object);
			} catch (ParseException e) {
				// do nothing. throw ClassCastEx
			}
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Date");
	}
	
	
	/**
	 * Cast to Boolean 
	 *
	 * @param object The object to cast to Boolean.
	 */
	public static Boolean castBoolean(final Object object){
		// The wrapper variants return null for null input instead of a default; otherwise they
		// convert with the same rules as the primitive overloads.
		if (object == null) {
			return null;
		}
		
		if (object instanceof Boolean) {
			return (Boolean) object;
		}
		
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Boolean");
	}
	
	/**
	 * Cast to Float 
	 *
	 * @param object The object to cast to Float.
	 */
	public static Float castFloat(final Object object){
		if (object == null) {
			return null;
		}
		
		if (object instanceof Float) {
			return (Float) object;
		}
		
		if (object instanceof Double) {
			return ((Double) object).floatValue();
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).floatValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).floatValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).floatValue();
		}
		
		if (object instanceof Long) {
			return ((Long) object).floatValue();
		}
		
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Float");
	}
	
	/**
	 * Cast to Double
	 *
	 * @param object The object to cast to Double.
	 */	
	public static Double castDouble(final Object object){
		if (object == null) {
			return null;
		}

		if (object instanceof Float) {
			return ((Float) object).doubleValue();
		}
		
		if (object instanceof Double) {
			return (double) object;
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).doubleValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).doubleValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).doubleValue();
		}
		
		if (object instanceof Long) {
			return ((Long) object).doubleValue();
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Double");
	}
	
	/**
	 * Cast to Byte 
	 *
	 * @param object The object to cast to Byte.
	 */
	public static Byte castByte(final Object object){
		if (object == null) {
			return null;
		}
		
		if (object instanceof Float) {
			return (byte) Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (byte) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return (byte) object;
		}
		
		if (object instanceof Short) {
			return ((Short) object).byteValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).byteValue();
		}
		
		if (object instanceof Long) {
			return ((Long) object).byteValue();
		}
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Byte");
	}
	
	/**
	 * Cast to Short 
	 *
	 * @param object The object to cast to Short.
	 */
	public static Short castShort(final Object object){
		if (object == null) {
			return null;
		}
		
		if (object instanceof Float) {
			return (short) Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (short) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).shortValue();
		}
		
		if (object instanceof Short) {
			return (short) object;
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).shortValue();
		}
		
		if (object instanceof Long) {
			return ((Long) object).shortValue();
		}
	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Short");
	}
	
	/**
	 * Cast to Integer 
	 *
	 * @param object The object to cast to Integer.
	 */
	public static Integer castInteger(final Object object){
		if (object == null) {
			return null;
		}
		
		if (object instanceof Float) {
			return Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (int) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).intValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).intValue();
		}
		
		if (object instanceof Integer) {
			return (int) object;
		}
		
		if (object instanceof Long) {
			return ((Long) object).intValue();
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Integer");
	}
	
	/**
	 * Cast to Long
	 *
	 * @param object The object to cast to Long.
	 */
	public static Long castLong(final Object object){
		if (object == null) {
			return null;
		}
		
		if (object instanceof Float) {
			// As in cast(Object, long), a Float input is rounded as a double, to a long.
			return Math.round(((Float) object).doubleValue());
		}
		
		if (object instanceof Double) {
			return Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return ((Byte) object).longValue();
		}
		
		if (object instanceof Short) {
			return ((Short) object).longValue();
		}
		
		if (object instanceof Integer) {
			return ((Integer) object).longValue();
		}
		
		if (object instanceof Long) {
			return (long) object;
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Long");
	}

	/**
	 * Cast to Character 
	 *
	 * @param object The object to cast to Character.
	 */
	public static Character castCharacter(final Object object){
		if (object == null) {
			return null;
		}
		
		if (object instanceof Float) {
			return (char) Math.round((Float) object);
		}
		
		if (object instanceof Double) {
			return (char) Math.round((Double) object);
		}
		
		if (object instanceof Byte) {
			return (char) ((Byte) object).intValue();
		}
		
		if (object instanceof Short) {
			return (char) ((Short) object).intValue();
		}
		
		if (object instanceof Integer) {
			return (char) ((Integer) object).intValue();
		}
		
		if (object instanceof Long) {
			return (char) ((Long) object).longValue();
		}

	    throw new ClassCastException("Invalid casting from " + object.getClass().getName()
	    		+ " to cast to Character");
	}
}
