/*
 * Writes the avatar JSON string unchanged into the given preferences, replacing any earlier value.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.datastore.preferences.core.MutablePreferences

suspend fun AuthRepository.saveAiAvatarJson(preferences: MutablePreferences, aiAvatarJson: String) {
    preferences[KEY_AI_AVATAR] = aiAvatarJson
}
