/*
 * Stand-in for the maker's shutdown library: named closeables registered with an intent, closed
 * in intent order when the registrar shuts down.
 */
package io.ralraro.commons.shutdown

enum class CoreShutdownIntent {
    PREPARE_DATA
}

class ShutdownRegistration(private val registrar: ShutdownRegistrar, val name: String) : AutoCloseable {
    override fun close() = registrar.unregister(this)
}

class ShutdownRegistrar {
    private val entries = mutableMapOf<ShutdownRegistration, Pair<CoreShutdownIntent, AutoCloseable>>()

    @Synchronized
    fun register(name: String, intent: CoreShutdownIntent, closeable: AutoCloseable): ShutdownRegistration =
        ShutdownRegistration(this, name).also { entries[it] = intent to closeable }

    @Synchronized
    fun unregister(registration: ShutdownRegistration) {
        entries.remove(registration)
    }

    fun shutdown() {
        val closeables = synchronized(this) {
            entries.values.sortedBy { it.first }.map { it.second }.also { entries.clear() }
        }
        closeables.forEach { it.close() }
    }
}
