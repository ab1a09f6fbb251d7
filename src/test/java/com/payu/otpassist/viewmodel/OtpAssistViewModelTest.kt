/*
 * Drives OtpAssistViewModel directly on Robolectric. The tests hand it answer bodies through
 * onPayUAsyncTaskResponse and the handle methods, with no network, then check its LiveData, the
 * merchant callback, the analytics payloads and OtpAssistHolder. setUp puts one RecordingCallback
 * and one config in the holder before it builds the view model. A test that expects a session to
 * end calls startSession again before its next step. Idling the main looper delivers posted
 * values, and idleFor moves fake time on so the CountDownTimers fire.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.animation.TimeAnimator
import android.app.Application
import android.os.Looper
import android.os.Vibrator
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistHolder
import com.payu.otpassist.utils.UrlParser
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpAssistViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new PayUAnalytics rather than the factory's shared instance, so events holds only this
     * test's payloads.
     */
    private val analytics = PayUAnalytics()
    private val callback = RecordingCallback()
    /**
     * JUnit creates a new test instance for every test, so each test changes its own config.
     */
    private val config = OtpAssistConfig()
    private lateinit var vm: OtpAssistViewModel

    @Before
    fun setUp() {
        startSession()
        vm = OtpAssistViewModel(app, analytics)
    }

    private fun startSession() {
        OtpAssistHolder.callback = callback
        OtpAssistHolder.config = config
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun initiate(json: String) {
        // Acts as if the network handler had answered with code 200 and no Response object; idle
        // then delivers the posted values.
        vm.onPayUAsyncTaskResponse("initiate_payment_response", json, null, 200)
        idle()
    }

    @Test
    fun successAtInitiateReportsVibratesAndEndsSession() {
        config.shouldVibrateAfterPaymentSuccess = true
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        // An upper-case SUCCESS at initiate already counts as a successful payment.
        initiate("""{"paymentStatus":{"status":"SUCCESS"},"enrollmentStatus":{}}""")
        assertEquals(listOf("success"), callback.calls)
        // With vibration enabled in the config and VIBRATE granted, success vibrates for 500 ms.
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // Ending the session clears both holder fields.
        assertNull(OtpAssistHolder.callback)
        assertNull(OtpAssistHolder.config)
    }

    @Test
    fun enrolledCardEntersNativeOtpStep() {
        val json = """{"paymentStatus":{"status":"pending","statusCode":"Enrolled","referenceId":"ref1"},
            "enrollmentStatus":{"bankName":"Bank","message":"OTP sent","isEnrolled":true},
            "redirectData":{"actionUrl":"http://127.0.0.1:1/ResponseHandler"}}"""
        initiate(json)
        // paymentDetails joins bankName and message with a space.
        assertEquals("Bank OTP sent", vm.paymentDetails.value)
        assertEquals("Auto reading OTP", vm.statusMessage.value)
        // initiateResponseData holds the raw body as it was received.
        assertEquals(json, vm.initiateResponseData.value)
        // Resend starts disabled until the resend timer has run.
        assertEquals(false, vm.resendEnabled.value)
        assertEquals("http://127.0.0.1:1/ResponseHandler", vm.actionUrl)
        assertEquals("ref1", vm.referenceId)
        assertEquals("payment_option_native_flow", JSONObject(analytics.events.last()).getString("value"))
        // After 15 seconds resend is enabled, but the wait for the OTP step has not yet timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(true, vm.resendEnabled.value)
        assertNull(vm.timeoutEvent.value)
        // Three more minutes end the wait: timeoutEvent becomes true, and the merchant still gets
        // no callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(true, vm.timeoutEvent.value)
        assertTrue(callback.calls.isEmpty())
    }

    @Test
    fun initiateFailuresEndTheSession() {
        initiate("""{"paymentStatus":{"status":"failure","statusCode":"Declined"},"enrollmentStatus":{}}""")
        assertEquals(listOf("failure"), callback.calls)
        assertNull(OtpAssistHolder.callback)

        startSession()
        // A pending answer with no enrollmentStatus and no redirectData sets the generic error
        // message and still ends the session.
        initiate("""{"paymentStatus":{"status":"pending","statusCode":"Enrolled"}}""")
        assertEquals("Something went wrong , please verify with your server.", vm.errorMessage.value)
        assertNull(OtpAssistHolder.callback)

        startSession()
        // No answer at all (null body, code 0) reports error 1002 and ends the session.
        vm.onPayUAsyncTaskResponse("initiate_payment_response", null, null, 0)
        assertEquals(listOf("failure", "error:1002"), callback.calls)
        assertNull(OtpAssistHolder.callback)
    }

    @Test
    fun submitOtpAnswers() {
        // A wrong OTP with attempts left keeps the session open: the message goes to
        // otpAttemptsError and the status returns to Submit OTP.
        vm.handleSubmitOtpResponse(
            """{"metaData":{"message":"Wrong OTP","submitOtp":{"status":"FAILED","attemptsLeft":2}}}"""
        )
        idle()
        assertEquals("Wrong OTP", vm.otpAttemptsError.value)
        assertEquals("Submit OTP", vm.statusMessage.value)
        assertTrue(callback.calls.isEmpty())

        // When no attempts are left, a failed OTP ends the payment as a failure.
        vm.handleSubmitOtpResponse("""{"metaData":{"submitOtp":{"status":"failed","attemptsLeft":0}}}""")
        assertEquals(listOf("failure"), callback.calls)
        assertNull(OtpAssistHolder.callback)

        startSession()
        // A success status is enough even when attemptsLeft is missing.
        vm.handleSubmitOtpResponse("""{"metaData":{"submitOtp":{"status":"success"}}}""")
        assertEquals(listOf("failure", "success"), callback.calls)
        assertNull(OtpAssistHolder.callback)
    }

    @Test
    fun logEventKeepsPayload() {
        vm.txnId = "txn1"
        vm.logEvent("otp_assist_event", "a b")
        val payload = JSONObject(analytics.events.single())
        assertEquals("txn1", payload.getString("txnid"))
        assertEquals("otp_assist_event", payload.getString("event_key"))
        // The value is form-encoded, so the space becomes +.
        assertEquals("a+b", payload.getString("value"))
        assertEquals("com.payu.otpassist", payload.getString("package_name"))
        assertEquals("1.2.0", payload.getString("version_code"))
    }

    @Test
    fun urlParserRoundTripsSdkPlatform() {
        // The key holds a space and an & that would split the pair if left unencoded; sdk_platform
        // holds JSON whose brackets and quotes must survive.
        val params = hashMapOf("key" to "k 1&2", "sdk_platform" to """[{"platform":"android","name":"x"}]""")
        val query = UrlParser.toQueryString(params)
        assertTrue(query.contains("sdk_platform=%5B%7B%22platform"))
        // parseParams returns a LinkedHashMap, which equals this HashMap by content.
        assertEquals(params, UrlParser.parseParams(query))
        assertTrue(UrlParser.parseParams(null).isEmpty())
    }

    @Test
    fun maskCardNumberKeepsLastFour() {
        assertEquals("****1111", vm.maskCardNumber(hashMapOf("ccnum" to "4111111111111111")))
        // A number shorter than four digits keeps none of its digits: 411 gives only ****.
        assertEquals("****", vm.maskCardNumber(hashMapOf("ccnum" to "411")))
    }

    @Test
    fun waitingTimerCountsDownThenAsksForOtp() {
        config.waitingTime = 3000L
        vm.startWaitingTimer()
        idle()
        // A waitingTime of 3000 ms shows as 3S.
        assertEquals("Waiting for OTP 3S", vm.waitingText.value)
        // When the three seconds have run out, the status switches to Submit OTP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(true, vm.waitingFinished.value)
        assertEquals("Submit OTP", vm.statusMessage.value)
    }

    @Test
    fun timeUpdatesRaiseTimeoutAfterProgressMax() {
        val animator = TimeAnimator()
        // After 400 calls with a 16 ms delta, progress is 9975, one step short of the 10000
        // maximum; the 401st call reaches the maximum and raises timeoutFlag.
        repeat(400) { vm.onTimeUpdate(animator, 0, 16) }
        idle()
        assertEquals(9975, vm.progressValue.value)
        assertNull(vm.timeoutFlag.value)
        vm.onTimeUpdate(animator, 0, 16)
        idle()
        assertEquals(10000, vm.progressValue.value)
        assertEquals(true, vm.timeoutFlag.value)
    }
}
