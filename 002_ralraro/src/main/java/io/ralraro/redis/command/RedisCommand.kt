/*
 * Binds the Redis mock runner to the shared mock command contract. Every member that both
 * MockCommand and CommandDefaults supply is overridden to name one parent's implementation,
 * because Kotlin rejects a class that inherits the same default member from two interfaces without
 * resolving it. Runners come from two paths. createRunner builds one with the caller's shutdown
 * registrar. toCallable instead parses raw arguments through picocli into a fresh RedisMockRunner
 * and runs it.
 */
package io.ralraro.redis.command

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.redis.mock.runner.RedisMockRunner
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class RedisCommand : MockCommand, CommandDefaults {
    override fun isValidSpecification(
        specification: ContractPathData,
        isPositional: Boolean
    ): Boolean =super<CommandDefaults>.isValidSpecification(specification, isPositional)

    override fun describeCommand(): String = super<CommandDefaults>.describeCommand()

    override fun areValidSpecifications(
        paths: List<ContractPathData>,
        isPositional: Boolean
    ): Boolean =super<CommandDefaults>.areValidSpecifications(paths, isPositional)

    override fun mergeArguments(
        positionalArguments: List<String>,
        otherArguments: List<String>
    ): List<String> =super<CommandDefaults>.mergeArguments(positionalArguments, otherArguments)

    override fun hasConfigFile(configFilePath: String): Boolean =super<MockCommand>.hasConfigFile(configFilePath)

    /**
     * The config path is assigned after construction because RedisMockRunner's constructor takes
     * only the registrar; checkReadiness later reads this path to find the start timeout.
     */
    override fun createRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner =
        RedisMockRunner(shutdownRegistrar).apply { this.configFilePath = configFilePath }

    override fun createRunnerWithArgs(
        configFilePath: String?,
        positionalArguments: List<String>,
        otherArguments: List<String>,
        shutdownRegistrar: ShutdownRegistrar
    ): RalraroMockRunner =super<MockCommand>.createRunnerWithArgs(configFilePath, positionalArguments, otherArguments, shutdownRegistrar)

    // A fresh command line on every access
    override val commandLine: CommandLine
        get() = CommandLine(RedisMockRunner())

    override fun prepare() = super<MockCommand>.prepare()

    /**
     * The arguments are parsed only when the returned Callable is invoked, not when it is created.
     */
    fun toCallable(arguments: List<String>): Callable<Int> = Callable {
        executeArgs(
            command = this,
            arguments = arguments,
        )
    }

    override fun execute(configFilePath: String, positionalArguments: List<String>, otherArguments: List<String>) =
        super<MockCommand>.execute(configFilePath, positionalArguments, otherArguments)

    override fun close() = super<MockCommand>.close()

    companion object {
        // Unmatched arguments are tolerated rather than rejected. The result is the exit code
        // picocli derives from running the runner's call(). Each call reads commandLine afresh, so
        // option values from one execution never carry over to the next.
        private fun executeArgs(command: RedisCommand, arguments: List<String>): Int =
            command.commandLine.setUnmatchedArgumentsAllowed(true)
                .execute(*arguments.toTypedArray())
    }
}
