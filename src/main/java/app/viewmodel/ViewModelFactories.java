package app.viewmodel;

import A3.p_2;

import androidx.lifecycle.N_2;
import androidx.lifecycle.O_2;

public abstract class ViewModelFactories {
    public static final N_2 create(O_2.c_2 factory, E3.b_2 modelClass, CreationExtras extras) {
        p_2.e(factory, "factory");
        p_2.e(modelClass, "modelClass");
        p_2.e(extras, "extras");
        try {
            return factory.b(modelClass, extras);
        } catch (AbstractMethodError ignored) {
            try {
                return factory.c(y3.a_2.a(modelClass), extras);
            } catch (AbstractMethodError ignoredAgain) {
                return factory.a(y3.a_2.a(modelClass));
            }
        }
    }
}
