package com.payu.otpassist.viewmodel

import android.os.Looper
import com.payu.otpassist.OtpAssistCallback
import com.payu.otpassist.models.PayUAcsRequest
import org.robolectric.Shadows.shadowOf

/** Records each merchant call as "success", "failure" or "error:CODE"; answers fallbacks with [fallback]. */
class RecordingCallback(private val fallback: Boolean = true) : OtpAssistCallback {
    /**
     * Calls in the order they arrived.
     */
    val calls = mutableListOf<String>()
    /**
     * The last request passed to shouldHandleFallback, kept so tests can read it.
     */
    var acsRequest: PayUAcsRequest? = null

    override fun onPaymentInitiate(response: String?) {}

    override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) {
        calls += "success"
    }

    override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) {
        calls += "failure"
    }

    override fun onError(errorCode: String, errorMessage: String) {
        calls += "error:$errorCode"
    }

    override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean {
        acsRequest = payUAcsRequest
        return fallback
    }
}

/** Runs the main looper until [done], as answers from the network arrive on it. */
fun awaitMain(done: () -> Boolean) {
    // A 10 second wall-clock limit; past it, check fails with "timed out".
    val deadline = System.currentTimeMillis() + 10_000
    // Run once first so answers already posted count before the first check.
    shadowOf(Looper.getMainLooper()).idle()
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The sleep gives OkHttp's threads time to post their answers.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
