/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class URLEncodedUtils {
	private URLEncodedUtils() {
	}

	/** Parses the query of the URI into names and their values, decoded in the charset (UTF-8 for null). */
	public static Map<String, String[]> parseToMap(URI uri, String charset) {
		Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		String query = uri.getRawQuery();
		if (query == null || query.isEmpty()) {
			return result;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), cs);
			String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs);
			String[] values = result.get(name);
			values = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = value;
			result.put(name, values);
		}
		return result;
	}

	/** The first value of the parameter, or null. */
	public static String getValue(Map<String, String[]> params, String name) {
		String[] values = params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}
}
