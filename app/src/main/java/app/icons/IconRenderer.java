/*
 * Turns app icons, given as a resource or a bitmap, into square WebP bytes whose edge and lookup
 * density come from the chosen IconPreset. Both paths draw on a fresh ARGB_8888 bitmap that is
 * first filled white, then draw the icon over the whole square and pass the result to encodeWebp.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.ByteArrayOutputStream;

public final class IconRenderer {
    @org.jetbrains.annotations.NotNull()
    public final android.content.Context context;
    @org.jetbrains.annotations.NotNull()
    public final app.icons.IconPreset preset;
    @org.jetbrains.annotations.NotNull()
    public final android.graphics.Paint fillPaint;
    @org.jetbrains.annotations.NotNull()
    public final android.graphics.Paint bitmapPaint;
    
    public IconRenderer(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    app.icons.IconPreset preset) {
        super();
        this.context = context;
        this.preset = preset;
        // Background fill, so transparent icon pixels come out white in the output.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        fillPaint = paint;
        // Filtering smooths the scaling when a source bitmap is drawn into a square of a different
        // size.
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setAntiAlias(true);
        paint1.setFilterBitmap(true);
        bitmapPaint = paint1;
    }
    
    /**
     * Compresses at quality 100 into an in-memory stream and returns its bytes.
     */
    public final byte[] encodeWebp(android.graphics.Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Lossless WebP is only available from API 30 on
        bitmap.compress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP,
                100, stream);
        return stream.toByteArray();
    }
    
    @org.jetbrains.annotations.Nullable()
    public final byte[] renderResource(@org.jetbrains.annotations.NotNull()
    android.content.res.Resources res, int resId) {
        Bitmap bitmap = Bitmap.createBitmap(preset.getSize(), preset.getSize(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPaint(fillPaint);
        Drawable drawable;
        try {
            // Loads the drawable variant for the preset density. For example, LIST asks for the
            // 240 dpi variant and draws it into a 28 by 28 square.
            drawable = res.getDrawableForDensity(resId, preset.getDensityDpi(), context.getTheme());
        } catch (Resources.NotFoundException e) {
            // Fall back to the system's default app icon
            drawable = Resources.getSystem()
                    .getDrawableForDensity(android.R.mipmap.sym_def_app_icon, preset.getDensityDpi(), context.getTheme());
        }
        // A null drawable leaves a plain white square, which is still encoded and returned.
        if (drawable != null) {
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.setFilterBitmap(true);
            drawable.draw(canvas);
        }
        return encodeWebp(bitmap);
    }
    
    @org.jetbrains.annotations.Nullable()
    public final byte[] renderBitmap(@org.jetbrains.annotations.NotNull()
    android.graphics.Bitmap bmp) {
        // A recycled bitmap cannot be read, so it yields null instead of bytes.
        if (bmp.isRecycled()) {
            return null;
        }
        // Draws from a mutable ARGB_8888 copy rather than from the caller's bitmap.
        Bitmap source = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap dst = Bitmap.createBitmap(preset.getSize(), preset.getSize(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawPaint(fillPaint);
        // Stretches the full source onto the full square without keeping the aspect ratio. For
        // example, a 200 by 100 bitmap with PRESET fills 66 by 66.
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), bitmapPaint);
        return encodeWebp(dst);
    }
}
