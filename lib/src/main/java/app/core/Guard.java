/*
 * Builds the process-wide entry point once. It creates a ServiceHolder, builds Flags from its
 * state store, gets the ClientContext, then starts a SyncManager wired to the flags' bit store,
 * the wrapper identifier and the client. getInstance uses double-checked locking on the class, so
 * only the first call's context and config take effect.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import app.config.ServiceConfig;

public final class Guard {
    @SuppressLint({"StaticFieldLeak"})
    public static volatile Guard INSTANCE;
    public final SyncManager syncManager;
    public final Flags flags;

    public Guard(Context context, ServiceConfig config) {
        ServiceHolder holder = new ServiceHolder(context);
        this.flags = new Flags(holder.getStateStore());
        ClientContext client = ClientContext.getInstance(holder, config, context);
        // flags must be assigned before this line, because its BitFlags is handed to the
        // SyncManager.
        this.syncManager = new SyncManager(context, this.flags.getBitFlags(), holder.getStateStore().getWrapperId(), client);
    }

    public static Guard getInstance(Context context, ServiceConfig config) {
        if (INSTANCE == null) {
            synchronized (Guard.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Guard(context, config);
                }
            }
        }
        return INSTANCE;
    }
}
