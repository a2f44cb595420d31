/*
 * Gives tests a fluent front end to a RedisClient bound to the given host and port, defaulting
 * to localhost:6379. Each call is forwarded straight to that client. A stub is built by chaining
 * `when` then `with`, and a thenReturn method ends the chain.
 */
package io.ralraro.redis.mock

import io.ralraro.redis.client.RedisClient

class RedisMock(redisHost: String = "localhost", redisPort: Int = 6379) {
    private val client = RedisClient(redisHost, redisPort)
    fun setExpectation(expectation: String) {
        client.sendRaw(expectation)
    }

    /**
     * Returns this same instance so that `with` and a thenReturn method can be chained onto the
     * operation.
     */
    fun `when`(operation: String): RedisMock {
        client.withOperation(operation)
        return this
    }

    fun with(params: Array<String>): RedisMock {
        client.withParams(params)
        return this
    }

    fun thenReturnString(response: String) {
        client.setStringValue(response)
    }

    fun thenReturnJsonString(response: String) {
        client.setEscapedStringValue(response)
    }

    fun thenReturnLong(response: Long) {
        client.setLongValue(response)
    }

    fun thenReturnArray(response: Array<String>) {
        client.setArrayValues(response)
    }

    fun start() {
        client.start()
    }

    fun stop() {
        client.stop()
    }

}
