/*
 * Takes a snapshot of a SessionInfoProvider into three fields and writes the non-null ones as a
 * JSON object.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionPayload {
    public static final String KEY_PRIMARY = StringDecoder.decode("00E12B2BB7AE5B0DB4");

    public static final String KEY_SECONDARY = StringDecoder.xorDecode(StringDecoder.hex2bytes("0CEA2B30B9834D29"));

    public static final String KEY_TERTIARY = StringDecoder.xorDecode(StringDecoder.hex2bytes("07E6213EBDB54F36B9B3D5B7CB"));

    public final String primary;

    public final String secondary;

    public final String tertiary;

    public SessionPayload(
            SessionInfoProvider details) {

        // Fields are filled in rotated order: primary comes from getSecondary, secondary from
        // getTertiary, and tertiary from getPrimary.
        this.primary = details.getSecondary();
        this.secondary = details.getTertiary();
        this.tertiary = details.getPrimary();
    }

    /**
     * Null fields are left out, so the object holds between zero and three keys. primary is
     * written under KEY_PRIMARY, while the keys for the other two fields are decoded inline here.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();

        if (primary != null) {
            obj.put(KEY_PRIMARY, primary);
        }

        if (secondary != null) {
            obj.put(StringDecoder.decode("0CEA2B30B9834D29"), secondary);
        }

        if (tertiary != null) {
            obj.put(StringDecoder.decode("07E6213EBDB54F36B9B3D5B7CB"), tertiary);
        }

        return obj;
    }

}
