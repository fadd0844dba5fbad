package app.mirror;

import android.content.Context;

import core.DisplayView;
import core.PlatformViewFactory;

import m7.k_2;

public final class HotspotControllerFactory implements PlatformViewFactory {
    public final Context context;

    public HotspotControllerFactory(Context context) {
        k_2.e(context, "context");
        this.context = context;
    }

    /**
     * Each call builds a new AppView for id. Nothing is cached between calls.
     */
    @Override
    public DisplayView create(int id) {
        return new AppView(context, id);
    }
}
