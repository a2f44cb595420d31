/*
 * Stand-in for the maker's core version information: the version of these stand-ins.
 */
package io.ralraro.ralraro.core

object VersionInfo {
    private const val VERSION = "1.29.2"

    fun describe(): String = "v$VERSION (stand-in core)"
}
