package io.ralraro.redis.client

import io.ralraro.redis.backend.HttpStubBackend
import io.ralraro.redis.backend.StubBackend
import io.ralraro.redis.expectation2.ArrayBuilder
import io.ralraro.redis.expectation2.LongBuilder
import io.ralraro.redis.expectation2.StringValueBuilder
import io.ralraro.redis.server.MockServer
import io.ralraro.redis.server.RedisMockServer

class RedisClient(host: String = "localhost", port: Int = 6379) {
    private val transport: StubBackend = HttpStubBackend()
    private val connection: MockServer = RedisMockServer(host, port, transport)

    /**
     * Set through withKey and withValues; setValue, incrementBy or addValues before both are set
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var key: String
    private lateinit var values: Array<String>

    /**
     * Sends the text as given, without going through an expectation builder.
     */
    fun sendRaw(command: String) { transport.setExpectation(command) }

    fun withKey(key: String): RedisClient {
        this.key = key
        return this
    }

    fun withValues(values: Array<String>): RedisClient {
        this.values = values
        return this
    }

    fun setValue(value: String) {
        val expectation = StringValueBuilder()
            .withOperation(key)
            .withParams(values)
            .withValue(value)
            .toExpectation()
        transport.setExpectation(expectation)
    }

    fun setEscapedValue(value: String) {
        // Only double quotes are escaped: a"b becomes a\"b, while backslashes pass through
        // unchanged.
        val escapedValue = value.replace("\"", "\\\"")
        setValue(escapedValue)
    }

    fun incrementBy(value: Long) {
        val expectation = LongBuilder()
            .withOperation(key)
            .withParams(values)
            .withValue(value)
            .toExpectation()
        transport.setExpectation(expectation)
    }

    fun addValues(items: Array<String>) {
        val expectation = ArrayBuilder()
            .withOperation(key)
            .withParams(values)
            .withValues(items)
            .toExpectation()
        transport.setExpectation(expectation)
    }

    fun start() {
        connection.start()
    }

    fun stop() {
        connection.stop()
    }

    fun reset() {
        // Stops the server before the backend.
        connection.stop()
        transport.stop()
    }
}
