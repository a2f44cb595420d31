/*
 * Starts the ralraro-redis command line. It sets up usage width and Java logging forwarding,
 * then builds a picocli CommandLine from RalraroRedisCommand and registers the subcommands. It
 * prints the version banner, then either shows usage or runs the arguments and exits with the
 * resulting code.
 */
package io.ralraro.redis.mock.application

import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.license.core.LicenseResolver
import io.ralraro.redis.JULForwarder
import picocli.CommandLine

private const val DEBUG_MODE_ENV_NAME = "RALRARO_DEBUG_MODE"

class RedisMockApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            LicenseResolver.setCurrentExecutorIfNotSet("jar")
            configureUsageWidth()
            forwardJavaLogging()

            // The handler is left uninstalled only when the variable equals exactly "true"; any
            // other value, or no value, installs it.
            if (System.getenv(DEBUG_MODE_ENV_NAME) != "true") {
                Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())
            }

            val commandLine = CommandLine(RalraroRedisCommand())
            RalraroRedisSubcommands.configure(commandLine)

            // Print the version banner unless the arguments already request the version or completion output
            val shouldPrintVersion = args.none { it == "-V" || it == "--version" || it == "generate-completion" }
            if (shouldPrintVersion) {
                commandLine.printVersionHelp(System.out)
                println()
            }

            // With no arguments the banner has already been printed. Usage follows and main
            // returns without calling SystemExit.
            if (args.isEmpty()) {
                commandLine.usage(System.out)
                return
            }

            // picocli parses the arguments, runs the matched subcommand and returns its exit code,
            // which is passed on to SystemExit.
            val exitCode = commandLine.execute(*args)
            SystemExit.exitWith(exitCode)
        }

        private fun configureUsageWidth() {
            // Set before any usage text is printed, so picocli sizes the help to the terminal
            // width.
            System.setProperty("picocli.usage.width", "auto")
        }

        private fun forwardJavaLogging() {
            JULForwarder.forward()
        }
    }
}
