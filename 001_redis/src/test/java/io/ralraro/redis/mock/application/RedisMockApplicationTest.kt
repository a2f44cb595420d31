/*
 * Drives the ralraro-redis command line: the bare main, the license and virtualize subcommands,
 * and the forwarding of java.util.logging. Console output is captured by swapping System.out for a
 * buffer. virtualize runs on a daemon thread, because it returns only at JVM shutdown, and
 * captureOut polls the captured text until the start message appears. Raw RESP bytes are then
 * written to the mock's port, so replies are checked as a Redis client would receive them.
 */
package io.ralraro.redis.mock.application

import io.ralraro.redis.JULForwarder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread

class RedisMockApplicationTest {
    @TempDir
    lateinit var dataDir: File

    /**
     * Runs block, then polls every 50 ms until `until` accepts the captured text or 20 seconds
     * pass; the default `until` stops at once. System.out is restored even if block throws. The
     * text is returned whether or not `until` was met, so a timeout shows up as a failed assertion
     * on the output.
     */
    private fun captureOut(until: (String) -> Boolean = { true }, block: () -> Unit): String {
        val original = System.out
        val buffer = ByteArrayOutputStream()
        // Autoflush pushes each println into the buffer at once, so the polling loop sees it.
        System.setOut(PrintStream(buffer, true))
        try {
            block()
            val deadline = System.currentTimeMillis() + 20_000
            while (!until(buffer.toString()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        } finally {
            System.setOut(original)
        }
        return buffer.toString()
    }

    /**
     * picocli's execute returns the exit code rather than ending the JVM, so a test can assert on
     * it.
     */
    private fun execute(vararg args: String) =
        CommandLine(RalraroRedisCommand()).also(RalraroRedisSubcommands::configure).execute(*args)

    // Runs virtualize in the background, as it blocks until the JVM shuts down, and returns its log once started
    private fun virtualize(port: Int, vararg dataDirs: String): String =
        captureOut({ "Ralraro Redis has started on localhost:$port" in it }) {
            // Each data directory gets its own --data option. For example, directories a and b
            // give --data a --data b.
            val args = arrayOf("virtualize", "--host", "localhost", "--port", "$port") + dataDirs.flatMap { listOf("--data", it) }
            thread(isDaemon = true) { execute(*args) }
        }

    /**
     * Writes one RESP command and keeps only what the first read returns, up to 1024 bytes. The 5
     * second timeout makes a silent server fail the test instead of hanging it.
     */
    private fun send(port: Int, command: String): String = Socket("localhost", port).use { socket ->
        socket.soTimeout = 5_000
        socket.getOutputStream().write(command.toByteArray())
        val reply = ByteArray(1024)
        String(reply, 0, socket.getInputStream().read(reply))
    }

    /**
     * Asks the OS for an ephemeral port and releases it, so the mock can bind it next.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `no arguments print the version banner and usage listing the subcommands`() {
        val out = captureOut { RedisMockApplication.main(emptyArray()) }

        assertTrue(out.startsWith("Ralraro Redis Version: v1.29.2(470f0ec4)${System.lineSeparator()}Ralraro Version: "), out)
        assertTrue(out.contains("Usage: ralraro-redis") && out.contains("virtualize") && out.contains("license"), out)
    }

    @Test
    fun `license reports the registered Redis product`() {
        val out = captureOut { execute("license") }

        assertTrue(out.contains("Product REDIS: io.ralraro.enterprise:redis:1.29.2"), out)
    }

    @Test
    fun `virtualize loads the json expectations, starts the mock and answers a Redis client`() {
        // A POST /redis expectation that answers get k with the string v. notes.txt is not an
        // expectation, and virtualize is expected to list it as ignored.
        File(dataDir, "get.json").writeText("""{"http-request":{"method":"POST","path":"/redis","body":{"operation":"get","params":["k"]}},"http-response":{"status":200,"body":{"type":"string","value":"v"}}}""")
        File(dataDir, "notes.txt").writeText("not an expectation")
        val port = freePort()

        val out = virtualize(port, dataDir.path)

        assertTrue(out.contains("Ignoring the following files:") && out.contains("notes.txt"), out)
        assertTrue(out.contains("Reading the following test data files:") && out.contains("get.json"), out)
        assertTrue(out.contains("Ralraro Redis has started on localhost:$port"), out)
        // PING in RESP is an array of one bulk string: *1, then $4 and PING. The reply starts with
        // - because it is the licence error.
        assertTrue(send(port, "*1\r\n\$4\r\nPING\r\n").startsWith("-No licence is held for Ralraro ENTERPRISE (MOCK, REDIS)"))
        // HELLO 2 is sent as *2 with two bulk strings. It gets an array reply (leading *), not the
        // licence error that PING got.
        assertTrue(send(port, "*2\r\n\$5\r\nHELLO\r\n\$1\r\n2\r\n").startsWith("*"))
    }

    @Test
    fun `a missing data directory is reported and no expectation is loaded`() {
        // dataDir exists and holds get.json, yet the missing second directory means that no file
        // is read at all.
        File(dataDir, "get.json").writeText("{}")
        val missing = File(dataDir, "missing").path
        val port = freePort()

        val out = virtualize(port, dataDir.path, missing)

        assertTrue(out.contains("Test data directory: $missing does not exist"), out)
        assertTrue(out.contains("No expectations have been set on Redis Mock"), out)
        assertFalse(out.contains("Reading the following test data files:"), out)
        assertTrue(out.contains("Ralraro Redis has started on localhost:$port"), out)
    }

    @Test
    fun `virtualize exits with 1 when its port is taken`() {
        // The socket stays bound for the whole block, so virtualize cannot bind the port and
        // returns 1 instead of blocking.
        ServerSocket(0).use { taken ->
            assertEquals(1, execute("virtualize", "--port", "${taken.localPort}", "--data", dataDir.path))
        }
    }

    @Test
    fun `java util logging records are forwarded to the core logger`() {
        // forward changes the root logger for the whole JVM. formatMessage fills {0} with c1, and
        // the second record's exception text, boom, reaches the output through the throwable
        // overload.
        val out = captureOut {
            JULForwarder.forward()
            Logger.getLogger("jedis").log(Level.WARNING, "client {0} left", "c1")
            Logger.getLogger("jedis").log(Level.SEVERE, "failed", IllegalStateException("boom"))
        }

        assertTrue(out.contains("WARNING jedis: client c1 left"), out)
        assertTrue(out.contains("SEVERE jedis: failed") && out.contains("boom"), out)
    }
}
