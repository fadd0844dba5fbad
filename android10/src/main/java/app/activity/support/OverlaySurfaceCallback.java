package app.activity.support;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.SurfaceHolderCallback;

import kotlin.jvm.internal.Intrinsics;

/**
 * The surface is set up once in the constructor. The holder callbacks do no drawing or resizing.
 */
public final class OverlaySurfaceCallback extends SurfaceHolderCallback {
    public OverlaySurfaceCallback(SurfaceView surfaceView) {
        super(surfaceView);
        Intrinsics.checkNotNullParameter(surfaceView, "view");
        // transparent surface drawn above the window
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // setZOrderOnTop puts this surface above its own window, so it covers that window's views.
        surfaceView.setZOrderOnTop(true);
    }

    @Override // core.SurfaceHolderCallback
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
    }

    @Override // core.SurfaceHolderCallback
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
    }

    @Override // core.SurfaceHolderCallback
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
    }
}
