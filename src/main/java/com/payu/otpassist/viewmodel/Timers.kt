package com.payu.otpassist.viewmodel

import android.os.CountDownTimer

/** When it ends, resend is enabled again while attempts are left. */
internal class ResendTimer(
    private val viewModel: OtpAssistViewModel, millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Only the end of the countdown matters.
     */
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // With no attempts left resend stays disabled; the flow test expects false after the last
        // resend.
        if (viewModel.resendAttemptsLeft > 0) viewModel.resendEnabled.postValue(true)
    }
}

/** Ends the wait for the OTP step with the timeout event. */
internal class EnrollTimer(
    private val viewModel: OtpAssistViewModel, millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    /**
     * EnrollTimer and SubmitTimer end the same way.
     */
    override fun onFinish() = viewModel.showTimeout()
}

/** Ends the submit window with the timeout event. */
internal class SubmitTimer(
    private val viewModel: OtpAssistViewModel, millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() = viewModel.showTimeout()
}
