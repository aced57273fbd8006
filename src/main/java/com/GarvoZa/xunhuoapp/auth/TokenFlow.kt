package com.GarvoZa.xunhuoapp.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Streams the stored access token from DataStore, emitting null when none is saved.
 */
val AuthRepository.tokenFlow: Flow<String?> get() = dataStore.data.map { it[KEY_TOKEN] }
