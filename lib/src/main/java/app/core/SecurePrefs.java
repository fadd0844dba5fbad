/*
 * Adds three things to the hashed preference store. The first is an install identifier, created
 * once as a random UUID and read back on later starts. The second is a Base64 byte blob that
 * BitFlags loads and saves. The third is a digest supplied by an AssetCopier.
 */
package app.core;

import android.content.Context;
import android.util.Base64;

import java.util.UUID;

public final class SecurePrefs extends EncryptedPrefs {

    public static final String KEY_INSTALL_ID = StringDecoder.decode("");
    public static final String KEY_BYTES = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));

    public final String installId;
    public final AssetCopier store;

    public SecurePrefs(Context context) {
        super(context);
        if (!hasKey(StringDecoder.decode(""))) {
            this.installId = UUID.randomUUID().toString();
            saveString(StringDecoder.decode(""), installId);
        } else {
            this.installId = getString(StringDecoder.decode(""));
        }
        store = new AssetCopier(context, StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public String getWrapperId() {
        return store.getDigest();
    }

    public void putBytes(byte[] value) {
        // NO_WRAP keeps the value on one line and matches the flag used when decoding in getBytes.
        String string = Base64.encodeToString(value, Base64.NO_WRAP);
        saveString(StringDecoder.decode(""), string);
    }

    public byte[] getBytes() {
        byte[] result;
        if (!hasKey(StringDecoder.decode(""))) {
            // With no stored blob, two zeroed bytes come back, giving BitFlags 16 cleared bits.
            result = new byte[2];
        } else {
            result = Base64.decode(getString(StringDecoder.xorDecode(StringDecoder.hex2bytes(""))), Base64.NO_WRAP);
        }
        return result;
    }
}
