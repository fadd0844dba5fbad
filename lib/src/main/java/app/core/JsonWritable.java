/*
 * Contract for objects that add their own fields into a JSONObject they are handed.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable {
    void writeTo(JSONObject json) throws JSONException;
}
