// Part of the stand-in host media server: JSON text to and from plain maps and lists (member order kept).
package telvabex.stubs.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

final class Json {
	// Objects come back as LinkedHashMap (order as received), integers as Long
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

	private Json() {
	}

	static Object parse(String text) throws IOException {
		return text == null || text.isBlank() ? null : MAPPER.readValue(text, Object.class);
	}

	static String write(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : null;
	}

	// Deep copy of maps and lists; other values are immutable
	@SuppressWarnings("unchecked")
	static <T> T copy(T value) {
		if (value instanceof Map) {
			Map<String, Object> copy = new LinkedHashMap<>();
			((Map<String, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
			return (T) copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<>();
			((List<Object>) value).forEach(v -> copy.add(copy(v)));
			return (T) copy;
		}
		return value;
	}

	static String str(Object value) {
		return value == null ? null : value.toString();
	}

	// A number, or a string holding one; null otherwise
	static BigDecimal number(Object value) {
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof String) {
			try {
				return new BigDecimal(((String) value).trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	static Long toLong(Object value) {
		BigDecimal number = number(value);
		return number == null ? null : number.longValue();
	}

	// Numbers (or numeric strings) compare by value, anything else by its text
	static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		return a.toString().equals(b.toString());
	}

	// Order for sorting: nulls first, numbers by value, else text
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		return a.toString().compareTo(b.toString());
	}

	// Value of a member whose name matches case-insensitively
	static Object field(Map<String, Object> object, String name) {
		if (object.containsKey(name)) {
			return object.get(name);
		}
		for (Map.Entry<String, Object> entry : object.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
