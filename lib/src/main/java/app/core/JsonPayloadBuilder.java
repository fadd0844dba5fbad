/*
 * Converts a Client's info into a flat JSON object. It holds the name, the first version string
 * and any remaining versions as an array. It also holds a description and a tag, each of which
 * falls back to a fixed string when null.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPayloadBuilder {

    public static final String KEY_NAME = StringDecoder.decode("");
    public static final String KEY_FIRST = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));
    public static final String KEY_REST = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));
    public static final String KEY_DESC = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));
    public static final String KEY_TAG = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));

    public JSONObject toJson(Client client) throws JSONException {
        JSONObject clientObj = new JSONObject();
        // org.json's put with a null value removes the mapping, so a null name leaves this key
        // absent.
        clientObj.put(StringDecoder.decode(""), client.getInfo().getName());
        String[] versions = client.getInfo().getVersions();

        // With versions {"a","b","c"}, "a" goes under one key and ["b","c"] under another. A
        // one-element array adds no list, and a null or empty array adds neither key.
        if (versions != null && versions.length >= 1) {
                clientObj.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("")), versions[0]);

                if (versions.length > 1) {
                    JSONArray rest = new JSONArray();
                    for (int i = 1; i < versions.length; i++) {
                        rest.put(versions[i]);
                    }
                    clientObj.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("")), rest);
                }
        }

            String desc = client.getInfo().getDescription();
            if (desc == null) desc = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));
            clientObj.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("")), desc);

        String tag = client.getInfo().getTag();

            if (tag == null) tag = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));
            // tag can no longer be null here, so this key is always present, as is the description
            // key.
            clientObj.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("")), tag);

        return clientObj;
    }
}
