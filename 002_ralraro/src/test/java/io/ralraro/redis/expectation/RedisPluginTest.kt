/*
 * Loads the single CommandPlugin through ServiceLoader and plays the host's part. The plug-in must
 * accept a directory that holds a Redis expectation. picocli configures its runner from the
 * plug-in's merged arguments, and the runner runs on a daemon thread. Once ready, the mock must
 * accept a connection and free its port on close. call returns 1 when the port is already bound.
 */
package io.ralraro.redis.expectation

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.plugin.CommandPlugin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.ServiceLoader
import kotlin.concurrent.thread

class RedisPluginTest {
    @TempDir
    lateinit var dataDir: File

    @Test
    fun `the host loads the plug-in, which takes a Redis expectation directory and runs a mock until it is closed`() {
        File(dataDir, "get.json").writeText("""{"http-request":{"method":"POST","path":"/redis","body":{"operation":"get","params":["k"]}},"http-response":{"status":200,"body":{"type":"string","value":"v"}}}""")
        val port = ServerSocket(0).use { it.localPort }
        val plugin = ServiceLoader.load(CommandPlugin::class.java).single()
        assertTrue(plugin.acceptsSpecification(ContractPathData(dataDir.path), true))

        val runner = plugin.createMockRunner()
        // With no positional arguments, mergeArguments passes the options through unchanged.
        CommandLine(runner).parseArgs(*plugin.mergeArguments(listOf(), listOf("--port", "$port", "--data", dataDir.path)).toTypedArray())
        // A daemon thread cannot keep the JVM alive if call does not return.
        thread(isDaemon = true) { runner.call() }
        runBlocking { runner.checkReadiness() }
        Socket("localhost", port).close()

        runner.close()
        // Rebinding throws if close left the port bound.
        ServerSocket(port).close()
    }

    @Test
    fun `the plug-in's mock returns 1 when its port is taken`() {
        ServerSocket(0).use { taken ->
            val runner = ServiceLoader.load(CommandPlugin::class.java).single().createMockRunner()
            CommandLine(runner).parseArgs("--port", "${taken.localPort}", "--data", dataDir.path)

            assertEquals(1, runner.call())
        }
    }
}
