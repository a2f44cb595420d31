/*
 * Sends java.util.logging records, such as jedis-mock's, to the core logger in place of the JDK's
 * console handler.
 */
package io.ralraro.redis

import io.ralraro.core.log.logger
import java.util.logging.Handler
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

/**
 * Replaces every handler on the java.util.logging root logger with one that passes each loggable
 * record to the core logger. The message is the record's level, logger name and text, with
 * {0}-style parameters filled in by SimpleFormatter.formatMessage. A record that carries a
 * throwable goes to the logger's throwable overload instead.
 */
object JULForwarder {
    fun forward() {
        val root = LogManager.getLogManager().getLogger("")
        val formatter = SimpleFormatter()
        root.handlers.forEach(root::removeHandler)
        root.addHandler(object : Handler() {
            override fun publish(record: LogRecord) {
                if (!isLoggable(record)) return
                val message = "${record.level} ${record.loggerName}: ${formatter.formatMessage(record)}"
                record.thrown?.let { logger.log(it, message) } ?: logger.log(message)
            }

            override fun flush() {}

            override fun close() {}
        })
    }
}
