// Stand-in for Jetpack WindowManager's WindowLayoutInfo: the display features (folds, hinges) of a window.
package androidx.window.layout;

import java.util.Collections;
import java.util.List;

/**
 * The display features of a window at one moment. A window on a screen without a fold or hinge has
 * none, so the list is empty.
 */
public final class WindowLayoutInfo {
    private final List<Object> displayFeatures;

    public WindowLayoutInfo(List<Object> displayFeatures) {
        this.displayFeatures = Collections.unmodifiableList(displayFeatures);
    }

    public List<Object> getDisplayFeatures() {
        return displayFeatures;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WindowLayoutInfo
                && displayFeatures.equals(((WindowLayoutInfo) other).displayFeatures);
    }

    @Override
    public int hashCode() {
        return displayFeatures.hashCode();
    }

    @Override
    public String toString() {
        return "WindowLayoutInfo{displayFeatures=" + displayFeatures + "}";
    }
}
