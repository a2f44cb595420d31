package io.ralraro.redis.mock

import io.ralraro.redis.client.RedisClient

/**
 * Defaults to localhost:6379.
 */
class RedisMock(redisHost: String = "localhost", redisPort: Int = 6379) {
    private val server = RedisClient(redisHost, redisPort)

    fun setExpectation(expectation: String) {
        server.sendRaw(expectation)
    }

    /**
     * Backticks are needed because when is a Kotlin keyword; when and with return this so a
     * thenReturn call can end the chain.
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
        server.reset()
    }

}
