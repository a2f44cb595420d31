/*
 * Builds a RedisResult from the stub's JSON response body, picking a parser by the body's type
 * field. string and long share one parser. It first reads a TypedValue, then falls back to the
 * toString of the body's value field, and finally to the generic fallback. Arrays are rebuilt as
 * lists of string-typed elements. ok and null share a status parser, and error has its own. An
 * unknown type goes to the default parser, which reads the generic RedisJsonResponse. Only the
 * fallback parser passes true as RedisResult's fourth argument. All parsers share one Gson
 * instance.
 */
package io.ralraro.redis.backend

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.redis.mock.core.stub.backend.model.RedisArrayBody
import io.ralraro.redis.mock.core.stub.backend.model.RedisArrayValue
import io.ralraro.redis.mock.core.stub.backend.model.RedisErrorBody
import io.ralraro.redis.mock.core.stub.backend.model.RedisJsonResponse
import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import io.ralraro.redis.mock.core.stub.backend.model.RedisResult
import io.ralraro.redis.mock.core.stub.backend.model.RedisStatusBody
import io.ralraro.redis.mock.core.stub.backend.model.TypedValue

private var gson: Gson = Gson()

private val stringParser: (String?, Boolean, RedisRequest) -> RedisResult =
    { json, isRandom, request ->
        parseJsonOrString(json, isRandom, request)
    }

private val arrayParser: (String?, Boolean, RedisRequest) -> RedisResult =
    { json, isRandom, request ->
        parseArray(json, isRandom, request)
    }

private val defaultParser: (String?, Boolean, RedisRequest) -> RedisResult =
    { json, isRandom, request ->
        parseDefault(json, isRandom, request)
    }

private val fallbackParser: (String?, Boolean, RedisRequest) -> RedisResult =
    { json, isRandom, request ->
        parseFallback(json, isRandom, request)
    }
private val statusParser: (String?, Boolean, RedisRequest) -> RedisResult =
    { json, isRandom, request ->
        parseStatus(json, isRandom, request)
    }

private val errorParser: (String?, Boolean, RedisRequest) -> RedisResult =
    { json, isRandom, request ->
        parseError(json, isRandom, request)
    }

/**
 * long reuses the string parser because the contract carries every scalar value as a string; ok
 * and null both have bodies with only a status.
 */
private var parsersByType: Map<String, (String?, Boolean, RedisRequest) -> RedisResult?> = mapOf(
    "string" to stringParser,
    "long" to stringParser,
    "array" to arrayParser,
    "error" to errorParser,
    "ok" to statusParser,
    "null" to statusParser
)

/**
 * A type missing from the table, such as "hash" or the empty string, falls through to
 * defaultParser, as does any parser returning null.
 */
fun parse(type: String, value: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
    parsersByType[type]?.invoke(value, isRandom, request)
        ?: defaultParser(value, isRandom, request)

private fun parseJsonOrString(json: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
     try {
        // Gson returns null for a null or empty body, so the !! throws NullPointerException there;
        // that is not a JsonSyntaxException, so it escapes parse.
        val typedValue: TypedValue = gson.fromJson(json, TypedValue::class.java)!!
           RedisResult(typedValue, isRandom, request)
    } catch (e: JsonSyntaxException) {
        try {
            val value = parsedJSON(json!!) as JSONObjectValue
            // The value field's toString form is kept as the string result; a missing value field
            // throws and falls through to the fallback below.
            val string: String = value.jsonObject["value"]!!.toString()
            RedisResult(TypedValue("string", string), isRandom, request)
        } catch (e: Throwable) {
            // Catching Throwable here means any failure in this second attempt, including a
            // non-object body or a null json, ends in the fallback parser.
            fallbackParser(json, isRandom, request)
        }
    }

private fun parseArray(json: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
     try {
        val redisArrayBody: RedisArrayBody = gson.fromJson(json, RedisArrayBody::class.java)
        val typedValues = redisArrayBody.values.map {
            // A non-string element value is written out as JSON text by Jackson, while a string
            // value is kept as is.
            val value = if (it.value !is String) ObjectMapper().writeValueAsString(it.value) else it.value
            TypedValue("string", value)
        }
        // Every element is retyped as "string", so the array converter later sends each one as a
        // bulk string.
        val redisArrayValue = RedisArrayValue().apply {
            values = typedValues.toTypedArray()
            type = "array"
        }
        RedisResult(redisArrayValue, isRandom, request)
    } catch (e: JsonSyntaxException) {
        // Only JSON syntax and shape errors reach the fallback; other exceptions propagate to the
        // caller.
        fallbackParser(json, isRandom, request)
    }

private fun parseDefault(json: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
    gson.fromJson(json, RedisJsonResponse::class.java).let {
        // A null or empty body makes Gson return null, and the !! then throws
        // NullPointerException.
        RedisResult(it!!, isRandom, request)
    }

private fun parseFallback(json: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
    gson.fromJson(json, RedisJsonResponse::class.java).let {
        // The same RedisJsonResponse read as the default parser, but it is the only place true is
        // passed as the extra flag.
        RedisResult(it!!, isRandom, request, true)
    }

private fun parseStatus(json: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
    RedisResult(gson.fromJson(json, RedisStatusBody::class.java)!!, isRandom, request)

private fun parseError(json: String?, isRandom: Boolean, request: RedisRequest): RedisResult =
    RedisResult(gson.fromJson(json, RedisErrorBody::class.java)!!, isRandom, request)
