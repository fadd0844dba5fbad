package app.hotspot;

/**
 * Exposes the overlay layout's view id as a plain constant.
 */
public final class ResourceIds {
    public static final int overlayLayoutId = R.id.overlayLayout;
}
