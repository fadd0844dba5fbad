package app.core;

/**
 * The paths, names and prefixes that RootDetector probes. No values for them are in the code and
 * none are made up here, so every list is empty and the probes that read them find nothing.
 */
public final class CheckConstants {
    public static final String[] rootPaths = new String[0];
    public static final String[] baseNames = new String[0];
    public static final String[] emulatorNames = new String[0];
    public static final String[] suspectPaths = new String[0];
    public static final String[] kitNames = new String[0];
    public static final String[] shellNames = new String[0];
}
