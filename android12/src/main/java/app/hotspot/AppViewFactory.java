/*
 * Creates one AppView for each requested view id, and every view shares the context given to the
 * factory.
 */
package app.hotspot;

import android.content.Context;

import appview.DisplayView;
import appview.PlatformViewFactory;

public final class AppViewFactory implements PlatformViewFactory {
    public final Context context;

    public AppViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public DisplayView create(int viewId) {
        return new AppView(this.context, viewId);
    }
}
