/*
 * A Redis command as the backend receives it: the operation name and its arguments. Jackson writes
 * it as the JSON body of the stub's POST /redis request.
 */
package io.ralraro.redis.mock.core.stub.backend.model

data class RedisRequest(val operation: String, val params: List<String>)
