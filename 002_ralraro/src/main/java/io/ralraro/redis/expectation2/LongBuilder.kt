/*
 * Builds a stub answering with type long. The value defaults to 0 when withValue is skipped, but
 * the operation and params must still be set.
 */
package io.ralraro.redis.expectation2

class LongBuilder : ExpectationBuilder() {
    private val typeName = "long"
    private var value: Long = 0

    fun withOperation(operation: String): LongBuilder {
        applyOperation(operation)
        return this
    }

    fun withParams(params: Array<String>): LongBuilder {
        applyParams(params)
        return this
    }

    fun withValue(value: Long): LongBuilder {
        this.value = value
        return this
    }

    fun toExpectation(): String {
        // The number is quoted, so 42 appears as "42".
        return buildExpectation(typeName, "\"$value\"")
    }
}
