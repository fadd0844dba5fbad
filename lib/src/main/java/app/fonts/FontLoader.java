package app.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.Columns;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

import app.fonts.FontProvider.FontFetchResult;
import app.fonts.FontProvider.FontInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class FontLoader {
    /**
     * Guards pendingRequests. Callbacks are never invoked while it is held.
     */
    public static final Object lock = new Object();
    /**
     * One callback list per cache key, so concurrent requests for the same font and style share
     * one fetch.
     */
    public static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests = new SimpleArrayMap<>();
    public static final ExecutorService executor = FontExecutor.newExecutor("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000);
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    /**
     * resultCode 0 means success with a typeface. The int constructor leaves the typeface null.
     */
    public static final class FontResult {
        public final Typeface typeface;
        public final int resultCode;

        @SuppressLint({"WrongConstant"})
        public boolean isSuccess() {
            return this.resultCode == FontRequestCallback.RESULT_OK;
        }

        @SuppressLint({"WrongConstant"})
        public FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = FontRequestCallback.RESULT_OK;
        }

        public FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }
    }

    /**
     * For example, identifier "abc" with style 1 gives "abc-1".
     */
    public static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Status 0 with a null or empty font list gives 1. The first font with a non-zero code decides
     * the result: a negative code becomes -3, a positive one passes through. Status 1 gives -2,
     * any other status gives -3.
     */
    @SuppressLint({"WrongConstant"})
    public static int statusFromResult(FontFetchResult fetchResult) {
        if (fetchResult.getStatusCode() == FontFamilyResult.STATUS_OK) {
            FontInfo[] fonts = fetchResult.getFonts();
            if (fonts == null || fonts.length == 0) {
                return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
            }
            for (FontInfo font : fonts) {
                int result = font.getResultCode();
                if (result != Columns.RESULT_CODE_OK) {
                    if (result < 0) {
                        return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                    }
                    return result;
                }
            }
            return FontRequestCallback.RESULT_OK;
        } else if (fetchResult.getStatusCode() != FontFamilyResult.STATUS_WRONG_CERTIFICATES) {
            return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        } else {
            return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
        }
    }

    /**
     * Only successful typefaces are cached, so failures are retried on the next call.
     */
    public static FontResult fetchTypefaceSync(String cacheKey, Context context, FontRequest request, int style) {
        FontFetchResult fetchResult;
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        try {
            fetchResult = FontQueryer.query(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }

        int result = statusFromResult(fetchResult);
        if (result != FontRequestCallback.RESULT_OK) {
            return new FontResult(result);
        }

        Typeface created = TypefaceCompat.createFromFontInfo(context, null, fetchResult.getFonts(), style);
        if (created != null) {
            typefaceCache.put(cacheKey, created);
            return new FontResult(created);
        }
        return new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }

    /**
     * Returns a typeface only on a cache hit. Otherwise it returns null and the result arrives
     * through the callback.
     */
    public static Typeface fetchTypefaceAsync(Context context, FontRequest request, int style, Executor fetchExecutor, CallbackHandler callback) {
        final String cacheKey = createCacheKey(request, style);
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            callback.deliver(new FontResult(typeface));
            return typeface;
        }
        Consumer<FontResult> resultCallback = new Consumer<FontResult>() {
            @Override
            public final void accept(FontResult fontResult) {
                callback.deliver(fontResult);
            }
        };
        synchronized (lock) {
            ArrayList<Consumer<FontResult>> pending = pendingRequests.get(cacheKey);
            // A fetch for this key is already running, so this caller just waits for its result.
            if (pending != null) {
                pending.add(resultCallback);
                return null;
            }
            ArrayList<Consumer<FontResult>> callbacks = new ArrayList<>();
            callbacks.add(resultCallback);
            pendingRequests.put(cacheKey, callbacks);
        }
        Callable<FontResult> callable = new Callable<FontResult>() {
            @Override
            public final FontLoader.FontResult call() {
                return FontLoader.fetchTypefaceSync(cacheKey, context, request, style);
            }
        };
        // A null executor falls back to the shared font pool.
        Executor actual = fetchExecutor == null ? executor : fetchExecutor;
        Consumer<FontResult> reply = new Consumer<FontResult>() {
            @Override
            public final void accept(FontResult fontResult) {
                ArrayList<Consumer<FontResult>> callbacks;
                synchronized (FontLoader.lock) {
                    callbacks = FontLoader.pendingRequests.get(cacheKey);
                    // The list is removed under the lock, so each waiting callback is called
                    // exactly once.
                    if (callbacks == null) {
                        return;
                    }
                    pendingRequests.remove(cacheKey);
                }
                // callbacks run outside the lock
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).accept(fontResult);
                }
            }
        };
        FontExecutor.execute(actual, callable, reply);
        return null;
    }

    /**
     * A timeout of -1 fetches on the calling thread. Otherwise the fetch runs on the shared pool.
     * These requests bypass pendingRequests and are not shared.
     */
    public static Typeface fetchTypefaceBlocking(Context context, FontRequest request, CallbackHandler callback, int style, int timeoutInMillis) {
        final String cacheKey = createCacheKey(request, style);
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            callback.deliver(new FontResult(typeface));
            return typeface;
        } else if (timeoutInMillis == FontResourcesParserCompat.INFINITE_TIMEOUT_VALUE) {
            FontResult result = fetchTypefaceSync(cacheKey, context, request, style);
            callback.deliver(result);
            return result.typeface;
        } else {
            Callable<FontResult> callable = new Callable<FontResult>() {
                @Override
                public final FontLoader.FontResult call() {
                    return FontLoader.fetchTypefaceSync(cacheKey, context, request, style);
                }
            };
            try {
                FontResult result = FontExecutor.executeBlocking(executor, callable, timeoutInMillis);
                callback.deliver(result);
                return result.typeface;
            } catch (InterruptedException e) {
                callback.deliver(new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
                return null;
            }
        }
    }
}
