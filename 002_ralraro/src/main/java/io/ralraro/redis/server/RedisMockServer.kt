/*
 * Runs an embedded jedismock Redis server on the given host and port, and sends every command
 * through an interceptor. The interceptor lets hello and quit go to the server's own executor.
 * Every other command goes to the StubBackend as a RedisRequest, and the RedisResult comes back as
 * a wire reply. Failures during that path, including the license check, are logged and returned to
 * the client as Redis error replies rather than thrown. start and stop only delegate to the
 * embedded server.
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
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.redis.backend.StubBackend
import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import java.net.InetAddress
import java.util.Locale

class RedisMockServer(host: String, port: Int, backend: StubBackend) : MockServer {
    /**
     * The interceptor is bound when the object is built, but the server accepts connections only
     * after start.
     */
    private val server = RedisServer
        .newRedisServer(port, InetAddress.getByName(host))
        .setOptions(ServiceOptions.withInterceptor { state: OperationExecutorState, command: String?, args: List<Slice>? ->
            dispatch(backend, state, command, args)
        })

    private fun dispatch(
        backend: StubBackend,
        state: OperationExecutorState,
        command: String?,
        args: List<Slice>?
    ): Slice? {
        // Lowercasing with Locale.ROOT lets HELLO, Hello and hello all match, while the original
        // command string is what gets passed on.
        val commandString = command!!.lowercase(Locale.ROOT)
        // Connection handshake and quit are answered by the embedded server itself
        return if (commandString in listOf(HELLO_COMMAND, QUIT_COMMAND)) {
            MockExecutor.proceed(state, command, args)
        } else processRequest(backend, command, args!!)
    }

    /**
     * runCatching also covers the license call and the backend, so any exception from either
     * becomes an error reply instead of breaking the connection.
     */
    private fun processRequest(backend: StubBackend, operation: String, params: List<Slice>): Slice = runCatching {
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.MOCK, listOf(RalraroProtocol.REDIS))
        // Each argument Slice is turned into a String through its toString before the backend sees
        // it.
        val request = RedisRequest(operation, params.map(Slice::toString))
        backend.execute(request).toSlice()
    }.getOrElse {
        logger.log(it, "Error while processing redis request")
        // If the exception has no message, its toString is used, so the reply text is never null.
        Response.error(it.message ?: it.toString())
    }


    override fun start() {
        server.start()
    }

    override fun stop() {
        server.stop()
    }

    companion object {
        const val HELLO_COMMAND = "hello"
        const val QUIT_COMMAND = "quit"
    }
}
