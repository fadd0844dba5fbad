/*
 * Hash key pairing a component with a user, used to collect launcher activities. The hash is
 * computed once with Arrays.hashCode over both values, and the final fields keep it valid. equals
 * compares the same two values, so equal keys hash alike.
 */
package app.icons;

import android.content.ComponentName;
import android.os.Parcelable;
import android.os.UserHandle;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ComponentKey {

    public final int hash;
    public final ComponentName componentName;
    public final UserHandle user;

    public ComponentKey (
        ComponentName componentName, 
        UserHandle user
    ) {
        super();

        this.componentName = componentName;
        this.user = user;
        
        this.hash = Arrays.hashCode(
            new Parcelable[] {
                componentName,
                user
            }
        );
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other instanceof ComponentKey) {
            ComponentName cn = componentName;
            ComponentKey ck = (ComponentKey) other;
            // areEqual accepts nulls, so keys whose fields are both null compare equal.
            result = Intrinsics.areEqual(cn, ck.componentName) && Intrinsics.areEqual(user, ck.user);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        return "ComponentKey(componentName=" + this.componentName + ", user=" + this.user + ")";
    }
}
