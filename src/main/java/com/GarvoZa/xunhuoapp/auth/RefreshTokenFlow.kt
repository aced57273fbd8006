/*
 * Streams the stored refresh token from DataStore, emitting null when none is saved.
 */
package com.GarvoZa.xunhuoapp.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val AuthRepository.refreshTokenFlow: Flow<String?> get() = dataStore.data.map { it[KEY_REFRESH] }
