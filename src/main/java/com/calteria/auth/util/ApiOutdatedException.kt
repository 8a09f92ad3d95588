package com.calteria.auth.util

/**
 * The platform API requires a newer version of this library.
 */
class ApiOutdatedException(message: String) : Exception(message)
