/*
 * Wraps a success flag and a string map. Ints are stored as decimal text, so put("n", 5) followed
 * by getInt("n") returns 5.
 */
package app.milevex.api.response;

import java.util.HashMap;

/** A converter answer: a success flag and its values by key. */
public class SourceResponse {
    public boolean success;
    private final HashMap<String, String> values = new HashMap<>();

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public String get(String key) {
        return values.get(key);
    }

    /**
     * A missing key makes parseInt receive null, which throws NumberFormatException and so also
     * returns 0, as a non-number such as "abc" does.
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
