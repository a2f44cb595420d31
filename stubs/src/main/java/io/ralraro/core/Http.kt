/*
 * Stand-in for the maker's core HTTP model: a request and a response, each with a body Value.
 */
package io.ralraro.core

import io.ralraro.core.value.Value

data class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String> = emptyMap(),
    val body: Value
)

data class HttpResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: Value
)
