/*
 * Fixed values shared inside the auth library.
 */
package com.calteria.auth.util

internal object Constants {
    /** Language codes the login pages support; others fall back to English. */
    val SUPPORTED_LANGUAGES = listOf("en", "de", "fr", "es", "it", "pt", "ru", "zh")
}
