/*
 * Keeps one Recorder per entry name and serializes all of them into a JSON object keyed by that
 * name. register creates the Recorder the first time a name is seen, and for later calls it
 * forwards the outcome to the existing Recorder through dispatch.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEntryRegistry {
    public final Map<String, Recorder> entries = new HashMap<>(10);

    /**
     * Key order in the output follows HashMap iteration, which is unspecified.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject root = new JSONObject();

        for (Map.Entry<String, Recorder> rec : entries.entrySet()) {
            root.put(rec.getKey(), rec.getValue().toJson());
        }
        return root;
    }

    /**
     * A non-null timestamp goes to recordAt and a null one goes to record.
     */
    public final void dispatch(Recorder recorder,
                               final Recorder.Outcome outcome,
                               Long timestamp) {
        if (timestamp != null) {
            recorder.recordAt(outcome, timestamp);
        } else {
            recorder.record(outcome);
        }
    }

    public void register(String entry, final Recorder.Outcome outcome,
                         Long timestamp) {

        final Recorder check = entries.get(entry);

        if (check != null) {
            dispatch(check, outcome, timestamp);
            return;
        }

        // This is the first outcome for this name, and the constructor receives the timestamp as
        // given, even when it is null.
        final Recorder recorder = new Recorder(outcome, timestamp);
        entries.put(entry, recorder);
    }
}
