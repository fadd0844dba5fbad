package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base report containing the client data, device info and check results.
 */
public abstract class BaseReport extends ReportBase {
    /**
     * JSON key for the device info payload.
     */
    public static final String KEY_DEVICE_INFO = StringDecoder.decode("05EA3930BBA26C30B1A9C4");
    /**
     * JSON key for the serialized client data payload.
     */
    public static final String KEY_CLIENT = StringDecoder.xorDecode(StringDecoder.hex2bytes("00FF3F10B6A150"));
    /**
     * JSON key for the serialized check result registry.
     */
    public static final String KEY_CHECK_RESULTS = StringDecoder.xorDecode(StringDecoder.hex2bytes("02E72A3AB3B4"));
    /**
     * JSON key for the optional client signature value.
     */
    public static final String KEY_SIGNATURE = StringDecoder.xorDecode(StringDecoder.hex2bytes("16EE3B3AB0A24D09B1B4CD"));
    /**
     * JSON key for the client's device name.
     */
    public static final String KEY_DEVICE_NAME = StringDecoder.xorDecode(StringDecoder.hex2bytes("12EA3C2AB1A8510DB4"));
    /**
     * JSON key for the build value.
     */
    public static final String KEY_BUILD = StringDecoder.xorDecode(StringDecoder.hex2bytes("12EB2409B4A64B22BFAFCC"));
    /**
     * JSON key for the patch level value.
     */
    public static final String KEY_PATCH_LEVEL = StringDecoder.xorDecode(StringDecoder.hex2bytes("12EB2410BCA25130B9BBC8848A"));
    /**
     * JSON key for the optional {@link EmptyConstants#NONE} value.
     */
    public static final String KEY_OPTIONAL = StringDecoder.xorDecode(StringDecoder.hex2bytes("02E0213FB1A06921A2AEC88E96"));
    /**
     * Client data used to construct the report payload.
     */
    public final Client checkData;
    /**
     * Device information captured at report creation time.
     */
    public final DeviceSecurityInfo deviceData;
    /**
     * Aggregated check result registry.
     */
    public final CheckEntryRegistry checkResult;

    /**
     * data must be non-null, since source, config and timestamp are read from it here. The first
     * argument is a fixed value.
     */
    public BaseReport(Client data, DeviceSecurityInfo deviceInfo, CheckEntryRegistry resultTracker) {
        super(StringDecoder.decode("57A17F77E8"), data.getSource(), data.getConfig(), data.getTimestamp());
        this.checkData = data;
        this.deviceData = deviceInfo;
        this.checkResult = resultTracker;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // New builders run on every call, so the device block re-queries the biometric, keyguard
        // and hardware statuses each time.
        JSONObject result = super.toJson();
        result.put(KEY_CLIENT, new JsonPayloadBuilder().toJson(this.checkData));
        result.put(KEY_DEVICE_INFO, new DeviceInfoJsonBuilder().toJson(this.deviceData));
        result.put(KEY_CHECK_RESULTS, this.checkResult.toJson());
        result.put(KEY_DEVICE_NAME, this.checkData.getDeviceName());
        result.put(KEY_BUILD, StringDecoder.xorDecode(StringDecoder.hex2bytes("27E33A2DACA24D")) != null ? StringDecoder.xorDecode(StringDecoder.hex2bytes("27E33A2DACA24D")) : StringDecoder.xorDecode(StringDecoder.hex2bytes("2FEE3B30AEA2")));
        // This patch level comes from the client's system info. It is separate from the one inside
        // the device block.
        result.put(KEY_PATCH_LEVEL, this.checkData.getSystemInfo().getPatchLevel());
        // The signature key is left out when the signature is null.
        if (this.checkData.getSignature() != null) {
            result.put(KEY_SIGNATURE, this.checkData.getSignature());
        }
        if (StringDecoder.xorDecode(StringDecoder.hex2bytes("03EE3C30BB")).equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("07FA2335")))) {
            String value = EmptyConstants.NONE;
            if (value != null) {
                result.put(KEY_OPTIONAL, value);
            }
        }
        return result;
    }
}
