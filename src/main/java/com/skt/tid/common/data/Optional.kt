package com.skt.tid.common.data

import androidx.annotation.Keep

/**
 * Every field defaults to null, so callers set only what applies.
 */
@Keep
data class Optional constructor (
    var loginId: String? = null,
    var requestURI: String? = null,// Request URI
    var requestData: String? = null,// Request data
    var accessTokenInfo: String? = null,// AccessToken related info
    var errorContent : String? = null, // Error response content
    var browserPkgName: String? = null,
    var inAppBrowserVer: String? = null,
    var fidoDeviceId: String? = null
)
