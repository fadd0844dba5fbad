/*
 * Immutable pair of a package name and its optional label, compared and hashed by both fields so
 * it can serve as a value key.
 */
package app.icons;

import kotlin.jvm.internal.Intrinsics;

public final class PackageInstallKey {
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String packageName;
    @org.jetbrains.annotations.Nullable()
    public final java.lang.CharSequence label;
    
    public PackageInstallKey(@org.jetbrains.annotations.NotNull()
    java.lang.String packageName, @org.jetbrains.annotations.Nullable()
    java.lang.CharSequence label) {
        super();
        this.packageName = packageName;
        this.label = label;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getPackageName() {
        return packageName;
    }
    
    @org.jetbrains.annotations.Nullable()
    public final java.lang.CharSequence getLabel() {
        return label;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PackageInstallKey)) {
            return false;
        }
        PackageInstallKey key = (PackageInstallKey) other;
        if (!Intrinsics.areEqual(packageName, key.packageName)) {
            return false;
        }
        // Labels compare with their own equals, so two CharSequence types holding the same text
        // may still differ; two null labels are equal.
        if (!Intrinsics.areEqual(label, key.label)) {
            return false;
        }
        return true;
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Combines the package name hash times 31 with the label hash, where a null label adds 0,
        // matching the two fields that equals checks.
        int result = packageName.hashCode() * 31;
        return result + (label == null ? 0 : label.hashCode());
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        // A missing label prints as null.
        return "PackageInstallKey(packageName=" + packageName + ", label=" + label + ")";
    }
}
