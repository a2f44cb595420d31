/*
 * Stand-in for the maker's core JSON parsing into Values.
 */
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.value.JSONNodeValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Jackson-parsed JSON becomes JSONObjectValue, StringValue, or JSONNodeValue for everything else.
 */
private val mapper = ObjectMapper()

fun parsedJSON(json: String): Value = toValue(mapper.readTree(json))

fun parsedJSONObject(json: String): JSONObjectValue =
    parsedJSON(json) as? JSONObjectValue ?: throw IllegalArgumentException("Expected a JSON object: $json")

private fun toValue(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.properties().associate { (key, value) -> key to toValue(value) })
    node.isTextual -> StringValue(node.asText())
    else -> JSONNodeValue(node)
}
