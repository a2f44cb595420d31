/*
 * Stand-in for the maker's core logging library: console logging of messages and errors.
 */
package io.ralraro.core.log

class StringLog(private val message: String) {
    override fun toString(): String = message
}

fun consoleLog(log: StringLog) {
    println(log)
}

fun consoleLog(message: String) {
    consoleLog(StringLog(message))
}

fun consoleLog(e: Throwable) {
    consoleLog(StringLog(e.toString()))
}

class Logger {
    fun log(message: String) = consoleLog(message)

    fun log(e: Throwable, message: String) = consoleLog("$message: $e")
}

val logger = Logger()
