package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Preconditions;

public class FontProvider {

    /**
     * Describes one font file returned by a query: location, collection index, weight, italic flag
     * and a per-font result code.
     */
    public static class FontInfo extends FontsContractCompat.FontInfo {
        public final int resultCode;
        public final boolean italic;
        public final int ttcIndex;
        public final Uri uri;
        public final int weight;

        @Deprecated
        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            super(uri, ttcIndex, weight, italic, resultCode);
            this.uri = Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        public static FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    /**
     * fonts may be null. statusFromResult treats null like an empty list. getFonts returns the
     * stored array itself.
     */
    public static class FontFetchResult {
        public final FontInfo[] fonts;
        public final int statusCode;

        @Deprecated
        public FontFetchResult(int statusCode, FontInfo[] fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        public static FontFetchResult create(int statusCode, FontInfo[] fonts) {
            return new FontFetchResult(statusCode, fonts);
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public FontInfo[] getFonts() {
            return this.fonts;
        }
    }

    /**
     * Both methods throw NullPointerException by default, so a subclass must override both.
     */
    public static class FontCallback {
        public void onSuccess(Typeface typeface) {
            throw null;
        }

        public void onFailed(int reason) {
            throw null;
        }
    }

    /**
     * Always builds the typeface with style 0.
     */
    public static Typeface getTypeface(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts) {
        return TypefaceCompat.createFromFontInfo(context, cancellationSignal, fonts, Typeface.NORMAL);
    }

    public static FontFetchResult fetchFontResult(Context context, CancellationSignal cancellationSignal, FontRequest request) throws PackageManager.NameNotFoundException {
        return FontQueryer.query(context, request, cancellationSignal);
    }

    /**
     * The callback is wrapped with the handler. Non-blocking requests use the shared font pool.
     */
    public static Typeface requestFont(Context context, FontRequest request, int style, boolean isBlockingFetch, int timeout, Handler handler, FontCallback callback) {
        CallbackHandler wrapper = new CallbackHandler(callback, handler);
        if (isBlockingFetch) {
            return FontLoader.fetchTypefaceBlocking(context, request, wrapper, style, timeout);
        }
        return FontLoader.fetchTypefaceAsync(context, request, style, null, wrapper);
    }
}
