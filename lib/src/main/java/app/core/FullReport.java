package app.core;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full report that adds a labelled block of entries to the base report.
 */
public final class FullReport extends BaseReport {
    /**
     * Root key for the entries block.
     */
    public static final String REPORT_KEY = StringDecoder.decode("08E12C30BCA2513082B8D18E8A01");
    /**
     * Key for the label.
     */
    public static final String CHECKS_KEY = StringDecoder.xorDecode(StringDecoder.hex2bytes("15F63F3C"));
    /**
     * Key for the report detail entries.
     */
    public static final String DETAILS_KEY = StringDecoder.xorDecode(StringDecoder.hex2bytes("08E12936"));
    /**
     * Label associated with the full report; required for serialization.
     */
    public final String label;
    /**
     * Entries accumulated for this report; at least one is required for serialization.
     */
    public final List<JsonWritable> entries;

    /**
     * Label and list are kept by reference, so later changes to the list appear in the serialized
     * report.
     */
    public FullReport(Client data, DeviceSecurityInfo deviceInfo, String label, List<JsonWritable> entries, CheckEntryRegistry resultTracker) {
        super(data, deviceInfo, resultTracker);
        this.label = label;
        this.entries = entries;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The base fields are built first. A null label, or a null or empty entry list, then fails
        // the whole serialization with JSONException instead of emitting a report without the
        // block.
        JSONObject json = super.toJson();
        if (this.label == null || this.entries == null || this.entries.isEmpty()) {
            throw new JSONException(StringDecoder.decode("23EE2B79B9B55831BDB8CF95D81C56C832862D61"));
        }
        JSONObject payload = buildEntries();
        json.put(REPORT_KEY, payload);
        return json;
    }

    public final JSONObject buildEntries() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject responses = new JSONObject();
        // Every entry writes into one shared object, in list order.
        for (JsonWritable entry : this.entries) {
            entry.writeTo(responses);
        }
        result.put(CHECKS_KEY, this.label);
        result.put(DETAILS_KEY, responses);
        return result;
    }
}
