package com.altaria.vip

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import java.util.concurrent.Executors

/**
 * Shows the background image named by the server's app config behind a screen. Any failure (no
 * config, no URL, HTTP error, undecodable image) leaves the default background and shows nothing.
 */
object AppBackground {
    private val executor = Executors.newSingleThreadExecutor()

    fun apply(activity: Activity) {
        executor.execute {
            try {
                val url = Api.appConfig().background_url
                if (url.isNullOrBlank()) return@execute
                val bitmap = Api.downloadBitmap(url) ?: return@execute
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.window.setBackgroundDrawable(BitmapDrawable(activity.resources, bitmap))
                    }
                }
            } catch (_: Exception) {
                // تُترك الخلفية الافتراضية عند أي خطأ.
            }
        }
    }
}
