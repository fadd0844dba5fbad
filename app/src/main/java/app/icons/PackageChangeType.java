/*
 * Package change kinds; the receiver sends ordinals and drops UNKNOWN.
 */
package app.icons;

public enum PackageChangeType {
    ADDED,
    REMOVED,
    UPDATED,
    UNKNOWN,
}
