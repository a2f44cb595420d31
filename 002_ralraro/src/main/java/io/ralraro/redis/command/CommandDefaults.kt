/*
 * What the Redis mock command tells the host: which specifications it takes, how it describes
 * itself and how its arguments are put together. The checks are the plug-in's.
 */
package io.ralraro.redis.command

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.redis.expectation.PluginDefaults

interface CommandDefaults {
    fun isValidSpecification(specification: ContractPathData, isPositional: Boolean): Boolean =
        plugin.acceptsSpecification(specification, isPositional)

    fun areValidSpecifications(paths: List<ContractPathData>, isPositional: Boolean): Boolean =
        plugin.acceptsSpecifications(paths, isPositional)

    fun describeCommand(): String = "Start a Redis mock that answers from its expectation files"

    fun mergeArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> =
        plugin.mergeArguments(positionalArguments, otherArguments)

    private companion object {
        val plugin = object : PluginDefaults {}
    }
}
