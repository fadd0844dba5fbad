/*
 * Holds a non-null name together with an optional string array, and defines equality, hashing and
 * a text form over both fields.
 */
package app.core;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class ResultEntry {
    public final String name;
    public final String[] values;

    public ResultEntry(String name, String[] values) {
        Intrinsics.checkNotNullParameter(name, StringDecoder.decode("0FEE223C"));
        this.name = name;
        this.values = values;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResultEntry)) {
            return false;
        }
        ResultEntry resultEntry = (ResultEntry) other;
        if (!Intrinsics.areEqual(name, resultEntry.name)) {
            return false;
        }
        // Intrinsics.areEqual calls the array's equals, which compares references, so separate
        // arrays with the same contents are unequal, while hashCode uses the contents.
        return Intrinsics.areEqual(values, resultEntry.values);
    }

    public int hashCode() {
        // A null values array contributes 0, so the hash is just name.hashCode() * 31.
        return (name.hashCode() * 31) + (values == null ? 0 : Arrays.hashCode(values));
    }

    public String toString() {
        // Arrays.toString writes "null" for a null array, so toString never fails on it.
        return StringDecoder.decode("31FD2029BDB54B3DF8B3C08C9D48") + name + StringDecoder.xorDecode(StringDecoder.hex2bytes("4DAF3938B4B25A79")) + Arrays.toString(values) + ")";
    }
}
