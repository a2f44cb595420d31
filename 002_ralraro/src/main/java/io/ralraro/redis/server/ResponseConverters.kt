/*
 * Turns a RedisResult into a RESP reply Slice, with one converter for each result type. The public
 * converters map is keyed by the same type names the HTTP contract allows: string, long, array,
 * ok, null and error. Three getters expose converters outside the map, and each builds an error
 * reply. They cover an unsupported type, a type that does not match the value, and a request no
 * mock matched.
 */
package io.ralraro.redis.server

import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.server.Response
import io.ralraro.redis.mock.core.stub.backend.model.RedisResult

private val stringConverter: (RedisResult) -> Slice = {
    Response.bulkString(Slice.create(it.value))
}

/**
 * toLong throws NumberFormatException when the value is not an integer, so "12" gives integer 12
 * but "1.5" fails.
 */
private val longConverter: (RedisResult) -> Slice = {
    Response.integer(it.value.toLong())
}

/**
 * Each element of values becomes a bulk string, and the list is wrapped in one array reply; an
 * empty list gives an empty array.
 */
private val arrayConverter: (RedisResult) -> Slice = {
    val array = it.values
    val slices: List<Slice> = array.map { Response.bulkString(Slice.create(it)) }
    Response.array(slices)
}

private val okConverter: (RedisResult) -> Slice = {
    Response.OK
}

private val nullConverter: (RedisResult) -> Slice = {
    Response.NULL
}

private val errorConverter: (RedisResult) -> Slice = {
    Response.error(it.value)
}

private val unsupportedConverter: (RedisResult) -> Slice = {
    Response.error("The response type: ${it.type} is not supported. Response received: ${it.value}")
}

private val mismatchConverter: (RedisResult) -> Slice = {
    Response.error(
        "The response type expected was: ${it.type} but the response received is: ${it.value}"
    )
}

/**
 * Params are joined with ", ", so operation get with params [a, b] reads "operation: get with
 * params: a, b".
 */
private val noMatchConverter: (RedisResult) -> Slice = {
    Response.error(
        "Could not find a matching mock for request with operation: ${it.request.operation} with params: ${
            it.request.params.joinToString()
        }"
    )
}

/**
 * Declared as var, so the reference can be swapped for a different map even though the map itself
 * is read-only.
 */
var converters: Map<String, (RedisResult) -> Slice> = mapOf(
    "string" to stringConverter,
    "long" to longConverter,
    "array" to arrayConverter,
    "ok" to okConverter,
    "null" to nullConverter,
    "error" to errorConverter
)

fun getUnsupportedConverter(): (RedisResult) -> Slice {
    return unsupportedConverter
}

fun getMismatchConverter(): (RedisResult) -> Slice {
    return mismatchConverter
}

fun getNoMatchConverter(): (RedisResult) -> Slice {
    return noMatchConverter
}
