// Stand-in for the loyalty server's REST API (.../wp-json/ahm-android/v1/), which can't be had here: every
// endpoint that Api.kt calls, with its data from a JSON file (stubs/data.json by default), sessions and registered
// devices kept in memory, and the files beside the data file (images) served under their relative paths, which the
// data's *_url fields name and the replies send as absolute URLs of this server.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LoyaltyServer(dataFile: File, port: Int = 0) {
    private val dir = dataFile.absoluteFile.parentFile.canonicalFile
    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val sessions = ConcurrentHashMap<String, JsonObject>()
    /** Registered devices by installation_id. */
    val devices = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val apiUrl: String get() = url + API

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        if (!path.startsWith(API)) {
            val file = File(dir, path).canonicalFile
            return if (file.isFile && file.startsWith(dir)) send(ex, 200, file.readBytes()) else send(ex, 404, "غير موجود")
        }
        val text = ex.requestBody.reader().readText()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val customer = ex.requestHeaders.getFirst("X-AHM-Session")?.let { sessions[it] }
        when ("${ex.requestMethod} ${path.removePrefix(API)}") {
            "POST login" -> {
                val found = data["customers"].asJsonArray.map { it.asJsonObject }.firstOrNull {
                    it["phone"] == body["phone"] && it["member_number"] == body["member_number"]
                } ?: return send(ex, 401, "رقم الهاتف أو رقم العضوية غير صحيح")
                val token = UUID.randomUUID().toString()
                sessions[token] = found
                reply(ex, JsonObject().apply { addProperty("token", token); add("customer", found) })
            }
            "GET me" -> reply(ex, JsonObject().apply { add("customer", customer ?: return refuse(ex)) })
            "POST register-device" -> {
                if (customer == null) return refuse(ex)
                val result = JsonObject()
                if (body["fcm_token"]?.asString.isNullOrBlank()) {
                    result.addProperty("registered", false)
                    result.addProperty("message", "رمز الإشعارات فارغ")
                } else {
                    body.add("customer_id", customer["id"])
                    devices[body["installation_id"].asString] = body
                    result.addProperty("registered", true)
                }
                reply(ex, result)
            }
            "GET notifications" -> {
                if (customer == null) return refuse(ex)
                reply(ex, JsonArray().apply {
                    data["notifications"].asJsonArray.filter { it.asJsonObject["customer_id"] == customer["id"] }.forEach(::add)
                })
            }
            "GET partners" -> reply(ex, data["partners"])
            "GET offers" -> reply(ex, data["offers"])
            "GET app-config" -> reply(ex, data["app_config"])
            else -> send(ex, 404, "غير موجود")
        }
    }

    private fun refuse(ex: HttpExchange) = send(ex, 401, "الجلسة غير صالحة")

    private fun reply(ex: HttpExchange, json: JsonElement) = send(ex, 200, absolute(json.deepCopy()).toString())

    // Relative *_url values name files of this server.
    private fun absolute(json: JsonElement): JsonElement {
        if (json.isJsonArray) json.asJsonArray.forEach { absolute(it) }
        if (json.isJsonObject) json.asJsonObject.entrySet().forEach { entry ->
            val value = entry.value
            if (entry.key.endsWith("_url") && value.isJsonPrimitive && !value.asString.contains("://")) {
                entry.setValue(JsonPrimitive(url + value.asString))
            } else absolute(value)
        }
        return json
    }

    private fun send(ex: HttpExchange, code: Int, text: String) = send(ex, code, text.toByteArray())

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val API = "wp-json/ahm-android/v1/"
    }
}

/** Starts the server on its own: arguments [port, default 8080] [data file, default stubs/data.json]. */
fun main(args: Array<String>) {
    val server = LoyaltyServer(File(args.getOrElse(1) { "stubs/data.json" }), args.getOrElse(0) { "8080" }.toInt())
    println("Loyalty server stand-in: ${server.apiUrl}")
}
