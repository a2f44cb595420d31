/*
 * Stand-in for the maker's mock host program, which is not part of this project. It finds the
 * plug-ins and commands on the class path through ServiceLoader and offers each the specification
 * given first. Each one that takes it starts a mock from the remaining arguments, the host waits
 * until the mock is ready, then closes it.
 */
package io.ralraro.enterprise.host

import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.enterprise.plugin.CommandPlugin
import io.ralraro.stub.RalraroMockRunner
import kotlinx.coroutines.runBlocking
import picocli.CommandLine
import java.util.ServiceLoader
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    val specification = ContractPathData(args.first())
    val positionalArguments = listOf(specification.path)
    val otherArguments = args.drop(1)

    ServiceLoader.load(CommandPlugin::class.java).filter { it.acceptsSpecification(specification, true) }.forEach { plugin ->
        val runner = plugin.createMockRunner()
        CommandLine(runner).setUnmatchedArgumentsAllowed(true)
            .parseArgs(*plugin.mergeArguments(positionalArguments, otherArguments).toTypedArray())
        runUntilReady("Plug-in ${plugin.displayName()}", runner)
    }
    ServiceLoader.load(MockCommand::class.java).filter { it.isValidSpecification(specification, true) }.forEach { command ->
        val registrar = RalraroLifecycle.getShutdownRegistrar()
        runUntilReady("Command", command.createRunnerWithArgs(null, positionalArguments, otherArguments, registrar))
    }
}

private fun runUntilReady(name: String, runner: RalraroMockRunner) {
    val call = thread(isDaemon = true) { println("$name returned ${runner.call()}") }
    runBlocking { runner.checkReadiness() }
    println("$name is ready")
    runner.close()
    // A runner that returns only at the JVM's shutdown is not waited for
    call.join(1_000)
}
