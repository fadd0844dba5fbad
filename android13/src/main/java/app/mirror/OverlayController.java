/*
 * Subclass of TapRegionController whose constructor only passes the context to the base class and
 * stores nothing of its own.
 */
package app.mirror;

import android.content.Context;

import core.TapRegionController;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adds nothing to the base tap-region controller. updateTapRegion does no work.
 */
public final class OverlayController extends TapRegionController {

	public static final Companion companion = new Companion(null);


	public OverlayController(Context context) {
        super(context);
        // The null check comes after super(context) because Java requires the superclass
        // constructor call first.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void updateTapRegion() {
        // Nothing needed
    }
}
