// Stand-in for the device's input manager service: the input events the app injects, in order, each with its target display.
package device;

import android.hardware.input.InputManager;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

@Implements(InputManager.class)
public class ShadowInputManagerService extends ShadowInputManager {
    /** Every event injected so far, through the input manager or the window manager. */
    public static final List<InputEvent> injected = Collections.synchronizedList(new ArrayList<>());

    @Implementation(maxSdk = 33)
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        injected.add(event);
        return true;
    }
}
