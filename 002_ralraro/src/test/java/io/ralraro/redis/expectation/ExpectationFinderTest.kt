/*
 * Checks hasRedisExpectations on temporary files. A JSON expectation whose request is POST /redis
 * counts, and so does any directory whose tree holds one. A different path, a different method or
 * unparsable JSON does not count.
 */
package io.ralraro.redis.expectation

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ExpectationFinderTest {
    @TempDir
    lateinit var dir: File

    private fun expectation(name: String, method: String = "POST", path: String = "/redis") =
        File(dir, name).apply {
            parentFile.mkdirs()
            // The file holds only the method, the path and a 200 status; no request body is needed
            // for it to be recognised.
            writeText("""{"http-request":{"method":"$method","path":"$path"},"http-response":{"status":200}}""")
        }.path

    @Test
    fun `a POST redis expectation file or a directory tree holding one is found`() {
        assertTrue(hasRedisExpectations(expectation("a/b/get.json")))
        assertTrue(hasRedisExpectations(dir.path))
    }

    @Test
    fun `another path or method and a malformed file are not Redis expectations`() {
        assertFalse(hasRedisExpectations(expectation("other.json", path = "/users")))
        assertFalse(hasRedisExpectations(expectation("get.json", method = "GET")))
        // A lone { is invalid JSON, which must give false rather than throw.
        assertFalse(hasRedisExpectations(File(dir, "bad.json").apply { writeText("{") }.path))
    }
}
