/*
 * An enum of three rendering choices, surface, texture and image, with no fields.
 */
package app.window;

public enum RenderType {surface, texture, image}
