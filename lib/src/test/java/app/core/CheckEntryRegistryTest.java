/*
 * Tests how CheckEntryRegistry merges repeated registrations under one name in its JSON. The
 * latest outcome wins, the count rises by one per call, and a stored duration stays until a
 * non-null one replaces it. No duration key appears until a duration is registered.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckEntryRegistryTest {

    @Test
    public void repeatedNameCountsAndKeepsLastOutcome() throws Exception {
        CheckEntryRegistry registry = new CheckEntryRegistry();
        registry.register("root", Recorder.Outcome.PASS, 5L);
        // The second call for "root" turns PASS into FAIL and raises its count to 2, while "debug"
        // keeps its own count of 1.
        registry.register("root", Recorder.Outcome.FAIL, null);
        registry.register("debug", Recorder.Outcome.PASS, null);

        JSONObject root = registry.toJson().getJSONObject("root");
        assertEquals("FAIL", root.getString("outcome"));
        assertEquals(2, root.getInt("count"));
        assertEquals(1, registry.toJson().getJSONObject("debug").getInt("count"));
    }

    @Test
    public void durationIsKeptWithoutANewOneAndReplacedByANewOne() throws Exception {
        CheckEntryRegistry registry = new CheckEntryRegistry();
        registry.register("key", Recorder.Outcome.PASS, 5L);
        registry.register("key", Recorder.Outcome.PASS, null);
        // The null duration in the second call keeps the earlier 5 instead of clearing it.
        assertEquals(5L, registry.toJson().getJSONObject("key").getLong("duration"));

        registry.register("key", Recorder.Outcome.PASS, 9L);
        assertEquals(9L, registry.toJson().getJSONObject("key").getLong("duration"));
    }

    @Test
    public void noDurationUntilOneIsGiven() throws Exception {
        CheckEntryRegistry registry = new CheckEntryRegistry();
        registry.register("sign", Recorder.Outcome.FAIL, null);
        assertFalse(registry.toJson().getJSONObject("sign").has("duration"));
    }
}
