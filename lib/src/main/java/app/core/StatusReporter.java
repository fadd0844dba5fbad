/*
 * Runs a secure-hardware probe on each check and passes its Boolean answer to the inherited
 * reportStatus.
 */
package app.core;

import android.content.Context;

public class StatusReporter extends BaseCheckReporter {
  public final SecureHardwareChecker probe;

  public StatusReporter(Context context, BitFlags flagManager, ResultListener listener) {
    super(flagManager, listener);
    this.probe = new SecureHardwareChecker(context);
  }

  @Override
  public void check(Context context) {
    refreshFlag();
  }

  public void refreshFlag() {
    // A null answer is not reported at all, so the status is left as it was.
    Boolean state = probe.checkSecureHardware();
    if (state != null) super.reportStatus(state);
  }
}
