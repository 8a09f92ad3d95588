/*
 * Callback pair through which an asynchronous call reports its data or its failure.
 */
package com.calteria.auth

/**
 * Result listener of the asynchronous calls of [CalteriaAuth]; called on the main thread.
 */
interface OnResult<T> {
    fun onSuccess(data: T)

    fun onFailure(t: Throwable?)
}
