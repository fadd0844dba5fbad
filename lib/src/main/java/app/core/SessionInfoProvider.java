/*
 * Source of three session strings, which SessionPayload reads once at construction.
 */
package app.core;

public interface SessionInfoProvider {

    String getPrimary();

    String getSecondary();

    String getTertiary();
}
