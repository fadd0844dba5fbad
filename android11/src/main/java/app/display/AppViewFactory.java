package app.display;

import android.content.Context;

import m7.k_2;

import appview.DisplayView;
import appview.PlatformViewFactory;

public final class AppViewFactory implements PlatformViewFactory {
    public final Context context;

    public AppViewFactory(Context context) {
        k_2.e(context, "context");
        this.context = context;
    }

    @Override
    public DisplayView createView(int i) {
        return new VirtualAppView(this.context, i);
    }
}
