/*
 * Preference store opened under a fixed NAME with a list of PREFIXES, exposing a single string
 * value. All constants are decoded once during class initialization and shared by every instance.
 * getPropertyValue reads the value only when the store reports that its key exists, and otherwise
 * returns null.
 */
package app.core;

import android.content.Context;

public class PropertyPrefs extends PrefStore {
    /**
     * Store name handed to PrefStore through the constructor.
     */
    public static final String NAME = StringDecoder.decode("35EE232ABDA46001A8A9C493961454");
    /**
     * Key that getPropertyValue reads its value from.
     */
    public static final String PROPERTY = StringDecoder.xorDecode(StringDecoder.hex2bytes("04F73B3CAAA95E288FB4C5"));

    /**
     * Each element is decoded from four hex bytes. The whole array goes to PrefStore, which
     * decides how it is used.
     */
    public static final String[] PREFIXES = new String[]{
            StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B6C")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF3B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF3B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF3B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF3B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF1B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF1B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF1B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B6F")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF3B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF3B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF3B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF3B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF1B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF1B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF1B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B6E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF3B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF3B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF3B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF3B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF1B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF1B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF1B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B61")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF3B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF3B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF3B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF3B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DFF1B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DFF1B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0DDF1B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B60")), StringDecoder.xorDecode(StringDecoder.hex2bytes("2DDF1B60"))
    };

    /**
     * NAME and PREFIXES are handed to PrefStore as they stand. This class adds only the
     * single-key lookup below.
     */
    public PropertyPrefs(Context context) {
        super(context, NAME, PREFIXES);
    }

    public String getPropertyValue() {
        // The presence check builds its key with decode, while the read below uses PROPERTY, which
        // was built with xorDecode over hex2bytes of the same hex text.
        if (hasKey(StringDecoder.decode("04F73B3CAAA95E288FB4C5"))) {
            // Returns whatever getString yields for PROPERTY.
            return getString(PROPERTY);
        }

        // Reached only when hasKey reports the key as absent.
        return null;
    }
}
