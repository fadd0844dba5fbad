package app.mirror;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.SurfaceHolderCallback;

import m7.k_2;

@SuppressLint("NewApi")
public final class TransparentSurfaceCallback extends SurfaceHolderCallback {
	/**
	 * setZOrderOnTop only takes effect before the view's window is attached, so both settings go
	 * in the constructor. The transparent format lets content beneath show through.
	 */
	public TransparentSurfaceCallback(SurfaceView view) {
		super(view);
        k_2.e(view, "view");
        view.getHolder().setFormat(PixelFormat.TRANSPARENT);
        view.setZOrderOnTop(true);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        k_2.e(surfaceHolder, "surfaceHolder");
        // Nothing needed
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        k_2.e(surfaceHolder, "surfaceHolder");
        // Nothing needed
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        k_2.e(surfaceHolder, "surfaceHolder");
    }
}
