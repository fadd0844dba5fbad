/*
 * Turns report objects into JSON strings and passes them, with the app key, to a native call whose
 * library loads when the class initialises. Batches come in through sendBatch on the caller's
 * thread or through sendBatchAsync on a new thread. sendAccessibilityReport queues an
 * accessibility-services report. Every path ends in enqueue.
 */
package app.core;

import android.content.Context;

import com.aheaditec.talsec_security.security.Natives;

import java.util.List;

import org.json.JSONException;

/**
 * Serialises reports and passes them to the native bridge.
 */
public final class ReportSender {

  static {
    // Runs once, when the class first initialises, so the library is loaded before any instance
    // can reach enqueue.
    Natives.loadLibrary(StringDecoder.decode("02E3263B"));
  }

  public final Client client;
  public final String appKey;
  public final DeviceSecurityInfo deviceInfo;

  public ReportSender(Client client, DeviceSecurityInfo deviceInfo, String appKey) {
    this.client = client;
    this.appKey = appKey;
    this.deviceInfo = deviceInfo;
  }

  private void sendBatchNow(String tag, List<JsonWritable> items) {
    sendBatch(tag, items);
  }

  public void sendAccessibilityReport(Context context) {
    enqueue(new AccessibilityServicesCollector(client, deviceInfo, client.getSession(), context));
  }

  public CheckEntryRegistry getSession() {
    return client.getSession();
  }

  public void sendBatch(String tag, List<JsonWritable> batch) {
    enqueue(new FullReport(client, deviceInfo, tag, batch, client.getSession()));
  }

  public void sendBatchAsync(String tag, List<JsonWritable> items) {
    // Each call starts its own thread. The caller gets no handle, no completion signal and no
    // error result.
    new Thread(() -> sendBatchNow(tag, items)).start();
  }

  public final void enqueue(BaseReport report) {
    try {
      // Serialisation happens on the caller's thread. A JSONException drops the report without a
      // trace, because the catch below is empty.
      String jsonStr = report.toJson().toString();
      if (!StringDecoder.decode("13EA233CB9B45A").equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA2D2CBF")))) {
        NativeReportBridge.sendReport(jsonStr, StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A")).equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA39"))), appKey);
      } else {
        StringDecoder.xorDecode(StringDecoder.hex2bytes("2DC008"));
      }
    } catch (JSONException ignored) {
    }
  }
}
