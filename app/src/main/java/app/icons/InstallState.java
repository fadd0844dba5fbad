/*
 * States reported for an install session: in progress, installed, failed or unknown.
 */
package app.icons;

public enum InstallState {
    INSTALLING,
    INSTALLED,
    FAILED,
    UNKNOWN;
    
    InstallState() {
    }
}
