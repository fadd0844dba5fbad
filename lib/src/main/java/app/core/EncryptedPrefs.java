/*
 * Stores preference entries under a hashed form of each key. The key's UTF-8 bytes are digested
 * and Base64-encoded without line breaks, and the result is used as the real key. Reads try the
 * hashed key first and fall back to the plain key, so entries written under plain keys stay
 * readable. Construction deletes one file under the app's data directory and removes one hashed
 * entry before any caller gets the object.
 */
package app.core;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import kotlin.text.Charsets;

public class EncryptedPrefs extends PrefStore {

    public static final String PREFS_FILE = StringDecoder.decode("");
    public static final String HASH_KEY = StringDecoder.xorDecode(StringDecoder.hex2bytes(""));
    public static final String[] KEY_LIST = new String[] {
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes("")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("")), StringDecoder.xorDecode(StringDecoder.hex2bytes(""))
    };

    public EncryptedPrefs(Context context) {
        super(context, StringDecoder.decode(""), KEY_LIST);
        deleteLegacyFile(context);
        removeKey(hashKey(StringDecoder.decode("")));
    }

    /**
     * If the digest algorithm is unavailable or anything else throws, the plain key is returned,
     * so writes and reads still agree with each other. Otherwise every key, however long, maps to
     * a Base64 string whose length depends only on the digest size.
     */
    public static String hashKey(String key) {
        String hashedKey;
        try {
            MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
            byte[] digest = md.digest(key.getBytes(Charsets.UTF_8));
            hashedKey = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            hashedKey = key;
        }
        return hashedKey;
    }

    @Override
    public void saveString(String key, String value) {
        String hashedKey = hashKey(key);
        // Writes go only to the hashed key and leave any plain-key entry in place. getString still
        // returns the new value because it checks the hashed key first.
        super.saveString(hashedKey, value);
    }

    @Override
    public String getString(String key) {
        String hashedKey = hashKey(key);
        if (super.prefs.contains(hashedKey)) {
            return super.getString(hashedKey);
        }

        // Fallback for entries stored under the unhashed key.
        return super.getString(key);
    }

    @Override
    public boolean hasKey(String key) {
        // Presence is judged through getString, so both hashed and plain entries count.
        return getString(key) != null;
    }

    public final void deleteLegacyFile(Context context) {
        try {
            // The path is the parent of the files directory, then the inherited folderPath, then
            // two fixed name parts. The exists check keeps Files.delete from throwing
            // NoSuchFileException on a fresh install.
            String path = context.getFilesDir().getParent() + folderPath +
                    StringDecoder.decode("") + StringDecoder.decode("");
            File sharedPrefFile = new File(path);
            if (sharedPrefFile.exists()) {
                Files.delete(sharedPrefFile.toPath());
            }
        } catch (Exception e) {
            // A failed delete is caught here and does not stop construction.
            new KeyStoreCheckException(-7774, StringDecoder.decode(""), e);
        }
    }
}
