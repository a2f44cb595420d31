/*
 * Lets test code start a Redis mock server and register expectations on the HTTP stub backend that
 * the server is built with. Callers chain withOperation and withParams, then call one of the set
 * methods. Each set method builds an expectation string with the matching builder and passes it to
 * the backend, while sendRaw passes a string that is already built. The operation and params
 * persist, so later set calls reuse them until they are replaced.
 */
package io.ralraro.redis.client

import io.ralraro.redis.backend.HttpStubBackend
import io.ralraro.redis.backend.StubBackend
import io.ralraro.redis.expectation2.ArrayBuilder
import io.ralraro.redis.expectation2.LongBuilder
import io.ralraro.redis.expectation2.StringValueBuilder
import io.ralraro.redis.server.MockServer
import io.ralraro.redis.server.RedisMockServer

class RedisClient(host: String = "localhost", port: Int = 6379) {
    private val backend: StubBackend = HttpStubBackend()
    private val server: MockServer = RedisMockServer(host, port, backend)

    /**
     * Set through withOperation and withParams; setStringValue, setLongValue or setArrayValues
     * before both are set throws UninitializedPropertyAccessException.
     */
    private lateinit var operation: String
    private lateinit var params: Array<String>

    fun sendRaw(expectation: String) { backend.setExpectation(expectation) }

    fun withOperation(operation: String): RedisClient {
        this.operation = operation
        return this
    }

    fun withParams(params: Array<String>): RedisClient {
        this.params = params
        return this
    }

    fun setStringValue(value: String) {
        val expectation = StringValueBuilder()
            .withOperation(operation)
            .withParams(params)
            .withValue(value)
            .toExpectation()
        backend.setExpectation(expectation)
    }

    /**
     * Only double quotes are changed: say "hi" becomes say \"hi\" before it reaches
     * StringValueBuilder.
     */
    fun setEscapedStringValue(value: String) {
        val escapedValue = value.replace("\"", "\\\"")
        setStringValue(escapedValue)
    }

    fun setLongValue(value: Long) {
        val expectation = LongBuilder()
            .withOperation(operation)
            .withParams(params)
            .withValue(value)
            .toExpectation()
        backend.setExpectation(expectation)
    }

    fun setArrayValues(items: Array<String>) {
        val expectation = ArrayBuilder()
            .withOperation(operation)
            .withParams(params)
            .withValues(items)
            .toExpectation()
        backend.setExpectation(expectation)
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop()
    }

    /**
     * Server and backend are vals, so reset does not replace them; later calls still use the same
     * two objects.
     */
    fun reset() {
        // Stops the server before the backend.
        server.stop()
        backend.stop()
    }
}
