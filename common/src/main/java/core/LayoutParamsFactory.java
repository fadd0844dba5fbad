/*
 * Supplies window layout parameters through a single factory method.
 */
package core;

import android.view.WindowManager;

public interface LayoutParamsFactory {
    WindowManager.LayoutParams createLayoutParams();
}
