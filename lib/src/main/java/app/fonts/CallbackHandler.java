package app.fonts;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import app.fonts.FontLoader.FontResult;
import app.fonts.FontProvider.FontCallback;

/**
 * Hands a font result to the callback on the handler's thread: onSuccess with the typeface, or
 * onFailed with the result code (-3 for a fetch that ended without a result).
 */
public class CallbackHandler {
    public final FontCallback callback;
    public final Handler handler;

    public CallbackHandler(FontCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void deliver(FontResult result) {
        if (result != null && result.isSuccess()) {
            final Typeface typeface = result.typeface;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(typeface);
                }
            });
        } else {
            final int reason = result != null ? result.resultCode : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(reason);
                }
            });
        }
    }
}
