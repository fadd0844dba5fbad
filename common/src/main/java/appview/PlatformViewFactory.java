/*
 * Builds the DisplayView that serves a given view id.
 */
package appview;

public interface PlatformViewFactory {
    DisplayView create(int viewId);
}
