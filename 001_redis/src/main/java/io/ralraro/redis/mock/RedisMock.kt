/*
 * Gives tests a fluent front end to a RedisClient bound to the given host and port, defaulting
 * to localhost:6379. Each call is forwarded straight to that server. A stub is built by chaining
 * `when` then `with`, and a thenReturn method ends the chain.
 */
package io.ralraro.redis.mock

import io.ralraro.redis.client.RedisClient

class RedisMock(redisHost: String = "localhost", redisPort: Int = 6379) {
    private val server = RedisClient(redisHost, redisPort)
    fun setExpectation(expectation: String) {
        server.sendRaw(expectation)
    }

    /**
     * Returns this same instance so that `with` and a thenReturn method can be chained onto the
     * operation.
     */
    fun `when`(operation: String): RedisMock {
        server.withKey(operation)
        return this
    }

    fun with(params: Array<String>): RedisMock {
        server.withValues(params)
        return this
    }

    fun thenReturnString(response: String) {
        server.setValue(response)
    }

    fun thenReturnJsonString(response: String) {
        server.setEscapedValue(response)
    }

    fun thenReturnLong(response: Long) {
        server.incrementBy(response)
    }

    fun thenReturnArray(response: Array<String>) {
        server.addValues(response)
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop()
    }

}
