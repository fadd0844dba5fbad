/*
 * Contract for a check that runs against a Context and reports whether it is asynchronous.
 */
package app.core;

import android.content.Context;

public interface SecurityCheck {

    void check(Context context);

    boolean isAsync();
}
