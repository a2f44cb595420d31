/*
 * Builds a stub answering with a single string value, once withOperation, withParams and withValue
 * have all been called.
 */
package io.ralraro.redis.expectation2

class StringValueBuilder : ExpectationBuilder() {
    private val typeName = "string"
    private lateinit var value: String

    fun withOperation(operation: String): StringValueBuilder {
        applyOperation(operation)
        return this
    }

    fun withParams(params: Array<String>): StringValueBuilder {
        applyParams(params)
        return this
    }

    fun withValue(value: String): StringValueBuilder {
        this.value = value
        return this
    }

    fun toExpectation(): String {
        // The value is placed between quotes as given, so abc becomes "abc".
        return buildExpectation(typeName, "\"$value\"")
    }
}
