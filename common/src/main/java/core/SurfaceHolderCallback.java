package core;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A surface callback that adds itself to the holder of the view it is built for.
 */
public abstract class SurfaceHolderCallback implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;

    public SurfaceHolderCallback(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(this);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }
}
