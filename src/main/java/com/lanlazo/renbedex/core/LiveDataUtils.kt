/*
 * Helpers for LiveData: one registers a wrapper observer that removes itself after the first value
 * it receives, the other updates a MutableLiveData from whichever thread calls it.
 */
package com.lanlazo.renbedex.core

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

object LiveDataUtils {
    /**
     * Observe a [LiveData] only once.
     */
    fun <T> observeOnce(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
        liveData.observe(lifecycleOwner, OneShotObserver(observer, liveData))
    }

    /**
     * Set value of liveData, posting it if used from background thread.
     */
    fun <T> postOrSetValue(mutableLiveData: MutableLiveData<T>, value: T) {
        // On the main thread the value is set at once; from other threads it is posted to the main
        // thread, since setValue must run there.
        if (Looper.getMainLooper().isCurrentThread) {
            mutableLiveData.value = value
        } else {
            mutableLiveData.postValue(value)
        }
    }

    private class OneShotObserver<T>(
        private val observer: Observer<T>,
        private val liveData: LiveData<T>,
    ) : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // The wrapper removes itself rather than the caller's observer, because the wrapper is
            // what observeOnce registered; the caller's callback has already run for this value.
            liveData.removeObserver(this)
        }
    }
}
