// Stand-in for the device's window manager service (IWindowManager) where the display views call it: a display
// is mirrored into a new layer, and input injected after the window transactions reaches the input manager.
package device;

import android.view.IWindowManager;
import android.view.InputEvent;
import android.view.SurfaceControl;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

@Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
public class ShadowWindowManagerService extends ShadowWindowManagerGlobal {
    @Implementation
    public static @ClassName("android.view.IWindowManager") Object getWindowManagerService() throws android.os.RemoteException {
        Object service = ShadowWindowManagerGlobal.getWindowManagerService();
        return Proxy.newProxyInstance(IWindowManager.class.getClassLoader(), new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "mirrorDisplay":
                    SurfaceControl mirror = new SurfaceControl.Builder().setName("mirror of display " + args[0]).setContainerLayer().build();
                    ((SurfaceControl) args[1]).copyFrom(mirror, "mirrorDisplay");
                    return true;
                case "injectInputAfterTransactionsApplied":
                    ShadowInputManagerService.injected.add((InputEvent) args[0]);
                    return true;
                default:
                    return method.invoke(service, args);
            }
        });
    }
}
