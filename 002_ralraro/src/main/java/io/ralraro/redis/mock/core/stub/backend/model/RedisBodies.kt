/*
 * The reply bodies that ResponseParser reads from the stub's JSON response, one class for each
 * shape. Each gives the RedisResult its type and its value.
 */
package io.ralraro.redis.mock.core.stub.backend.model

import com.google.gson.annotations.SerializedName

interface RedisBody {
    val type: String?
    val value: Any?
}

// A string value; Gson refuses to read an object or array into it
data class TypedValue(override val type: String, override val value: String) : RedisBody

// Any value, as Gson finds it
class RedisJsonResponse(override val type: String? = null, override val value: Any? = null) : RedisBody

class RedisStatusBody(override val type: String? = null) : RedisBody {
    override val value: Any? get() = null
}

class RedisErrorBody(override val type: String? = null, override val value: Any? = null) : RedisBody

// The body's value as a list of elements, each of whose value may be of any shape
class RedisArrayBody(@SerializedName("value") val values: List<RedisJsonResponse> = emptyList())

class RedisArrayValue : RedisBody {
    var values: Array<TypedValue> = emptyArray()
    override var type: String? = null
    override val value: Any? get() = values
}
