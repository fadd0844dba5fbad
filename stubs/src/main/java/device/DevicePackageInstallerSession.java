// Stand-in for the device's package installer in a session's commit, whose status Robolectric's never delivers.
package device;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Keeps the bytes written to the session; commit answers the status receiver with STATUS_SUCCESS
 * when they are an APK (a zip holding AndroidManifest.xml), else with STATUS_FAILURE_INVALID and a
 * message. An abandoned session cannot be committed.
 */
@Implements(PackageInstaller.Session.class)
public class DevicePackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private boolean abandoned;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        // Name, offset and length are ignored: every write lands in one buffer, where a real
        // session keeps each named file at its offset.
        return written;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (abandoned) throw new IllegalStateException("Session abandoned");
        Intent status = new Intent();
        // Only the manifest entry is checked; a real install also parses and verifies the APK.
        if (isApk(written.toByteArray())) {
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED");
        } else {
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID);
            status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,
                    "INSTALL_FAILED_INVALID_APK: no AndroidManifest.xml in the " + written.size() + " bytes written");
        }
        try {
            statusReceiver.getTarget().send(0, status, null, null, null, null, null);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    @Override
    protected void abandon() {
        abandoned = true;
        super.abandon();
    }

    private static boolean isApk(byte[] bytes) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("AndroidManifest.xml")) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
