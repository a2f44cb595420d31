/*
 * Stand-in for the maker's stub library: the mock runner contract, the data directory walk and the
 * readiness waits.
 */
package io.ralraro.stub

import kotlinx.coroutines.delay
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

private val POLL_INTERVAL = 100.milliseconds

interface RalraroMockRunner : Callable<Int>, AutoCloseable {
    suspend fun checkReadiness()
}

object API {
    fun allDirsInTree(dataDirs: List<String>): List<File> = io.ralraro.stub.allDirsInTree(dataDirs)
}

// Each directory, then every directory below it
fun allDirsInTree(dataDirs: List<String>): List<File> =
    dataDirs.map(::File).filter(File::isDirectory).flatMap { dir -> dir.walkTopDown().filter(File::isDirectory).toList() }

suspend fun <T> waitForNotNull(timeout: Duration, name: String, getValue: () -> T?): T {
    val deadline = TimeSource.Monotonic.markNow() + timeout
    while (true) {
        getValue()?.let { return it }
        if (deadline.hasPassedNow()) throw TimeoutException("$name was not ready within $timeout")
        delay(POLL_INTERVAL)
    }
}

suspend fun waitUntilConnectable(host: String, port: Int, timeout: Duration): Boolean {
    val deadline = TimeSource.Monotonic.markNow() + timeout
    while (true) {
        val connected = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), POLL_INTERVAL.inWholeMilliseconds.toInt()) }
        }.isSuccess
        if (connected) return true
        if (deadline.hasPassedNow()) return false
        delay(POLL_INTERVAL)
    }
}
