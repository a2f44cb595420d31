/*
 * Gives tests a fluent front end to a RedisMockServer bound to the given host and port, defaulting
 * to localhost:6379. Each call is forwarded straight to that server. A stub is built by chaining
 * `when` then `with`, and a thenReturn method ends the chain.
 */
package io.ralraro.redis.mock

import io.ralraro.redis.internal.mock.RedisMockServer

class RedisMock(redisHost: String = "localhost", redisPort: Int = 6379) {
    private val server = RedisMockServer(redisHost, redisPort)
    fun setExpectation(expectation: String) {
        server.addExpectation(expectation)
    }

    /**
     * Returns this same instance so that `with` and a thenReturn method can be chained onto the
     * operation.
     */
    fun `when`(operation: String): RedisMock {
        server.setOperation(operation)
        return this
    }

    fun with(params: Array<String>): RedisMock {
        server.setParams(params)
        return this
    }

    fun thenReturnString(response: String) {
        server.returnString(response)
    }

    fun thenReturnJsonString(response: String) {
        server.returnJsonString(response)
    }

    fun thenReturnLong(response: Long) {
        server.returnLong(response)
    }

    fun thenReturnArray(response: Array<String>) {
        server.returnArray(response)
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop()
    }

}
