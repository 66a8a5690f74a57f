package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass

// Returns the view model stored under the key when it has the requested class;
// otherwise creates one through the factory and stores it under that key.
internal class ViewModelResolver(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: CreationExtras,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String): T {
        val existing = store.get(key)
        // An entry of another class under this key is not returned and gets replaced by the new
        // instance.
        if (modelClass.isInstance(existing)) {
            if (factory is ViewModelProvider.OnRequeryFactory) factory.onRequery(existing!!)
            return existing as T
        }

        val updatedExtras = MutableCreationExtras(extras)
        // The factory receives the requested key through these extras.
        updatedExtras.set(ViewModelProvider.VIEW_MODEL_KEY, key)
        val instance = ViewModelFactories.create(factory, modelClass, updatedExtras) as T
        store.put(key, instance)
        return instance
    }
}
