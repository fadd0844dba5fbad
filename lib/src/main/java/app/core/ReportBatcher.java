/*
 * Gathers certificate, JSON and key/value entries in a shared pending list and forwards them
 * through a ReportSender, and records pass/fail outcomes in the sender's session registry. Entries
 * build up through the add methods. submitPending compares them with the last dispatched copy and
 * drops an unchanged batch. dispatch then picks flush, which sends on the calling thread, or
 * sendBatch, which copies the list and sends the copy from a new thread. measure times a task in
 * milliseconds, and reportResult passes that duration on with the outcome.
 */
package app.core;

import android.os.Looper;

import app.core.Recorder.Outcome;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Collects report entries and hands them to a {@link ReportSender} in batches.
 */
public abstract class ReportBatcher implements SecurityCheck {
  public static final String sdkTag = StringDecoder.decode("28E12C30BCA251309CB2C6");

  public final ReportSender sender;
  public final List<JsonWritable> pending = new ArrayList<>();
  /**
   * Registry taken from the sender once, at construction; report writes every outcome here.
   */
  public final CheckEntryRegistry session;
  /**
   * Copy of the entries most recently passed to dispatch. It stays null until the first
   * submitPending, which therefore always dispatches.
   */
  public List<JsonWritable> lastBatch = null;

  /** Runs the task and stores its duration in milliseconds on the result. */
  public SessionState measure(TimedTask task) {
    // Each reading is cut to whole milliseconds before subtracting. For example, 1_000_400_000 ns
    // becomes 1000 and 1_002_300_000 ns becomes 1002, so 1.9 ms of real time is stored as 2.
    long start = System.nanoTime() / NANOS_PER_MILLI;
    SessionState state = task.run();
    state.setTimestamp(
        (System.nanoTime() / NANOS_PER_MILLI) - start
    );
    return state;
  }

  public interface TimedTask {
    SessionState run();
  }

  private static final long NANOS_PER_MILLI = 1_000_000L;

  public ReportBatcher(ReportSender sender) {
    this.sender = sender;
    this.session = sender.getSession();
  }

  public void reportResult(String scenarioId, SessionState state) {
    // Any missing item fails the scenario. The duration set by measure is stored with the outcome.
    Outcome outcome = !state.hasMissing() ? Outcome.PASS : Outcome.FAIL;
    report(scenarioId, outcome, state.getTimestamp());
  }

  public void onMessage(String message, String tag) {
    // Always no-op.
  }

  public void addCertificate(String tag, X509Certificate certificate) {
    if (StringDecoder.decode("13EA233CB9B45A").equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA2D2CBF")))) {
      final String scenarioId = StringDecoder.xorDecode(StringDecoder.hex2bytes("28E12C30BCA251309CB2C6"));
      final String fieldKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("22E72A3AB3895E29B5E781"));
      final String action = StringDecoder.xorDecode(StringDecoder.hex2bytes("4DAF2637BEA80564"));
      certificate.toString();
    }
    pending.add(new CertificateInfo(tag, certificate));
  }

  public void addJson(String tag, JSONObject json) {
    if (StringDecoder.decode("13EA233CB9B45A").equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA2D2CBF")))) {
      final String scenarioId = StringDecoder.xorDecode(StringDecoder.hex2bytes("28E12C30BCA251309CB2C6"));
      final String fieldKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("22E72A3AB3895E29B5E781"));
      final String action = StringDecoder.xorDecode(StringDecoder.hex2bytes("4DAF2637BEA80564"));
      json.toString();
    }
    pending.add(new JsonEntry(tag, json));
  }

  public void addEntry(String key, String value) {
    if (StringDecoder.decode("13EA233CB9B45A").equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA2D2CBF")))) {
      final String scenarioId = StringDecoder.xorDecode(StringDecoder.hex2bytes("28E12C30BCA251309CB2C6"));
      final String fieldKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("22E72A3AB3895E29B5E781"));
      final String action = StringDecoder.xorDecode(StringDecoder.hex2bytes("4DAF2637BEA80564"));
    }
    pending.add(new StringEntry(key, value));
  }

  /**
   * Copies the pending entries and sends the copy from a background thread.
   * Does nothing when there is nothing pending.
   */
  public void sendBatch(String tag) {
    // An empty list returns here, so no thread is started and the sender is not called.
    if (pending.isEmpty()) return;
    // The background thread gets this copy, so clearing pending right after cannot change what it
    // sends.
    ArrayList<JsonWritable> batch = new ArrayList<>(pending.size());
    batch.addAll(pending);
    sender.sendBatchAsync(tag, batch);
    pending.clear();
  }

  /**
   * Dispatches the pending entries unless they equal the last dispatched batch,
   * in which case they are dropped.
   */
  public void submitPending(String tag, int entryKey) {
    if (lastBatch == null) {
      lastBatch = new ArrayList<>(pending);
      dispatch(tag, entryKey);
    } else if (lastBatch.size() != pending.size() || !lastBatch.containsAll(pending)) {
      this.lastBatch = new ArrayList<>(pending);
      dispatch(tag, entryKey);
    } else {
      // Unchanged entries are thrown away unsent, and lastBatch keeps its earlier copy.
      pending.clear();
    }
  }

  /**
   * On the main thread with key 0 the batch is sent from a new thread;
   * otherwise it is sent on the calling thread.
   */
  public void dispatch(String tag, int entryKey) {
    if (entryKey != 0 || !isMainThread()) {
      flush(tag);
    } else {
      sendBatch(tag);
    }
  }

  public final void flush(String tag) {
    // The live list is passed, not a copy. ReportSender.sendBatch builds and enqueues its report
    // before returning, so the clear below runs only after that call.
    sender.sendBatch(tag, pending);
    pending.clear();
  }

  public final void report(String scenarioId, Outcome outcome, Long timestamp) {
    session.register(scenarioId, outcome, timestamp);
  }

  public final boolean isMainThread() {
    // A thread with no looper gets null from myLooper and so counts as not main.
    return Looper.myLooper() == Looper.getMainLooper();
  }
}
