/*
 * Checks ViewModelResolver and ViewModelFactories with a factory that records the VIEW_MODEL_KEY
 * extra of each create call. A class and key that match the stored model reuse it; another class
 * under the same key replaces it. A factory that only overrides the Class form of create is still
 * reached.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.reflect.KClass

class ViewModelResolverTest {
    class First : ViewModel()
    class Second : ViewModel()

    /**
     * Each factory call adds one entry, so the list's size is the number of models created.
     */
    private val keys = mutableListOf<String?>()
    private val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: androidx.lifecycle.viewmodel.CreationExtras): T {
            keys += extras[ViewModelProvider.VIEW_MODEL_KEY]
            // The test models have no-argument constructors, so reflection can build them.
            return modelClass.java.getDeclaredConstructor().newInstance() as T
        }
    }
    private val store = ViewModelStore()
    private val resolver = ViewModelResolver(store, factory, MutableCreationExtras(CreationExtras.Empty.INSTANCE))

    @Test
    fun createsOnceThenReturnsTheStoredModelAndReplacesAnotherClass() {
        val first = resolver.getViewModel(First::class, "k")
        // The second request returns the stored model without calling the factory: keys still
        // holds one entry.
        assertSame(first, resolver.getViewModel(First::class, "k"))
        assertEquals(listOf<String?>("k"), keys)

        // Asking for Second under key "k", where a First is stored, creates a new model and stores
        // it under the same key.
        val second = resolver.getViewModel(Second::class, "k")
        assertTrue(second is Second)
        assertSame(second, store["k"])
        assertNotSame(first, store["k"])
        assertEquals(listOf<String?>("k", "k"), keys)
    }

    @Test
    fun fallsBackToTheClassFormOfCreate() {
        // This factory overrides only create(Class), so the test passes only if
        // ViewModelFactories.create falls back to that form.
        val classOnly = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = First() as T
        }
        val model = ViewModelFactories.create(classOnly, First::class, MutableCreationExtras(CreationExtras.Empty.INSTANCE))
        assertTrue(model is First)
    }
}
