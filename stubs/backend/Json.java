package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (see BackendServer): a small JSON reader for the
 * Jsonbundle texts the app sends, and a writer for the replies. Objects are Maps, arrays are
 * Lists, numbers are Long or Double. The writer escapes every non-ASCII character, so a reply
 * reads the same whatever charset the app decodes it with.
 */
class Json {
	private final String text;
	private int pos = 0;

	private Json(String text) {
		this.text = text;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipBlanks();
		if (p.pos != text.length())
			throw p.error("trailing text");
		return value;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON " + what + " at " + pos);
	}

	private void skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private Object value() {
		skipBlanks();
		if (pos >= text.length())
			throw error("ends early");
		char c = text.charAt(pos);
		if (c == '{')
			return object();
		if (c == '[')
			return array();
		if (c == '"')
			return string();
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		return number();
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		pos++;
		skipBlanks();
		if (pos < text.length() && text.charAt(pos) == '}') {
			pos++;
			return map;
		}
		while (true) {
			skipBlanks();
			if (pos >= text.length() || text.charAt(pos) != '"')
				throw error("expects a key");
			String key = string();
			skipBlanks();
			if (pos >= text.length() || text.charAt(pos) != ':')
				throw error("expects ':'");
			pos++;
			map.put(key, value());
			skipBlanks();
			if (pos >= text.length())
				throw error("ends early");
			char c = text.charAt(pos++);
			if (c == '}')
				return map;
			if (c != ',')
				throw error("expects ',' or '}'");
		}
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<Object>();
		pos++;
		skipBlanks();
		if (pos < text.length() && text.charAt(pos) == ']') {
			pos++;
			return list;
		}
		while (true) {
			list.add(value());
			skipBlanks();
			if (pos >= text.length())
				throw error("ends early");
			char c = text.charAt(pos++);
			if (c == ']')
				return list;
			if (c != ',')
				throw error("expects ',' or ']'");
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
				throw error("bad escape");
			char e = text.charAt(pos++);
			switch (e) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length())
					throw error("bad escape");
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default: sb.append(e);	// \" \\ \/
			}
		}
	}

	private Object number() {
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String num = text.substring(start, pos);
		if (num.length() == 0)
			throw error("unexpected character");
		try {
			if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0)
				return Long.valueOf(num);
			return Double.valueOf(num);
		} catch (NumberFormatException ex) {
			throw error("bad number");
		}
	}

	/** Writes Maps, Lists, Strings, Numbers, Booleans and null as JSON text. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
