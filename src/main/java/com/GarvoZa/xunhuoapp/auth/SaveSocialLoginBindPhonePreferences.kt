package com.GarvoZa.xunhuoapp.auth

import androidx.datastore.preferences.core.MutablePreferences

import com.GarvoZa.xunhuoapp.api.auth.AppAuthLoginRespVO

/**
 * Records the login response in preferences after a social login that binds a phone number.
 */
suspend fun AuthRepository.saveSocialLoginBindPhonePreferences(preferences: MutablePreferences, d: AppAuthLoginRespVO) {
    preferences[KEY_TOKEN] = d.accessToken
    preferences[KEY_REFRESH] = d.refreshToken
    preferences[KEY_UID] = d.userId
    d.expiresTime?.let { preferences[KEY_EXPIRE] = it }
    d.openid?.let { preferences[KEY_OPENID] = it }
    // The phone flag is set to true every time, since this path binds a phone number.
    preferences[KEY_HAS_PHONE] = true
}
