package com.calteria.auth.ui

/**
 * State of the auth dialog, as set by [AuthCallbackViewModel].
 */
data class AuthState(
    val authUrl: String? = null,
    val error: Throwable? = null,
    val isAuthenticated: Boolean = false,
    val isLoggedOut: Boolean = false,
    val logoutUrl: String? = null,
)
