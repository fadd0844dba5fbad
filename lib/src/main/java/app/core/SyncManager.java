/*
 * Wires a ReportSender and a CheckRegistry together and starts the security checks as soon as an
 * instance is built. The static block loads two native libraries before any instance exists. The
 * constructor runs checks whose isAsync is true on the calling thread, schedules a repeating
 * CheckTask on a one-thread executor, and starts a new thread that runs the remaining checks and
 * then sends the accessibility report.
 */
package app.core;

import android.content.Context;

import com.aheaditec.talsec_security.security.Natives;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SyncManager {
  public final CheckRegistry registry;
  public final ReportSender sender;
  public final Context appContext;
  public static ScheduledFuture<?> refreshTask;
  static {
    Natives.loadLibrary(StringDecoder.decode("11E02338AAB44C28"));
    Natives.loadLibrary(StringDecoder.xorDecode(StringDecoder.hex2bytes("12EA2C2CAAAE4B3D")));
  }

  public SyncManager(Context ctx, BitFlags flagManager, String appKey, Client client) {
    sender = new ReportSender(client, new DeviceSecurityInfo(ctx), appKey);
    registry = new CheckRegistry(ctx, flagManager, sender, client);
    appContext = ctx;
    // The immediate checks finish before the periodic task and the background thread start.
    runImmediate(ctx);
    schedulePeriodic(ctx);
    startAsync(ctx);
  }

  private void finishStartup(Context context) {
    // Null registry entries are skipped here and in runImmediate.
    for (SecurityCheck c : registry.getChecks()) {
      if (c != null && !c.isAsync())
        c.check(context);
    }
    sender.sendAccessibilityReport(context);
  }

  public final void startAsync(Context context) {
    new Thread(() -> finishStartup(context)).start();
  }

  public final void runImmediate(Context context) {
    for (SecurityCheck c : registry.getChecks()) {
      if (c != null && c.isAsync())
        c.check(context);
    }
  }

  public final Runnable createTask(Context context) {
    return new CheckTask(registry, context);
  }

  public final void schedulePeriodic(Context context) {
    Runnable task = createTask(context);
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    // First run comes 20 seconds after scheduling, then 180 seconds after each run ends, because a
    // fixed delay counts from completion.
    refreshTask = scheduler.scheduleWithFixedDelay(task, 20, 60 * 3, TimeUnit.SECONDS);
  }
}
