package app.core;

/**
 * The part of the configuration that every report carries: the app's name, the package names it
 * may run under and the certificate hashes it may be signed with. Arrays are kept as given.
 */
public final class ReportConfig {
    public final String name;
    public final String[] aliases;
    public final String[] extras;

    public ReportConfig(String name, String[] aliases, String[] extras) {
        this.name = name;
        this.aliases = aliases;
        this.extras = extras;
    }
}
