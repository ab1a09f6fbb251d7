/*
 * Runs an OTP-assisted card payment and exposes its UI state as LiveData. startPayment sends the
 * initiate request through PayUNetworkHandler, and every network answer returns to
 * onPayUAsyncTaskResponse. That method routes each answer by its request type string to
 * handleInitiateResponse, the resend branch or handleSubmitOtpResponse. The initiate answer sets
 * actionUrl and referenceId, and submitOtp and resendOtp need both, so initiation must finish
 * first. Each finishing path ends in cancelTimersAndReset, which stops the timers and the network
 * handler and clears OtpAssistHolder's callback and config. After that, later callback calls made
 * with ?. do nothing. State is posted with postValue so it can be set from network callback
 * threads.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.animation.TimeAnimator
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.otpassist.OtpAssistHolder
import com.payu.otpassist.R
import com.payu.otpassist.models.InitiateResponse
import com.payu.otpassist.models.IssuerForm
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.models.ResendOtpMeta
import com.payu.otpassist.models.ResendOtpResponse
import com.payu.otpassist.models.SubmitOtpMeta
import com.payu.otpassist.models.SubmitOtpResponse
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.utils.NetworkUtils
import com.payu.otpassist.utils.UrlParser
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state of one payment attempt. The analytics instance passed in receives every logEvent
 * payload, and the class also acts as the network callback and the progress animator listener.
 */
internal class OtpAssistViewModel internal constructor(
    private val application: Application, var analytics: PayUAnalytics
) : AndroidViewModel(application), PayUAsyncTaskResponse, TimeAnimator.TimeListener {
    /**
     * Posts the generic error text used when an initiate answer cannot be parsed or lacks its
     * payment or enrollment status.
     */
    val errorMessage = MutableLiveData<String?>()
    val issuerUrlData = MutableLiveData<String?>()
    val postDataData = MutableLiveData<String?>()
    val processingMessage = MutableLiveData<String?>()
    val initiateResponseData = MutableLiveData<String?>()
    /**
     * Set by startPayment from the request's txnid and key parameters and written into every
     * logEvent payload. They stay null if the request lacked either parameter.
     */
    var txnId: String? = null
    var merchantKey: String? = null
    /**
     * Taken from the initiate answer's payment status and sent with both submit and resend
     * requests.
     */
    var referenceId: String? = null
    /**
     * Target URL for submit and resend. While it is null or empty, both return without sending
     * anything.
     */
    var actionUrl: String? = null
    /**
     * All four timers are cancelled and set to null together in cancelTimersAndReset.
     */
    var waitingTimer: CountDownTimer? = null
    var submitTimer: CountDownTimer? = null
    var enrollTimer: CountDownTimer? = null
    var resendTimer: CountDownTimer? = null
    /**
     * Progress counter advanced by onTimeUpdate in steps of progressStep up to progressMax. With
     * 25 and 10000, it takes 400 ticks to get from 0 to full.
     */
    var timeElapsed = 0
    /**
     * Set by each submitOtp call and later used to choose between the manual and automatic submit
     * analytics events.
     */
    var isManualSubmit = true
    val otpAttemptsError = MutableLiveData<String?>()
    val timeoutEvent = MutableLiveData<Boolean?>()
    val cancelled = MutableLiveData<Boolean?>()
    val resendEnabled = MutableLiveData<Boolean?>()
    val resendMessage = MutableLiveData<String?>()
    val statusMessage = MutableLiveData<String?>()
    val acsTemplateData = MutableLiveData<String?>()
    val bankLogo = MutableLiveData<Drawable?>()
    /**
     * A step of 25 against a maximum of 10000 gives 400 animator ticks before the timeout flag is
     * posted.
     */
    val progressStep = 25
    val progressMax = 10000
    /**
     * Duration in milliseconds of the enrollment timer, 180000 ms being three minutes.
     */
    val waitingTimeoutMillis = 180000

    // ---- In-flight request flags ----
    var isInitiating = false
    /**
     * True from the moment submitOtp sends its request until the submit_otp answer arrives.
     */
    var isSubmitting = false

    // ---- Resend attempts tracking ----
    var resendAttemptsLeft: Int = 1
    /**
     * The raw request saved by startPayment so that the single automatic retry after a gateway
     * timeout can send it again.
     */
    var pendingInitiateRequest: String? = ""
    /**
     * Counts automatic initiate retries. The check in onPayUAsyncTaskResponse allows one, and no
     * shown code resets it.
     */
    var initiateRetryCount = 0
    /**
     * The parsed initiate answer. handleWebFlow reads it, so handleInitiateResponse must set it
     * first.
     */
    var initiateResponse: InitiateResponse? = null
    /**
     * A single handler serves initiate, submit and resend. cancelTimersAndReset cancels whatever
     * it has in flight.
     */
    val networkHandler = PayUNetworkHandler()

    /**
     * Keeps only the last four characters of ccnum. For example, "4111111111111111" becomes
     * "****1111", while a missing or shorter value gives just "****".
     */
    fun maskCardNumber(params: HashMap<String, String>): String {
        if (params.containsKey("ccnum") && params["ccnum"]!!.length >= 4) {
            return "****" + params["ccnum"]?.takeLast(4)
        }
        return "****"
    }

    /**
     * Posted true when the web flow starts with either an issuer URL or an ACS template.
     */
    val loadingVisible = MutableLiveData<Boolean?>()
    val progressMessage = MutableLiveData<String?>()
    val enteredOtp = MutableLiveData<String?>()
    val errorDialog = MutableLiveData<String?>()
    val paymentDetails = MutableLiveData<String?>()
    val waitingText = MutableLiveData<String?>()
    val progressValue = MutableLiveData<Int?>()
    val timeoutFlag = MutableLiveData<Boolean?>()
    val waitingFinished = MutableLiveData<Boolean?>()
    val title = MutableLiveData<String?>()
    val timeListener = MutableLiveData<TimeAnimator.TimeListener?>()

    val loaderVisible = MutableLiveData<Boolean?>()
    val submitButtonEnabled = MutableLiveData<Boolean?>()
    val retryEnabled = MutableLiveData<Boolean?>()
    val resendVisible = MutableLiveData<Boolean?>()
    val paymentSuccessful = MutableLiveData<Boolean?>()
    val isEnrolled = MutableLiveData<Boolean?>()

    /**
     * Posts false rather than setting the value directly, so it can be called from the network
     * callback thread.
     */
    fun hideLoader() {
        loaderVisible.postValue(false)
    }

    /**
     * Gives the raw answer to the merchant callback before parsing it. Then it ends in one of
     * three ways: completed payment, native OTP entry for an enrolled card, or the web flow or a
     * failure otherwise.
     */
    fun handleInitiateResponse(response: String?) {
        try {
            OtpAssistHolder.callback?.onPaymentInitiate(response)
            initiateResponse = UrlParser.parseInitiateResponse(response)

            // Both statuses are required. If either is missing, the flow ends with a generic error
            // instead of guessing the outcome.
            if (initiateResponse!!.paymentStatus == null || initiateResponse!!.enrollmentStatus == null) {
                errorMessage.postValue("Something went wrong , please verify with your server.")
                cancelTimersAndReset()
            } else {
                // A status of "success" in any letter case means the payment is already complete
                // at initiation, so no OTP step is needed.
                if ("success".equals(
                        initiateResponse!!.paymentStatus!!.status, ignoreCase = true
                    )
                ) {
                    OtpAssistHolder.callback?.onPaymentSuccess(null, response)

                    vibrateOnSuccess()

                    cancelTimersAndReset()
                } else {
                    // Only the statusCode "Enrolled" continues the payment. Any other code,
                    // including null, is reported as a failure and ends the flow.
                    when (initiateResponse?.paymentStatus?.statusCode) {
                        "Enrolled" -> {
                            // Joins bank name and message with a space, for example "Some Bank OTP
                            // sent". It is posted only when both are present.
                            if (initiateResponse?.enrollmentStatus?.bankName != null && initiateResponse?.enrollmentStatus?.message != null) {
                                paymentDetails.postValue(initiateResponse?.enrollmentStatus?.bankName + " " + initiateResponse?.enrollmentStatus?.message)
                            }
                            // An enrolled card takes the native OTP flow inside the SDK. A card
                            // that is not enrolled falls back to the issuer's web page.
                            if (initiateResponse?.enrollmentStatus?.isEnrolled!!) {
                                logEvent(
                                    "otp_assist_event",
                                    Constants.PAYMENT_OPTION + "_" + Constants.NATIVE_FLOW
                                )
                                initiateResponseData.postValue(response)
                                resendEnabled.postValue(false)
                                // Resend stays disabled while this timer runs for 15000 ms with
                                // 1000 ms ticks.
                                resendTimer = ResendTimer(
                                    this, (15 * 1000).toLong(), 1000
                                ).start()
                                setStatusMessage(application.getString(R.string.payu_auto_reading_otp))
                                // These two values are what submitOtp and resendOtp need, so both
                                // are stored before any OTP can be submitted.
                                actionUrl = initiateResponse?.redirectData?.actionUrl
                                referenceId = initiateResponse?.paymentStatus?.referenceId
                                // Starts the enrollment timer for waitingTimeoutMillis, 180000 ms,
                                // with a 1000 ms tick.
                                enrollTimer = EnrollTimer(
                                    this, waitingTimeoutMillis.toLong(), 1000
                                ).start()
                            } else {
                                handleWebFlow()
                            }
                        }

                        else -> {
                            OtpAssistHolder.callback?.onPaymentFailure(null, response)
                            cancelTimersAndReset()
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            errorMessage.postValue("Something went wrong , please verify with your server.")
            cancelTimersAndReset()
        }
    }

    /**
     * Builds a JSON payload with transaction id, merchant key, event name, URL-encoded value,
     * package name, local timestamp and app version name. If building the payload throws, "{}" is
     * sent instead, so analytics.log is reached on every call.
     */
    fun logEvent(event: String, value: String) {
        val context = application
        val payload: String = try {
            val json = JSONObject()
            json.put("txnid", txnId)
            json.put("merchant_key", merchantKey)
            json.put(Constants.EVENT_KEY, event)
            // URL-encodes the value, so "1002|startPayment" is sent as "1002%7CstartPayment".
            json.put(Constants.VALUE, URLEncoder.encode(value, "UTF-8"))
            json.put("package_name", context.packageName)
            val timestamp = try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            json.put(Constants.TIMESTAMP, timestamp)
            // The version name stays empty if the package lookup fails.
            var versionName = ""
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                versionName = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            json.put(Constants.VERSION_CODE, versionName)
            json.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
        analytics.log(payload)
    }

    /**
     * Logs the code and source joined by a pipe, such as "1001|startPayment", then passes the code
     * and message to the merchant callback if one is set.
     */
    fun reportError(errorCode: String, errorMsg: String, source: String) {
        logEvent("otp_assist_event", "$errorCode|$source")
        OtpAssistHolder.callback?.onError(errorCode, errorMsg)
    }

    /**
     * Returns before any in-flight state is set when the device is offline or no actionUrl is
     * known yet. Otherwise it marks the submit as in flight, starts a 10000 ms submit timer and
     * posts the OTP.
     */
    fun submitOtp(otp: String?, isManual: Boolean) {
        this.isManualSubmit = isManual
        val isConnected = NetworkUtils.isConnected(application)
        if (!isConnected) {
            resendMessage.postValue(application.getString(R.string.payu_otp_no_network))
            return
        }
        if (actionUrl.isNullOrEmpty()) return
        isSubmitting = true
        submitTimer = SubmitTimer(this, 10000, 1000).start()
        processingMessage.postValue(application.getString(R.string.payu_confirming_your_payment))
        // With referenceId "R1" and OTP "123456", the body is "referenceId=R1&otp=123456".
        val request = "referenceId=" + referenceId + "&otp=" + otp
        val networkData = PayUNetworkData()
        networkData.request = request
        networkData.url = actionUrl
        // onPayUAsyncTaskResponse uses this type string to route the answer to the submit branch.
        networkData.type = "submit_otp"
        networkHandler.executeApi(networkData, this)
    }

    /** Asks the gateway for a new OTP; its "resend_otp" answer restarts the resend timer. */
    fun resendOtp() {
        if (!NetworkUtils.isConnected(application)) {
            resendMessage.postValue(application.getString(R.string.payu_otp_no_network))
            return
        }
        if (actionUrl.isNullOrEmpty()) return
        val networkData = PayUNetworkData()
        // With referenceId "R1", the body is "referenceId=R1&resendOtp=1".
        networkData.request = "referenceId=$referenceId&resendOtp=1"
        networkData.url = actionUrl
        networkData.type = "resend_otp"
        networkHandler.executeApi(networkData, this)
    }

    /**
     * Every finishing path calls this. Setting each timer to null after cancelling it means a
     * repeated call only cancels nothing. Posting cancelled lets the UI close.
     */
    fun cancelTimersAndReset() {
        enrollTimer?.cancel()
        waitingTimer?.cancel()
        resendTimer?.cancel()
        submitTimer?.cancel()
        waitingTimer = null
        enrollTimer = null
        resendTimer = null
        submitTimer = null
        cancelled.postValue(true)

        // Cancel any pending network call and drop the merchant's callback and config.
        networkHandler.cancel()
        OtpAssistHolder.callback = null
        OtpAssistHolder.config = null
    }

    /**
     * Reads metaData.submitOtp into a status and attemptsLeft. If metaData or submitOtp is
     * missing, nothing is posted and the flow stays open.
     */
    fun handleSubmitOtpResponse(jsonResponse: String?) {
        try {
            val response = JSONObject(jsonResponse!!)
            val metaData =
                if (response.has("metaData")) response.optJSONObject(
                    "metaData"
                )!! else null
            var responseModel: SubmitOtpResponse? = null
            metaData?.let { s ->
                val submitOtpMeta = s.takeIf {
                    it.has("submitOtp")
                }?.let { sm ->
                    SubmitOtpMeta(
                        sm.optJSONObject("submitOtp")!!.optString("status"),
                        sm.optJSONObject("submitOtp")!!.optInt("attemptsLeft")
                    )
                }
                responseModel = SubmitOtpResponse(
                    s.optString("message"),
                    s.optString("referenceId"),
                    s.optString("statusCode"),
                    submitOtpMeta,
                    s.optString("txnId"),
                    s.optString("unmappedStatus")
                )
            }
            val submitOtpMeta = responseModel?.submitOtpMeta
            if (submitOtpMeta != null) {
                // A "failed" status in any letter case re-enables the submit button and prompts
                // for the OTP again before checking how many attempts remain.
                if (!submitOtpMeta.status.isNullOrEmpty() && submitOtpMeta.status!!.lowercase(Locale.ROOT)
                        .equals("failed")
                ) {
                    retryEnabled.postValue(false)
                    submitButtonEnabled.postValue(true)
                    hideLoader()
                    setStatusMessage(application.getString(R.string.payu_submit_otp))

                    // With attemptsLeft 2, the server message is shown and the user may retry.
                    // With 0, the failure goes to the merchant and the flow ends.
                    if (submitOtpMeta.attemptsLeft != null && submitOtpMeta.attemptsLeft!! > 0) {
                        if (!responseModel?.message.isNullOrEmpty())
                            otpAttemptsError.postValue(responseModel?.message)
                    } else {
                        logEvent("trxn_status_otp_assist_sdk", "failure")
                        OtpAssistHolder.callback?.onPaymentFailure(null, jsonResponse)
                        cancelTimersAndReset()
                    }
                }
                // Unlike the failed check, this compares the status exactly, so only the lowercase
                // "success" completes the payment.
                if (submitOtpMeta.status == "success") {
                    logEvent("trxn_status_otp_assist_sdk", "success")
                    OtpAssistHolder.callback?.onPaymentSuccess(null, jsonResponse)
                    vibrateOnSuccess()
                    cancelTimersAndReset()
                }
            }

        } catch (e: JSONException) {
            // Reached when the submit answer is not valid JSON.
            reportError(
                "1000", "Something went wong.", "handleSubmitOtpResponse"
            )
        }
    }

    /**
     * An issuer URL takes precedence over an ACS template, and when neither is present nothing is
     * done. In both branches, the merchant's shouldHandleFallback decides the outcome. True posts
     * the data for the UI to load, while false or a missing callback ends the flow.
     */
    fun handleWebFlow() {
        if (!initiateResponse?.redirectData?.issuerUrl.isNullOrEmpty()) {
            val issuerForm: IssuerForm? =
                initiateResponse?.redirectData?.issuerForm

            loadingVisible.postValue(true)
            // Builds a form body such as "MD=a&PaReq=b&TermUrl=c" from the issuer form fields.
            val postData = "MD=" + issuerForm?.md + "&PaReq=" + issuerForm?.paReq + "&TermUrl=" + issuerForm?.termUrl
            Log.v("okhttp", "IssuerUrl Postdata =============>>>>>>>>>> $postData")

            logEvent(
                "otp_assist_event",
                Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ISSUER_URL
            )
            val payUAcsRequest = PayUAcsRequest()
            payUAcsRequest.issuerUrl = initiateResponse?.redirectData?.issuerUrl
            payUAcsRequest.issuerPostData = postData
            // The result is null when no merchant callback is registered, and that case also ends
            // the flow.
            val shouldHandleFallBack = OtpAssistHolder.callback?.shouldHandleFallback(payUAcsRequest)

            if (shouldHandleFallBack != null) {
                logEvent(
                    "otp_assist_event", Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + shouldHandleFallBack
                )
                if (shouldHandleFallBack) {
                    postDataData.postValue(postData)
                    issuerUrlData.postValue(initiateResponse?.redirectData?.issuerUrl)
                    // The stored referenceId is replaced only when the answer carries a non-empty
                    // one.
                    if (!initiateResponse?.paymentStatus?.referenceId.isNullOrEmpty()) {
                        referenceId = initiateResponse?.paymentStatus?.referenceId
                    }
                } else {
                    cancelTimersAndReset()
                }
            } else {
                cancelTimersAndReset()
            }

        } else if (!initiateResponse?.redirectData?.acsTemplate.isNullOrEmpty()) {
            logEvent(
                "otp_assist_event",
                Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE
            )
            loadingVisible.postValue(true)
            // If the template is not valid Base64, decodedData stays null and null is what gets
            // handed to the merchant and posted.
            var decodedData: String? = null
            try {
                val data = Base64.decode(
                    initiateResponse?.redirectData?.acsTemplate, Base64.DEFAULT
                )
                decodedData = String(data, Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
            }

            val payUAcsRequest = PayUAcsRequest()
            payUAcsRequest.acsTemplate = decodedData
            val shouldHandleFallBack = OtpAssistHolder.callback?.shouldHandleFallback(payUAcsRequest)
            if (shouldHandleFallBack != null) {
                logEvent(
                    "otp_assist_event", Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + shouldHandleFallBack
                )
                if (shouldHandleFallBack) {
                    acsTemplateData.postValue(decodedData)
                    if (!initiateResponse?.paymentStatus?.referenceId.isNullOrEmpty()) {
                        referenceId = initiateResponse?.paymentStatus?.referenceId
                    }
                } else {
                    cancelTimersAndReset()
                }
            } else {
                cancelTimersAndReset()
            }
        }
    }

    /**
     * When offline, it reports error 1001 and stops before any state changes. Otherwise it saves
     * the request for a retry, sends device details to device analytics when key and txnid are
     * present, then adds the flow flag and the SDK platform entry and posts to the configured
     * payment URL.
     */
    fun startPayment(payURequest: String?) {
        val isConnected = NetworkUtils.isConnected(application)
        if (!isConnected) {
            reportError("1001", "No Internet", "startPayment")
            return
        }
        isInitiating = true

        // Save for retry
        pendingInitiateRequest = payURequest

        val resultParams = UrlParser.parseParams(payURequest)
        // Device details are logged only for requests that carry both key and txnid. An exception
        // while logging them is printed and does not stop the payment.
        if (resultParams.containsKey("key") && resultParams.containsKey("txnid")) {
            merchantKey = resultParams["key"].toString()
            txnId = resultParams["txnid"].toString()
            val finalMerchantKey = resultParams["key"].toString()
            val finalTxnId = resultParams["txnid"].toString()
            try {
                val clientPayload = JSONObject()
                clientPayload.put("txnid", finalTxnId)
                clientPayload.put("merchant_key", finalMerchantKey)
                clientPayload.put("os_version", "" + Build.VERSION.SDK_INT)
                clientPayload.put("device_manufacturer", Build.MANUFACTURER)
                clientPayload.put("device_model", Build.MODEL)
                clientPayload.put("otp_assist_sdk_version", "1.2.0")
                clientPayload.put("package_name", application.packageName)
                val payUAnalytics = AnalyticsFactory(
                    application.applicationContext
                ).getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS) as PayUDeviceAnalytics
                payUAnalytics.log(clientPayload.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Request the server-to-server flow
        val updatedPayURequest = payURequest + "&txn_s2s_flow=4"
        processingMessage.postValue(application.getString(R.string.payu_processing_your_payment))
        val networkData = PayUNetworkData()
        val params = UrlParser.parseParams(updatedPayURequest)
        val sdkPlatform = if (params.containsKey("sdk_platform")) params["sdk_platform"] else ""
        var urlEncodedSdkPlatform = ""
        try {
            // An existing sdk_platform value is read as a JSON array, and this SDK's entry is
            // added to it. With no value, the result is a one-element array holding only this
            // SDK's entry.
            val sdkPlatformArray = if (sdkPlatform.isNullOrEmpty()) JSONArray() else JSONArray(sdkPlatform)
            val sdkPlatformObject = JSONObject()
            sdkPlatformObject.put("platform", "android")
            sdkPlatformObject.put("name", "otp_assist")
            sdkPlatformObject.put("version", "1.2.0")
            sdkPlatformArray.put(sdkPlatformObject)
            params["sdk_platform"] = sdkPlatformArray.toString()
            urlEncodedSdkPlatform = UrlParser.toQueryString(params)
        } catch (e: JSONException) {
            // If the existing sdk_platform is not a valid JSON array, the parameters are sent with
            // that value unchanged.
            urlEncodedSdkPlatform = UrlParser.toQueryString(params)
        }
        networkData.request = urlEncodedSdkPlatform
        networkData.type = "initiate_payment_response"
        // The endpoint is the configured paymentUrl with "_payment" appended.
        networkData.url = OtpAssistHolder.config?.paymentUrl + "_payment"
        networkHandler.executeApi(networkData, this)
    }

    /**
     * Routes by request type, and unknown types are ignored. In the initiate and submit branches,
     * a responseCode of 0 is treated as a network timeout and ends the flow with error 1002.
     */
    override fun onPayUAsyncTaskResponse(
        requestType: String?, jsonResponse: String?, response: okhttp3.Response?, responseCode: Int
    ) {
        when (requestType) {
            "initiate_payment_response" -> {
                // Mark initiate call finished
                isInitiating = false
                if (responseCode == 0) {
                    reportError(
                        "1002", "Network timeout, please verify with your server.", "checkInitiateResponse"
                    )
                    cancelTimersAndReset()
                } else {
                    // Treats an answer as a gateway timeout when its JSON has that key, or when
                    // the body is not valid JSON at all.
                    val hasGatewayTimeout: Boolean = try {
                        val jsonObject = JSONObject(jsonResponse!!)
                        jsonObject.has("Gateway timeout, please verify with your server.")
                    } catch (e: JSONException) {
                        true
                    }
                    if (hasGatewayTimeout) {
                        // Auto-retry initiate once
                        if (initiateRetryCount == 0) {
                            // The first timeout sets the count to 1 and calls startPayment again
                            // with the saved request. A later timeout reports error 1003 and ends
                            // the flow.
                            initiateRetryCount++
                            if (!pendingInitiateRequest.isNullOrEmpty()) {
                                startPayment(pendingInitiateRequest)
                            }
                        } else {
                            reportError(
                                "1003",
                                "Gateway timeout, please verify with your server.",
                                "checkInitiateResponse"
                            )
                            cancelTimersAndReset()
                        }
                    } else {
                        handleInitiateResponse(jsonResponse)
                    }
                }
            }

            "resend_otp" -> {
                // The resend event is logged before the answer is parsed, whatever the outcome.
                logEvent("otp_assist_event", Constants.OTP_RESEND)
                try {
                    val jsonObject = JSONObject(jsonResponse!!)
                    var resendOtpResponse: ResendOtpResponse? = null
                    if (jsonObject.has("metaData")) {
                        jsonObject.optJSONObject("metaData")!!.let { meta ->
                            val resendOtpMetaData = if (meta.has("resendOtp")) {
                                // A resendOtp object without attemptsLeft is ignored, so the
                                // resend timer is not restarted.
                                meta.optJSONObject("resendOtp")!!.takeIf { it.has("attemptsLeft") }?.let {
                                    ResendOtpMeta(
                                        it.optString("status"),
                                        it.optInt("attemptsLeft")
                                    )
                                }
                            } else null
                            resendOtpResponse = ResendOtpResponse(
                                meta.optString("message"),
                                meta.optString("referenceId"),
                                meta.optString("statusCode"),
                                resendOtpMetaData,
                                meta.optString("txnId"),
                                meta.optString("unmappedStatus")
                            )
                        }
                    }

                    resendOtpResponse?.resendOtpMeta?.let { resendOtpMetaData ->
                        if (resendOtpMetaData.attemptsLeft != null) {
                            resendAttemptsLeft = resendOtpMetaData.attemptsLeft!!
                            resendEnabled.postValue(false)
                            // Any count of zero or more restarts the 15000 ms resend timer and
                            // confirms the send. A negative count leaves resend disabled.
                            if (resendAttemptsLeft >= 0) {
                                resendEnabled.postValue(false)
                                resendTimer = ResendTimer(
                                    this, (15 * 1000).toLong(), 1000
                                ).start()
                                resendMessage.postValue("Otp sent successfully!")
                            }
                        }
                    }
                } catch (e: JSONException) {
                    reportError(
                        "1000",
                        "Something went wong.",
                        "handleResendOtpResponse"
                    )
                }
            }

            "submit_otp" -> {
                // Mark submit call finished
                isSubmitting = false
                if (responseCode == 0) {
                    reportError(
                        "1002", "Network timeout, please verify with your server.", "checkSubmitOtpResponse"
                    )
                    cancelTimersAndReset()
                } else {
                    val hasGatewayTimeout: Boolean = try {
                        val jsonObject = JSONObject(jsonResponse!!)

                        jsonObject.has("Gateway timeout, please verify with your server.")
                    } catch (e: JSONException) {
                        true
                    }
                    // Unlike initiation, a submit gateway timeout is not retried. It reports error
                    // 1003 and ends the flow.
                    if (hasGatewayTimeout) {
                        // Submit is not retried on gateway timeout
                        reportError(
                            "1003",
                            "Gateway timeout, please verify with your server.",
                            "checkSubmitOtpResponse"
                        )
                        cancelTimersAndReset()
                    } else {
                        try {
                            // isManualSubmit, set by the last submitOtp call, chooses which submit
                            // event is logged before the answer is handled.
                            if (isManualSubmit) logEvent(
                                "otp_assist_event", Constants.OTP_SUBMIT_MANUALLY
                            ) else logEvent("otp_assist_event", Constants.OTP_SUBMIT_AUTO)
                            handleSubmitOtpResponse(jsonResponse)
                        } catch (e: JSONException) {
                            reportError(
                                "1000",
                                "Something went wong.",
                                "checkSubmitOtpResponse"
                            )
                        }
                    }
                }
                // Clear the in-flight flag and stop the submit timer
                isSubmitting = false
                // Runs after every submit branch. If cancelTimersAndReset has already set the
                // timer to null, the safe call does nothing.
                submitTimer?.cancel()
            }
        }
    }

    /**
     * Posts the current value and then advances it by 25, capped at 10000. From 9975 it reaches
     * 10000, and from then on each tick posts 10000 along with timeoutFlag true.
     */
    override fun onTimeUpdate(animation: TimeAnimator, totalTime: Long, deltaTime: Long) {
        progressValue.postValue(timeElapsed)
        if (timeElapsed >= progressMax) {
            timeoutFlag.postValue(true)
        } else {
            timeElapsed = progressMax.coerceAtMost(timeElapsed + progressStep)
        }
    }

    fun showTimeout() {
        timeoutEvent.postValue(true)
    }

    fun setStatusMessage(message: String?) {
        statusMessage.postValue(message)
    }

    /**
     * Does nothing unless config supplies waitingTime. Each second it shows the remaining whole
     * seconds, so 42500 ms left becomes "… 42S" after integer division. At the end it posts
     * waitingFinished and prompts for manual OTP entry.
     */
    fun startWaitingTimer() {
        val waitingTime = OtpAssistHolder.config?.waitingTime
        if(waitingTime != null) {
            waitingTimer = object : CountDownTimer(waitingTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val timeLeft = millisUntilFinished / 1000
                    waitingText.postValue(
                        application.getString(R.string.payu_waiting_for_otp) + " " + timeLeft + "S"
                    )
                }

                override fun onFinish() {
                    waitingFinished.postValue(true)
                    setStatusMessage(application.getString(R.string.payu_submit_otp))
                }
            }.start()
        }
    }

    /**
     * Vibrates for 500 ms only when config asks for it and the VIBRATE permission is granted. It
     * uses VibrationEffect on API 26 and above and the older duration call below that.
     */
    fun vibrateOnSuccess() {
        val config = OtpAssistHolder.config
        if (config?.shouldVibrateAfterPaymentSuccess!!) {
            if (ContextCompat.checkSelfPermission(
                    application, Manifest.permission.VIBRATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val vibrator = application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(
                            500, VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator?.vibrate(500)
                }
            }
        }
    }
}
