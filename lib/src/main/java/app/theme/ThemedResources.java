package app.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.q0_2;

import y.a_2;

/**
 * Restricted API lint is suppressed for the androidx.appcompat.widget class used by getDrawable.
 */
@SuppressLint("RestrictedAPI")
public final class ThemedResources {
    public static Drawable getDrawable(Context context, int resId) {
        return q0_2.g().i(context, resId);
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return a_2.c(context, resId);
    }
}
