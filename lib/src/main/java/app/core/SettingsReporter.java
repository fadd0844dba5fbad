/*
 * Reports a SessionState through the inherited ReportBatcher methods reportResult and dispatch,
 * then notifies the listener when the state should be shown. It also forwards two boolean switches
 * to a BitFlags instance under the PRIMARY and SECONDARY keys.
 */
package app.core;

public abstract class SettingsReporter extends ReportBatcher {
  public static final String ENTRY_KEY = StringDecoder.decode("15EE2229BDB5");
  public static final String STATE_KEY = StringDecoder.xorDecode(StringDecoder.hex2bytes("00FF3F10B6B35A23A2B4D598"));
  public final ResultListener listener;
  public final BitFlags flags;

  public SettingsReporter(ReportSender sender, BitFlags flags, ResultListener listener) {
    super(sender);
    this.flags = flags;
    this.listener = listener;
  }

  /**
   * A state with any false flag dispatches a count of 1 under STATE_KEY, while shouldShow decides
   * separately whether the listener receives code 1.
   */
  public void report(SessionState state) {
    reportResult(StringDecoder.decode("00FF3F10B6B35A23A2B4D598"), state);
    if (StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A")).equals(StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A")))) {
      if (state.hasMissing()) {
        dispatch(STATE_KEY, 1);
      }
      if (state.shouldShow()) {
        listener.onResult(1, StringDecoder.xorDecode(StringDecoder.hex2bytes("15EE2229BDB5")));
      }
    }
  }

  public void setPrimaryFlag(boolean value) {
    flags.setFlag(Flags.Keys.PRIMARY, value);
  }

  public void setSecondaryFlag(boolean value) {
    flags.setFlag(Flags.Keys.SECONDARY, value);
  }
}
