/*
 * Base type for key-based creation data that is passed on to view model factories. Each instance
 * owns its own insertion-ordered map, subclasses decide how a key is looked up, and the shared
 * Empty singleton answers null for every key.
 */
package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras extends androidx.lifecycle.viewmodel.CreationExtras {

    private final Map extras = new LinkedHashMap();

    public abstract Object get(Key key);

    public final Map getExtras() {
        return this.extras;
    }

    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }

        @Override
        public Object get(Key key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return null;
        }
    }
}
