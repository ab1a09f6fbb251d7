/*
 * Sets a merchant callback and config in OtpAssistHolder, builds an OtpAssistViewModel with the
 * factory's analytics, and prints every LiveData change and callback. pay runs two sessions
 * against one GatewayStandIn server. The first uses a card starting with 5: a wrong OTP, a resend
 * once the resend timer has run, then the right OTP. The second uses a card starting with 4, which
 * goes to the issuer page. Each final callback sets the finished flag, and waitFor polls that flag
 * between steps.
 */
package com.payu.otpassist.example

import android.os.Looper
import com.payu.otpassist.OtpAssistCallback
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistHolder
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import gateway.GatewayStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example: what a merchant's app does to take a card payment through its OTP step, run on
 * Robolectric (Android's host here) against the gateway stand-in. Not part of the test run:
 * mvn -B -ntp -q test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every final callback sets this to true, including the fallback.
     */
    private var finished = false

    private val callback = object : OtpAssistCallback {
        override fun onPaymentInitiate(response: String?) = println("initiated: $response")

        override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) {
            println("payment succeeded: $payUResponse")
            finished = true
        }

        override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) {
            println("payment failed: $payUResponse")
            finished = true
        }

        override fun onError(errorCode: String, errorMessage: String) {
            println("error $errorCode: $errorMessage")
            finished = true
        }

        override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean {
            println("issuer page: ${payUAcsRequest.issuerUrl} with ${payUAcsRequest.issuerPostData}")
            finished = true
            // Returning true means the merchant shows the issuer page, so this session ends here.
            return true
        }
    }

    private fun session(paymentUrl: String): OtpAssistViewModel {
        OtpAssistHolder.callback = callback
        OtpAssistHolder.config = OtpAssistConfig().apply {
            this.paymentUrl = paymentUrl
            waitingTime = 30_000L
        }
        // Cleared before each session, so the second payment waits for its own outcome and not the
        // first one's.
        finished = false
        val analytics = AnalyticsFactory(app).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS)
        return OtpAssistViewModel(app, analytics).apply {
            // observeForever needs no lifecycle owner; the values print only when the main looper
            // is idled.
            processingMessage.observeForever { println("shows: $it") }
            statusMessage.observeForever { println("status: $it") }
            otpAttemptsError.observeForever { println("OTP error: $it") }
            resendMessage.observeForever { println("resend: $it") }
        }
    }

    /** Lets the main looper run while the gateway answers. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up silently after at most 500 rounds with a 10 ms sleep each, about five seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun pay() {
        val gateway = GatewayStandIn()
        val paymentUrl = gateway.start()
        // %d fills the txnid and %s fills the card number; %%40 formats to a literal %40, which
        // decodes to @.
        val postData = "key=merchantKey&txnid=txn%d&amount=10.00&productinfo=book&firstname=Asha" +
            "&email=asha%%40example.com&ccnum=%s&ccexpmon=12&ccexpyr=2030&ccvv=123"

        val payment = session(paymentUrl)
        payment.startPayment(postData.format(1, "5123456789012346"))
        waitFor { payment.statusMessage.value != null }
        payment.submitOtp("111111", true)
        waitFor { payment.otpAttemptsError.value != null }
        // Moving fake time on by 15 seconds lets the resend timer finish, so resend is enabled
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        payment.resendOtp()
        waitFor { payment.resendMessage.value != null }
        payment.submitOtp("123456", true)
        waitFor { finished }

        val issuerPayment = session(paymentUrl)
        // A card starting with 4 is sent to the issuer page, which reaches shouldHandleFallback.
        issuerPayment.startPayment(postData.format(2, "4111111111111111"))
        waitFor { finished }
        gateway.stop()
    }
}
