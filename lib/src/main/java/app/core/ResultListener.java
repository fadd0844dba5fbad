package app.core;

/**
 * Told of a check's finding: every reporter takes one, and BroadcastReporter passes the message on
 * as a local broadcast.
 */
public interface ResultListener {
    void onResult(int id, String message);
}
