package com.dordario.clickdishes.models.version

import com.dordario.clickdishes.network.response.VersionResponse

/**
 * The server's version record measured against the installed version when it arrived.
 */
class AppVersion(response: VersionResponse) {
    val isBelowRequired: Boolean = Version.currentVersion < Version(response.requiredVersion)
    val isBelowRecommend: Boolean = Version.currentVersion < Version(response.recommendedVersion)
}
