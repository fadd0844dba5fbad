package app.activity.support;

import android.graphics.PixelFormat;
import android.view.WindowManager;

import core.LayoutParamsFactory;

public final class OverlayLayoutParamsProvider implements LayoutParamsFactory {
    @Override // core.LayoutParamsFactory
    public WindowManager.LayoutParams createLayoutParams() {
        // A one by one pixel window placed at the origin.
        return new WindowManager.LayoutParams(1, 1, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }
}
