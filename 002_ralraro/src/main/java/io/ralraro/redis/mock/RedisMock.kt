/*
 * Gives a fluent front end over RedisClient: when and with record the operation and params on the
 * client, and then a thenReturn call passes the response to it. setExpectation instead forwards a
 * whole prebuilt stub, such as a builder's toExpectation output.
 */
package io.ralraro.redis.mock

import io.ralraro.redis.client.RedisClient

class RedisMock(redisHost: String = "localhost", redisPort: Int = 6379) {
    private val client = RedisClient(redisHost, redisPort)

    fun setExpectation(expectation: String) {
        client.sendRaw(expectation)
    }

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

    /**
     * Stopping delegates to the client's reset.
     */
    fun stop() {
        client.reset()
    }

}
