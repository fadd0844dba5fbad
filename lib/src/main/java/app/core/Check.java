/*
 * Contract for a synchronous check that returns a boolean and may throw KeyStoreCheckException.
 */
package app.core;

public interface Check {
    boolean check() throws KeyStoreCheckException;
}
