package com.GarvoZa.xunhuoapp.auth

import androidx.datastore.preferences.core.MutablePreferences

import com.GarvoZa.xunhuoapp.api.auth.AppAuthLoginRespVO

/**
 * Saves tokens and user id from a social login response; expiry and openid are written only when
 * present.
 */
suspend fun AuthRepository.saveSocialLoginPreferences(preferences: MutablePreferences, d: AppAuthLoginRespVO) {
    preferences[KEY_TOKEN] = d.accessToken
    preferences[KEY_REFRESH] = d.refreshToken
    preferences[KEY_UID] = d.userId
    d.expiresTime?.let { preferences[KEY_EXPIRE] = it }
    d.openid?.let { preferences[KEY_OPENID] = it }
    // The phone flag is only stored when the server reports it
    d.hasPhone?.let { preferences[KEY_HAS_PHONE] = it }
}
