package com.payu.otpassist

class OtpAssistConfig {
    /** The gateway's base URL; the initiate request goes to paymentUrl + "_payment". */
    var paymentUrl: String? = null

    /** How long the waiting timer runs, in milliseconds. */
    var waitingTime: Long? = null

    /**
     * When true, a success vibrates for 500 ms, as the view model test checks.
     */
    var shouldVibrateAfterPaymentSuccess: Boolean = false
}
