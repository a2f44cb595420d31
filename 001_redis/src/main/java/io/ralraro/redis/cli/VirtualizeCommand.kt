/*
 * Runs the Redis mock as a picocli command. It starts a RedisMock on the configured host and port,
 * loads every .json file found under the data directories as an expectation, then blocks the
 * calling thread on a latch. A JVM shutdown hook stops the mock and releases the latch, so after a
 * successful start run returns only at shutdown. Expectations are loaded only when every listed
 * directory exists.
 */
package io.ralraro.redis.cli

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.license.core.cli.Category
import io.ralraro.redis.files.readText
import io.ralraro.redis.mock.RedisMock
import io.ralraro.stub.API
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "virtualize",
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true
)
@Category("Redis")
class VirtualizeCommand : Callable<Int> {
    @Option(names = ["--host"], description = ["The host to bind to, e.g. localhost or some locally bound IP"], defaultValue = "localhost")
    lateinit var host: String

    /**
     * picocli fills in 6379 when --port is absent, replacing the 0 initializer during parsing.
     */
    @Option(names = ["--port"], description = ["The port to bind to"], defaultValue = "6379")
    var port: Int = 0

    @Option(names = ["--data", "--examples"], required = false, description = ["Directories in which test data may be found"], defaultValue = "data")
    var dataDirs: List<String> = mutableListOf()

    fun run(): Int {
        val latch = CountDownLatch(1)

        try {
            val mock = RedisMock(host, port)
            mock.start()

            // If any directory is missing, none are loaded: with the directories data and missing,
            // only missing is reported, and the mock runs with no expectations.
            if(validateDataDirs(dataDirs))
                loadExpectations(dataDirs).forEach { mock.setExpectation(readText(it)) }
            else
                consoleLog(StringLog("No expectations have been set on Redis Mock"))

            consoleLog("Ralraro Redis has started on ${host}:${port}")

            // The hook counts the latch down even when stopping fails, so the await below always
            // returns once the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(Thread { shutdown(mock, latch) })

            latch.await()
        }
        catch(e: Throwable) {
            consoleLog(e)
            // Startup failures are logged rather than rethrown, and the exit code is 1.
            return 1
        }

        return 0
    }

    // Checks every directory (no short-circuit) so that each missing one is reported
    private fun validateDataDirs(dirs: List<String>): Boolean {
        var valid = true

        for (dirName in dirs) {
            val dir = File(dirName)
            if(dir.exists() && dir.isDirectory)
                continue

            consoleLog(StringLog("Test data directory: $dirName does not exist"))
            valid = false
        }

        return valid
    }

    private fun loadExpectations(dataDirs: List<String>): List<File> {
        val files = API.allDirsInTree(dataDirs).flatMap { testDataDir ->
            consoleLog(StringLog("Loading mock expectations from folder: $testDataDir".prependIndent("  ")))

            logIgnoredFiles(testDataDir)

            // listFiles returns null when the path is not a readable directory, and that case is
            // treated here as no files.
            testDataDir.listFiles()?.toList() ?: emptyList()
        }

        return files.filter { it.extension == "json" }.also(::logLoadedFiles)
    }

    private fun logIgnoredFiles(testDataDir: File) {
        // Only regular non-json files are reported, so subdirectories are skipped silently.
        val ignoredFiles = testDataDir.listFiles()?.toList()?.filterNot { it.extension == "json" }?.filter { it.isFile } ?: emptyList()

        if (ignoredFiles.isNotEmpty()) {
            consoleLog(StringLog("Ignoring the following files:".prependIndent("  ")))
            ignoredFiles.onEach {
                consoleLog(StringLog(it.absolutePath.prependIndent("    ")))
            }
        }
    }

    private fun logLoadedFiles(files: List<File>) {
        if (files.isNotEmpty()) {
            val fileList = files.joinToString(System.lineSeparator()) { it.path.prependIndent("  ") }
            // Each path gets two spaces and the whole block two more, so the heading sits at two
            // spaces and each path at four.
            consoleLog(StringLog(("Reading the following test data files:" + System.lineSeparator() + fileList).prependIndent("  ")))
        }
    }

    private fun shutdown(mock: RedisMock, latch: CountDownLatch) {
        try {
            consoleLog(StringLog("Shutting down Ralraro Redis..."))

            mock.stop()
        } catch (e: Throwable) {
            consoleLog(e)
        } finally {
            latch.countDown()
        }
    }

    override fun call(): Int = run()
}
