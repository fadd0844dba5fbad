package app.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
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
    public static final ExecutorService executor = FontExecutor.newExecutor("fonts-androidx", 10, 10000);
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    /**
     * resultCode 0 means success with a typeface. The int constructor leaves the typeface null.
     */
    public static final class FontResult {
        public final Typeface typeface;
        public final int resultCode;

        @SuppressLint({"WrongConstant"})
        public boolean isSuccess() {
            return this.resultCode == 0;
        }

        @SuppressLint({"WrongConstant"})
        public FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        public FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }
    }

    /**
     * For example, identifier "abc" with bold 1 gives "abc-1".
     */
    public static String createCacheKey(FontRequest request, int bold) {
        return request.getIdentifier() + "-" + bold;
    }

    /**
     * Status 0 with a null or empty font list gives 1. The first font with a non-zero code decides
     * the result: a negative code becomes -3, a positive one passes through. Status 1 gives -2,
     * any other status gives -3.
     */
    @SuppressLint({"WrongConstant"})
    public static int statusFromResult(FontFetchResult fetchResult) {
        if (fetchResult.getStatusCode() == 0) {
            FontInfo[] fonts = fetchResult.getFonts();
            if (fonts == null || fonts.length == 0) {
                return 1;
            }
            for (FontInfo font : fonts) {
                int result = font.getResultCode();
                if (result != 0) {
                    if (result < 0) {
                        return -3;
                    }
                    return result;
                }
            }
            return 0;
        } else if (fetchResult.getStatusCode() != 1) {
            return -3;
        } else {
            return -2;
        }
    }

    /**
     * Only successful typefaces are cached, so failures are retried on the next call.
     */
    public static FontResult fetchTypefaceSync(String cacheKey, Context context, FontRequest request, int bold) {
        FontFetchResult fetchResult;
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        try {
            fetchResult = FontQueryer.query(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }

        int result = statusFromResult(fetchResult);
        if (result != 0) {
            return new FontResult(result);
        }

        Typeface typeface2 = TypefaceCompat.createFromFontInfo(context, null, fetchResult.getFonts(), bold);
        if (typeface2 != null) {
            typefaceCache.put(cacheKey, typeface2);
            return new FontResult(typeface2);
        }
        return new FontResult(-3);
    }

    /**
     * Returns a typeface only on a cache hit. Otherwise it returns null and the result arrives
     * through the callback.
     */
    public static Typeface fetchTypefaceAsync(Context context, FontRequest request, int bold, Executor executor2, CallbackHandler callback) {
        final Context context2 = context;
        final FontRequest fontRequest = request;
        final int i = bold;
        final String cacheKey = createCacheKey(request, bold);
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
            ArrayList<Consumer<FontResult>> pending2 = new ArrayList<>();
            pending2.add(resultCallback);
            pendingRequests.put(cacheKey, pending2);
        }
        Callable<FontResult> callable = new Callable<FontResult>() {
            @Override
            public final FontLoader.FontResult call() {
                return FontLoader.fetchTypefaceSync(cacheKey, context2, fontRequest, i);
            }
        };
        // A null executor falls back to the shared font pool.
        Executor actual = executor2 == null ? executor : executor2;
        Consumer<FontResult> reply = new Consumer<FontResult>() {
            @Override
            public final void accept(FontResult fontResult) {
                ArrayList<Consumer<FontResult>> preRequests;
                synchronized (FontLoader.lock) {
                    preRequests = FontLoader.pendingRequests.get(cacheKey);
                    // The list is removed under the lock, so each waiting callback is called
                    // exactly once.
                    if (preRequests == null) {
                        return;
                    }
                    pendingRequests.remove(cacheKey);
                }
                // callbacks run outside the lock
                for (int i = 0; i < preRequests.size(); i++) {
                    preRequests.get(i).accept(fontResult);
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
    public static Typeface fetchTypefaceBlocking(Context context, FontRequest request, CallbackHandler callback, int bold, int timeoutInMillis) {
        final Context context2 = context;
        final FontRequest fontRequest = request;
        final int i = bold;
        final String cacheKey = createCacheKey(request, bold);
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            callback.deliver(new FontResult(typeface));
            return typeface;
        } else if (timeoutInMillis == -1) {
            FontResult result = fetchTypefaceSync(cacheKey, context2, fontRequest, i);
            callback.deliver(result);
            return result.typeface;
        } else {
            Callable<FontResult> callable = new Callable<FontResult>() {
                @Override
                public final FontLoader.FontResult call() {
                    return FontLoader.fetchTypefaceSync(cacheKey, context2, fontRequest, i);
                }
            };
            try {
                FontResult result2 = FontExecutor.executeBlocking(executor, callable, timeoutInMillis);
                callback.deliver(result2);
                return result2.typeface;
            } catch (InterruptedException e) {
                callback.deliver(new FontResult(-3));
                return null;
            }
        }
    }
}
