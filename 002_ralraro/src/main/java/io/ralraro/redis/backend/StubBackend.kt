/*
 * Defines where Redis requests get their replies: expectations are set as strings, requests are
 * executed, and the backend is stopped.
 */
package io.ralraro.redis.backend

import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import io.ralraro.redis.mock.core.stub.backend.model.RedisResult

interface StubBackend {
    fun setExpectation(expectation: String)
    fun execute(request: RedisRequest): RedisResult
    fun stop()
}
