/*
 * The backend's answer to one RedisRequest: the reply body, whether the stub made it up because no
 * expectation matched, and whether the body's value had the wrong shape for its type. toSlice
 * picks the converter that turns it into a RESP reply.
 */
package io.ralraro.redis.mock.core.stub.backend.model

import com.github.fppt.jedismock.datastructures.Slice
import io.ralraro.redis.server.converters
import io.ralraro.redis.server.getMismatchConverter
import io.ralraro.redis.server.getNoMatchConverter
import io.ralraro.redis.server.getUnsupportedConverter

class RedisResult(
    private val body: RedisBody,
    val isRandom: Boolean,
    val request: RedisRequest,
    val isMismatch: Boolean = false
) {
    val type: String get() = body.type.toString()
    val value: String get() = body.value.toString()
    val values: List<String> get() = (body as RedisArrayValue).values.map { it.value }

    fun toSlice(): Slice {
        val converter = when {
            isRandom -> getNoMatchConverter()
            isMismatch -> getMismatchConverter()
            else -> converters[type] ?: getUnsupportedConverter()
        }
        return converter(this)
    }
}
