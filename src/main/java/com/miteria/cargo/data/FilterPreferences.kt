/*
 * Persists the filter criteria and three separate addresses as JSON strings in private shared
 * preferences, and exposes each as a read-only state flow. Each flow is seeded during construction
 * by decoding its key, or by a default-constructed object when the key is absent. Each save
 * encodes the value, queues the write with apply, and then publishes the same object to its flow.
 * Collectors therefore see the new value without storage being read again.
 */
package com.miteria.cargo.data

import android.content.Context
import android.content.SharedPreferences
import com.miteria.cargo.extensions.jsonParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class FilterPreferences(
    private val context: Context
) {
    /**
     * Must stay declared above the flow fields, because their initializers call the loaders that
     * read it; if it were declared below them, the lazy delegate would not yet exist when they
     * run.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("filter_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Preferences are read synchronously on the constructing thread, and a stored string that
     * fails to decode makes the constructor throw.
     */
    private val _filterCriteria = MutableStateFlow(loadFilterCriteria())
    val filterCriteria: Flow<FilterCriteria> = _filterCriteria.asStateFlow()

    private val _filterHomeAddress = MutableStateFlow(loadFilterHomeAddress())
    val filterHomeAddress: Flow<Address> = _filterHomeAddress.asStateFlow()

    private val _filterAddress = MutableStateFlow(loadFilterAddress())
    val filterAddress: Flow<Address> = _filterAddress.asStateFlow()

    private val _filterSubscriptionAddress = MutableStateFlow(loadSubscriptionAddress())
    val filterSubscriptionAddress: Flow<Address> = _filterSubscriptionAddress.asStateFlow()

    suspend fun saveFilterCriteria(criteria: FilterCriteria) {
        val jsonString = jsonParser.encodeToString(FilterCriteria.serializer(), criteria)
        // apply writes to disk in the background, so the flow below is updated before the write is
        // durable.
        sharedPreferences.edit().putString("filter_criteria", jsonString).apply()
        // Assigning a value equal to the current one emits nothing, because state flows skip equal
        // values.
        _filterCriteria.value = criteria
    }

    suspend fun saveFilterAddress(address: Address) {
        val jsonString = jsonParser.encodeToString(Address.serializer(), address)
        sharedPreferences.edit().putString("filter_address", jsonString).apply()
        _filterAddress.value = address
    }

    suspend fun saveFilterHomeAddress(address: Address) {
        val jsonString = jsonParser.encodeToString(Address.serializer(), address)
        sharedPreferences.edit().putString("filter_home_address", jsonString).apply()
        _filterHomeAddress.value = address
    }

    suspend fun saveFilterSubscriptionAddress(address: Address) {
        val jsonString = jsonParser.encodeToString(Address.serializer(), address)
        sharedPreferences.edit().putString("filter_subscription_address", jsonString).apply()
        _filterSubscriptionAddress.value = address
    }

    private fun loadFilterCriteria(): FilterCriteria {
        val jsonString = sharedPreferences.getString("filter_criteria", null)
        return if (jsonString != null) {
            // Missing JSON fields take their defaults only if the shared jsonParser and the
            // serializable class allow it.
            jsonParser.decodeFromString(FilterCriteria.serializer(), jsonString)
        } else {
            FilterCriteria()
        }
    }

    private fun loadFilterAddress(): Address {
        val jsonString = sharedPreferences.getString("filter_address", null)
        return if (jsonString != null) {
            jsonParser.decodeFromString(Address.serializer(), jsonString)
        } else {
            Address()
        }
    }

    private fun loadFilterHomeAddress(): Address {
        val jsonString = sharedPreferences.getString("filter_home_address", null)
        return if (jsonString != null) {
            jsonParser.decodeFromString(Address.serializer(), jsonString)
        } else {
            Address()
        }
    }

    private fun loadSubscriptionAddress(): Address {
        val jsonString = sharedPreferences.getString("filter_subscription_address", null)
        return if (jsonString != null) {
            jsonParser.decodeFromString(Address.serializer(), jsonString)
        } else {
            Address()
        }
    }

    // Only the stored criteria are reset; the saved addresses are kept.
    suspend fun clearAllFilters() {
        sharedPreferences.edit().remove("filter_criteria").apply()
        // Matches the fallback in loadFilterCriteria, so the flow and a fresh launch agree on the
        // empty criteria.
        _filterCriteria.value = FilterCriteria()
    }
}
