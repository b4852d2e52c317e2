/*
 * Turns nulls, strings, numbers, booleans, maps, collections and object arrays into JSON text by
 * recursive descent: write picks the form by type, writeMembers and writeElements lay out objects
 * and arrays and call write back for each value, and writeString quotes every string and member
 * name. The only state passed down is the indent string, which is null for the compact form and
 * otherwise a newline followed by one tab per level.
 */
package telvabex.plugins.shared.rest.serialization;

import java.util.Collection;
import java.util.Map;

/**
 * Writes values as JSON text; JSONObject members keep the order in which they were first added. The
 * compact form ends a line after each separating comma, the pretty form indents by a tab per level.
 */
public class JSONSerializer {
	
	public static String serialise(Object value) {
		return serialise(value, false);
	}
	
	public static String serialise(Object value, boolean pretty) {
		StringBuilder out = new StringBuilder();
		write(out, value, pretty ? "\n" : null);
		return out.toString();
	}
	
	private static void write(StringBuilder out, Object value, String indent) {
		if(value == null) {
			out.append("null");
		} else if(value instanceof String) {
			writeString(out, (String)value);
		} else if(value instanceof Double || value instanceof Float) {
			double d = ((Number)value).doubleValue();
			// NaN and the infinities have no JSON form, so they become null; other doubles and
			// floats use their toString, e.g. 1.0E20.
			out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else if(value instanceof Number || value instanceof Boolean) {
			out.append(value.toString());
		} else if(value instanceof JSONObject) {
			// JSONObject is tested before Map so its own member order is kept; names and values
			// must line up index for index and be of the same length.
			JSONObject json = (JSONObject)value;
			String[] names = json.getMemberNames();
			Object[] values = json.orderedValues().toArray();
			writeMembers(out, names, values, indent);
		} else if(value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>)value;
			String[] names = new String[map.size()];
			Object[] values = new Object[map.size()];
			int i = 0;
			for(Map.Entry<?, ?> entry : map.entrySet()) {
				// Keys go through String.valueOf, so a null key becomes the name "null"; members
				// follow the map's iteration order.
				names[i] = String.valueOf(entry.getKey());
				values[i++] = entry.getValue();
			}
			writeMembers(out, names, values, indent);
		} else if(value instanceof Collection) {
			writeElements(out, ((Collection<?>)value).toArray(), indent);
		} else if(value instanceof Object[]) {
			writeElements(out, (Object[])value, indent);
		} else {
			// Anything else, such as an enum, is written as the quoted text of its toString.
			writeString(out, value.toString());
		}
	}
	
	private static void writeMembers(StringBuilder out, String[] names, Object[] values, String indent) {
		// In the pretty form each member starts on a new line one tab deeper, e.g. a one-member
		// object at top level comes out as {, newline, tab, "a": 1, newline, }.
		String inner = indent != null ? indent + "\t" : null;
		out.append('{');
		for(int i=0; i<names.length; i++) {
			if(i > 0) {
				out.append(inner != null ? "," : ",\n");
			}
			if(inner != null) {
				out.append(inner);
			}
			writeString(out, names[i]);
			out.append(inner != null ? ": " : ":");
			write(out, values[i], inner);
		}
		// The closing brace goes back to the outer level's line; an empty object stays {} in both
		// forms because no member was written.
		if(indent != null && names.length > 0) {
			out.append(indent);
		}
		out.append('}');
	}
	
	private static void writeElements(StringBuilder out, Object[] values, String indent) {
		String inner = indent != null ? indent + "\t" : null;
		out.append('[');
		for(int i=0; i<values.length; i++) {
			if(i > 0) {
				out.append(inner != null ? "," : ",\n");
			}
			if(inner != null) {
				out.append(inner);
			}
			write(out, values[i], inner);
		}
		if(indent != null && values.length > 0) {
			out.append(indent);
		}
		out.append(']');
	}
	
	private static void writeString(StringBuilder out, String value) {
		out.append('"');
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					if(c < 0x20) {
						out.append(String.format("\\u%04x", (int)c));
					} else {
						out.append(c);
					}
			}
		}
		out.append('"');
	}
}
