package app.core;

/**
 * Shared constants with no payload.
 */
public final class EmptyConstants {
    /**
     * Optional value added to the base report when set; always {@code null}.
     */
    public static final String NONE = null;
}
