/*
 * A recursive-descent parser. parse wraps the text in a fresh instance, and readValue dispatches
 * on the first non-blank character to the object, array, string, literal or number reader. Each
 * reader moves the shared cursor pos past what it consumed, and object and array readers call
 * readValue again for nested values. Errors report the cursor at the point of failure. Writing
 * goes to JSONSerializer.
 */
package telvabex.plugins.shared.rest.serialization;

// Parses JSON text into JSONObject, JSONArray, String, Long, Double, Boolean or null, and writes values back
public class JSON {
	private final String text;
	/**
	 * Index of the next unread character. All readers share and advance it, so an instance serves
	 * one parse only.
	 */
	private int pos = 0;
	
	private JSON(String text) {
		this.text = text;
	}
	
	/**
	 * Integers give Long, numbers with a fraction or an exponent give Double.
	 */
	public static Object parse(String text) throws JSONParseException {
		if(text == null) {
			throw new JSONParseException("No JSON text");
		}
		JSON parser = new JSON(text);
		Object value = parser.readValue();
		// Trailing whitespace is allowed, but anything else fails: "1 2" reads 1, skips to pos 2
		// and fails "at position 2".
		parser.skipWhitespace();
		if(parser.pos < text.length()) {
			throw parser.error("Unexpected text after value");
		}
		return value;
	}
	
	public static String stringify(Object value) {
		return JSONSerializer.serialise(value, false);
	}
	
	private Object readValue() throws JSONParseException {
		skipWhitespace();
		if(pos >= text.length()) {
			throw error("Unexpected end of text");
		}
		char c = text.charAt(pos);
		switch(c) {
			case '{': return readObject();
			case '[': return readArray();
			case '"': return readString();
			case 't': return readLiteral("true", Boolean.TRUE);
			case 'f': return readLiteral("false", Boolean.FALSE);
			case 'n': return readLiteral("null", null);
			default:
				if(c == '-' || (c >= '0' && c <= '9')) {
					return readNumber();
				}
				throw error("Unexpected character '" + c + "'");
		}
	}
	
	private JSONObject readObject() throws JSONParseException {
		JSONObject json = new JSONObject();
		pos++;
		skipWhitespace();
		// peek gives 0 past the end, so a text cut off after "{" fails as "Expected member name"
		// rather than indexing out of range.
		if(peek() == '}') {
			pos++;
			return json;
		}
		while(true) {
			skipWhitespace();
			if(peek() != '"') {
				throw error("Expected member name");
			}
			String name = readString();
			skipWhitespace();
			// No whitespace skip is needed after the colon, because readValue skips it itself.
			expect(':');
			json.put(name, readValue());
			skipWhitespace();
			if(peek() == ',') {
				pos++;
			} else {
				expect('}');
				return json;
			}
		}
	}
	
	private JSONArray readArray() throws JSONParseException {
		JSONArray array = new JSONArray();
		pos++;
		skipWhitespace();
		if(peek() == ']') {
			pos++;
			return array;
		}
		while(true) {
			array.add(readValue());
			skipWhitespace();
			if(peek() == ',') {
				// After a comma another value is required, so "[1,]" fails in readValue on the
				// unexpected ']'.
				pos++;
			} else {
				expect(']');
				return array;
			}
		}
	}
	
	private String readString() throws JSONParseException {
		StringBuilder value = new StringBuilder();
		pos++;
		while(true) {
			if(pos >= text.length()) {
				throw error("Unterminated string");
			}
			char c = text.charAt(pos++);
			if(c == '"') {
				return value.toString();
			} else if(c != '\\') {
				value.append(c);
			} else {
				if(pos >= text.length()) {
					throw error("Unterminated string");
				}
				char e = text.charAt(pos++);
				switch(e) {
					case 'n': value.append('\n'); break;
					case 'r': value.append('\r'); break;
					case 't': value.append('\t'); break;
					case 'b': value.append('\b'); break;
					case 'f': value.append('\f'); break;
					case 'u':
						if(pos + 4 > text.length()) {
							throw error("Bad unicode escape");
						}
						try {
							// The four hex digits form one UTF-16 unit, so a surrogate pair
							// arrives as two escapes appended in turn.
							value.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
						} catch(NumberFormatException ex) {
							throw error("Bad unicode escape");
						}
						pos += 4;
						break;
					// Any other escaped character is kept as itself, so \" gives a quote, \\ a
					// backslash and \/ a slash.
					default: value.append(e);
				}
			}
		}
	}
	
	private Object readNumber() throws JSONParseException {
		int start = pos;
		boolean fraction = false;
		// The scan takes any run of sign, digit, dot and exponent characters and leaves checking
		// to the parse calls. "1-2" is taken whole and then fails as a bad number.
		while(pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) != -1) {
			// Any '.', 'e' or 'E' selects Double, so "1e3" gives 1000.0 rather than a Long.
			fraction |= ".eE".indexOf(text.charAt(pos)) != -1;
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			if(!fraction) {
				try {
					return Long.parseLong(number);
				} catch(NumberFormatException ex) {
					// too large for a long
				}
			}
			// Integers outside the long range also land here, so 9223372036854775808 becomes a
			// Double.
			return Double.parseDouble(number);
		} catch(NumberFormatException ex) {
			throw error("Bad number '" + number + "'");
		}
	}
	
	private Object readLiteral(String literal, Object value) throws JSONParseException {
		if(!text.startsWith(literal, pos)) {
			throw error("Unexpected text");
		}
		pos += literal.length();
		return value;
	}
	
	private void expect(char c) throws JSONParseException {
		if(peek() != c) {
			throw error("Expected '" + c + "'");
		}
		pos++;
	}
	
	private char peek() {
		return pos < text.length() ? text.charAt(pos) : 0;
	}
	
	private void skipWhitespace() {
		while(pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}
	
	private JSONParseException error(String message) {
		return new JSONParseException(message + " at position " + pos);
	}
}
