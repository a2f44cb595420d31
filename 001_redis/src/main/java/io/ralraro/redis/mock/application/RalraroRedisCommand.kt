/*
 * Root picocli command that does nothing itself. It supplies the name, version provider and
 * standard -h/-V options, and subcommands do the work.
 */
package io.ralraro.redis.mock.application

import io.ralraro.redis.cli.VersionProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "ralraro-redis",
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Ralraro redis command-line support"]
)
class RalraroRedisCommand : Callable<Unit> {
    fun runCommand() {}

    /**
     * Invoked when no subcommand is given, and it only returns Unit.
     */
    override fun call() = runCommand()
}
