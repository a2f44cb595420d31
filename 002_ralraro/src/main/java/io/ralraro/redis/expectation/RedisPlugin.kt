/*
 * Plugs the Redis virtualize command into the plugin host. Specification and argument handling are
 * delegated to the PluginDefaults implementations. Each call to asCallable or createMockRunner
 * builds a new VirtualizeCommand.
 */
package io.ralraro.redis.expectation

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.plugin.CommandPlugin
import io.ralraro.redis.cli.VirtualizeCommand
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class RedisPlugin : CommandPlugin, PluginDefaults {
    override fun displayName(): String {
        return super<PluginDefaults>.displayName()
    }

    override fun createCommandLine(): CommandLine {
        return CommandLine(VirtualizeCommand())
    }

    override fun acceptsSpecification(
        specification: ContractPathData,
        isPositional: Boolean
    ): Boolean {
        return super<PluginDefaults>.acceptsSpecification(specification, isPositional)
    }

    override fun acceptsSpecifications(
        paths: List<ContractPathData>,
        isPositional: Boolean
    ): Boolean {
        return super<PluginDefaults>.acceptsSpecifications(paths, isPositional)
    }

    override fun mergeArguments(
        positionalArguments: List<String>,
        otherArguments: List<String>
    ): List<String> {
        return super<PluginDefaults>.mergeArguments(positionalArguments, otherArguments)
    }

    /**
     * Each run parses into a fresh command line; unmatched arguments are allowed, so extra
     * arguments do not fail picocli parsing, and execute's exit code becomes the result.
     */
    override fun asCallable(arguments: List<String>): Callable<Int> {
        return Callable {
            createCommandLine()
                .setUnmatchedArgumentsAllowed(true)
                .execute(*arguments.toTypedArray())
        }
    }

    /**
     * This instance is separate from those made by createCommandLine, so its mock field is not
     * shared with commands run through asCallable.
     */
    override fun createMockRunner(): RalraroMockRunner {
        return VirtualizeCommand()
    }
}
