/*
 * Small integer helpers: identity returns its argument, and intsEqual compares two ints by value.
 * The companion exposes two values taken from the IntValueProvider singleton.
 */
package util;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class IntUtils {
    public static final Companion companion;

    public static int identity(int value) {
        return value;
    }

    static {
        companion = new Companion(null);
    }

    public static final boolean intsEqual(int first, int second) {
        return first == second;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Delegates on every call, so nothing is cached here.
         */
        public final int getFirst() {
            return IntValueProvider.INSTANCE.getFirst();
        }

        public final int getSecond() {
            return IntValueProvider.INSTANCE.getSecond();
        }
    }
}
