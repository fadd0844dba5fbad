package app.mirror;

import android.content.Context;

import core.TapRegionController;

import m7.g_2;
import m7.k_2;

/**
 * Adds nothing to the base tap-region controller. update does no work.
 */
public final class OverlayController extends TapRegionController {

	public static final Companion companion = new Companion(null);


	public OverlayController(Context context) {
        super(context);
        k_2.e(context, "context");
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }

    @Override
    public void update() {
        // Nothing needed
    }
}
