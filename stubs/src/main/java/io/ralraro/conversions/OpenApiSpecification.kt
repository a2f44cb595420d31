/*
 * Stand-in for the maker's OpenAPI conversion: reads a YAML contract through the swagger parser,
 * with every $ref resolved inline.
 */
package io.ralraro.conversions

import io.ralraro.core.Feature
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions

class OpenApiSpecification(private val openApi: OpenAPI) {
    fun toFeature(): Feature = Feature(openApi)

    companion object {
        fun fromYAML(yaml: String, openApiFilePath: String): OpenApiSpecification {
            val options = ParseOptions().apply { isResolve = true; isResolveFully = true }
            val result = OpenAPIV3Parser().readContents(yaml, null, options)
            val openApi = result.openAPI
                ?: throw IllegalArgumentException("Could not read the contract $openApiFilePath: ${result.messages}")
            return OpenApiSpecification(openApi)
        }
    }
}
