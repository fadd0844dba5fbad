/*
 * Gathers device security signals for report payloads. The constructor reads the developer
 * setting, Google and Huawei services availability and the patch level once and keeps them in
 * final fields. The biometric, secure hardware and keyguard states are worked out again on each
 * getter call from the helper objects it holds. Each status getter returns a decoded status
 * string, and the JSON builder copies these strings into the device info block.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

/**
 * Collects device security-related data for reports.
 */
public class DeviceSecurityInfo {
    public static final String KEY_SDK = StringDecoder.decode("04FD3D36AA");
    public static final String KEY_ROOT = StringDecoder.xorDecode(StringDecoder.hex2bytes("25EA3930BBA26C30B1A9C4"));
    public final KeyguardChecker keyguard;
    public final BiometricManager biometric;
    public final SecureHardwareChecker secureHardware;
    /**
     * These four values are read once in the constructor, so a settings change made later only
     * shows up in a new instance.
     */
    public final boolean hasDebugFlag;
    public final boolean hasGoogleServices;
    public final boolean hasHuaweiServices;
    public final String patchLevel;

    /**
     * Every check runs against the given context during construction; a failing platform call here
     * stops the object from being built.
     */
    public DeviceSecurityInfo(Context context) {
        this.biometric = BiometricManager.from(context);
        this.keyguard = KeyguardChecker.fromContext(context);
        this.secureHardware = new SecureHardwareChecker(context);
        this.hasDebugFlag = checkDebugSetting(context);
        this.hasGoogleServices = checkGoogleServices(context);
        this.hasHuaweiServices = checkHuaweiServices(context);
        this.patchLevel = readPatchLevel();
    }

    /**
     * A missing setting reads as the default 0, which checkDebugSetting treats as unset. Only the
     * exact value 1 counts as set, so a stored 2 also gives false.
     */
    public final int readDeveloperSetting(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), StringDecoder.decode("00EB2D06BDA95E26BCB8C5"), 0);
    }

    /**
     * Gives the text "true" or "false" for the JSON payload rather than a boolean.
     */
    public String getDebugFlagText() {
        return String.valueOf(this.hasDebugFlag);
    }

    /**
     * canAuthenticate is called on every invocation, so enrolling or removing a biometric changes
     * the next report without building a new instance.
     */
    public String getBiometricStatus() {
        String status;
        // Hardware unavailable and no hardware share one status, none enrolled has its own, and
        // any other code gets the fallback.
        int biometricState = this.biometric.canAuthenticate();
        if (biometricState == BiometricManager.BIOMETRIC_SUCCESS) {
            status = "00EC3B30AEA2";
        } else if (biometricState != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            if (biometricState == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                status = "0FE0213C9DA94D2BBCB1C485";
            } else if (biometricState != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                // This fallback code string is also used by getSecureHardwareStatus and
                // getSecurityStatus when the state cannot be determined.
                status = "04FD3D36AA";
            } else {
                status = "0FE00738AAA34825A2B8";
            }
        } else {
            status = "0FE00738AAA34825A2B8";
        }
        return StringDecoder.decode(status);
    }

    public final boolean checkGoogleServices(Context context) {
        // Only SUCCESS counts. Codes such as update-required count as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public boolean hasGoogleServicesFlag() {
        return this.hasGoogleServices;
    }

    /**
     * Only a result of 0 counts as available; every other code reports the services as absent.
     */
    public final boolean checkHuaweiServices(Context context) {
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
    }

    public boolean hasHuaweiServicesFlag() {
        return this.hasHuaweiServices;
    }

    public final boolean checkDebugSetting(Context context) {
        return readDeveloperSetting(context) == 1;
    }

    /**
     * The hardware feature is checked first. checkSecureHardware is consulted only when that
     * feature is absent, and its null result (unknown) maps to the shared fallback code.
     */
    public String getSecureHardwareStatus() {
        String status;
        if (this.secureHardware.hasHardwareFeature()) {
            status = "32FB3D36B6A07D2BA8";
        } else {
            Boolean hasSecuredHardware = this.secureHardware.checkSecureHardware();
            if (hasSecuredHardware == null) {
                status = "04FD3D36AA";
            } else {
                status = hasSecuredHardware ? "35CA0A" : "0FE0213C";
            }
        }
        return StringDecoder.decode(status);
    }

    public String getSecurityStatus() {
        // KeyguardChecker.fromContext may give null; the status is then reported as undeterminable
        // instead of failing.
        if (this.keyguard == null) {
            return StringDecoder.decode("04FD3D36AA");
        }
        return StringDecoder.decode(this.keyguard.isSecured() ? "0DE02C32BDA3" : "14E12336BBAC5A20");
    }

    public final String readPatchLevel() {
        return getPatchLevel();
    }

    public final String getPatchLevel() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /**
     * Returns the value captured at construction. The JSON builder leaves the patch key out when
     * this is null.
     */
    public String getPatchLevelValue() {
        return this.patchLevel;
    }
}
