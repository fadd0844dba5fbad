package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON representation of {@link DeviceSecurityInfo}.
 */
public class DeviceInfoJsonBuilder {
    /**
     * JSON key for the security status value.
     */
    public static final String KEY_SECURITY_STATUS = StringDecoder.decode("12EA2C2CAAAE4B3D");
    /**
     * JSON key for the biometric status value.
     */
    public static final String KEY_BIOMETRIC_STATUS = StringDecoder.xorDecode(StringDecoder.hex2bytes("03E62034BDB34D2DB3AE"));
    /**
     * JSON key for the secure hardware status value.
     */
    public static final String KEY_SECURE_HARDWARE_STATUS = StringDecoder.xorDecode(StringDecoder.hex2bytes("09F80D38BBAC5A209BB8D88290145186"));
    /**
     * JSON key for the debug flag value.
     */
    public static final String KEY_DEBUG_FLAG = StringDecoder.xorDecode(StringDecoder.hex2bytes("08FC0E3DBA825125B2B1C485"));
    /**
     * JSON key for the Google services availability flag.
     */
    public static final String KEY_GOOGLE_SERVICES = StringDecoder.xorDecode(StringDecoder.hex2bytes("09EE3C1EB7A85828B590CE8391195DBB1D873466185E21"));
    /**
     * JSON key for the Huawei services availability flag.
     */
    public static final String KEY_HUAWEI_SERVICES = StringDecoder.xorDecode(StringDecoder.hex2bytes("09EE3C11ADA64821B990CE8391195DBB1D873466185E21"));
    /**
     * JSON key for the security patch level value.
     */
    public static final String KEY_SECURITY_PATCH = StringDecoder.xorDecode(StringDecoder.hex2bytes("12EA2C2CAAAE4B3D80BCD58290"));

    /**
     * Convert the device info telemetry to its JSON payload representation.
     */
    public JSONObject toJson(DeviceSecurityInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_SECURITY_STATUS, info.getSecurityStatus());
        json.put(KEY_BIOMETRIC_STATUS, info.getBiometricStatus());
        json.put(KEY_SECURE_HARDWARE_STATUS, info.getSecureHardwareStatus());
        // The debug flag is written as the text "true" or "false". The two services flags below go
        // in as JSON booleans.
        json.put(KEY_DEBUG_FLAG, info.getDebugFlagText());
        json.put(KEY_GOOGLE_SERVICES, info.hasGoogleServicesFlag());
        json.put(KEY_HUAWEI_SERVICES, info.hasHuaweiServicesFlag());
        String patch = info.getPatchLevelValue();
        // The patch key is left out when the level is null, so readers must treat its absence as
        // unknown.
        if (patch != null) {
            json.put(KEY_SECURITY_PATCH, patch);
        }
        return json;
    }
}
