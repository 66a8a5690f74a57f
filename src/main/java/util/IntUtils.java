package util;

import A3.h_2;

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
        public Companion(h_2 marker) {
            this();
        }

        private Companion() {
        }

        public final int getFirst() {
            return IntValueProvider.INSTANCE.getFirst();
        }

        public final int getSecond() {
            return IntValueProvider.INSTANCE.getSecond();
        }
    }
}
