/*
 * Stand-in for the maker's mock host contract for a command: the host asks it about
 * specifications and runs it through a RalraroMockRunner.
 */
package io.ralraro.enterprise.internal

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.io.File

interface MockCommand : AutoCloseable {
    val commandLine: CommandLine

    fun isValidSpecification(specification: ContractPathData, isPositional: Boolean): Boolean

    fun areValidSpecifications(paths: List<ContractPathData>, isPositional: Boolean): Boolean

    fun describeCommand(): String

    fun mergeArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String>

    fun hasConfigFile(configFilePath: String): Boolean = File(configFilePath).isFile

    fun createRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner

    fun createRunnerWithArgs(
        configFilePath: String?,
        positionalArguments: List<String>,
        otherArguments: List<String>,
        shutdownRegistrar: ShutdownRegistrar
    ): RalraroMockRunner = createRunner(configFilePath, shutdownRegistrar).also { runner ->
        CommandLine(runner).setUnmatchedArgumentsAllowed(true)
            .parseArgs(*mergeArguments(positionalArguments, otherArguments).toTypedArray())
    }

    fun prepare() {}

    fun execute(configFilePath: String, positionalArguments: List<String>, otherArguments: List<String>): Int =
        createRunnerWithArgs(configFilePath, positionalArguments, otherArguments, RalraroLifecycle.getShutdownRegistrar())
            .call()

    override fun close() {}
}
