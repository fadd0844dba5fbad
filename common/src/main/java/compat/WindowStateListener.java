package compat;

import android.view.Window;

/** The activity's window life, handed on to the class of the running Android release. */
public interface WindowStateListener {
    void onCreate(Window window);

    void onStart(Window window);

    void onResume(Window window);

    void onPause(Window window);

    void onStop(Window window);

    void onDestroy(Window window);

    void onFocusChanged(Window window, boolean hasFocus);
}
