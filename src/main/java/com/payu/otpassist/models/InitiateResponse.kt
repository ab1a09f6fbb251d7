/*
 * Holds the parsed initiate answer as three optional blocks; UrlParser.parseInitiateResponse
 * leaves a missing block or field null.
 */
package com.payu.otpassist.models

data class InitiateResponse(
    val paymentStatus: PaymentStatus?,
    val enrollmentStatus: EnrollmentStatus?,
    val redirectData: RedirectData?
)

data class PaymentStatus(val status: String?, val statusCode: String?, val referenceId: String?)

data class EnrollmentStatus(val bankName: String?, val message: String?, val isEnrolled: Boolean?)

data class RedirectData(
    val actionUrl: String?,
    val issuerUrl: String?,
    val issuerForm: IssuerForm?,
    val acsTemplate: String?
)
