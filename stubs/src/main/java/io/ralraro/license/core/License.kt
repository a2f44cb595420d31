/*
 * Stand-in for the maker's licence library. The licence server cannot be had, so no licence is
 * ever held: utilize always refuses.
 */
package io.ralraro.license.core

enum class LicensedProduct {
    ENTERPRISE,
    REDIS
}

enum class RalraroFeature {
    MOCK
}

enum class RalraroProtocol {
    REDIS
}

class LicenseException(message: String) : RuntimeException(message)

object LicenseResolver {
    @Volatile
    private var currentExecutor: String? = null

    @Synchronized
    fun setCurrentExecutorIfNotSet(executor: String) {
        if (currentExecutor == null) currentExecutor = executor
    }

    fun utilize(product: LicensedProduct, feature: RalraroFeature, protocols: List<RalraroProtocol> = emptyList()) {
        val usage = (listOf(feature.name) + protocols.map { it.name }).joinToString(", ")
        throw LicenseException("No licence is held for Ralraro $product ($usage)")
    }
}
