package app.activity.support;

import android.view.WindowManager;

import core.LayoutParamsFactory;

public final class OverlayLayoutParamsProvider implements LayoutParamsFactory {
    @Override // core.LayoutParamsFactory
    public WindowManager.LayoutParams createLayoutParams() {
        // A one by one pixel window placed at the origin.
        return new WindowManager.LayoutParams(1, 1, 0, 0, 2003, 262184, -3);
    }
}
