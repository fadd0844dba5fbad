package app.display;

import android.view.WindowManager;

import core.LayoutParamsFactory;

public final class LayoutParamsProvider implements LayoutParamsFactory {
   /**
    * Arguments are width, height, x, y, window type, flags and pixel format.
    */
   @Override
   public WindowManager.LayoutParams createLayoutParams() {
      // 1x1 translucent system alert window
      return new WindowManager.LayoutParams(1, 1, 0, 0, 2003, 262184, -3);
   }
}
