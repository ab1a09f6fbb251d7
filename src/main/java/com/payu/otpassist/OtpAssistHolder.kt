package com.payu.otpassist

/** The merchant's callback and config for the running session; cancelTimersAndReset clears both. */
object OtpAssistHolder {
    /**
     * Both fields are null again once a payment succeeds, fails or errors, as the tests assert.
     */
    var callback: OtpAssistCallback? = null
    var config: OtpAssistConfig? = null
}
