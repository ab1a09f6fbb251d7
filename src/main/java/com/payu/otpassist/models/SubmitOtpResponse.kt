/*
 * The fields of a submit-OTP answer; any field that is missing stays null.
 */
package com.payu.otpassist.models

data class SubmitOtpResponse(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val submitOtpMeta: SubmitOtpMeta?,
    val txnId: String?,
    val unmappedStatus: String?
)
