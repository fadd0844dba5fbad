// Stand-in for the Flutter embedding's PluginRegistry: only its ActivityResultListener, which the app's code implements.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    /** Told of an activity result; returns whether it handled it. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
