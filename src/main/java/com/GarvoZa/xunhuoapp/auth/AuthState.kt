package com.GarvoZa.xunhuoapp.auth

/** Where the user stands with signing in, as AuthViewModel derives it from the stored tokens. */
sealed class AuthState {
    /** Nothing read from the store yet. */
    data object Loading : AuthState()

    /** No access token stored. */
    data object Unauthenticated : AuthState()

    /** Signed in, with a bound phone. */
    data class Authenticated(val token: String) : AuthState()

    /** Signed in (e.g. through WeChat), but no phone is bound yet. */
    data class NeedsPhoneBinding(val token: String) : AuthState()
}
