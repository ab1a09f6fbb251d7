/*
 * The issuer form under redirectData, which UrlParser reads from issuerForm; each field is
 * nullable.
 */
package com.payu.otpassist.models

data class IssuerForm(val md: String?, val paReq: String?, val termUrl: String?)
