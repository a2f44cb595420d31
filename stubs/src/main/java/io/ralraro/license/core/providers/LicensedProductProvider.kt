/*
 * Stand-in for the maker's licence library: a product registers itself through META-INF/services.
 */
package io.ralraro.license.core.providers

import io.ralraro.license.core.LicensedProduct
import java.util.ServiceLoader

abstract class LicensedProductProvider(
    val priority: Int,
    val product: LicensedProduct,
    val group: String,
    val name: String,
    val version: String
) {
    companion object {
        fun registered(): List<LicensedProductProvider> =
            ServiceLoader.load(LicensedProductProvider::class.java).sortedByDescending { it.priority }
    }
}
