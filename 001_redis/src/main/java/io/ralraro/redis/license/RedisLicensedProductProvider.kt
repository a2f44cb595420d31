/*
 * Registers the Redis product with the licensing layer, passing 10 along with the group, name and
 * version from VersionInfo.
 */
package io.ralraro.redis.license

import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.providers.LicensedProductProvider
import io.ralraro.enterprise.redis.VersionInfo

class RedisLicensedProductProvider: LicensedProductProvider(
    10,
    LicensedProduct.REDIS,
    VersionInfo.group,
    VersionInfo.name,
    VersionInfo.version
)
