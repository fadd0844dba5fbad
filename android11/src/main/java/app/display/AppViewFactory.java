/*
 * Builds a new VirtualAppView for each requested view id, handing it the context stored at
 * construction; no created views are kept.
 */
package app.display;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import appview.DisplayView;
import appview.PlatformViewFactory;

public final class AppViewFactory implements PlatformViewFactory {
    public final Context context;

    public AppViewFactory(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public DisplayView create(int viewId) {
        return new VirtualAppView(this.context, viewId);
    }
}
