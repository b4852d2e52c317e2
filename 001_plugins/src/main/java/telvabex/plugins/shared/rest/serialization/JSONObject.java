/*
 * Stores JSON object members in a hash map and, beside it, a list of member names in the order
 * they were first added. getMemberNames, getMemberNameIterator and orderedValues follow that
 * order, while keySet, values and entrySet follow the hash map's order. Names added through put,
 * putAll or the map constructor all go through put, which appends a name only when it is new, so
 * replacing a value keeps its original position. The typed getters convert stored values when
 * read, parsing their text when the stored type does not match. They differ in whether a member
 * that is present with a null value yields null or the default.
 */
package telvabex.plugins.shared.rest.serialization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Map of JSON members that also keeps the order in which member names were first added
public class JSONObject implements Map<String, Object> {
	/**
	 * Holds the values and is the source for size, lookups and presence checks.
	 */
	private Map<String, Object> members;
	/**
	 * Names in the order they were first put. put adds a name only when members lacks it, and
	 * remove drops it, so each member has one entry here.
	 */
	private List<String> memberNames;
	
	public JSONObject() {
		members = new HashMap<>();
		memberNames = new ArrayList<>();
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject(Map<String, Object> map) {
		this();
		
		// Nested maps, collections and arrays (primitive ones boxed element by element) are wrapped as
		// JSONObject or JSONArray, at every depth. Keys are stored as their toString().
		for(Map.Entry<? extends String, ? extends Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			
			// A nested map becomes a JSONObject through this same constructor, so its own nested
			// values are converted recursively.
			if(value instanceof Map) {
				value = new JSONObject((Map<String, Object>)value);
			} else if(value instanceof Collection) {
				// A collection is handed to JSONArray as an Object array in the collection's
				// iteration order.
				value = new JSONArray(((Collection<?>)value).toArray());
			} else if(value != null && value.getClass().isArray()) {
				Object[] values = new Object[Array.getLength(value)];
				for(int i=0; i<values.length; i++) values[i] = Array.get(value, i);
				value = new JSONArray(values);
			}
			
			// Goes through put, so each key is also recorded in memberNames in the source map's
			// iteration order. For a HashMap source, that is not the order in which the caller
			// inserted the keys.
			put(entry.getKey().toString(), value);
		}
	}
	
	/**
	 * Copies both the map and the name list into unmodifiable wrappers, so later changes to json
	 * do not show through. Any put, remove or clear on the result throws
	 * UnsupportedOperationException. Nested JSONObject values are the same objects and stay
	 * modifiable.
	 */
	public static JSONObject unmodifiable(JSONObject json) {
		JSONObject json2 = new JSONObject();
		
		json2.members = Collections.unmodifiableMap(new HashMap<>(json.members));
		json2.memberNames = Collections.unmodifiableList(new ArrayList<>(json.memberNames));
		
		return json2;
	}
	
	/**
	 * Returns the previous value or null. A name that is already present keeps its place even when
	 * its value is replaced: put a, put b, put a leaves the order [a, b].
	 */
	public Object put(String name, Object value) {
		if(!members.containsKey(name)) {
			memberNames.add(name);
		}
		
		return members.put(name, value);
	}
	
	public Object get(Object key) {
		return members.get(key);
	}
	
	public String[] getMemberNames() {
		return memberNames.toArray(new String[memberNames.size()]);
	}
	
	public Iterator<String> getMemberNameIterator() {
		return memberNames.iterator();
	}
	
	public List<Object> orderedValues() {
		List<Object> values = new ArrayList<>();
		
		for(String memberName : memberNames) {
			values.add(members.get(memberName));
		}

		return values;
	}
	
	public String getString(String memberName) {
		return getString(memberName, null);
	}
	
	/**
	 * An absent member gives defaultValue, but a member present with a null value gives null.
	 * Non-string values are converted with toString, so 5 becomes "5".
	 */
	public String getString(String memberName, String defaultValue) {
		if(members.containsKey(memberName)) {
			Object value = members.get(memberName);
			
			return value != null ? value.toString() : null;
		}
		
		return defaultValue;
	}
	
	/**
	 * Throws both for an absent member and for one whose value is null, because getString returns
	 * null in both cases.
	 */
	public String getMandatoryString(String memberName) throws Exception {
		String value = getString(memberName, null);

		if(value == null) {
			throw new Exception("Property '"+memberName+"' - not found");
		}
		
		return value;
	}
	
	/**
	 * Returns null for an absent or null member. A value that toInt cannot parse throws
	 * NumberFormatException.
	 */
	public Integer getInteger(String memberName) {
		if(members.containsKey(memberName)) {
			Object value = members.get(memberName);

			if(value != null) {
				return toInt(value);
			}
		}

		return null;
	}
	
	/**
	 * As with getString, a member present with a null value yields null rather than defaultValue.
	 */
	public Integer getInteger(String memberName, Integer defaultValue) {
		if(members.containsKey(memberName)) {
			Object value = members.get(memberName);

			return value != null ? toInt(value) : null;
		}
		
		return defaultValue;
	}
	
	/**
	 * Also falls back to defaultValue when the value's text is empty. A stored "" therefore gives
	 * defaultValue instead of the NumberFormatException that parseInt("") would throw.
	 */
	public int getInt(String memberName, int defaultValue) {
		if(members.containsKey(memberName)) {
			Object value = members.get(memberName);

			if(value != null && value.toString().length() > 0) {
				return toInt(value);
			}
		}

		return defaultValue;
	}
	
	public int getMandatoryInteger(String memberName) throws Exception {
		Integer integer = getInteger(memberName);
		
		if(integer == null) {
			throw new IllegalArgumentException("Property '"+memberName+"' - not found");
		}
		
		return integer.intValue();
	}
	
	public int getIntKey(String memberName, int defaultValue) {
		Integer integer = getInteger(memberName, defaultValue);
		
		// a member present with a null value yields -1
		return integer != null ? integer.intValue() : -1;
	}

	/**
	 * Unlike the integer getters, these read the value directly, so an absent member and a null
	 * value are treated alike: the result is null or the given default.
	 */
	public Long getLong(String memberName) {
		Object value = members.get(memberName);
		
		return value != null ? toLong(value) : null;
	}
	
	public long getLong(String memberName, long defaultValue) {
		Object value = members.get(memberName);
		
		return value != null ? toLong(value) : defaultValue;
	}
	
	public Long getLong(String memberName, Long defaultValue) {
		Object value = members.get(memberName);
		
		return value != null ? toLong(value) : defaultValue;
	}

	/**
	 * A Double is returned as stored, and anything else is parsed from its text. An Integer 3
	 * gives 3.0, and the text "9.791667E-4" parses in exponent notation. Unparseable text throws
	 * NumberFormatException.
	 */
	public Double getDouble(String memberName) {
		Object value = members.get(memberName);
		
		return value != null ? (value instanceof Double ? (Double)value : Double.parseDouble(value.toString())) : null;
	}
	
	public double getDouble(String memberName, double defaultValue) {
		Object value = members.get(memberName);
		
		return value != null ? (value instanceof Double ? ((Double)value).doubleValue() : Double.parseDouble(value.toString())) : defaultValue;
	}
	
	/**
	 * Non-Boolean values go through Boolean.parseBoolean, which is true only for the text "true"
	 * in any letter case, so "yes" or 1 give false.
	 */
	public Boolean getBoolean(String memberName) {
		Object value = members.get(memberName);
		
		return value != null ? (value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean(value.toString())) : null;
	}
	
	public boolean getBoolean(String memberName, boolean defaultValue) {
		Object value = members.get(memberName);
		
		return value != null ? (value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString())) : defaultValue;
	}
	
	/**
	 * Returns null when the member is absent or is not a JSONArray. Each element is converted with
	 * toString, and null elements stay null.
	 */
	public String[] getStringArray(String memberName) {
		JSONArray jsonArray = getJSONArray(memberName);
		
		if(jsonArray != null) {
			String[] values = new String[jsonArray.size()];
			
			for(int i=0; i<values.length; i++) {
				Object value = jsonArray.get(i);
				values[i] = value != null ? value.toString() : null;
			}
			
			return values;
		}
		
		return null;
	}
	
	public List<String> getStringArrayList(String memberName) {
		JSONArray jsonArrayList = getJSONArray(memberName);
		
		if(jsonArrayList != null) {
			List<String> values = new ArrayList<>(jsonArrayList.size());
			
			for(Object value : jsonArrayList) {
				values.add(value != null ? value.toString() : null);
			}
			
			return values;
		}
		
		return null;
		
	}
	
	/**
	 * Null elements are left as 0 in the result. Other elements go through toInt, so 2.9 becomes
	 * 2.
	 */
	public int[] getIntArray(String memberName) {
		JSONArray jsonArray = getJSONArray(memberName);
		
		if(jsonArray != null) {
			int[] values = new int[jsonArray.size()];
			
			for(int i=0; i<jsonArray.size(); i++) {
				Object arrayValue = jsonArray.get(i);
				
				if(arrayValue != null) {
					values[i] = toInt(arrayValue);
				}
			}
			
			return values;
		}
		
		return null;
	}

	/**
	 * Gives null both for an absent member and for a value of another type, so callers cannot tell
	 * the two cases apart.
	 */
	public JSONArray getJSONArray(String memberName) {
		Object value = members.get(memberName);
		
		return value != null ? (value instanceof JSONArray ? (JSONArray)value : null) : null;
	}
	
	public JSONObject getJSONObject(String memberName) {
		Object value = members.get(memberName);
		
		return value != null ? (value instanceof JSONObject ? (JSONObject)value : null) : null;
	}

	public String getJSONLiteral(String memberName, String defaultValue) {
		return getJSONLiteral(memberName, defaultValue, false);
	}

	/**
	 * A serialization failure is printed and defaultValue is returned, as it is for an absent or
	 * null member.
	 */
	public String getJSONLiteral(String memberName, String defaultValue, boolean pretty) {
		Object value = members.get(memberName);
		String strValue = defaultValue;
		
		if(value != null) {
			try {
				strValue = JSONSerializer.serialise(value, pretty);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return strValue;
	}
	
	public String getJSONLiteral(String memberName) {
		return getJSONLiteral(memberName, false);
	}

	/**
	 * Returns null for an absent or null member, and also when serialization fails, after printing
	 * the stack trace.
	 */
	public String getJSONLiteral(String memberName, boolean pretty) {
		Object value = members.get(memberName);
		String strValue = null;
		
		if(value != null) {
			try {
				strValue = JSONSerializer.serialise(value, pretty);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return strValue;
	}

	public int size() {
		return members.size();
	}

	public boolean isEmpty() {
		return members.isEmpty();
	}

	public boolean containsKey(Object key) {
		return members.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return members.containsValue(value);
	}

	/**
	 * List.remove(Object) drops the first matching name. Because put adds each name once, that is
	 * its only entry.
	 */
	public Object remove(Object key) {
		memberNames.remove(key);
		return members.remove(key);
	}

	public void putAll(Map<? extends String, ? extends Object> m) {
		for(Map.Entry<? extends String, ? extends Object> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public void clear() {
		memberNames.clear();
		members.clear();
	}

	/**
	 * These views come from the hash map, so their order is not insertion order; getMemberNames or
	 * orderedValues give that order.
	 */
	public Set<String> keySet() {
		return members.keySet();
	}

	public Collection<Object> values() {
		return members.values();
	}

	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		return members.entrySet();
	}
	
	public String toString() {
		return JSONSerializer.serialise(this, true);
	}
	
	/**
	 * Integer, Long, Double and Float are narrowed with intValue. A Long beyond int range keeps
	 * only its low 32 bits, and a Double is truncated toward zero, so -2.7 gives -2. Any other
	 * value is parsed from its text.
	 */
	private Integer toInt(Object value) {
		if(value instanceof Integer) {
			return ((Integer)value).intValue();
		} else if(value instanceof Long) {
			return ((Long)value).intValue();
		} else if(value instanceof Double) {
			return ((Double)value).intValue();
		} else if(value instanceof Float) {
			return ((Float)value).intValue();
		} else {
			String strValue = value.toString();
			
			// drop any fractional part before parsing
			int p = strValue.indexOf(".");
			
			// Cuts at the first '.', so "12.75" parses as 12. Text without a dot, such as "1e3",
			// goes to parseInt whole and throws NumberFormatException.
			if(p != -1) {
				strValue = strValue.substring(0,  p);
			}
			
			return Integer.parseInt(strValue);
		}
	}
	
	/**
	 * Same conversion as toInt but to long, so a Double 3.9 gives 3 and the text "40.5" gives 40.
	 */
	private Long toLong(Object value) {
		if(value instanceof Long) {
			return ((Long)value).longValue();
		} else if(value instanceof Integer) {
			return ((Integer)value).longValue();
		} else if(value instanceof Double) {
			return ((Double)value).longValue();
		} else if(value instanceof Float) {
			return ((Float)value).longValue();
		} else {
			String strValue = value.toString();
			
			int p = strValue.indexOf(".");
			
			if(p != -1) {
				strValue = strValue.substring(0,  p);
			}
			
			return Long.parseLong(strValue);
		}
	}

}
