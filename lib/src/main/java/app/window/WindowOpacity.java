/*
 * An enum of two choices, opaque and transparent, with no fields or methods.
 */
package app.window;

public enum WindowOpacity {opaque, transparent}
