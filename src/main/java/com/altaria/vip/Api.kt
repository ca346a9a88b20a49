/*
 * Wraps a JSON-over-HTTP loyalty backend. Every public method except downloadBitmap goes through
 * call, which serializes any body with Gson, adds the session header when a token is given, runs
 * the request synchronously on one shared OkHttpClient and returns the reply text. Each method
 * then parses that text into one of the nested data classes. Requests block the calling thread,
 * and failures reach callers as exceptions.
 */
package com.altaria.vip

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.google.gson.Gson
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    const val BASE_URL = "https://loyalty.example/wp-json/ahm-android/v1/"
    /**
     * Sharing one client across all requests lets OkHttp reuse its connection pool.
     */
    private val client = OkHttpClient()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()

    /**
     * Property names stay snake_case because Gson matches JSON keys to field names exactly as
     * written.
     */
    data class LoginBody(val phone: String, val member_number: String)
    data class RegisterBody(val fcm_token: String, val device_name: String, val app_version: String, val installation_id: String)
    data class Customer(val id: Long, val name: String, val phone: String, val member_number: String, val points: Double, val vip_level: String, val total_spent: Double, val discount_uses: Int, val status: String, val share_url: String?)
    data class LoginResponse(val token: String?, val customer: Customer?)
    data class RegisterResponse(val registered: Boolean?, val message: String?)
    data class Offer(val id: Long, val title: String, val description: String?, val discount: String?, val image_url: String?, val website_url: String?, val expires_at: String?)
    data class NotificationItem(val id: String?, val title: String, val message: String, val sent_at: String?)
    data class AppConfig(val background_url: String?, val version: String?)

    data class Partner(val id: Long, val name: String, val info: String?, val phone: String?, val discount: String?, val logo_url: String?, val website_url: String?, val category: String?)

    // Sends a JSON request; a non-2xx reply throws with the response text or the HTTP code.
    @Throws(Exception::class)
    private fun call(path: String, method: String, token: String? = null, body: Any? = null): String {
        // A null body gives no payload here, so a POST sends an empty JSON object instead, because
        // OkHttp's post needs a body.
        val bodyObj = body?.let { gson.toJson(it).toRequestBody(json) }
        // The system property vip.base_url, when set, points the app at another server.
        val req = Request.Builder().url(System.getProperty("vip.base_url", BASE_URL) + path)
        // Only login-bound endpoints pass a token. Partners, offers and app-config are fetched
        // without the header.
        if (token != null) req.header("X-AHM-Session", token)
        // Any method string other than "POST" is sent as a GET.
        when(method){
            "POST" -> req.post(bodyObj ?: "{}".toRequestBody(json))
            else -> req.get()
        }
        // use closes the response even when the throw below fires, which releases the connection.
        client.newCall(req.build()).execute().use { r ->
            val txt = r.body?.string() ?: ""
            if (!r.isSuccessful) throw Exception(if (txt.isBlank()) "HTTP ${r.code}" else txt)
            return txt
        }
    }

    @Throws(Exception::class)
    fun login(phone: String, member: String): LoginResponse =
        gson.fromJson(call("login", "POST", body = LoginBody(phone, member)), LoginResponse::class.java)

    // The customer object is nested under the "customer" key of the response.
    @Throws(Exception::class)
    fun me(token: String): Customer {
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(call("me", "GET", token), Map::class.java)
        val customerJson = gson.toJson(map["customer"])
        return gson.fromJson(customerJson, Customer::class.java)
    }

    @Throws(Exception::class)
    fun registerDevice(token: String, fcm: String, installationId: String): Boolean {
        val raw = call("register-device", "POST", token, RegisterBody(fcm, Build.MODEL, BuildConfig.VERSION_NAME, installationId))
        val r = gson.fromJson(raw, RegisterResponse::class.java)
        // A missing or false registered flag counts as failure. The server message is preferred,
        // with a fixed Arabic text as fallback, so this method either returns true or throws.
        if (r.registered != true) throw Exception(r.message ?: "تعذر تسجيل الجهاز للإشعارات")
        return true
    }

    @Throws(Exception::class)
    fun partners(): List<Partner> = gson.fromJson(call("partners", "GET"), Array<Partner>::class.java).toList()

    @Throws(Exception::class)
    fun notifications(token: String): List<NotificationItem> = gson.fromJson(call("notifications", "GET", token), Array<NotificationItem>::class.java).toList()

    @Throws(Exception::class)
    fun offers(): List<Offer> = gson.fromJson(call("offers", "GET"), Array<Offer>::class.java).toList()

    @Throws(Exception::class)
    fun appConfig(): AppConfig = gson.fromJson(call("app-config", "GET"), AppConfig::class.java)

    @Throws(IOException::class)
    fun downloadBitmap(url: String): Bitmap? {
        // The URL is requested as given, for example an offer's image_url, with no base URL or
        // session header.
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            val bytes = r.body?.bytes() ?: return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
