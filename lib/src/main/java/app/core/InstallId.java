/*
 * Generates a random UUID string once per process on first request and returns the same value
 * afterwards. Nothing here stores it, so each process start gets a new one.
 */
package app.core;

import java.util.UUID;

public class InstallId {
    public static volatile String value = null;

    public static String getInstallId() {
        if (value == null) {
            synchronized (InstallId.class) {
                if (value == null) {
                    value = UUID.randomUUID().toString();
                }
            }
        }
        return value;
    }
}
