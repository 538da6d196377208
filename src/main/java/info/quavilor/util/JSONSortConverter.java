/*
 * Parses a sort specification JSON object such as {"a.b": 1, "c": -1} into attribute paths, kept
 * in key order and mapped to true for ascending (1) or false for descending (-1). Dotted keys
 * become path segments, and $natural and any other order value raise exceptions. The instance
 * methods share one parser, and the static ones take the caller's parser.
 */
package info.quavilor.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONSortConverter {

	private JsonParser parser = new JsonParser();

	public List<List<String>> extractSortAttributeKeys(final String sort) {
		return extractSortAttributeKeys(sort, parser);
	}

	public static List<List<String>> extractSortAttributeKeys(final String sort, final JsonParser parser) {
		final LinkedHashMap<List<String>, Boolean> keys = extractSortAttributeMap(sort, parser);
		// The list keeps the map's insertion order, which is the key order of the sort JSON.
		return new ArrayList<>(keys.keySet());
	}

	public static LinkedHashMap<List<String>, Boolean> extractSortAttributeMap(
			final String sort, final JsonParser parser) {
		// The cast below fails with ClassCastException when the input parses to anything other
		// than a JSON object, such as an array.
		final JsonReader reader = new JsonReader(new StringReader(sort));
		//Read a complete object
		final JsonObject sortJson = (JsonObject) parser.parse(reader);

		//Order is important
		final LinkedHashMap<List<String>, Boolean> attributes = new LinkedHashMap<>();
		final Iterator<Map.Entry<String, JsonElement>> it = sortJson
				.entrySet().iterator();

		while (it.hasNext()) {
			final Map.Entry<String, JsonElement> entry = it.next();
			final String key = entry.getKey();
			if (key.equals("$natural")) {
				throw new UnsupportedSortingOrderingException(
						"Natural ordering ($natural) is not supported!");
			}
			// Only exactly 1 or -1 pass the switch below; values such as 0, 2 or -2 raise
			// IllegalArgumentException naming the key.
			final int ascendingAsInt = entry.getValue().getAsInt();
			final boolean ascending;
			switch (ascendingAsInt) {
			case -1:
				ascending = false;
				break;
			case 1:
				ascending = true;
				break;
			default:
				throw new IllegalArgumentException("Sort string \"" + sort
						+ "\" contains illegal order on key \"" + key + "\": "
						+ ascendingAsInt
						+ ". allowed: 1 (ascending) and -1 (descending)");
			}

			// Splits a dotted key into path segments, so "address.city" becomes [address, city];
			// String.split drops trailing empty segments.
			if (key.contains(".")) {
				attributes.put(new UnmodifiableList<>(key.split("\\.")),
						ascending);
			} else {
				attributes.put(new UnmodifiableList<>(new String[] { key }),
						ascending);
			}
		}

		return attributes;
	}
	
	public JsonObject parse(final String s){
		final JsonReader reader = new JsonReader(new StringReader(s));
		// As in extractSortAttributeMap, non-object JSON input causes a ClassCastException here.
		return (JsonObject) parser.parse(reader);
	}

	@SuppressWarnings("serial")
	public static class UnsupportedSortingOrderingException extends
			RuntimeException {

		public UnsupportedSortingOrderingException(final String message) {
			super(message);
		}
	}
}
