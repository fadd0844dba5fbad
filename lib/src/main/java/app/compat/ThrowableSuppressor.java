/*
 * Supplies Kotlin's platform hook for adding suppressed exceptions. The SDK level is read once, by
 * reflection, when SdkVersion is initialized. addSuppressed calls Throwable.addSuppressed directly
 * when that level is at least KITKAT or unknown, and otherwise defers to the base implementation.
 */
package app.compat;

import android.os.Build;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor extends PlatformImplementations {

    public static final class SdkVersion {
        public static final ThrowableSuppressor.SdkVersion INSTANCE = new ThrowableSuppressor.SdkVersion();

        public static final Integer sdkInt;

        static {
            Integer sdkIntVal;
            try {
                // Reflection avoids a hard dependency on the Android Build class; any error leaves
                // the level unknown.
                Class cls = Class.forName("android.os.Build$VERSION");
                Object sdkIntField = cls.getField("SDK_INT").get(null);
                sdkIntVal = (Integer)(sdkIntField instanceof Integer ? sdkIntField : null);
            } catch (Throwable e) {
                sdkIntVal = null;
            }
            // Only a positive value counts as a known SDK level.
            sdkInt = sdkIntVal != null && sdkIntVal > 0 ? sdkIntVal : null;
        }
    }
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if(isSdkAtLeast(Build.VERSION_CODES.KITKAT))
            cause.addSuppressed(exception);
        else
            super.addSuppressed(cause, exception);
    }

    public final boolean isSdkAtLeast(int expected) {
        Integer sdkInt = ThrowableSuppressor.SdkVersion.sdkInt;
        // Null, meaning unknown, counts as new enough. Example: level 18 against KITKAT (19) is
        // false, so the base path runs, while level 33 is true.
        return sdkInt == null || sdkInt >= expected;
    }
}
