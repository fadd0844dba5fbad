/*
 * Sets up a SurfaceView at construction with a transparent pixel format and z-order on top.
 * Surface lifecycle events are otherwise ignored apart from null checks on the holder.
 */
package app.mirror;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.SurfaceHolderCallback;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("NewApi")
public final class TransparentSurfaceCallback extends SurfaceHolderCallback {
	public TransparentSurfaceCallback(SurfaceView view) {
		super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        // A transparent format plus z-order on top lets content behind show through while the
        // surface stays above its window.
        view.getHolder().setFormat(PixelFormat.TRANSPARENT);
        view.setZOrderOnTop(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        // Nothing needed
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        // Nothing needed
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
    }
}
