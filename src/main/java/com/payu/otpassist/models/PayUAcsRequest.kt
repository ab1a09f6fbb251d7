package com.payu.otpassist.models

/** The issuer's page handed to the merchant: a URL with its post data, or a decoded ACS template. */
class PayUAcsRequest {
    var issuerUrl: String? = null
    var issuerPostData: String? = null
    /**
     * The flow test finds the template's HTML in it, so it holds decoded text.
     */
    var acsTemplate: String? = null
}
