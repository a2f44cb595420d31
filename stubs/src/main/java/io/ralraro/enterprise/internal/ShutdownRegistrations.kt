/*
 * Stand-in for the maker's host helper that registers a closeable with a shutdown registrar.
 */
package io.ralraro.enterprise.internal

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration

object ShutdownRegistrations {
    fun register(
        registrar: ShutdownRegistrar,
        name: String,
        intent: CoreShutdownIntent,
        closeable: AutoCloseable
    ): ShutdownRegistration = registrar.register(name, intent, closeable)
}
