/*
 * Delivers each set value at most once. setValue raises a pending flag, and each wrapped observer
 * forwards a value only if it can atomically clear that flag. A value therefore reaches one
 * observer, and it is not replayed when an observer resubscribes after a lifecycle change.
 */
package com.calteria.auth.util

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(
        owner: LifecycleOwner,
        observer: Observer<in T>
    ) {
        // With several observers, whichever clears the flag first receives the value and the rest
        // skip it.
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call() {
        // Emits a null event, for signals that carry no data.
        value = null
    }

    companion object {

        private const val TAG = "SingleLiveEvent"
    }
}
