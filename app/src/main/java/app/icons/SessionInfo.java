/*
 * Immutable record of one install session event, flattened by toMap into a string-keyed map.
 */
package app.icons;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class SessionInfo {

    public final int sessionId;
    public final SessionEventType type;
    public final String packageName;
    public final CharSequence label;
    public final byte[] icon;
    public final float progress;
    public final InstallState status;

    public SessionInfo (
        int sessionId,
        SessionEventType type,
        String packageName,
        CharSequence label,
        byte[] icon,
        float progress,
        InstallState status
    ) {
        this.sessionId = sessionId;
        this.type = type;
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.progress = progress;
        this.status = status;
    }

    /**
     * type and status go out as ordinals, so reordering either enum changes the numbers sent.
     * label becomes a String or null, the icon bytes pass unchanged, and a null status throws
     * NullPointerException.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
            TuplesKt.to("sessionId", sessionId),
            TuplesKt.to("type", type.ordinal()),
            TuplesKt.to("packageName", packageName),
            TuplesKt.to("label", label != null ? label.toString() : null),
            TuplesKt.to("icon", icon),
            TuplesKt.to("progress", progress),
            TuplesKt.to("status", status.ordinal())
        );
    }
}
