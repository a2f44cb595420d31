/*
 * Supplies picocli's --version output: one line for this Redis module's version and one for core
 * Ralraro's.
 */
package io.ralraro.redis.cli

import io.ralraro.enterprise.redis.VersionInfo
import picocli.CommandLine

class VersionProvider: CommandLine.IVersionProvider {
    override fun getVersion(): Array<out String> = arrayOf(
        "Ralraro Redis Version: ${VersionInfo.describe()}",
        "Ralraro Version: ${io.ralraro.ralraro.core.VersionInfo.describe()}"
    )
}
