/*
 * Reports a SessionState under TAG_KEY through the inherited ReportBatcher methods, dispatching a
 * count of 1 when any state flag is false and calling the notifier with code 1 when shouldShow
 * holds.
 */
package app.core;

public abstract class StateReporter extends ReportBatcher {
  public static final String TAG_KEY = StringDecoder.decode("05EA3930BBA27D2DBEB9C88F9F");
  public final ResultListener notifier;

  public StateReporter(ReportSender sender, ResultListener resultListener) {
    super(sender);
    this.notifier = resultListener;
  }

  /**
   * The two checks are independent, so one state can trigger dispatch, notification, both or
   * neither.
   */
  public void report(SessionState state) {
    reportResult(TAG_KEY, state);
    if (state.hasMissing()) {
      dispatch(StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA27D2DBEB9C88F9F")), 1);
    }
    if (state.shouldShow()) {
      notifier.onResult(1, StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA27D2DBEB9C88F9F")));
    }
  }
}
