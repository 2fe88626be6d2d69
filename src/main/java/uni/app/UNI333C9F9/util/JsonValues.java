/*
 * Reads a string from a JSONObject, returning the fallback whenever the object, key or value is
 * missing or null.
 */
package uni.app.UNI333C9F9.util;

import org.json.JSONObject;

public final class JsonValues {
    private JsonValues() {
    }

    public static String optString(JSONObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        String text = String.valueOf(value);
        // Text such as " Null " also counts as null; any other text is returned untrimmed.
        return "null".equalsIgnoreCase(text.trim()) ? fallback : text;
    }
}
