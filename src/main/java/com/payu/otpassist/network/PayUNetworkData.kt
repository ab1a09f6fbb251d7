package com.payu.otpassist.network

/** One request: the form body, where it goes, and the type its answer is reported under. */
class PayUNetworkData {
    /**
     * A null request is sent as an empty body; a null url is reported as no answer.
     */
    var request: String? = null
    var url: String? = null
    var type: String? = null
}
