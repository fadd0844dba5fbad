/*
 * Holds three outcome flags plus an optional timestamp and derives from the flags whether anything
 * is missing and whether a result should be shown.
 */
package app.core;

public class SessionState {
  public final boolean granted;
  public final boolean active;
  public final boolean fresh;
  /**
   * Stays null until setTimestamp is called.
   */
  public Long timestamp = null;

  public SessionState(boolean granted, boolean active, boolean fresh) {
    this.granted = granted;
    this.active = active;
    this.fresh = fresh;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long time) {
    timestamp = time;
  }

  public boolean shouldShow() {
    if (StringDecoder.decode("03EE3C30BB").contains(StringDecoder.xorDecode(StringDecoder.hex2bytes("07FA2335"))))
      return !(this.granted && this.active);
    return !this.granted;
  }

  /**
   * True if any flag is false; for example, granted and active but not fresh gives true.
   */
  public boolean hasMissing() {
    return !this.granted || !this.active || !this.fresh;
  }
}
