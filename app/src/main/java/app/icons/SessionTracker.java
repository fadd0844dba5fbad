/*
 * Watches package installer sessions and streams those passing filterSession to Flutter as maps
 * from SessionInfo.toMap, through the sink set by onListen. The created, badging and progress
 * callbacks re-fetch and filter the session, record its package name and label in sessionKeys, and
 * send an INSTALLING event. onFinished reports from that stored key and then drops it.
 * loadIconOnce with iconSentSessions limits the icon to one event per session, and
 * installerAllowed caches the installer check. syncExistingSessions replays onCreated for running
 * sessions, and emitSessions reports a given set.
 */
package app.icons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.UserHandle;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.EventChannel;

public final class SessionTracker extends android.content.pm.PackageInstaller.SessionCallback implements EventChannel.StreamHandler {
    @org.jetbrains.annotations.NotNull()
    public static final app.icons.SessionTracker.Companion Companion = new Companion(null);
    @org.jetbrains.annotations.Nullable()
    public EventChannel.EventSink sink;
    @org.jetbrains.annotations.NotNull()
    public final android.content.Context context;
    @org.jetbrains.annotations.NotNull()
    public final app.icons.IconRenderer iconRenderer;
    @org.jetbrains.annotations.NotNull()
    public final android.content.pm.PackageInstaller installer;
    @org.jetbrains.annotations.NotNull()
    public final java.util.concurrent.ConcurrentHashMap<java.lang.String, java.lang.Boolean> installerAllowed;
    @org.jetbrains.annotations.NotNull()
    public final java.util.Set<java.lang.Integer> iconSentSessions;
    @org.jetbrains.annotations.NotNull()
    public final java.util.Map<java.lang.Integer, app.icons.PackageInstallKey> sessionKeys;
    
    public SessionTracker(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    app.icons.IconRenderer iconRenderer) {
        super();
        this.context = context;
        this.iconRenderer = iconRenderer;
        installer = context.getPackageManager().getPackageInstaller();
        installerAllowed = new ConcurrentHashMap<>();
        iconSentSessions = new LinkedHashSet<>();
        sessionKeys = new LinkedHashMap<>();
    }
    
    @java.lang.Override()
    public void onListen(@org.jetbrains.annotations.Nullable()
    java.lang.Object arguments, @org.jetbrains.annotations.Nullable()
    EventChannel.EventSink events) {
        sink = events;
    }
    
    @java.lang.Override()
    public void onCancel(@org.jetbrains.annotations.Nullable()
    java.lang.Object arguments) {
        sink = null;
    }
    
    public final void emitSessions(@org.jetbrains.annotations.NotNull()
    java.util.Map<java.lang.Integer, java.lang.String> sessions) {
        // Package names come from the given map, not from the session, even for sessions that are
        // still active.
        for (Map.Entry<Integer, String> entry : sessions.entrySet()) {
            int sessionId = entry.getKey();
            String packageName = entry.getValue();
            PackageInstaller.SessionInfo session = getFilteredSession(sessionId);
            // A session that no longer passes the filter, or is inactive, is reported as FINISHED
            // with progress 1.0 and state UNKNOWN. An id whose session is gone takes this path.
            if ((session != null ? session.getAppPackageName() : null) != null && session.isActive()) {
                // Attaches the icon only if this session has not had it sent yet.
                Bitmap bitmap = loadIconOnce(session);
                CharSequence appLabel = session.getAppLabel();
                sendEvent(new SessionInfo(sessionId, SessionEventType.PROGRESS_CHANGED, packageName,
                        appLabel != null ? appLabel.toString() : null,
                        bitmap != null ? iconRenderer.renderBitmap(bitmap) : null, session.getProgress(),
                        InstallState.INSTALLING));
                continue;
            }
            sendEvent(new SessionInfo(sessionId, SessionEventType.FINISHED, packageName, null, null, 1.0F,
                    InstallState.UNKNOWN));
        }
    }
    
    public final void syncExistingSessions() {
        for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
            // Already tracked sessions are skipped; onCreated filters again, so this check only
            // saves work.
            if (!sessionKeys.containsKey(session.getSessionId()) && filterSession(session) != null) {
                onCreated(session.getSessionId());
            }
        }
    }
    
    public final android.content.pm.ApplicationInfo getEnabledApplicationInfo(java.lang.String packageName, int flags, android.os.UserHandle user) {
        ApplicationInfo info = null;
        // A null package name counts as not installed.
        if (packageName == null) {
            return null;
        }
        try {
            ApplicationInfo applicationInfo = context.getSystemService(LauncherApps.class)
                    .getApplicationInfo(packageName, flags, user);
            // Counts only when the app is both installed for that user and enabled; flags are
            // passed through unchanged.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0 && applicationInfo.enabled) {
                info = applicationInfo;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package not present for this user
        }
        return info;
    }
    
    public final void sendEvent(app.icons.SessionInfo event) {
        // Read once into a local so that a concurrent onCancel cannot null it between the check
        // and the call.
        EventChannel.EventSink sink = this.sink;
        if (sink != null) {
            sink.success(event.toMap());
        }
    }
    
    public final android.graphics.Bitmap loadIconOnce(android.content.pm.PackageInstaller.SessionInfo session) {
        // Only user-initiated installs (INSTALL_REASON_USER) of apps not yet installed get their icon sent, once per session
        if (filterSession(session) != null && session.getInstallReason() == PackageManager.INSTALL_REASON_USER && session.getAppIcon() != null) {
            CharSequence appLabel = session.getAppLabel();
            // A missing or empty label, or an id already in iconSentSessions, gets no icon.
            if (appLabel != null && appLabel.length() > 0 && !iconSentSessions.contains(session.getSessionId())) {
                String appPackageName = session.getAppPackageName();
                UserHandle user = session.getUser();
                // The id is marked only when the icon is returned. For example, session 5 gets its
                // icon on onCreated and null on every later badging or progress call.
                if (getEnabledApplicationInfo(appPackageName, 0, user) == null) {
                    iconSentSessions.add(session.getSessionId());
                    return session.getAppIcon();
                }
            }
        }
        return null;
    }
    
    public final android.content.pm.PackageInstaller.SessionInfo getFilteredSession(int sessionId) {
        // An unknown id gives a null session, which filterSession turns into null.
        return filterSession(installer.getSessionInfo(sessionId));
    }
    
    /**
     * Returns the session only if it has installer and app package names, neither is this app, the
     * app has a launch intent accepted by isLaunchable, and the installer is installed and
     * enabled; otherwise null.
     */
    public final android.content.pm.PackageInstaller.SessionInfo filterSession(android.content.pm.PackageInstaller.SessionInfo session) {
        String installerPackageName;
        if (session != null) {
            installerPackageName = session.getInstallerPackageName();
        } else {
            installerPackageName = null;
        }
        if (installerPackageName == null) {
            return null;
        }
        String appPackageName = session.getAppPackageName();
        if (appPackageName == null) {
            return null;
        }
        // Both names must be non-empty, and neither may be this app's own package.
        if (!TextUtils.isEmpty(appPackageName) && !TextUtils.isEmpty(installerPackageName)
                && !Intrinsics.areEqual(appPackageName, context.getPackageName())
                && !Intrinsics.areEqual(installerPackageName, context.getPackageName())) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (launchIntent == null) {
                return null;
            }
            if (!LauncherIntentFilterKt.isLaunchable(launchIntent)) {
                return null;
            }
            // Cache per installer whether it is an installed, enabled app for this user
            if (!installerAllowed.containsKey(installerPackageName)) {
                UserHandle user = session.getUser();
                // Cached by installer name alone, so the answer found for the first session's user
                // is reused for sessions of other users.
                Boolean installerEnabled = getEnabledApplicationInfo(installerPackageName, 1, user) != null;
                installerAllowed.put(installerPackageName, installerEnabled);
            }
            Boolean allowed = installerAllowed.get(installerPackageName);
            // A cached false rejects every later session from that installer.
            return allowed == null || !allowed.booleanValue() ? null : session;
        }
        return null;
    }
    
    /**
     * Activity changes send no event; emitSessions reads the active flag when it is called.
     */
    @java.lang.Override()
    public void onActiveChanged(int sessionId, boolean active) {
    }
    
    @java.lang.Override()
    public void onBadgingChanged(int sessionId) {
        PackageInstaller.SessionInfo session = getFilteredSession(sessionId);
        if (session == null) {
            return;
        }
        // Refreshing the key here means the finish event carries the latest label seen.
        sessionKeys.put(sessionId, new PackageInstallKey(session.getAppPackageName(), session.getAppLabel()));
        Bitmap bitmap = loadIconOnce(session);
        // Only the first qualifying call renders an icon; later ones send null.
        byte[] icon = bitmap != null ? iconRenderer.renderBitmap(bitmap) : null;
        sendEvent(new SessionInfo(sessionId, SessionEventType.BADGING_CHANGED, session.getAppPackageName(),
                session.getAppLabel(), icon, session.getProgress(), InstallState.INSTALLING));
    }
    
    @java.lang.Override()
    public void onCreated(int sessionId) {
        // Same steps as onBadgingChanged, differing only in the CREATED event type.
        PackageInstaller.SessionInfo session = getFilteredSession(sessionId);
        if (session == null) {
            return;
        }
        sessionKeys.put(sessionId, new PackageInstallKey(session.getAppPackageName(), session.getAppLabel()));
        Bitmap bitmap = loadIconOnce(session);
        byte[] icon = bitmap != null ? iconRenderer.renderBitmap(bitmap) : null;
        sendEvent(new SessionInfo(sessionId, SessionEventType.CREATED, session.getAppPackageName(),
                session.getAppLabel(), icon, session.getProgress(), InstallState.INSTALLING));
    }
    
    @java.lang.Override()
    public void onFinished(int sessionId, boolean success) {
        // Uses the stored key instead of querying the installer. An id never recorded, because it
        // was filtered out or has already finished, sends nothing.
        PackageInstallKey key = sessionKeys.get(sessionId);
        if (key == null) {
            return;
        }
        sendEvent(new SessionInfo(sessionId, SessionEventType.FINISHED, key.getPackageName(), key.getLabel(), null,
                1.0F, success ? InstallState.INSTALLED : InstallState.FAILED));
        // Removed after sending, so a repeated finish for the same id is ignored.
        sessionKeys.remove(sessionId);
    }
    
    @java.lang.Override()
    public void onProgressChanged(int sessionId, float progress) {
        PackageInstaller.SessionInfo session = getFilteredSession(sessionId);
        if (session == null) {
            return;
        }
        sessionKeys.put(sessionId, new PackageInstallKey(session.getAppPackageName(), session.getAppLabel()));
        // Progress comes from the callback argument, and progress events carry no icon.
        sendEvent(new SessionInfo(sessionId, SessionEventType.PROGRESS_CHANGED, session.getAppPackageName(),
                session.getAppLabel(), null, progress, InstallState.INSTALLING));
    }
    
    /**
     * Empty holder; the marker constructor delegates to the no-argument one.
     */
    public static final class Companion {
        
        public Companion() {
            super();
        }
        
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
