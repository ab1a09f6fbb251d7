package com.payu.otpassist.network

import okhttp3.Response

/**
 * The view model implements this; requestType echoes PayUNetworkData.type.
 */
interface PayUAsyncTaskResponse {
    /** Called on the main thread; responseCode is 0 and the rest null when no answer came. */
    fun onPayUAsyncTaskResponse(
        requestType: String?, jsonResponse: String?, response: Response?, responseCode: Int
    )
}
