package com.quanerix.mywine.entity;

/**
 * Base of the entities: null-safe readers of json-simple values (Long, Double, String, Boolean
 * or null). Numbers and numeric strings are both accepted; null or unreadable text gives null.
 */
public class BaseEntity {

	public BaseEntity() {}

	public static String parseString(Object value) {
		if (value == null) return null;
		return value.toString();
	}

	public static Integer parseInt(Object value) {
		if (value instanceof Number) return ((Number) value).intValue();
		Double d = parseDouble(value);
		return d == null ? null : d.intValue();
	}

	public static Long parseLong(Object value) {
		if (value instanceof Number) return ((Number) value).longValue();
		if (value == null) return null;
		try {
			return Long.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			Double d = parseDouble(value);
			return d == null ? null : d.longValue();
		}
	}

	public static Double parseDouble(Object value) {
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value == null) return null;
		try {
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * true/false, "true"/"false" (any case) or a number (non-zero is true).
	 */
	public static Boolean parseBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		if (value == null) return null;
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.valueOf(s);
		Double d = parseDouble(s);
		return d == null ? null : d.intValue() != 0;
	}
}
