/*
 * Deletes the saved AI avatar entry from the caller's mutable preferences.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.datastore.preferences.core.MutablePreferences

suspend fun AuthRepository.removeAiAvatar(preferences: MutablePreferences) {
    preferences.remove(KEY_AI_AVATAR)
}
