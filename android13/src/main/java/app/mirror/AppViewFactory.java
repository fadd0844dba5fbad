/*
 * Implements the view factory interface: each create call builds a new AppView from the stored
 * context and the requested integer id, and nothing is cached.
 */
package app.mirror;

import android.content.Context;

import appview.DisplayView;
import appview.PlatformViewFactory;

import kotlin.jvm.internal.Intrinsics;

public final class AppViewFactory implements PlatformViewFactory {
    public final Context context;

    public AppViewFactory(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public DisplayView create(int id) {
        return new AppView(context, id);
    }
}
