package com.payu.otpassist

import com.payu.otpassist.models.PayUAcsRequest

/** Implemented by the merchant's app to hear how the payment goes. */
interface OtpAssistCallback {
    fun onPaymentInitiate(response: String?)

    fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?)

    fun onPaymentFailure(merchantResponse: String?, payUResponse: String?)

    /**
     * The tests see 1001 when offline, 1002 when no answer came and 1003 for a 504 answer.
     */
    fun onError(errorCode: String, errorMessage: String)

    /** Asked when the card needs the issuer's page; true means the merchant shows it. */
    fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean
}
