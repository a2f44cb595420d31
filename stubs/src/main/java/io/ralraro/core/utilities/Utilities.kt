/*
 * Stand-in for the maker's core utilities: process exit, the default uncaught exception handler and
 * a contract path.
 */
package io.ralraro.core.utilities

import io.ralraro.core.log.consoleLog
import kotlin.system.exitProcess

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        consoleLog(e)
        SystemExit.exitWith(1)
    }
}

data class ContractPathData(val path: String)
