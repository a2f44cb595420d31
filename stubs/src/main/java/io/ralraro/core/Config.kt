/*
 * Stand-in for the maker's core configuration: a JSON file (ralraro.json when no path is given)
 * read if it exists, else the defaults.
 */
package io.ralraro.core

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File

private const val DEFAULT_CONFIG_FILE = "ralraro.json"
private const val DEFAULT_STUB_START_TIMEOUT_IN_MILLISECONDS = 20_000L

data class RalraroConfig(val stubStartTimeoutInMilliseconds: Long = DEFAULT_STUB_START_TIMEOUT_IN_MILLISECONDS)

fun loadRalraroConfigIfAvailableElseDefault(configFilePath: String? = null): RalraroConfig {
    val file = File(configFilePath ?: DEFAULT_CONFIG_FILE)
    if (!file.isFile) return RalraroConfig()

    val timeout = ObjectMapper().readTree(file).get("stubStartTimeoutInMilliseconds")
    return if (timeout == null) RalraroConfig() else RalraroConfig(timeout.asLong())
}
