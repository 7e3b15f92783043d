package com.syleto.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A utility class to extract information about an object's class and fields using reflection
 * 
 * 
 */
public abstract class ReflectionUtils {

	/**
	 * Hide the default constructor
	 */
	private ReflectionUtils() {
		// nothing
	}

	/**
	 * Objects whose own toString method is currently being called on this thread
	 */
	private static final ThreadLocal<Set<Object>> IN_PROGRESS = new ThreadLocal<Set<Object>>() {
		@Override
		protected Set<Object> initialValue() {
			return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		}
	};

	/**
	 * Convert the specified object into its string representation It looks at
	 * the dynamic type of the object and the fields to figure out the
	 * contents
	 * 
	 * Note: We can choose to format the string or not. Formatting with newlines
	 * would look pretty but it will be a problem if the toString
	 * method of the subclasses has the format implemented and this method adds
	 * one extra level of format on top of it
	 * 
	 * @param obj
	 *            - the object to be translated
	 * 
	 * @return the string representation of the object
	 */
	public static String toString(Object obj) {
		String ret;

		boolean format = true; // change this to control the format or provide a
		// calling parameter

		if (obj == null) {
			// A null object gets no class name or braces.
			ret = "obj: NULL";
		} else {
			Class<?> clz = obj.getClass();
			StringBuffer sBuff = new StringBuffer();
			sBuff.append("Class: " + clz.getName() + " {");

			Method method = null;
			try {
				// look for toString() method
				method = clz.getDeclaredMethod("toString");
			} catch (Exception e) {
				// nothing here
			}

			try {
				if (method != null && IN_PROGRESS.get().add(obj)) {
					// call toString method of the object
					try {
						return (String) method.invoke(obj);
					} finally {
						IN_PROGRESS.get().remove(obj);
					}
				} else {
					// getDeclaredFields lists only the fields of the runtime class, static ones
					// included; inherited fields are not shown.
					Field[] fields = clz.getDeclaredFields();
					for (int i = 0; i < fields.length; i++) {
						// The leading newline is added only when there is at least one field. A
						// class with no fields prints as "Class: X {}".
						if ((i == 0) && format)
							sBuff.append("\n");

						Field currField = fields[i];
						// Private fields need this before get(). If access is refused, the
						// exception ends the loop and the catch below appends its class name after
						// whatever was already written.
						currField.setAccessible(true);

						// Branches test the declared type, so a field declared as Object that
						// holds an Integer falls through to the last branch.
						Class<?> currFieldType = currField.getType();
						Object currFieldObj = currField.get(obj);

						// The null test comes before the type tests, so a null field of any type
						// prints as "name = NULL".
						if (currFieldObj == null) {
							sBuff.append(currField.getName() + " = NULL");
							// A separator is added only between fields. With format on, fields a
							// and b give "Class: X {\na = 1, \nb = 2\n}".
							if (i < fields.length - 1)
								sBuff.append(", ");
						} else if (currFieldType.equals(String.class)
								|| currFieldType.equals(Character.class)
								|| currFieldType.equals(Boolean.class)
								|| currFieldType.equals(Byte.class)
								|| currFieldType.equals(Short.class)
								|| currFieldType.equals(Integer.class)
								|| currFieldType.equals(Float.class)
								|| currFieldType.equals(Long.class)
								|| currFieldType.equals(Double.class)) {

							sBuff.append(currField.getName() + " = " + currFieldObj);
							if (i < fields.length - 1)
								sBuff.append(", ");
						}
						else if (currFieldType.isArray()) {
							if (currFieldType.equals(String[].class)
									|| currFieldType.equals(Character[].class)
									|| currFieldType.equals(Boolean[].class)
									|| currFieldType.equals(Byte[].class)
									|| currFieldType.equals(Short[].class)
									|| currFieldType.equals(Integer[].class)
									|| currFieldType.equals(Float[].class)
									|| currFieldType.equals(Long[].class)
									|| currFieldType.equals(Double[].class)) {

								sBuff.append(currField.getName() + " = ");
								// These are reference arrays, so the cast to Object[] holds, and
								// Arrays.toString prints each element through String.valueOf.
								Object[] currFieldArray = (Object[]) currFieldObj;
								appendArray(sBuff, currFieldArray);

								if (i < fields.length - 1)
									sBuff.append(", ");
							} else {
								// primitive arrays; other array types only get the field name
								sBuff.append(currField.getName() + " = ");
								if (currFieldType.equals(char[].class)) {
									char[] currFieldArray = (char[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(boolean[].class)) {
									boolean[] currFieldArray = (boolean[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(byte[].class)) {
									byte[] currFieldArray = (byte[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(short[].class)) {
									short[] currFieldArray = (short[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(int[].class)) {
									int[] currFieldArray = (int[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(float[].class)) {
									float[] currFieldArray = (float[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(long[].class)) {
									long[] currFieldArray = (long[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								} else if (currFieldType.equals(double[].class)) {
									double[] currFieldArray = (double[]) currFieldObj;
									appendArray(sBuff, currFieldArray);
								}

								if (i < fields.length - 1)
									sBuff.append(", ");
							}
						} else if (currFieldObj instanceof List) {
							sBuff.append(currField.getName() + " = ");
							Object[] currFieldArray = ((List<?>) currFieldObj).toArray();
							appendArray(sBuff, currFieldArray);

							if (i < fields.length - 1)
								sBuff.append(", ");
						} else {
							// Primitive fields such as int land here too, because int.class
							// matches none of the wrapper classes listed above.
							sBuff.append(currField.getName() + " = " + String.valueOf(currFieldObj));
							if (i < fields.length - 1)
								sBuff.append(", ");
						}

						if (format)
							sBuff.append("\n");
					}
				}
			} catch (Exception ex) {
				// Output written before the exception stays in the buffer, and the closing brace
				// is still appended.
				sBuff.append(" ::Exception occured:: " + ex.getClass().getName());
			}

			sBuff.append("}");
			ret = sBuff.toString();
		}

		return ret;
	}

	/**
	 * Append the elements of an array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, Object[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a character array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, char[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a boolean array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, boolean[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a byte array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, byte[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a short array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, short[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of an integer array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, int[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a float array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, float[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a long array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, long[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

	/**
	 * Append the elements of a double array into a string buffer
	 * 
	 * @param buff
	 *            - the string buffer
	 * @param array
	 *            - the array
	 */
	private static void appendArray(StringBuffer buff, double[] array) {
		// uses the Arrays.toString() method to print contents of array
		// the toString() method gives a pretty limited format which can be
		// manipulated to element-per-line technique if needed
		String arrayStr = Arrays.toString(array);
		buff.append(arrayStr);
	}

}
