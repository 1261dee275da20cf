package app.prefs

import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.Flow

internal class DelegatingDataStore(
    private val delegate: DataStore<Preferences>,
) : DataStore<Preferences> {
    override val data: Flow<Preferences>
        get() = delegate.data

    override suspend fun updateData(transform: suspend (Preferences) -> Preferences): Preferences {
        // The transformed result is frozen before it is handed to the delegate
        return delegate.updateData { current ->
            val next = transform(current)
            (next as MutablePreferences).freeze()
            next
        }
    }
}
