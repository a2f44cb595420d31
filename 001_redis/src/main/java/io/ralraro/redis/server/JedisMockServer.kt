/*
 * Wraps a jedis-mock RedisServer bound to the given host and port and installs an interceptor for
 * incoming commands. Handshake and quit commands fall through to jedis-mock's own executor. Every
 * other command is checked against the Redis mock license and turned into a RedisRequest with
 * string arguments. The StubBackend answers it, and its response is converted back to a
 * Slice. start and stop delegate to the wrapped server.
 */
package io.ralraro.redis.server

import com.github.fppt.jedismock.RedisServer
import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.operations.server.MockExecutor
import com.github.fppt.jedismock.server.Response
import com.github.fppt.jedismock.server.ServiceOptions
import com.github.fppt.jedismock.storage.OperationExecutorState
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.redis.backend.StubBackend
import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import java.net.InetAddress

class JedisMockServer(host: String, port: Int, backend: StubBackend) : MockServer {
    companion object {
        const val HELLO_COMMAND = "hello"
        const val QUIT_COMMAND = "quit"

        // Connection handshake and quit go to the built-in executor; everything else is mocked
        private fun intercept(server: JedisMockServer, backend: StubBackend, state: OperationExecutorState, qualifiedCommand: String, args: MutableList<Slice>): Slice {
            return when {
                // Matching is case-insensitive, so HELLO and Quit also pass through, with the
                // command name left unchanged.
                qualifiedCommand.lowercase() in listOf(HELLO_COMMAND, QUIT_COMMAND) -> MockExecutor.proceed(state, qualifiedCommand, args)
                else -> server.process(backend, qualifiedCommand, args)
            }
        }
    }

    /**
     * The interceptor lambda captures this, so each command is routed back through this instance's
     * process method.
     */
    private val server: RedisServer = RedisServer.newRedisServer(port, InetAddress.getByName(host)).setOptions(ServiceOptions.withInterceptor { state, command, args -> intercept(this, backend, state, command, args) })

    private fun process(backend: StubBackend, command: String, args: List<Slice>): Slice  {
        return try {
            LicenseResolver.utilize(LicensedProduct.REDIS, RalraroFeature.MOCK)
            val convertedData = args.map { it.toString() }
            val request = RedisRequest(command, convertedData)
            val response = backend.execute(request)
            response.toSlice()
        } catch (e: Throwable) {
            logger.log(e, "Error while processing redis request")
            Response.error(e.message ?: e.toString())
        }
    }

    override fun start() {
        server.start()
    }

    override fun stop() {
        server.stop()
    }
}
