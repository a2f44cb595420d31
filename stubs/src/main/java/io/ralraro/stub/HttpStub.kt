/*
 * Stand-in for the maker's contract stub: an HTTP server (JDK HttpServer) serving one contract.
 * A request that matches an expectation (method, path and JSON body) gets the expectation's
 * response; any other request of the contract gets a response generated from the contract's
 * response schema, marked with the header X-Ralraro-Type: random.
 */
package io.ralraro.stub

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.TextNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.log.StringLog
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.StringValue
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.Schema
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

interface ContractStub : AutoCloseable {
    val client: HttpStubClient

    fun setExpectation(json: String)
}

class HttpStubClient(private val baseUrl: String) {
    private val httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    fun execute(request: HttpRequest): HttpResponse {
        val builder = java.net.http.HttpRequest.newBuilder(URI.create(baseUrl + request.path))
            .method(request.method, BodyPublishers.ofString(request.body.toStringLiteral()))
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        val response = httpClient.send(builder.build(), BodyHandlers.ofString())
        val headers = response.headers().map().mapValues { it.value.first() }.toSortedMap(String.CASE_INSENSITIVE_ORDER)
        val body = runCatching { parsedJSON(response.body()) }.getOrElse { StringValue(response.body()) }
        return HttpResponse(response.statusCode(), headers, body)
    }
}

private class Expectation(
    val method: String,
    val path: String,
    val body: JsonNode?,
    val status: Int,
    val headers: Map<String, String>,
    val responseBody: JsonNode?
) {
    fun matches(method: String, path: String, body: JsonNode?): Boolean =
        this.method.equals(method, ignoreCase = true) && this.path == path && (this.body == null || this.body == body)
}

class HttpStub(
    private val feature: Feature,
    givenHost: String,
    port: Int,
    private val log: (StringLog) -> Unit
) : ContractStub {
    private val mapper = ObjectMapper()
    private val expectations = CopyOnWriteArrayList<Expectation>()
    private val server = HttpServer.create(InetSocketAddress(givenHost, port), 0).apply {
        createContext("/") { exchange -> exchange.use(::handle) }
        start()
    }

    override val client = HttpStubClient("http://$givenHost:$port")

    override fun setExpectation(json: String) {
        val expectation = mapper.readTree(json)
        val request = expectation.required("http-request")
        val response = expectation.required("http-response")
        expectations.add(
            Expectation(
                request.required("method").asText(),
                request.required("path").asText(),
                request.get("body"),
                response.path("status").asInt(200),
                response.path("headers").properties().associate { (name, value) -> name to value.asText() },
                response.get("body")
            )
        )
    }

    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) null else runCatching { mapper.readTree(text) }.getOrElse { TextNode(text) }

        val expectation = expectations.lastOrNull { it.matches(method, path, body) }
        val (status, headers, responseBody) = if (expectation != null) {
            Triple(expectation.status, expectation.headers, expectation.responseBody)
        } else {
            log(StringLog("No expectation matched $method $path, answering with a random response"))
            randomResponse(method, path)
        }

        val bytes = when (responseBody) {
            null -> ByteArray(0)
            is TextNode -> responseBody.asText().toByteArray()
            else -> mapper.writeValueAsBytes(responseBody).also {
                exchange.responseHeaders.add("Content-Type", "application/json")
            }
        }
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun randomResponse(method: String, path: String): Triple<Int, Map<String, String>, JsonNode?> {
        val httpMethod = PathItem.HttpMethod.entries.firstOrNull { it.name.equals(method, ignoreCase = true) }
        val operation = feature.openApi.paths?.get(path)?.readOperationsMap()?.get(httpMethod)
            ?: return Triple(404, emptyMap(), TextNode("The contract has no operation $method $path"))
        val (status, response) = operation.responses.entries.first()
        val schema = response.content?.get("application/json")?.schema
        val randomHeader = mapOf("X-Ralraro-Type" to "random")
        return Triple(status.toIntOrNull() ?: 200, randomHeader, schema?.let(::generate))
    }

    private fun generate(schema: Schema<*>): JsonNode {
        val nodes = JsonNodeFactory.instance
        val alternatives = schema.oneOf ?: schema.anyOf ?: schema.allOf
        return when {
            !alternatives.isNullOrEmpty() -> generate(alternatives.random())
            !schema.enum.isNullOrEmpty() -> mapper.valueToTree(schema.enum.random())
            schema.type == "array" || schema.items != null -> nodes.arrayNode().apply {
                repeat(Random.nextInt(1, 4)) { add(generate(schema.items)) }
            }
            schema.type == "integer" -> nodes.numberNode(Random.nextInt(0, 1000))
            schema.type == "number" -> nodes.numberNode(Random.nextDouble(0.0, 1000.0))
            schema.type == "boolean" -> nodes.booleanNode(Random.nextBoolean())
            schema.properties != null -> nodes.objectNode().apply {
                schema.properties.forEach { (name, property) -> set<JsonNode>(name, generate(property)) }
            }
            else -> nodes.textNode(List(8) { ('a'..'z').random() }.joinToString(""))
        }
    }
}
