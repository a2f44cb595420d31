/*
 * Starts a RedisMock on a free port and covers each way of setting a reply: string, JSON string,
 * long and array through the when/with builder, and ok through a raw JSON expectation given to
 * setExpectation. The replies are checked by calling the mock's backend directly, reached by
 * reflection. The test then checks that stop frees the port.
 */
package io.ralraro.redis.mock

import io.ralraro.redis.backend.StubBackend
import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.Socket

class RedisMockTest {
    // The backend that the mock's server hands each request to once the licence check passes
    private fun backendOf(mock: RedisMock): StubBackend {
        // The reflection depends on the private field names client and backend, so renaming either
        // field breaks this helper.
        val client = RedisMock::class.java.getDeclaredField("client").apply { isAccessible = true }.get(mock)
        return client.javaClass.getDeclaredField("backend").apply { isAccessible = true }.get(client) as StubBackend
    }

    @Test
    fun `the mock serves its port, answers from its expectations and frees the port on stop`() {
        val port = ServerSocket(0).use { it.localPort }
        val mock = RedisMock("localhost", port)
        mock.start()
        mock.`when`("get").with(arrayOf("k")).thenReturnString("v")
        mock.`when`("get").with(arrayOf("j")).thenReturnJsonString("""{"a":"b"}""")
        mock.`when`("incr").with(arrayOf("n")).thenReturnLong(7)
        mock.`when`("lrange").with(arrayOf("l")).thenReturnArray(arrayOf("x"))
        // A raw expectation written in the same JSON form as an expectation file. It answers ping
        // with no params with the ok type.
        mock.setExpectation("""{"http-request":{"method":"POST","path":"/redis","body":{"operation":"ping","params":[]}},"http-response":{"status":200,"body":{"type":"ok"}}}""")
        Socket("localhost", port).close()

        fun reply(operation: String, vararg params: String) =
            backendOf(mock).execute(RedisRequest(operation, params.toList())).toSlice().toString()
        assertEquals("\$1\r\nv\r\n", reply("get", "k"))
        assertEquals("\$9\r\n{\"a\":\"b\"}\r\n", reply("get", "j"))
        // The long 7 becomes the RESP integer :7.
        assertEquals(":7\r\n", reply("incr", "n"))
        // A one-element array gives *1, followed by the bulk string x.
        assertEquals("*1\r\n\$1\r\nx\r\n", reply("lrange", "l"))
        assertEquals("+OK\r\n", reply("ping"))

        mock.stop()
        // Rebinding throws if stop left the port bound.
        ServerSocket(port).close()
    }
}
