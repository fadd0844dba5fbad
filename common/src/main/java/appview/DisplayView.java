package appview;

import android.graphics.Rect;
import android.view.MotionEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * A view that shows a virtual display, on which other apps run.
 */
public interface DisplayView {
    int getViewId();

    int getDisplayId();

    Rect getPhysicalRect();

    void setPosition(double left, double top);

    void setSize(double width, double height);

    double getScalingFactor();

    void setScalingFactor(double factor);

    /** Calls back with view id, display id and package once the display can take the package. */
    void requestStart(String packageName, Function3<? super Integer, ? super Integer, ? super String, Unit> callback);

    void setFrameCallback(Function2<? super Integer, ? super Integer, Unit> callback);

    void whenReady(Function2<? super Integer, ? super DisplayView, Unit> callback);

    void injectMotionEvent(MotionEvent event);

    void sendBackKey();

    void show();

    void hide();

    void release();
}
