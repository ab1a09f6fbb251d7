/* Stand-in for the analytics library, which no registry serves. */
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType { PAYU_ANALYTICS, PAYU_DEVICE_ANALYTICS }
