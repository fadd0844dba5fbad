/*
 * Builds a JSON object describing the device from the platform Build fields: OS release,
 * manufacturer and model, each under a key constant defined here.
 */
package app.core;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class BuildInfo {
  public static final String VERSION_KEY = StringDecoder.decode("0EFC193CAAB4562BBE");
  public static final String MANUFACTURER_KEY = StringDecoder.xorDecode(StringDecoder.hex2bytes("0CEE212CBEA65C30A5AFC493"));
  public static final String MODEL_KEY = StringDecoder.xorDecode(StringDecoder.hex2bytes("0CE02B3CB4"));

  /**
   * Each call returns a new object, so a caller can change it without affecting later calls.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(VERSION_KEY, Build.VERSION.RELEASE);
    json.put(MANUFACTURER_KEY, Build.MANUFACTURER);
    json.put(MODEL_KEY, Build.MODEL);
    return json;
  }
}
