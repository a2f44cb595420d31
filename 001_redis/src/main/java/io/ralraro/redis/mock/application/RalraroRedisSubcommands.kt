/*
 * Lists the root command's subcommands: VirtualizeCommand first, followed by every entry that
 * LicenseSubcommands supplies.
 */
package io.ralraro.redis.mock.application

import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.license.core.cli.LicenseSubcommands
import io.ralraro.redis.cli.VirtualizeCommand

object RalraroRedisSubcommands : CliConfigurer {
    override fun subcommands(): Array<Any> = arrayOf(
        VirtualizeCommand(),
        *LicenseSubcommands.subcommands(),
    )
}
