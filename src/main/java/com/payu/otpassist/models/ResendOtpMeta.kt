/*
 * The status and attempts left of a resend-OTP answer, both nullable.
 */
package com.payu.otpassist.models

data class ResendOtpMeta(val status: String?, val attemptsLeft: Int?)
