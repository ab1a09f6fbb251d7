/* Stand-in for the analytics library, which no registry serves: it sends nothing anywhere. */
package com.payu.payuanalytics.analytics.model

import android.util.Log

open class PayUAnalytics {
    /** Every payload logged, in order. */
    val events: MutableList<String> = ArrayList()

    fun log(payload: String) {
        Log.d(javaClass.simpleName, payload)
        events.add(payload)
    }
}
