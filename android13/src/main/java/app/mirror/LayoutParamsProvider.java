/*
 * Builds a fresh overlay window params object on each call, for the layout params factory
 * interface.
 */
package app.mirror;

import android.graphics.PixelFormat;

import core.LayoutParamsFactory;

public final class LayoutParamsProvider implements LayoutParamsFactory {
    @Override
    public android.view.WindowManager.LayoutParams createLayoutParams() {
        // Width, height, x and y all start at 0. The window takes no focus, lets touches outside
        // it reach windows behind, and is notified of those outside touches.
        return new android.view.WindowManager.LayoutParams(0, 0, 0, 0,
        		android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,

        		android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        		PixelFormat.TRANSLUCENT);
    }
}
