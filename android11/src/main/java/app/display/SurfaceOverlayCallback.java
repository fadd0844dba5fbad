package app.display;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.SurfaceHolderCallback;

import kotlin.jvm.internal.Intrinsics;

/**
 * Only configures the view's surface. The lifecycle callbacks check their argument for null and
 * otherwise do nothing.
 */
@SuppressLint({"NewApi"})
public final class SurfaceOverlayCallback extends SurfaceHolderCallback {
   public SurfaceOverlayCallback(SurfaceView view) {
      super(view);
      // This check can only follow super(view), so the superclass constructor receives the view
      // unchecked.
      Intrinsics.checkNotNullParameter(view, "view");
      // Transparent surface drawn above the window
      view.getHolder().setFormat(PixelFormat.TRANSPARENT);
      view.setZOrderOnTop(true);
   }

   @Override
   public void surfaceCreated(SurfaceHolder surfaceHolder) {
      Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
   }

   @Override
   public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
      Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
      Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
   }
}
