package com.lanlazo.renbedex.core

import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner

object LifecycleOwners {
    /**
     * @return The [LifecycleOwner] related to a context, or null if no [LifecycleOwner] was found.
     */
    fun findLifecycleOwner(context: Context): LifecycleOwner? {
        var next: Context? = context
        // Walks the baseContext chain. It ends at a context that is not a wrapper, or at a wrapper
        // whose base is itself, so it cannot loop forever.
        while (next != null && next !is LifecycleOwner) {
            val wrapper = next as? ContextWrapper
            val baseContext = wrapper?.baseContext
            next = if (baseContext == next) null else baseContext
        }
        return next as? LifecycleOwner
    }
}
