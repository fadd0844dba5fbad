/*
 * Creates one SecurePrefs and one PropertyPrefs from the same context at construction and hands
 * out those same instances on every getter call, so callers share them.
 */
package app.core;

import android.content.Context;

public class ServiceHolder {
  public final SecurePrefs stateStore;
  public final PropertyPrefs preferenceStore;

  public ServiceHolder(Context context) {
    this.stateStore = new SecurePrefs(context);
    this.preferenceStore = new PropertyPrefs(context);
  }

  public PropertyPrefs getPreferenceStore() {
    return preferenceStore;
  }

  public SecurePrefs getStateStore() {
    return stateStore;
  }
}
