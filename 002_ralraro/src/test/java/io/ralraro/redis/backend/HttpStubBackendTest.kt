/*
 * Checks that HttpStubBackend turns expectations into the right RESP replies, whether they come
 * from the typed builders or from raw JSON. Unmatched requests, unknown reply types and values of
 * the wrong shape must become RESP errors. One backend in the companion is shared by every test
 * and stopped once after all of them, so expectations set in one test stay in place for the
 * others.
 */
package io.ralraro.redis.backend

import io.ralraro.redis.expectation2.ArrayBuilder
import io.ralraro.redis.expectation2.LongBuilder
import io.ralraro.redis.expectation2.StringValueBuilder
import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HttpStubBackendTest {
    private fun reply(operation: String, vararg params: String): String =
        backend.execute(RedisRequest(operation, params.toList())).toSlice().toString()

    @Test
    fun `answers from the builders' expectations by operation and params`() {
        backend.setExpectation(StringValueBuilder().withOperation("get").withParams(arrayOf("k")).withValue("v").toExpectation())
        backend.setExpectation(LongBuilder().withOperation("incr").withParams(arrayOf("n")).withValue(42).toExpectation())
        backend.setExpectation(ArrayBuilder().withOperation("lrange").withParams(arrayOf("l", "0", "-1")).withValues(arrayOf("a", "b")).toExpectation())

        assertEquals("\$1\r\nv\r\n", reply("get", "k"))
        // A long reply becomes a RESP integer: a colon, the digits, then CRLF.
        assertEquals(":42\r\n", reply("incr", "n"))
        // Two elements give *2, and each element is a bulk string of length 1.
        assertEquals("*2\r\n\$1\r\na\r\n\$1\r\nb\r\n", reply("lrange", "l", "0", "-1"))
    }

    @Test
    fun `a request that no expectation matches gets the no-match error`() {
        // No expectation matches get a b, so the result is flagged isRandom and toSlice picks the
        // no-match converter. The params are joined with a comma and a space.
        assertEquals("-Could not find a matching mock for request with operation: get with params: a, b\r\n", reply("get", "a", "b"))
    }

    @Test
    fun `each reply type is converted by its own converter, an unknown or misshaped one to an error`() {
        // Every raw expectation has empty params, so each one matches only its operation sent
        // without arguments.
        fun expect(operation: String, body: String) = backend.setExpectation(
            """{"http-request":{"method":"POST","path":"/redis","body":{"operation":"$operation","params":[]}},"http-response":{"status":200,"body":$body}}"""
        )
        expect("set", """{"type":"ok"}""")
        expect("del", """{"type":"null"}""")
        expect("fail", """{"type":"error","value":"boom"}""")
        expect("hgetall", """{"type":"hash","value":"x"}""")
        expect("smembers", """{"type":"array","value":"abc"}""")
        expect("json", """{"type":"string","value":{"a":1}}""")

        assertEquals("+OK\r\n", reply("set"))
        // The null type becomes the RESP null bulk string, $-1.
        assertEquals("\$-1\r\n", reply("del"))
        assertEquals("-boom\r\n", reply("fail"))
        // hash has no entry in the converters map, so the unsupported converter answers it.
        assertEquals("-The response type: hash is not supported. Response received: x\r\n", reply("hgetall"))
        // An array reply needs a list, so the string abc marks the result as a mismatch.
        assertEquals("-The response type expected was: array but the response received is: abc\r\n", reply("smembers"))
        // An object given as a string value is sent as its JSON text, {"a":1}, which is 7
        // characters long.
        assertEquals("\$7\r\n{\"a\":1}\r\n", reply("json"))
    }

    companion object {
        private val backend = HttpStubBackend()

        @JvmStatic
        @AfterAll
        fun stop() = backend.stop()
    }
}
