/*
 * Converts form strings to maps and back with UTF-8 URL coding, and reads the initiate JSON into
 * InitiateResponse. parseParams and toQueryString round-trip a map, even when a value holds JSON.
 */
package com.payu.otpassist.utils

import com.payu.otpassist.models.EnrollmentStatus
import com.payu.otpassist.models.InitiateResponse
import com.payu.otpassist.models.IssuerForm
import com.payu.otpassist.models.PaymentStatus
import com.payu.otpassist.models.RedirectData
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

object UrlParser {
    /** "a=1&b=2" to its URL-decoded pairs, in their order; empty for null or "". */
    fun parseParams(query: String?): HashMap<String, String> {
        // A LinkedHashMap keeps the pairs in order; a repeated name keeps its first position but
        // takes the last value.
        val params = LinkedHashMap<String, String>()
        if (query.isNullOrEmpty()) return params
        for (pair in query.split("&")) {
            if (pair.isEmpty()) continue
            val name = pair.substringBefore("=")
            // Only the first = splits the pair, so a=b=c gives a -> b=c; a pair with no = gives an
            // empty value.
            val value = pair.substringAfter("=", "")
            params[URLDecoder.decode(name, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return params
    }

    /**
     * Null values become empty strings, and URLEncoder turns a space into +, so k 1&2 encodes as
     * k+1%262.
     */
    fun toQueryString(params: Map<String, String?>): String = params.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.orEmpty(), "UTF-8")
    }

    /** A missing block leaves its field null; a body that is not JSON throws JSONException. */
    fun parseInitiateResponse(response: String?): InitiateResponse {
        val json = JSONObject(response.orEmpty())
        val payment = json.optJSONObject("paymentStatus")
        val enrollment = json.optJSONObject("enrollmentStatus")
        val redirect = json.optJSONObject("redirectData")
        val form = redirect?.optJSONObject("issuerForm")
        return InitiateResponse(
            payment?.let { PaymentStatus(it.text("status"), it.text("statusCode"), it.text("referenceId")) },
            enrollment?.let {
                // A missing isEnrolled or a JSON null stays null rather than false.
                val enrolled = if (it.isNull("isEnrolled")) null else it.optBoolean("isEnrolled")
                EnrollmentStatus(it.text("bankName"), it.text("message"), enrolled)
            },
            redirect?.let {
                RedirectData(
                    it.text("actionUrl"),
                    it.text("issuerUrl"),
                    form?.let { f -> IssuerForm(f.text("md"), f.text("paReq"), f.text("termUrl")) },
                    it.text("acsTemplate")
                )
            }
        )
    }

    /**
     * Both an absent key and a JSON null give null; any other value comes back as text, so the
     * number 5 becomes "5".
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)
}
