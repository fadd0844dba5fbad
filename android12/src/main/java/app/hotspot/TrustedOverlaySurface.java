package app.hotspot;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.SurfaceHolderCallback;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("NewApi")
public final class TrustedOverlaySurface extends SurfaceHolderCallback {
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        // Done here because the view's SurfaceControl is only usable after the surface is created.
        new SurfaceControl.Transaction().setTrustedOverlay(getSurfaceView().getSurfaceControl(), true).apply();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
    }

    /**
     * A transparent format plus on-top z-order lets the surface draw above the window with
     * transparency.
     */
    public TrustedOverlaySurface(SurfaceView view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        view.getHolder().setFormat(PixelFormat.TRANSPARENT);
        view.setZOrderOnTop(true);
    }
}
