package app.device;

/**
 * Two identifiers of the device: primary is the app-scoped Android ID, secondary the build
 * fingerprint. Either may be null.
 */
public final class DeviceDetails {
    public final String primary;
    public final String secondary;

    public DeviceDetails(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }
}
