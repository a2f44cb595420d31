/*
 * Answers Redis requests by re-encoding each one as a JSON POST to /redis on an in-process
 * Ralraro HTTP stub built from an inline OpenAPI contract. Building the object parses the
 * contract, probes for a free port and starts the stub there. The instance then holds a running
 * stub until stop closes it. execute serializes the request and runs it through the stub's client.
 * It then reads the type field of the response body and passes the body, that type and the
 * random-response flag to parse in ResponseParser. Expectations are handed to the stub unchanged.
 */
package io.ralraro.redis.backend

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import io.ralraro.redis.mock.core.stub.backend.model.RedisRequest
import io.ralraro.redis.mock.core.stub.backend.model.RedisResult
import io.ralraro.stub.ContractStub
import io.ralraro.stub.HttpStub
import java.io.IOException
import java.net.ServerSocket

class HttpStubBackend : StubBackend {
    private var stub: ContractStub
    private val host = "localhost"
    private var port: Int

    init {
        // The contract accepts an operation string plus a list of string params. Its response type
        // enum matches the converter keys, and the value is either a string or a list of
        // type/value objects. ${'$'} inserts a literal dollar so $ref survives in the raw string.
        val contract = """openapi: 3.0.1
info:
  title: New Feature
  version: "1"
paths:
  /redis:
    post:
      summary: New scenario
      parameters: []
      requestBody:
        content:
          application/json:
            schema:
              ${'$'}ref: '#/components/schemas/Redis_RequestBody'
      responses:
        "200":
          description: New scenario
          content:
            application/json:
              schema:
                ${'$'}ref: '#/components/schemas/Redis_ResponseBody'
components:
  schemas:
    ListOfValues:
      type: array
      items:
        ${'$'}ref: '#/components/schemas/Value'
    Value:
      type: object
      required:
      - type
      - value
      properties:
        type:
          type: string
        value:
          type: string
    Redis_RequestBody:
      required:
        - operation
        - params
      properties:
        operation:
          type: string
        params:
          type: array
          items:
            type: string
    Redis_ResponseBody:
      required:
        - type
      properties:
        type:
          type: string
          enum:
            - string
            - long
            - array
            - ok
            - "null"
            - error
        value:
          oneOf:
            - ${'$'}ref: '#/components/schemas/ListOfValues'
            - type: string
"""

        // The empty second argument is passed as the spec's file path, since the contract comes
        // from memory rather than a file.
        val feature = OpenApiSpecification.fromYAML(contract, "").toFeature()

        // The port is chosen before the stub is created, so the started message and all later
        // requests use the same port.
        port = findFreePort()

        stub = HttpStub(
            feature = feature,
            givenHost = host,
            port = port,
            log = ::consoleLog
        )

        println("Ralraro mock server started at http://$host:$port")
    }

    override fun setExpectation(expectation: String) {
        stub.setExpectation(expectation)
    }

    override fun execute(request: RedisRequest): RedisResult {
        val headers = mapOf(
            "Content-Type" to "application/json",
        )

        // The RedisRequest is serialized to JSON with Jackson, matching the contract's operation
        // and params body.
        val body = ObjectMapper().writeValueAsString(request)

        val httpRequest = HttpRequest("POST", "/redis", headers, StringValue(body))

        val response = stub.client.execute(httpRequest)
        // The body is read twice: once to pick the type, and once whole for the parser chosen by
        // that type.
        val responseType = extractType(response.body.toStringLiteral())
        return parse(
            responseType, response.body.toStringLiteral(),
            isRandomResponse(response), request
        )
    }

    override fun stop() {
        stub.close()
    }

    private fun extractType(value: String?): String {
        // A null body yields an empty type, which parse does not find in its table, so the default
        // parser handles it.
        value ?: return ""
        val json = parsedJSONObject(value)
        // The type field is required by the contract; if it is absent, the !! throws, and
        // RedisMockServer turns that into an error reply.
        return json.jsonObject["type"]!!.toStringLiteral()
    }

    private fun isRandomResponse(response: HttpResponse): Boolean =
        response.headers["X-Ralraro-Type"] ?: "" == "random"

    private fun findFreePort(): Int {
        var port = 0
        try {
            // Binding to port 0 lets the OS pick an ephemeral port; use closes the socket
            // afterwards so the stub can bind that port.
            ServerSocket(0).use { socket ->
                socket.reuseAddress = true
                port = socket.localPort
            }
        } catch (e: IOException) {
            // port stays 0 and is reported below
        }
        if (port > 0) {
            return port
        }
        // Reached when creating or reading the probe socket threw IOException, which leaves port
        // at 0.
        throw RuntimeException("Could not find a free port")
    }
}
