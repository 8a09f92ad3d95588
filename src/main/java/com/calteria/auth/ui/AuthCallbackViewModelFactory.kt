/*
 * Builds AuthCallbackViewModel with the repository, code verifier and redirect URI it was given,
 * whatever modelClass asks for, so it serves only that class.
 */
package com.calteria.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calteria.auth.repository.Repository

internal class AuthCallbackViewModelFactory(
    private val repository: Repository,
    private val codeVerifier: String,
    private val redirectUri: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AuthCallbackViewModel(repository, codeVerifier, redirectUri) as T
}
