package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.viewmodel.a_2
import app.viewmodel.b_2
import app.viewmodel.e_2

// Returns the view model stored under the key when it has the requested class;
// otherwise creates one through the factory and stores it under that key.
internal class ViewModelResolver(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: a_2,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> getViewModel(modelClass: E3.b_2<T>, key: String): T {
        val existing = store.get(key)
        // An entry of another class under this key is not returned and gets replaced by the new
        // instance.
        if (modelClass.a(existing)) {
            if (factory is ViewModelProvider.OnRequeryFactory) factory.onRequery(existing!!)
            return existing as T
        }

        val updatedExtras = b_2(extras)
        // The factory receives the requested key through these extras.
        updatedExtras.c(j1.d_2.a_2.a, key)
        val instance = e_2.a(factory, modelClass, updatedExtras)
        store.put(key, instance)
        return instance
    }
}
