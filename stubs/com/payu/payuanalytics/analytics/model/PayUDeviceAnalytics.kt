/* Stand-in for the analytics library, which no registry serves. */
package com.payu.payuanalytics.analytics.model

class PayUDeviceAnalytics : PayUAnalytics()
