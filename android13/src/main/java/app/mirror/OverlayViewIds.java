/*
 * Holds one fixed integer id as a public compile-time constant.
 */
package app.mirror;

public final class OverlayViewIds {
    public static final int overlayViewId = 2131296371;
}
