/*
 * Declares the start and stop lifecycle that the embedded Redis mock server implements.
 */
package io.ralraro.redis.server

interface MockServer {
    fun start()
    fun stop()
}
