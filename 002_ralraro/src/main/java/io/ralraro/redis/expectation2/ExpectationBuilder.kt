/*
 * Holds the operation and params shared by the typed builders and renders them into the request
 * and response stub text. Subclasses set both through applyOperation and applyParams before
 * calling buildExpectation.
 */
package io.ralraro.redis.expectation2

open class ExpectationBuilder {
    protected lateinit var operation: String
    protected lateinit var params: Array<String>

    protected fun applyOperation(operation: String) {
        this.operation = operation
    }

    protected fun applyParams(params: Array<String>) {
        this.params = params
    }

    // Stub for a POST /redis call with the given operation and params, answered by a typed value
    protected fun buildExpectation(type: String, value: String): String {
        // Wraps each param in double quotes, so params a and b become ["a","b"], and an empty
        // array gives [].
        val quotedParams = params.joinToString(prefix = "[", postfix = "]", separator = ",") { "\"$it\"" }

        // The value goes in unquoted, so callers must pass ready JSON, either a quoted scalar or a
        // serialized array.
        return """
        {
            "http-request": {
                "method": "POST",
                "path": "/redis",
                "body": {
                    "operation": "$operation",
                    "params": $quotedParams
                }
            },
            "http-response": {
                "status": 200,
                "body": {
                    "type": "$type",
                    "value": $value
                }
            }
        }
    """
    }
}
