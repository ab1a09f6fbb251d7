/*
 * Each test builds sessions from a RecordingCallback and a config pointed at GatewayStandIn. After
 * starting a payment, awaitMain spins the main looper until the answer that the network handler
 * posts reaches LiveData or the callback. The gateway is started in a field initializer, so each
 * test gets its own server on a free port, and tearDown stops it. The card's first digit picks the
 * route: 5 leads to the native OTP step, 4 to an issuer page and 3 to an ACS template. idleFor
 * moves fake time on so the resend timer runs.
 */
package com.payu.otpassist.viewmodel

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistHolder
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import gateway.GatewayStandIn
import java.net.ServerSocket
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Whole payments through the real network handler against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val gateway = GatewayStandIn()
    private val gatewayUrl = gateway.start()
    /**
     * A new instance for each test; the device analytics at 646 come from the factory's instance,
     * which lives for the whole process.
     */
    private val analytics = PayUAnalytics()

    @After
    fun tearDown() = gateway.stop()

    private fun session(callback: RecordingCallback, paymentUrl: String = gatewayUrl): OtpAssistViewModel {
        OtpAssistHolder.callback = callback
        OtpAssistHolder.config = OtpAssistConfig().apply { this.paymentUrl = paymentUrl }
        return OtpAssistViewModel(app, analytics)
    }

    private fun card(number: String) = "key=k1&txnid=t1&amount=10.00&ccnum=$number"

    private fun nativeOtpStep(callback: RecordingCallback): OtpAssistViewModel {
        val vm = session(callback)
        // The caller's own sdk_platform entry, so the test can check that the library adds its
        // entry after it.
        vm.startPayment(card("5123456789012346") + "&sdk_platform=%5B%7B%22platform%22%3A%22web%22%7D%5D")
        awaitMain { vm.statusMessage.value != null }
        assertEquals("Auto reading OTP", vm.statusMessage.value)
        return vm
    }

    private fun disconnect() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun paymentWithNativeOtp() {
        val callback = RecordingCallback()
        val vm = nativeOtpStep(callback)
        assertEquals("Processing your payment", vm.processingMessage.value)
        val sent = gateway.requests.single()
        assertEquals("k1", sent["key"])
        // The view model adds txn_s2s_flow=4 to the form; card() does not send it.
        assertEquals("4", sent["txn_s2s_flow"])
        val platforms = JSONArray(sent["sdk_platform"])
        assertEquals("web", platforms.getJSONObject(0).getString("platform"))
        assertEquals("otp_assist", platforms.getJSONObject(1).getString("name"))
        val device = AnalyticsFactory(app).getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS)
        // The factory's device analytics keep events from earlier tests as well, so only the last
        // event is checked.
        assertEquals("t1", JSONObject(device.events.last()).getString("txnid"))

        // 111111 is wrong, and the gateway answers that 2 attempts are left.
        vm.submitOtp("111111", true)
        awaitMain { vm.otpAttemptsError.value != null }
        assertEquals("Incorrect OTP, 2 attempts left", vm.otpAttemptsError.value)
        vm.submitOtp("123456", false)
        awaitMain { callback.calls.isNotEmpty() }
        assertEquals(listOf("success"), callback.calls)
        // Passing false to submitOtp logs otp_submit_auto, which is the event just before the
        // last.
        assertEquals("otp_submit_auto", JSONObject(analytics.events[analytics.events.size - 2]).getString("value"))
    }

    @Test
    fun resendOtpRestartsResendTimer() {
        val vm = nativeOtpStep(RecordingCallback())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        vm.resendOtp()
        awaitMain { vm.resendMessage.value != null }
        assertEquals("Otp sent successfully!", vm.resendMessage.value)
        assertEquals(false, vm.resendEnabled.value)
        // One resend leaves 1 attempt, since the gateway counts 2 minus the resends so far.
        assertEquals(1, vm.resendAttemptsLeft)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(true, vm.resendEnabled.value)

        vm.resendOtp()
        awaitMain { vm.resendAttemptsLeft == 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // After the second resend no attempts are left, so the timer's onFinish no longer enables
        // resend.
        assertEquals(false, vm.resendEnabled.value)
    }

    @Test
    fun issuerFallbacks() {
        val shown = RecordingCallback(fallback = true)
        val issuer = session(shown)
        issuer.startPayment(card("4111111111111111"))
        awaitMain { issuer.issuerUrlData.value != null }
        assertEquals(gatewayUrl + "acs", issuer.issuerUrlData.value)
        // The post data is built from the issuer form as MD=referenceId&PaReq=...
        assertTrue(issuer.postDataData.value!!.startsWith("MD=" + issuer.referenceId + "&PaReq="))
        assertEquals(issuer.postDataData.value, shown.acsRequest!!.issuerPostData)

        val declined = RecordingCallback(fallback = false)
        val template = session(declined)
        template.startPayment(card("3111111111111111"))
        awaitMain { template.cancelled.value == true }
        // The merchant gets the template already decoded, since the plain txnid input can be found
        // in it.
        assertTrue(declined.acsRequest!!.acsTemplate!!.contains("value=\"t1\""))
        // Declining the template cancels the payment: acsTemplateData stays null and the session
        // ends.
        assertNull(template.acsTemplateData.value)
        assertNull(OtpAssistHolder.callback)
    }

    @Test
    fun networkErrors() {
        // Binds a socket and closes it at once, leaving a port nobody listens on, so the
        // connection fails and reports error 1002.
        val closedPort = ServerSocket(0).use { it.localPort }
        val noAnswer = RecordingCallback()
        session(noAnswer, "http://127.0.0.1:$closedPort/").startPayment(card("5123456789012346"))
        awaitMain { noAnswer.calls.isNotEmpty() }
        assertEquals(listOf("error:1002"), noAnswer.calls)

        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setResponseCode(504).setBody("<html>Gateway Timeout</html>")) }
            val timedOut = RecordingCallback()
            session(timedOut, server.url("/").toString()).startPayment(card("5123456789012346"))
            awaitMain { timedOut.calls.isNotEmpty() }
            assertEquals(listOf("error:1003"), timedOut.calls)
            assertEquals(2, server.requestCount)
        }

        disconnect()
        val offline = RecordingCallback()
        val vm = session(offline)
        vm.startPayment(card("5123456789012346"))
        // With no active network, error 1001 is reported at once and no request is sent.
        assertEquals(listOf("error:1001"), offline.calls)
        assertTrue(gateway.requests.isEmpty())
        // Set by hand because no initiate answer has arrived to provide it.
        vm.actionUrl = gatewayUrl + "ResponseHandler"
        vm.submitOtp("123456", true)
        shadowOf(Looper.getMainLooper()).idle()
        // Offline, submitOtp puts the no-network message in resendMessage.
        assertEquals("No network, please check your connection", vm.resendMessage.value)
    }
}
