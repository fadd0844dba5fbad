package api31;

import android.graphics.PixelFormat;
import android.view.WindowManager;

import core.LayoutParamsFactory;

public final class Api31LayoutParamsFactory implements LayoutParamsFactory {
    @Override
    public WindowManager.LayoutParams createLayoutParams() {
        // Zero size and position. The window never takes focus, lets touches outside it reach
        // windows behind, and is told of outside touches.
        return new WindowManager.LayoutParams(0, 0, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
    }
}
