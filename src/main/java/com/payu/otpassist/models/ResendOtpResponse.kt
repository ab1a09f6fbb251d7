/*
 * The fields of a resend-OTP answer; any field that is missing stays null.
 */
package com.payu.otpassist.models

data class ResendOtpResponse(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val resendOtpMeta: ResendOtpMeta?,
    val txnId: String?,
    val unmappedStatus: String?
)
