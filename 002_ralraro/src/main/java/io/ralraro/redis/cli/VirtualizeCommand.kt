/*
 * Runs a Redis mock as a picocli command: it starts a RedisMock on the given host and port, then
 * gathers JSON expectation files from positional paths and from the data directories. The full
 * text of each file goes to the mock through setExpectation. The calling thread then blocks on a
 * latch until JVM shutdown, when a hook stops the mock and releases it. While the command runs,
 * checkReadiness lets a runner wait until the mock field is set and the port accepts connections.
 */
package io.ralraro.redis.cli

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.license.core.cli.Category
import io.ralraro.redis.mock.RedisMock
import io.ralraro.redis.util.readFileContents
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.allDirsInTree
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import picocli.CommandLine
import java.io.File
import java.lang.System.lineSeparator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@CommandLine.Command(name = "virtualize", mixinStandardHelpOptions = true)
@Category("Redis")
class VirtualizeCommand : RalraroMockRunner {
    @CommandLine.Option(names = ["--host"], description = ["The host to bind to, e.g. localhost or some locally bound IP"], defaultValue = "localhost")
    lateinit var host: String

    /**
     * When --port is absent, picocli replaces the 0 initializer with the default 6379.
     */
    @CommandLine.Option(names = ["--port"], description = ["The port to bind to"], defaultValue = "6379")
    var port: Int = 0

    /**
     * This option is repeatable; when it is absent the list holds just "data", and checkDataDirs
     * validates the entries before any loading.
     */
    @CommandLine.Option(names = ["--data", "--examples"], required = false, description = ["Directories in which test data may be found"], defaultValue = "data")
    var dataDirs: MutableList<String> = mutableListOf()

    /**
     * Entries that are not existing regular files are dropped at 50 without a message.
     */
    @CommandLine.Parameters(description = ["Expectation json file paths"], arity = "0..*", hidden = true)
    var expectationFiles: MutableList<String> = mutableListOf()

    /**
     * This field is set only after start returns, so checkReadiness keeps waiting while start
     * runs, and a start that throws leaves it null and makes runMock return 1.
     */
    private var mock: RedisMock? = null

    override fun call(): Int {
        return runMock()
    }

    fun runMock(): Int {
        val latch = CountDownLatch(1)

        return try {
            mock = RedisMock(host, port).also { it.start() }
            val examplesDirExpectations = loadExpectations(dataDirs)

            val parameterExpectations =
                expectationFiles
                    .map { File(it) }
                    .filter { it.exists() && it.isFile }

            // Parameter files come first, so they are sent first; canonical paths collapse
            // duplicates, so "data/a.json" given as a parameter and also found in "data" is sent
            // once.
            val allExpectationFiles =
                (parameterExpectations + examplesDirExpectations).distinctBy { it.canonicalPath }

            if (allExpectationFiles.isNotEmpty()) {
                allExpectationFiles.forEach { mock?.setExpectation(readFileContents(it)) }
            } else {
                consoleLog(StringLog("No expectations have been set on Redis Mock"))
            }

            consoleLog("Ralraro Redis has started on $host:$port")

            // The hook counts down in finally, so the latch is released even when stop throws.
            Runtime.getRuntime().addShutdownHook(
                Thread {
                    try {
                        consoleLog(StringLog("Shutting down Ralraro Redis..."))
                        mock?.stop()
                    } catch (e: Throwable) {
                        consoleLog(e)
                    } finally {
                        latch.countDown()
                    }
                },
            )

            // Blocks until the shutdown hook releases the latch
            latch.await()
            // This is reached only after the shutdown hook has run.
            0
        } catch (e: Throwable) {
            consoleLog(e)
            // Startup failures are logged and the command exits with 1.
            1
        }
    }

    // Cleared so the shutdown hook does not stop the mock a second time
    override fun close() {
        mock?.stop()
        mock = null
    }

    /**
     * The timeout comes from config, and each of the two waits below is given the full timeout.
     */
    override suspend fun checkReadiness() {
        val config = loadRalraroConfigIfAvailableElseDefault()
        val timeout = config.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)

        waitForNotNull(timeout, name = "Redis Mock") { mock }
        if (!waitUntilConnectable(host, port, timeout)) {
            throw TimeoutException("Redis Mock failed readiness check: $host:$port, waited for $timeout")
        }
    }

    /**
     * Every bad entry is logged instead of stopping at the first; for ["data", "missing"] one
     * message is logged and false is returned, so no directory is loaded, not even "data".
     */
    private fun checkDataDirs(dataDirs: List<String>): Boolean =
        if (dataDirs.isEmpty()) {
            false
        } else {
            var error = false

            dataDirs
                .forEach {
                    val dir = File(it)

                    if (!dir.exists() || !dir.isDirectory) {
                        error = true
                        consoleLog(StringLog("Test data directory: $it does not exist"))
                    }
                }

            error.not()
        }

    private fun loadExpectations(dataDirs: List<String>): List<File> {
        if (!checkDataDirs(dataDirs)) return emptyList()

        val listOfFiles = mutableListOf<File>()

        for (dir in allDirsInTree(dataDirs)) {
            consoleLog(StringLog("Loading mock expectations from folder: $dir".prependIndent("  ")))

            logIgnoredFiles(dir)

            // A null from listFiles is treated as an empty directory.
            val allFiles =
                dir.listFiles()
                    ?.toList()
                    ?: emptyList()

            listOfFiles.addAll(allFiles)
        }

        // The entries collected above include subdirectories; this case-sensitive filter keeps
        // only names ending in ".json", so "A.JSON" is dropped.
        return listOfFiles.filter { it.extension == "json" }.also(::logReadFiles)
    }

    /**
     * Lists the directory a second time and reports only regular files without the json extension;
     * subdirectories are not reported.
     */
    private fun logIgnoredFiles(dir: File) {
        val ignoredFiles =
            dir.listFiles()
                ?.toList()
                ?.filter { it.extension != "json" }
                ?.filter { it.isFile }
                ?: emptyList()

        if (ignoredFiles.isNotEmpty()) {
            consoleLog(StringLog("Ignoring the following files:".prependIndent("  ")))
            ignoredFiles.forEach { consoleLog(StringLog(it.absolutePath.prependIndent("    "))) }
        }
    }

    private fun logReadFiles(files: List<File>) {
        if (files.isEmpty()) {
            return
        }

        // prependIndent indents every line, so paths get two spaces here and two more at 165: the
        // header line ends up with 2 spaces and each path with 4.
        val text = "Reading the following test data files:${lineSeparator()}${files.joinToString(lineSeparator()) { it.path.prependIndent("  ") }}"
        consoleLog(StringLog(text.prependIndent("  ")))
    }
}
