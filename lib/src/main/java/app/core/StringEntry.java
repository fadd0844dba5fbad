/*
 * Immutable key and value pair that writes itself as one property of a JSONObject. A null value is
 * replaced at construction by a fixed decoded string, so stored values are never null. Equality
 * and hashing both use the key and the value.
 */
package app.core;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class StringEntry implements JsonWritable {

    public final String key;
    public final String value;

    public StringEntry(String key, String value) {
        this.key = key;
        if (value == null) {
            this.value = StringDecoder.decode("0FFA2335");
        } else {
            this.value = value;
        }
    }

    @Override
    public void writeTo(JSONObject jsonObject) throws JSONException {
        // put replaces any earlier value under the same key in the target object.
        jsonObject.put(key, value);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        // getClass comparison means a subclass instance never equals a StringEntry, which keeps
        // equals symmetric with hashCode.
        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        StringEntry entry = (StringEntry) that;
        // Objects.equals tolerates a null key.
        return Objects.equals(key, entry.key) &&
                Objects.equals(value, entry.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries always share a hash.
        return Objects.hash(key, value);
    }
}
