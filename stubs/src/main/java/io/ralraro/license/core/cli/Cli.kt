/*
 * Stand-in for the maker's licence command line: the category annotation for commands, the
 * subcommand configurer, and a `license` command that reports the registered products and that no
 * licence is held.
 */
package io.ralraro.license.core.cli

import io.ralraro.license.core.providers.LicensedProductProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Category(val value: String)

interface CliConfigurer {
    fun subcommands(): Array<Any>

    fun configure(commandLine: CommandLine) {
        subcommands().forEach { commandLine.addSubcommand(it) }
    }
}

object LicenseSubcommands : CliConfigurer {
    override fun subcommands(): Array<Any> = arrayOf(LicenseCommand())
}

@CommandLine.Command(name = "license", mixinStandardHelpOptions = true, description = ["Show the licence status"])
class LicenseCommand : Callable<Int> {
    override fun call(): Int {
        val providers = LicensedProductProvider.registered()
        if (providers.isEmpty()) println("No licensed products are registered")
        providers.forEach { println("Product ${it.product}: ${it.group}:${it.name}:${it.version}") }
        println("No licence is held")
        return 0
    }
}
