/*
 * Holds fixed build coordinates and commit identifiers for this module.
 */
package io.ralraro.enterprise.redis

object VersionInfo {
    val group: String = "io.ralraro.enterprise"
    val name: String = "redis"
    val version: String = "1.29.2"

    val gitCommit: String = "470f0ec409ce00f8647e4e4d1004b41fb2091b9d"
    val gitShortCommit: String = "470f0ec4"

    /**
     * Joins version and short commit into one label, giving "v1.29.2(470f0ec4)" here.
     */
    fun describe(): String {
        return "v$version($gitShortCommit)"
    }
}
