/*
 * Fixed strings for the analytics payloads. The tests read event_key, value and version_code as
 * payload fields, and they read values such as otp_submit_auto from the value field.
 */
package com.payu.otpassist.utils

/** Names used in the analytics payloads. */
object Constants {
    const val EVENT_KEY = "event_key"
    const val VALUE = "value"
    const val TIMESTAMP = "timestamp"
    const val VERSION_CODE = "version_code"
    const val PAYMENT_OPTION = "payment_option"
    const val NATIVE_FLOW = "native_flow"
    const val WEB_FLOW_THROUGH_ISSUER_URL = "web_flow_through_issuer_url"
    const val WEB_FLOW_THROUGH_ACS_TEMPLATE = "web_flow_through_acs_template"
    const val OTP_ASSIST_SHOULD_HANDLE_FALLBACK = "otp_assist_should_handle_fallback"
    const val OTP_RESEND = "otp_resend"
    const val OTP_SUBMIT_MANUALLY = "otp_submit_manually"
    /**
     * PaymentFlowTest finds this value logged after submitOtp is called with false as its second
     * argument.
     */
    const val OTP_SUBMIT_AUTO = "otp_submit_auto"
}
