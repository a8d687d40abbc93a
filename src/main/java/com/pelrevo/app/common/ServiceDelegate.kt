/*
 * bind asks the system to start and bind the service; the connection callbacks then publish or
 * clear, in proxyUpdates, the interface creator builds, and awaitService suspends on that flow
 * until it holds a value, so many callers can wait on one binding.
 */
package com.pelrevo.app.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Binds the service the intent names. proxyUpdates holds the bound interface, null while
 * unbound; a lost or refused binding is told to messageHandler.
 */
class ServiceDelegate<T>(
    private val intent: Intent,
    private val messageHandler: (String) -> Unit,
    private val creator: (IBinder) -> T
) {
    val proxyUpdates = MutableStateFlow<T?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // Each connection builds a fresh interface from the new binder, replacing any earlier
            // one.
            proxyUpdates.value = creator(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Cleared before the message, so a later awaitService waits for a reconnect instead of
            // returning the lost interface.
            proxyUpdates.value = null
            messageHandler("service disconnected: ${name?.className}")
        }

        override fun onBindingDied(name: ComponentName?) {
            proxyUpdates.value = null
            messageHandler("binding died: ${name?.className}")
        }

        override fun onNullBinding(name: ComponentName?) {
            // proxyUpdates is left as it was, so waiters run on to their timeout.
            messageHandler("null binding: ${name?.className}")
        }
    }

    fun bind() {
        GlobalState.application.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /** The bound interface, once there; a TimeoutCancellationException after timeoutMs. */
    suspend fun awaitService(timeoutMs: Long): T = withTimeout(timeoutMs) { proxyUpdates.filterNotNull().first() }

    companion object {
        fun onMessage(message: String) = GlobalState.log(message)
    }
}
