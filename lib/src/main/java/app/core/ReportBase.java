/*
 * Builds a JSON report from the title, source, optional payload and config given to the
 * constructor, adding a constant type value, a device section from BuildInfo, a config section
 * from ConfigInfo and a local-time timestamp. Only subclass instances can exist, and toJson reads
 * the four final fields and calls formatTimestamp, so each call produces fresh device, config and
 * time values.
 */
package app.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportBase {

    // JSON Field keys of report
    public static final String titleKey = StringDecoder.decode("08E13C2DB9A95C2199B9");
    public static final String sourceKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("12EB240FBDB54C2DBFB3"));
    public static final String deviceKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA2762AB6B2"));
    public static final String configKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA27620"));
    public static final String typeKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("11E32E2DBEA84D29"));
    public static final String stampKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("0EEC2C2CAAA25127B5"));
    public static final String payloadKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("04F73B3CAAA95E2899B9"));

    /**
     * Holds the same encoded pattern that formatTimestamp passes to DateTimeFormatter.ofPattern.
     */
    public static final String timeFormat = StringDecoder.xorDecode(StringDecoder.hex2bytes("18F63620F58A7269B4B986B5DF3D70D21598787C0815010617A9B81884"));

    public final String title;
    public final String payload;
    public final String source;
    public final ReportConfig config;

    /**
     * No argument is validated. payload may be null and is then left out of the JSON.
     */
    public ReportBase(final String source, final String title, final String payload, final ReportConfig config) {
        // Fields are stored as given, so a null config reaches the ConfigInfo constructor in
        // toJson unchecked.
        this.title = title;
        this.payload = payload;
        this.source = source;
        this.config = config;
    }

    /**
     * Formatted at call time in the device's default zone, so each toJson call gets a fresh
     * timestamp.
     */
    public final String formatTimestamp() {
        // withZone is needed because an Instant carries no zone, so without it date or time fields
        // in the pattern cannot be resolved and format throws.
        return DateTimeFormatter.ofPattern(StringDecoder.decode("18F63620F58A7269B4B986B5DF3D70D21598787C0815010617A9B81884")).withZone(ZoneId.systemDefault()).format(Instant.now());
    }

    /**
     * Device and config sections are rebuilt on every call, so the output reflects the state at
     * serialization time.
     */
    public JSONObject toJson() throws JSONException {

        final JSONObject report = new JSONObject();
        report.put(StringDecoder.decode("08E13C2DB9A95C2199B9"), title);
        report.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("12EB240FBDB54C2DBFB3")), source);
        // The type entry is a fixed value, identical in every report.
        report.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("11E32E2DBEA84D29")), StringDecoder.xorDecode(StringDecoder.hex2bytes("20E12B2BB7AE5B")));
        // BuildInfo and ConfigInfo are built anew on each call and nested as the values their own
        // toJson returns.
        report.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA2762AB6B2")), new BuildInfo().toJson());
        report.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA27620")), new ConfigInfo(this.config).toJson());
        if (payload != null) {
            report.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("04F73B3CAAA95E2899B9")), payload);
        }
        // JSONObject.put replaces any earlier value under an equal key, so if two decoded keys
        // matched, the later entry would win.
        report.put(StringDecoder.xorDecode(StringDecoder.hex2bytes("0EEC2C2CAAA25127B5")), formatTimestamp());
        return report;
    }
}
