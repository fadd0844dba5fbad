/*
 * Gathers, once per process, what reports say about this app and device: the install id from the
 * holder's state store, the package name and version, the device name, a DeviceSecurityInfo and a
 * ReportConfig taken from the service configuration. getInstance builds it on the first call and
 * returns that same object on every later call, ignoring the later arguments. The getters return
 * these stored fields, while getConfig and getSignature always return null.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.config.ServiceConfig;

/**
 * The one Client of the process, built from the service configuration and the app's own package.
 */
public final class ClientContext implements Client {
    /**
     * volatile makes the object built inside the lock fully visible to threads that read INSTANCE
     * without locking in getInstance.
     */
    @SuppressLint({"StaticFieldLeak"})
    public static volatile ClientContext INSTANCE;

    public final ServiceConfig config;
    public final String installId;
    public final Info info;
    public final String deviceName;
    public final DeviceSecurityInfo systemInfo;
    public final ReportConfig reportConfig;
    public final CheckEntryRegistry session = new CheckEntryRegistry();

    public ClientContext(ServiceHolder holder, ServiceConfig config, Context context) {
        this.config = config;
        this.installId = holder.getStateStore().installId;
        // The versions array always has one element, which is null when readVersionName cannot
        // read the package.
        this.info = new Info(context.getPackageName(), new String[]{readVersionName(context)}, null, null);
        // Null when the device name setting is unset.
        this.deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        this.systemInfo = new DeviceSecurityInfo(context);
        // ConfigInfo later writes these three values as the name, aliases and extras of the
        // report's config block.
        this.reportConfig = new ReportConfig(config.getName(), config.getAliases(), config.getExtras());
    }

    public static ClientContext getInstance(ServiceHolder holder, ServiceConfig config, Context context) {
        // The first check skips the lock once the instance exists; the second keeps two racing
        // callers from both constructing one.
        if (INSTANCE == null) {
            synchronized (ClientContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ClientContext(holder, config, context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Null when the app's own package cannot be read.
     */
    public static String readVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public CheckEntryRegistry getSession() {
        return session;
    }

    @Override
    public String getSource() {
        return installId;
    }

    @Override
    public String getConfig() {
        return null;
    }

    @Override
    public ReportConfig getTimestamp() {
        return reportConfig;
    }

    @Override
    public Info getInfo() {
        return info;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public DeviceSecurityInfo getSystemInfo() {
        return systemInfo;
    }

    @Override
    public String getSignature() {
        return null;
    }

    @Override
    public AppConfig getAppConfig() {
        return config;
    }
}
