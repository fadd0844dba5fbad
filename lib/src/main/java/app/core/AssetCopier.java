package app.core;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one asset of the app into its files folder, once, at construction, and keeps the
 * asset's SHA-256 digest (Base64). A missing or unreadable asset leaves the digest null.
 */
public final class AssetCopier {
    public final String digest;

    public AssetCopier(Context context, String assetName, String fileName) {
        String result;
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] data = buffer.toByteArray();
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                out.write(data);
            }
            result = Base64.encodeToString(SignatureCheck.sha256(data), Base64.NO_WRAP);
        } catch (IOException | CheckException e) {
            result = null;
        }
        this.digest = result;
    }

    public String getDigest() {
        return digest;
    }
}
