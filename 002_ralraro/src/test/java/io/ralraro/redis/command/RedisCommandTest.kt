/*
 * Loads the one MockCommand registered with ServiceLoader and runs its runner as the host does:
 * call runs on an executor thread while checkReadiness is awaited in runBlocking. call returns 0
 * once the runner is closed, either directly or through the shutdown registrar it was given. It
 * returns 1 when its port cannot be bound. Readiness fails after the
 * stubStartTimeoutInMilliseconds set in the config file.
 */
package io.ralraro.redis.command

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.internal.MockCommand
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.util.ServiceLoader
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class RedisCommandTest {
    @TempDir
    lateinit var dataDir: File

    /**
     * single() throws unless exactly one MockCommand implementation is registered.
     */
    private val command = ServiceLoader.load(MockCommand::class.java).single()
    /**
     * JUnit creates a new test instance per test method by default, so each test gets its own
     * registrar.
     */
    private val registrar = ShutdownRegistrar()

    // Starts the command's runner in the background, as the host does, and waits until it is ready
    private fun startRunner(port: Int): Pair<AutoCloseable, Future<Int>> {
        val expectation = File(dataDir, "get.json")
        expectation.writeText("""{"http-request":{"method":"POST","path":"/redis","body":{"operation":"get","params":["k"]}},"http-response":{"status":200,"body":{"type":"string","value":"v"}}}""")
        // The expectation file is passed as a positional argument, and its directory again through
        // --data.
        val runner = command.createRunnerWithArgs(null, listOf(expectation.path), listOf("--port", "$port", "--data", dataDir.path), registrar)
        val call = Executors.newSingleThreadExecutor().submit(runner)
        // checkReadiness suspends until the mock is ready, so the tests act only on a started
        // mock.
        runBlocking { runner.checkReadiness() }
        return runner to call
    }

    @Test
    fun `the host loads the command, whose runner serves its port until it is closed`() {
        val port = ServerSocket(0).use { it.localPort }
        val (runner, call) = startRunner(port)

        runner.close()
        // call.get waits at most 5 seconds, so a close that does not stop the mock fails with a
        // TimeoutException.
        assertEquals(0, call.get(5, TimeUnit.SECONDS))
        ServerSocket(port).close()
    }

    @Test
    fun `the shutdown registrar stops a started runner`() {
        val port = ServerSocket(0).use { it.localPort }
        val (_, call) = startRunner(port)

        // The runner registered itself with this registrar, so shutdown closes it and call
        // returns.
        registrar.shutdown()
        assertEquals(0, call.get(5, TimeUnit.SECONDS))
        ServerSocket(port).close()
    }

    @Test
    fun `the runner returns 1 when its port is taken`() {
        ServerSocket(0).use { taken ->
            val runner = command.createRunnerWithArgs(null, listOf(), listOf("--port", "${taken.localPort}", "--data", dataDir.path), registrar)

            assertEquals(1, runner.call())
        }
    }

    @Test
    fun `readiness fails after the configured timeout when no mock runs`() {
        // With a 200 ms start timeout and no call ever started, readiness can only time out. The
        // message reports the configured value.
        val config = File(dataDir, "ralraro.json").apply { writeText("""{"stubStartTimeoutInMilliseconds":200}""") }
        val runner = command.createRunner(config.path, registrar)

        val error = assertThrows<TimeoutException> { runBlocking { runner.checkReadiness() } }
        assertEquals("Redis Mock was not ready within 200ms", error.message)
    }
}
