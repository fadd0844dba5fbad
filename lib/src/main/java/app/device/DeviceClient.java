package app.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Reads the device's identifiers and derives one id from them. Both requests answer on the
 * calling thread, before they return.
 */
public class DeviceClient {

    public enum InfoType {
        STANDARD
    }

    public final Context context;

    public DeviceClient(Context context) {
        this.context = context;
    }

    public final DeviceDetails readDetails() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new DeviceDetails(androidId, Build.FINGERPRINT);
    }

    public void requestInfo(InfoType infoType, Function1<? super DeviceDetails, Unit> listener) {
        listener.invoke(readDetails());
    }

    /**
     * The id is a name-based UUID of the salt and both identifiers, so it stays the same while
     * they do.
     */
    public void requestId(InfoType infoType, DeviceDetails details, String salt,
                          Function1<? super String, Unit> listener) {
        String source = salt + '|' + details.getPrimary() + '|' + details.getSecondary();
        listener.invoke(UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * Kotlin-style default arguments: bit 2 of mask takes the details read now, bit 4 takes the
     * app's package name as salt.
     */
    public static void requestId$default(DeviceClient client, InfoType infoType, DeviceDetails details, String salt,
                                         Function1<? super String, Unit> listener, int mask, Object marker) {
        if ((mask & 2) != 0) {
            details = client.readDetails();
        }
        if ((mask & 4) != 0) {
            salt = client.context.getPackageName();
        }
        client.requestId(infoType, details, salt, listener);
    }
}
