/*
 * Stand-in for the card-payment gateway, which cannot be had here: a small HTTP server on 127.0.0.1, on a
 * free port, that answers the initiate, submit-OTP and resend-OTP requests, each answer computed from the
 * request. Point OtpAssistConfig.paymentUrl at start()'s URL. Cards starting with 5 are enrolled for the
 * native OTP step, 4 go to an issuer page, 3 to an ACS template; any other card is declined. The OTP that
 * passes is 123456.
 */
package gateway

import com.payu.otpassist.utils.UrlParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class GatewayStandIn {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Every form received, in order. */
    val requests: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    private val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    private class Session(val txnId: String) {
        var wrongOtps = 0
        var resends = 0
    }

    init {
        server.createContext("/_payment") { answer(it, initiate(form(it))) }
        server.createContext("/ResponseHandler") { answer(it, respond(form(it))) }
    }

    /** Starts serving and gives the base URL. */
    fun start(): String {
        server.start()
        return baseUrl
    }

    fun stop() = server.stop(0)

    private fun form(exchange: HttpExchange): Map<String, String> =
        UrlParser.parseParams(String(exchange.requestBody.readBytes(), Charsets.UTF_8)).also { requests.add(it) }

    private fun answer(exchange: HttpExchange, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun initiate(form: Map<String, String>): JSONObject {
        val txnId = form["txnid"].orEmpty()
        val card = form["ccnum"].orEmpty()
        if (form["key"].isNullOrEmpty() || txnId.isEmpty() || card.isEmpty() || card[0] !in "345") {
            return JSONObject()
                .put("paymentStatus", JSONObject().put("status", "failure").put("statusCode", "Declined"))
                .put("enrollmentStatus", JSONObject().put("isEnrolled", false))
        }
        val referenceId = UUID.randomUUID().toString()
        sessions[referenceId] = Session(txnId)
        val redirect = JSONObject()
        when (card[0]) {
            '5' -> redirect.put("actionUrl", baseUrl + "ResponseHandler")
            '4' -> redirect.put("issuerUrl", baseUrl + "acs").put(
                "issuerForm", JSONObject().put("md", referenceId)
                    .put("paReq", base64("txnid=$txnId&amount=${form["amount"]}"))
                    .put("termUrl", baseUrl + "ResponseHandler")
            )
            else -> redirect.put(
                "acsTemplate", base64(
                    "<form method=\"post\" action=\"${baseUrl}acs\">" +
                        "<input type=\"hidden\" name=\"txnid\" value=\"$txnId\"/></form>"
                )
            )
        }
        return JSONObject()
            .put("paymentStatus", JSONObject().put("status", "pending").put("statusCode", "Enrolled")
                .put("referenceId", referenceId))
            .put("enrollmentStatus", JSONObject().put("bankName", "Test Bank")
                .put("message", "OTP sent to your registered mobile").put("isEnrolled", card[0] == '5'))
            .put("redirectData", redirect)
    }

    private fun respond(form: Map<String, String>): JSONObject {
        val session = sessions[form["referenceId"]]
        val resend = form["resendOtp"] == "1"
        val attemptsLeft = when {
            session == null -> 0
            resend -> 2 - ++session.resends
            form["otp"] == TEST_OTP -> 3 - session.wrongOtps
            else -> 3 - ++session.wrongOtps
        }
        val success = session != null && if (resend) attemptsLeft >= 0 else form["otp"] == TEST_OTP
        val message = when {
            session == null -> "Unknown reference"
            success -> if (resend) "OTP sent" else "Payment successful"
            resend -> "No more resends"
            else -> "Incorrect OTP, $attemptsLeft attempts left"
        }
        val status = JSONObject().put("status", if (success) "success" else "failed").put("attemptsLeft", attemptsLeft)
        return JSONObject().put(
            "metaData", JSONObject().put("message", message).put("referenceId", form["referenceId"])
                .put("statusCode", if (success) "Success" else "Failed").put("txnId", session?.txnId)
                .put("unmappedStatus", if (success) "captured" else "failed")
                .put(if (resend) "resendOtp" else "submitOtp", status)
        )
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    private companion object {
        const val TEST_OTP = "123456"
    }
}
