/*
 * Stand-in for the maker's core lifecycle: a close that runs once, and the process-wide shutdown
 * registrar, run by a JVM shutdown hook.
 */
package io.ralraro.core.lifecycle

import io.ralraro.commons.shutdown.ShutdownRegistrar

class OneShotClose(private val lock: Any, private val action: () -> Unit) : AutoCloseable {
    private var closed = false

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        action()
    }
}

object RalraroLifecycle {
    private val registrar by lazy {
        ShutdownRegistrar().also { registrar -> Runtime.getRuntime().addShutdownHook(Thread { registrar.shutdown() }) }
    }

    fun getShutdownRegistrar(): ShutdownRegistrar = registrar
}
