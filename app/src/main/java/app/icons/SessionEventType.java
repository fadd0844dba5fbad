/*
 * Install session event kinds, sent to Dart as their ordinal numbers.
 */
package app.icons;

public enum SessionEventType {
    CREATED,
    BADGING_CHANGED,
    PROGRESS_CHANGED,
    FINISHED,
}
