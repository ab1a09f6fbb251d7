/* Stand-in for the analytics library, which no registry serves: one logger a type, kept for the process. */
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

class AnalyticsFactory(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun getAnalyticsClass(type: AnalyticsType): PayUAnalytics = instances.getOrPut(type) {
        if (type == AnalyticsType.PAYU_DEVICE_ANALYTICS) PayUDeviceAnalytics() else PayUAnalytics()
    }

    private companion object {
        val instances = HashMap<AnalyticsType, PayUAnalytics>()
    }
}
