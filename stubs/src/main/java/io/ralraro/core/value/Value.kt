/*
 * Stand-in for the maker's core value types. toString gives a value's JSON text and
 * toStringLiteral its plain text.
 */
package io.ralraro.core.value

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

private val mapper = ObjectMapper()

interface Value {
    fun toStringLiteral(): String
}

data class StringValue(val string: String) : Value {
    override fun toStringLiteral(): String = string
    override fun toString(): String = mapper.writeValueAsString(string)
}

/**
 * Any JSON that is not an object or a string: numbers, booleans, arrays and null.
 */
data class JSONNodeValue(val node: JsonNode) : Value {
    override fun toStringLiteral(): String = if (node.isNull) "null" else node.toString()
    override fun toString(): String = node.toString()
}

data class JSONObjectValue(val jsonObject: Map<String, Value>) : Value {
    override fun toStringLiteral(): String = toString()
    override fun toString(): String =
        jsonObject.entries.joinToString(",", "{", "}") { (key, value) -> "${StringValue(key)}:$value" }
}
