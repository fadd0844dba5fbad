package app.display;

import android.graphics.PixelFormat;
import android.view.WindowManager;

import core.LayoutParamsFactory;

public final class LayoutParamsProvider implements LayoutParamsFactory {
   /**
    * Arguments are width, height, x, y, window type, flags and pixel format.
    */
   @Override
   public WindowManager.LayoutParams createLayoutParams() {
      // 1x1 translucent system alert window
      return new WindowManager.LayoutParams(1, 1, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
   }
}
