/*
 * Stand-in for the maker's mock host contract for a plug-in: the host asks it which specifications
 * it takes and runs its command line or mock runner.
 */
package io.ralraro.enterprise.plugin

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

interface CommandPlugin {
    fun displayName(): String = createCommandLine().commandName

    fun createCommandLine(): CommandLine

    fun acceptsSpecification(specification: ContractPathData, isPositional: Boolean): Boolean

    fun acceptsSpecifications(paths: List<ContractPathData>, isPositional: Boolean): Boolean

    fun mergeArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String>

    fun asCallable(arguments: List<String>): Callable<Int>

    fun createMockRunner(): RalraroMockRunner
}
