/*
 * What the Redis plug-in tells the host: its name, which specifications it takes (Redis
 * expectation files, or directories holding one) and how its arguments are put together.
 */
package io.ralraro.redis.expectation

import io.ralraro.core.utilities.ContractPathData

interface PluginDefaults {
    fun displayName(): String = "Redis"

    fun acceptsSpecification(specification: ContractPathData, isPositional: Boolean): Boolean =
        hasRedisExpectations(specification.path)

    fun acceptsSpecifications(paths: List<ContractPathData>, isPositional: Boolean): Boolean =
        paths.isNotEmpty() && paths.all { acceptsSpecification(it, isPositional) }

    // Positional expectation files come first, as the command's positional parameters
    fun mergeArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> =
        positionalArguments + otherArguments
}
