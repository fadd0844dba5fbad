/*
 * Runs FontProvider.requestFont and FontLoader.fetchTypefaceAsync end to end against
 * StandInFontProvider, registered under one authority and one package with one signature. setUp
 * empties the typeface cache and reinstalls that package before every test, so no cached typeface
 * from an earlier test can answer. Callbacks are posted to the main looper, which awaitAnswer
 * idles until a Recorder has answered. The tests cover the async path and its cache, shared
 * fetches for one request, blocking fetches with and without a timeout, three failure codes, and
 * FontExecutor's timeout.
 */
package app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import fontprovider.StandInFontProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fetches fonts from the stand-in font provider, installed in the Robolectric host as a package
 * of its own with one signature.
 */
@RunWith(RobolectricTestRunner.class)
public class FontFetchTest {
    private static final String AUTHORITY = "fontprovider.standin";
    private static final String PACKAGE = "fontprovider.host";
    /**
     * These bytes are both the installed signature and the requested certificate, so getProvider's
     * comparison matches.
     */
    private static final byte[] CERTIFICATE = "stand-in certificate".getBytes(StandardCharsets.UTF_8);

    private Context context;
    private Handler handler;

    /** Counts the answers and keeps the last one. */
    private static class Recorder extends FontProvider.FontCallback {
        int calls;
        Typeface typeface;
        Integer reason;

        @Override
        public void onSuccess(Typeface typeface) {
            calls++;
            this.typeface = typeface;
        }

        @Override
        public void onFailed(int reason) {
            calls++;
            this.reason = reason;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        handler = new Handler(Looper.getMainLooper());
        // Evicting the shared cache keeps a typeface cached by an earlier test from answering this
        // test's requests.
        FontLoader.typefaceCache.evictAll();

        ApplicationInfo application = new ApplicationInfo();
        application.packageName = PACKAGE;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = StandInFontProvider.class.getName();
        provider.applicationInfo = application;
        PackageInfo host = new PackageInfo();
        host.packageName = PACKAGE;
        host.applicationInfo = application;
        host.providers = new ProviderInfo[] {provider};
        // The package has exactly one signature, so only a request set that holds this single
        // certificate matches it.
        host.signatures = new Signature[] {new Signature(CERTIFICATE)};
        // Installing the package lets resolveContentProvider find AUTHORITY under PACKAGE, and
        // buildContentProvider then creates the provider that answers the queries.
        shadowOf(context.getPackageManager()).installPackage(host);
        Robolectric.buildContentProvider(StandInFontProvider.class).create(provider);
    }

    private static FontRequest request(String query, byte[] certificate) {
        // Builds one allowed certificate set that holds one certificate.
        return new FontRequest(AUTHORITY, PACKAGE, query,
                Collections.singletonList(Collections.singletonList(certificate)));
    }

    /** Runs the main looper until the callback has answered once. */
    private static void awaitAnswer(Recorder recorder) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The loop stops after 10 seconds at most. idle runs the callbacks posted to the main
        // looper, and sleep gives worker threads time to post theirs.
        while (recorder.calls == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Requiring exactly one call also fails if a second answer has already arrived.
        assertEquals(1, recorder.calls);
    }

    @Test
    public void asyncFetchAnswersOnTheHandlerThenServesFromTheCache() throws InterruptedException {
        Recorder first = new Recorder();
        // A non-blocking request returns null at once and answers later through the callback.
        assertNull(FontProvider.requestFont(context, request(StandInFontProvider.FAMILY, CERTIFICATE), 0, false, 0, handler, first));
        awaitAnswer(first);
        assertNotNull("failed with " + first.reason, first.typeface);

        Recorder second = new Recorder();
        // A request already in the cache returns the same Typeface at once, and the callback is
        // still answered.
        Typeface cached = FontProvider.requestFont(context, request(StandInFontProvider.FAMILY, CERTIFICATE), 0, false, 0, handler, second);
        assertSame(first.typeface, cached);
        awaitAnswer(second);
        assertSame(cached, second.typeface);
    }

    @Test
    public void requestsForTheSameFontShareOneFetch() throws InterruptedException {
        List<Runnable> fetches = new ArrayList<>();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        FontRequest request = request(StandInFontProvider.FAMILY, CERTIFICATE);

        // fetches::add collects each task instead of running it. The second request for the same
        // font adds no task and joins the pending one, so the list holds one.
        FontLoader.fetchTypefaceAsync(context, request, 0, fetches::add, new CallbackHandler(first, handler));
        FontLoader.fetchTypefaceAsync(context, request, 0, fetches::add, new CallbackHandler(second, handler));
        assertEquals(1, fetches.size());
        // Running the single collected task answers both callbacks with one typeface.
        fetches.get(0).run();

        awaitAnswer(first);
        awaitAnswer(second);
        assertNotNull(first.typeface);
        assertSame(first.typeface, second.typeface);
    }

    @Test
    public void blockingFetchOnTheCallingThread() throws InterruptedException {
        Recorder recorder = new Recorder();
        // A timeout of -1 makes the blocking fetch run on the calling thread, as the test name
        // states.
        Typeface typeface = FontProvider.requestFont(context, request(StandInFontProvider.FAMILY, CERTIFICATE), 0, true, -1, handler, recorder);

        assertNotNull(typeface);
        awaitAnswer(recorder);
        assertSame(typeface, recorder.typeface);
    }

    @Test
    public void blockingFetchOnThePoolWithATimeout() throws InterruptedException {
        Recorder recorder = new Recorder();
        // A positive timeout sends the blocking fetch to the pool and waits up to 10 seconds for
        // it.
        Typeface typeface = FontProvider.requestFont(context, request(StandInFontProvider.FAMILY, CERTIFICATE), 0, true, 10_000, handler, recorder);

        assertNotNull(typeface);
        awaitAnswer(recorder);
        assertSame(typeface, recorder.typeface);
    }

    @Test
    public void unknownFamilyFailsWithFontNotFound() throws InterruptedException {
        Recorder recorder = new Recorder();
        assertNull(FontProvider.requestFont(context, request("No Such Family", CERTIFICATE), 0, true, -1, handler, recorder));

        awaitAnswer(recorder);
        // Reason 1 is FontsContractCompat's code for a font that is not found.
        assertEquals(Integer.valueOf(1), recorder.reason);
    }

    @Test
    public void otherCertificateFailsWithWrongCertificates() throws InterruptedException {
        byte[] other = "another certificate".getBytes(StandardCharsets.UTF_8);
        Recorder recorder = new Recorder();
        assertNull(FontProvider.requestFont(context, request(StandInFontProvider.FAMILY, other), 0, true, -1, handler, recorder));

        awaitAnswer(recorder);
        // A certificate that matches no installed signature gives -2, FontsContractCompat's
        // wrong-certificates code.
        assertEquals(Integer.valueOf(-2), recorder.reason);
    }

    @Test
    public void unknownAuthorityFailsWithProviderNotFound() throws InterruptedException {
        Recorder recorder = new Recorder();
        FontRequest request = new FontRequest("no.such.authority", PACKAGE, StandInFontProvider.FAMILY,
                Collections.singletonList(Collections.singletonList(CERTIFICATE)));
        assertNull(FontProvider.requestFont(context, request, 0, true, -1, handler, recorder));

        awaitAnswer(recorder);
        // An authority that no provider has makes getProvider throw, which ends in -1,
        // FontsContractCompat's provider-not-found code.
        assertEquals(Integer.valueOf(-1), recorder.reason);
    }

    @Test
    public void executeBlockingEndsInInterruptedExceptionOnTimeout() {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // The task sleeps 5 seconds against a 50 ms wait, so get times out, and
            // executeBlocking turns that TimeoutException into InterruptedException.
            assertThrows(InterruptedException.class, () -> FontExecutor.executeBlocking(pool, () -> {
                Thread.sleep(5_000);
                return null;
            }, 50));
        } finally {
            // shutdownNow interrupts the task that is still sleeping, so its thread does not
            // outlive the test.
            pool.shutdownNow();
        }
    }
}
