/*
 * A writable extras holder. It starts with a copy of another holder's entries, get returns
 * whatever was last stored under a key, and set adds an entry or overwrites an existing one.
 */
package app.viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        // Entries are copied into this instance's own map, so later set calls here do not change
        // the map of initialExtras.
        getExtras().putAll(initialExtras.getExtras());
    }

    /**
     * Default-argument bridge: when bit 1 of mask is set, the empty singleton replaces
     * initialExtras, so the new holder starts with no entries.
     */
    public MutableCreationExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? Empty.INSTANCE : initialExtras);
    }

    @Override
    public Object get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return getExtras().get(key);
    }

    public final void set(Key key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        getExtras().put(key, value);
    }
}
