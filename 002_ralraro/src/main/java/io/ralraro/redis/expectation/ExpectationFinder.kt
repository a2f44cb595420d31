/*
 * The JvmName makes Java callers see these functions on a class named ExpectationFinder. They
 * check JSON files for an http-request whose path is /redis.
 */
@file:JvmName("ExpectationFinder")

package io.ralraro.redis.expectation

import com.google.gson.JsonParser
import java.io.File

// True when the JSON file, or any JSON file below the directory, holds an expectation for POST /redis.
fun hasRedisExpectations(path: String): Boolean = runCatching {
    val file = File(path)
    when {
        file.isFile -> file.extension.equals("json", ignoreCase = true) && isRedisExpectation(file)
        file.isDirectory -> file.walkTopDown().filter(::isJsonFile).any(::isRedisExpectation)
        else -> false
    }
}.getOrDefault(false)

private fun isRedisExpectation(file: File): Boolean {
    val httpRequest = JsonParser.parseString(file.readText()).asJsonObject.getAsJsonObject("http-request") ?: return false
    val requestPath = httpRequest.get("path")?.asString ?: return false
    if (requestPath != "/redis") return false
    // A missing method counts as a match.
    val requestMethod = httpRequest.get("method")?.asString ?: return true
    return requestMethod.equals("POST", ignoreCase = true)
}

private fun isJsonFile(file: File): Boolean = file.isFile && file.extension.equals("json", ignoreCase = true)
