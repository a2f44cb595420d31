/*
 * Runs a Redis mock as a picocli command that blocks until it is shut down. runMock starts a
 * RedisMock on the parsed host and port and feeds it expectation JSON files gathered from the data
 * directories and positional paths. It then registers with the shutdown registrar and waits on a
 * latch. Shutdown, whether from close() or the registrar, goes through oneShotClose to
 * shutdownRunner, which stops the mock and releases the latch so runMock returns. checkReadiness
 * runs alongside and waits until the mock object exists and its port accepts connections.
 */
package io.ralraro.redis.mock.runner

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.enterprise.internal.ShutdownRegistrations
import io.ralraro.license.core.cli.Category
import io.ralraro.redis.mock.RedisMock
import io.ralraro.redis.util.readFileContents
import io.ralraro.stub.API
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import picocli.CommandLine
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@CommandLine.Command(
    name = "virtualize",
    mixinStandardHelpOptions = true
)
@Category("Redis")
class RedisMockRunner(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.getShutdownRegistrar(),
) : RalraroMockRunner {
    var configFilePath: String? = null

    @CommandLine.Option(
        names = ["--host"],
        description = ["The host to bind to, e.g. localhost or some locally bound IP"],
        defaultValue = "localhost"
    )
    lateinit var host: String

    @CommandLine.Option(
        names = ["--port"],
        description = ["The port to bind to"],
        defaultValue = "6379"
    )
    /**
     * The 0 initializer is replaced by picocli's default of 6379 whenever arguments are parsed.
     */
    var port: Int = 0

    @CommandLine.Option(
        names = ["--data", "--examples"], required = false,
        description = ["Directories in which test data may be found"],
        defaultValue = "data"
    )
    /**
     * Defaults to the single directory "data". Every listed directory must exist, or
     * validateDataDirs fails and none of them is loaded.
     */
    var dataDirs: List<String> = mutableListOf()

    @CommandLine.Parameters(arity = "0..*", description = ["Expectation json file paths"], hidden = true)
    var expectationPaths: List<String> = mutableListOf()

    /**
     * Set only after start() returns, so checkReadiness treats a non-null value as started;
     * stopMock clears it again.
     */
    private var mock: RedisMock? = null
    private val lock = Any()
    /**
     * Non-null only while runMock is running; shutdownRunner counts it down to let runMock return.
     */
    private var stopLatch: CountDownLatch? = null
    private var registration: ShutdownRegistration? = null
    /**
     * Both close() and the registered shutdown hook reach shutdownRunner through this object,
     * using the shared lock.
     */
    private val oneShotClose = OneShotClose(lock) { shutdownRunner(this) }

    fun runMock(): Int {
        val waitLatch = CountDownLatch(1)
        stopLatch = waitLatch
        try {
            val stub = RedisMock(host, port)
            stub.start()
            mock = stub

            val dataDirFiles = loadExpectationFiles(dataDirs)
            val extraFiles = expectationPaths.map(::File).filter { it.exists() && it.isFile }
            // Positional files come first in the list. If data/a.json is also passed as
            // ./data/a.json, both share one canonical path and only the positional entry is kept.
            val expectations = (extraFiles + dataDirFiles).distinctBy { file -> file.canonicalPath }

            if (expectations.isNotEmpty()) {
                expectations.forEach { file -> mock?.setExpectation(readFileContents(file)) }
            } else {
                consoleLog(StringLog("No expectations have been set on Redis Mock"))
            }

            consoleLog("Ralraro Redis has started on $host:$port")
            // Registered only after start and loading succeed, under the PREPARE_DATA intent; an
            // earlier failure leaves nothing registered.
            registration = ShutdownRegistrations.register(
                shutdownRegistrar,
                "enterprise.mock.redis",
                CoreShutdownIntent.PREPARE_DATA,
                oneShotClose
            )
            // Blocks until the mock is shut down
            waitLatch.await()
        } catch (t: Throwable) {
            // Any failure, including one from start() or from reading an expectation file, is
            // logged, and runMock returns 1.
            consoleLog(t)
            return 1
        } finally {
            // Runs on success and failure alike, so a later close() finds no registration left to
            // close.
            registration?.close()
            registration = null
            stopLatch = null
        }
        return 0
    }

    override fun close() {
        registration?.close()
        registration = null
        // The registration is closed before oneShotClose runs shutdownRunner.
        oneShotClose.close()
    }

    private fun stopMock() {
        mock?.stop()
        mock = null
    }

    /**
     * Checks every path instead of stopping at the first bad one, so each missing directory is
     * logged. An empty list or any missing path yields false.
     */
    private fun validateDataDirs(dataDirs: List<String>): Boolean {
        if (dataDirs.isEmpty()) {
            return false
        }
        var result = true
        for (path in dataDirs) {
            val directory = File(path)
            if (!directory.exists() || !directory.isDirectory) {
                consoleLog(StringLog("Test data directory: $path does not exist"))
                result = false
            }
        }
        return result
    }

    private fun loadExpectationFiles(dataDirs: List<String>): List<File> {
        if (!validateDataDirs(dataDirs)) return emptyList()
        val allDirs = API.allDirsInTree(dataDirs)
        // Keeps only files whose extension is exactly the lowercase json. A directory for which
        // listFiles returns null contributes nothing.
        val loadedFiles = allDirs.flatMap { directory ->
            consoleLog(StringLog("Loading mock expectations from folder: $directory".prependIndent("  ")))
            logIgnoredFiles(directory)
            directory.listFiles()?.toList().orEmpty()
        }.filter { file -> file.extension == "json" }

        logLoadedFiles(loadedFiles)
        return loadedFiles
    }

    private fun logIgnoredFiles(directory: File) {
        // Lists only regular files without a json extension; subdirectories are not reported as
        // ignored.
        val ignoredFiles = directory.listFiles()?.toList().orEmpty()
            .filter { file -> file.extension != "json" }
            .filter(File::isFile)

        if (ignoredFiles.isNotEmpty()) {
            consoleLog(StringLog("Ignoring the following files:".prependIndent("  ")))
            ignoredFiles.forEach { file ->
                consoleLog(StringLog(file.absolutePath.prependIndent("    ")))
            }
        }
    }

    private fun logLoadedFiles(loadedFiles: List<File>) {
        if (loadedFiles.isEmpty()) return
        val loadedFilesLog = loadedFiles.joinToString(System.lineSeparator()) { file ->
            file.path.prependIndent("  ")
        }
        // Indentation is applied twice: each path gets two spaces above, and the whole block gets
        // two more here, so paths end up four spaces in.
        consoleLog(StringLog("Reading the following test data files:${System.lineSeparator()}$loadedFilesLog".prependIndent("  ")))
    }

    override suspend fun checkReadiness() {
        val ralraroConfig = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        // A configured 5000, for example, becomes a 5-second Duration, which both waits below use.
        val stubStartTimeoutInMilliseconds = ralraroConfig.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)
        // The first wait confirms the mock object exists, since runMock sets it only after start()
        // returns. The connection check then confirms the port is accepting connections.
        waitForNotNull(
            timeout = stubStartTimeoutInMilliseconds,
            name = "Redis Mock",
            getValue = { mock }
        )
        val isConnected = waitUntilConnectable(host = host, port = port, timeout = stubStartTimeoutInMilliseconds)
        if (!isConnected) {
            throw TimeoutException("Redis Mock failed readiness check: $host:$port, waited for $stubStartTimeoutInMilliseconds")
        }
    }

    /**
     * picocli invokes this after parsing options, and it blocks for the mock's whole lifetime.
     */
    override fun call(): Int = runMock()

    companion object {
        private fun shutdownRunner(runner: RedisMockRunner) {
            try {
                consoleLog(StringLog("Shutting down Ralraro Redis..."))
                runner.stopMock()
            } catch (t: Throwable) {
                consoleLog(t)
            } finally {
                // Counted down in finally, so runMock is released even when stopping the mock
                // throws. A null latch, as when runMock is not waiting, is skipped.
                runner.stopLatch?.countDown()
            }
        }
    }

}
