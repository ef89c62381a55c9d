// A small JSON reader and writer for the local server's parts: objects become LinkedHashMaps,
// arrays ArrayLists, numbers Longs or Doubles, and back.
package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	/** parses a JSON text; throws IllegalArgumentException when it is not JSON. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.space();
		if (p.pos != text.length()) {
			throw p.error();
		}
		return value;
	}

	/** parses a UTF-8 JSON file. */
	static Object read(File f) throws IOException {
		return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	/** writes maps, lists, strings, numbers, booleans and null as JSON. */
	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value instanceof Map) {
			out.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(sep);
				write(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
				sep = ",";
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String sep = "";
			for (Object o : (List<?>) value) {
				out.append(sep);
				write(o, out);
				sep = ",";
			}
			out.append(']');
		} else if (value instanceof String) {
			out.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		} else {
			out.append(value);
		}
	}

	private Object value() {
		space();
		if (pos >= text.length()) {
			throw error();
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			if (peek('}')) {
				return map;
			}
			do {
				space();
				String key = string();
				expect(':');
				map.put(key, value());
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			if (peek(']')) {
				return list;
			}
			do {
				list.add(value());
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String string() {
		if (pos >= text.length() || text.charAt(pos) != '"') {
			throw error();
		}
		StringBuilder out = new StringBuilder();
		for (pos++; pos < text.length(); pos++) {
			char c = text.charAt(pos);
			if (c == '"') {
				pos++;
				return out.toString();
			}
			if (c == '\\' && pos + 1 < text.length()) {
				char e = text.charAt(++pos);
				if (e == 'u' && pos + 4 < text.length()) {
					out.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
					pos += 4;
				} else {
					out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
				}
			} else {
				out.append(c);
			}
		}
		throw error();
	}

	private boolean peek(char c) {
		space();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error();
		}
	}

	private void space() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("no JSON at " + pos);
	}
}
