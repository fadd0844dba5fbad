/*
 * Factory that wraps the given Context in a new DeviceClient on each call.
 */
package app.device;

import android.content.Context;

public final class DeviceClients {

    public static DeviceClient create(Context context) {
        return new DeviceClient(context);
    }
}
