/*
 * A single key paired with a JSONObject value that writes itself into a parent object.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntry implements JsonWritable {
    public final String key;

    public final JSONObject value;

    public JsonEntry(String key, JSONObject value) {
        this.key = key;

        // A null value becomes an empty object, so writeTo always puts an object under key instead
        // of passing null to put.
        if (value == null) {
            this.value = new JSONObject();
        } else {
            this.value = value;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(key, value);
    }
}
