/*
 * The status and attempts left of a submit-OTP answer, both nullable.
 */
package com.payu.otpassist.models

data class SubmitOtpMeta(val status: String?, val attemptsLeft: Int?)
