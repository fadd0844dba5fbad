package app.core;

/**
 * What every report says about the app and the device, and the registry the checks record their
 * outcomes in.
 */
public interface Client {

    CheckEntryRegistry getSession();

    /**
     * The report's title.
     */
    String getSource();

    /**
     * The report's optional payload; null leaves it out.
     */
    String getConfig();

    /**
     * The configuration written into the report's config block.
     */
    ReportConfig getTimestamp();

    Info getInfo();

    String getDeviceName();

    DeviceSecurityInfo getSystemInfo();

    /**
     * Optional; null leaves it out of the report.
     */
    String getSignature();

    /**
     * The configuration the app-level checks compare the app against.
     */
    AppConfig getAppConfig();

    /**
     * The app as the report names it.
     */
    final class Info {
        public final String name;
        public final String[] versions;
        public final String description;
        public final String tag;

        public Info(String name, String[] versions, String description, String tag) {
            this.name = name;
            this.versions = versions;
            this.description = description;
            this.tag = tag;
        }

        public String getName() {
            return name;
        }

        public String[] getVersions() {
            return versions;
        }

        public String getDescription() {
            return description;
        }

        public String getTag() {
            return tag;
        }
    }
}
