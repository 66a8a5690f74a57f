package app.viewmodel;

import A3.p_2;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {

    private final Map extras = new LinkedHashMap();

    public abstract Object get(Key key);

    public final Map getExtras() {
        return this.extras;
    }

    public interface Key {
    }

    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }

        @Override
        public Object get(Key key) {
            p_2.e(key, "key");
            return null;
        }
    }
}
