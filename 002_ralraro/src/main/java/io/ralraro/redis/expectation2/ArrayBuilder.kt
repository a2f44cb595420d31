/*
 * Builds a JSON stub whose response is an array of string-typed values: each value is wrapped as a
 * TypedValue, serialized with Gson, and passed to the shared template.
 */
package io.ralraro.redis.expectation2

import com.google.gson.Gson
import io.ralraro.redis.mock.core.stub.backend.model.TypedValue

class ArrayBuilder : ExpectationBuilder() {
    private val typeName = "array"
    private lateinit var values: Array<String>
    private var gson = Gson()

    fun withOperation(operation: String): ArrayBuilder {
        applyOperation(operation)
        return this
    }

    fun withParams(params: Array<String>): ArrayBuilder {
        applyParams(params)
        return this
    }

    fun withValues(values: Array<String>): ArrayBuilder {
        this.values = values
        return this
    }

    /**
     * Throws if withOperation, withParams or withValues was never called, because those fields are
     * lateinit.
     */
    fun toExpectation(): String {
        val typedValues = values.map { TypedValue("string", it) }
        val json = gson.toJson(typedValues)
        return buildExpectation(typeName, json)
    }
}
