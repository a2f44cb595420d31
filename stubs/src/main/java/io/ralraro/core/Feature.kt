/*
 * Stand-in for the maker's core Feature: the parsed OpenAPI contract a stub serves.
 */
package io.ralraro.core

import io.swagger.v3.oas.models.OpenAPI

class Feature(val openApi: OpenAPI)
