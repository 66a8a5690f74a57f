package app.viewmodel;

import A3.h_2;
import A3.p_2;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras initialExtras) {
        p_2.e(initialExtras, "initialExtras");
        getExtras().putAll(initialExtras.getExtras());
    }

    public MutableCreationExtras(CreationExtras initialExtras, int mask, h_2 marker) {
        this((mask & 1) != 0 ? Empty.INSTANCE : initialExtras);
    }

    @Override
    public Object get(Key key) {
        p_2.e(key, "key");
        return getExtras().get(key);
    }

    public final void set(Key key, Object value) {
        p_2.e(key, "key");
        getExtras().put(key, value);
    }
}
