package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

// List of JSON values
public class JSONArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	/**
	 * Nested maps, collections and object arrays are wrapped as JSONObject or JSONArray, at every
	 * depth.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray(Object[] values) {
		for(Object value : values) {
			if(value instanceof Map && !(value instanceof JSONObject)) {
				value = new JSONObject((Map<String, Object>)value);
			} else if(value instanceof Collection && !(value instanceof JSONArray)) {
				value = new JSONArray(((Collection<?>)value).toArray());
			} else if(value instanceof Object[]) {
				value = new JSONArray((Object[])value);
			}
			
			add(value);
		}
	}
	
	/**
	 * A value of any other type gives null.
	 */
	public JSONObject getJsonObject(int index) {
		Object value = get(index);
		
		return value instanceof JSONObject ? (JSONObject)value : null;
	}
	
	public String toString() {
		return JSONSerializer.serialise(this, true);
	}
}
