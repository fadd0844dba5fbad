package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcomes of one named check: the last outcome, how many were recorded and the last duration
 * in milliseconds (null until one is given).
 */
public final class Recorder {
    public enum Outcome {
        PASS,
        FAIL
    }

    public Outcome outcome;
    public Long timestamp;
    public int count;

    public Recorder(Outcome outcome, Long timestamp) {
        this.outcome = outcome;
        this.timestamp = timestamp;
        this.count = 1;
    }

    /**
     * Keeps the last duration as it was.
     */
    public void record(Outcome outcome) {
        this.outcome = outcome;
        this.count++;
    }

    public void recordAt(Outcome outcome, long timestamp) {
        record(outcome);
        this.timestamp = timestamp;
    }

    /**
     * The duration is left out while there is none.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("outcome", outcome.name());
        json.put("count", count);
        if (timestamp != null) {
            json.put("duration", timestamp);
        }
        return json;
    }
}
