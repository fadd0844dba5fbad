/*
 * Fixed icon sizes: each gives the square pixel edge to render at and the density in dpi used to
 * pick drawable resources.
 */
package app.icons;

public enum IconPreset {
    DEFAULT(180, 640),
    PRESET(66, 480),
    LIST(28, 240);
    public final int size;
    public final int densityDpi;
    
    IconPreset(int size, int densityDpi) {
        this.size = size;
        this.densityDpi = densityDpi;
    }
    
    public final int getSize() {
        return size;
    }
    
    public final int getDensityDpi() {
        return densityDpi;
    }
}
