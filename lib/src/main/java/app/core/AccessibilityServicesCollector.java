/*
 * Builds a report that records which apps currently have an enabled accessibility service. The
 * constructor does all the work once. It asks the system accessibility manager for every enabled
 * service of any feedback type, reads each service's owning package name, and stores the distinct
 * names in packageNames. When the manager is missing, or the list is null or empty, packageNames
 * is an empty set rather than null, so readers can iterate it without a check. Serialization is
 * left to BaseReport.
 */
package app.core;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessibilityServicesCollector extends BaseReport {
    public static final String TAG = StringDecoder.decode("00EC2C3CABB45626B9B1C895813448980B");

    public final Set<String> packageNames;

    public AccessibilityServicesCollector(Client client, DeviceSecurityInfo deviceInfo, CheckEntryRegistry registry,
                                          Context context) {
        super(client, deviceInfo, registry);

        AccessibilityManager manager =
                (AccessibilityManager) context.getSystemService(StringDecoder.decode("00EC2C3CABB45626B9B1C89581"));
        if (manager == null) {
            packageNames = new HashSet<>();
            return;
        }

        final List<AccessibilityServiceInfo> serviceInfos = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        if (serviceInfos == null || serviceInfos.isEmpty()) {
            packageNames = new HashSet<>();
            return;
        }

        // The set is sized to the list, and a package with two enabled services is stored once.
        final Set<String> names = new HashSet<>(serviceInfos.size());

        for (AccessibilityServiceInfo service : serviceInfos) {
            final String packageName = service.getResolveInfo().serviceInfo.applicationInfo.packageName;

            names.add(packageName);
        }

        packageNames = names;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson();
    }
}
