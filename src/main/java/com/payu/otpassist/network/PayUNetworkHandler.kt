package com.payu.otpassist.network

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** POSTs form requests off the main thread and reports each answer on it. */
class PayUNetworkHandler {
    /**
     * Every report goes through this handler, so listeners always hear on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written by executeApi and read by cancel from other threads; only the latest call is kept.
     */
    @Volatile
    private var call: Call? = null

    fun executeApi(data: PayUNetworkData, listener: PayUAsyncTaskResponse) {
        val request = try {
            // OkHttp throws IllegalArgumentException for an empty or malformed URL; that is
            // reported as no answer.
            Request.Builder().url(data.url.orEmpty())
                .post(data.request.orEmpty().toRequestBody(FORM))
                .build()
        } catch (e: IllegalArgumentException) {
            // Posted rather than called, so even this report arrives on the main thread after
            // executeApi returns.
            mainHandler.post { listener.onPayUAsyncTaskResponse(data.type, null, null, 0) }
            return
        }
        val newCall = client.newCall(request)
        // An earlier call still in flight is replaced here and cancel can no longer reach it.
        call = newCall
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(call) { listener.onPayUAsyncTaskResponse(data.type, null, null, 0) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    // string() reads and closes the body off the main thread; a read that breaks
                    // counts as a failure.
                    response.body?.string()
                } catch (e: IOException) {
                    return onFailure(call, e)
                }
                // Error statuses are delivered with their body too; the listener decides, e.g. 504
                // becomes error 1003.
                deliver(call) { listener.onPayUAsyncTaskResponse(data.type, body, response, response.code) }
            }
        })
    }

    /** A cancelled call reports nothing, even when its answer is already on its way. */
    private fun deliver(call: Call, report: () -> Unit) {
        // Checked twice, because cancel can land after the post is queued but before it runs.
        if (!call.isCanceled()) mainHandler.post { if (!call.isCanceled()) report() }
    }

    fun cancel() {
        call?.cancel()
    }

    private companion object {
        /** One client for every handler, so view models share its connection pool and threads. */
        val client = OkHttpClient()
        val FORM = "application/x-www-form-urlencoded".toMediaType()
    }
}
