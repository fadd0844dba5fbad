/*
 * A ReportBatcher that keeps the given Context and a set of pending keys, with both key constants
 * built through StringDecoder when the class initialises.
 */
package app.core;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * check does nothing and isAsync reports false. pendingKeys is a plain HashSet with no
 * synchronisation.
 */
public final class LocalReporter extends ReportBatcher {
  public static final String KEY_PRIMARY = StringDecoder.decode("0EF92A2BB4A646");
  public static final String KEY_SECONDARY = StringDecoder.xorDecode(StringDecoder.hex2bytes("00E12B2BB7AE5B6AA0B8D38C91064B81179B6C5C2268061009A5AA079BF40FA136C6011D9790"));
  public final Context context;
  public Set<String> pendingKeys = new HashSet<>();

  public LocalReporter(ReportSender storage, Context context) {
    super(storage);
    this.context = context;
  }

  @Override
  public boolean isAsync() {
    // False makes SyncManager run this check on the new thread started in finishStartup, not on
    // the constructor's thread.
    return false;
  }

  @Override
  public void check(Context context) {
  }
}
