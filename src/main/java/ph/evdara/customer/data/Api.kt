/*
 * Defines the JSON shapes exchanged with the shop server and a small HTTP client for them. get and
 * post decode to the type named at the call site and both go through send, which runs the blocking
 * connection on the IO dispatcher. The "api.base" system property, when set, overrides the
 * built-in base URL, and the shared token is sent as a bearer header once set.
 */
package ph.evdara.customer.data

import java.net.*
import kotlinx.coroutines.*
import kotlinx.serialization.*
import kotlinx.serialization.json.Json
import ph.evdara.customer.BuildConfig
import ph.evdara.customer.data.model.BasketLine

@Serializable data class Branch(val id: Long, val name: String)
@Serializable data class Item(val id: Long, val name: String, val price: Double, val sizes: List<String>)
@Serializable data class Category(val id: Long, val name: String, val items: List<Item>)
@Serializable data class Order(val reference: String, val status: String, val total: Double, val lines: List<BasketLine>)
@Serializable data class OrderRequest(val branchId: Long, val lines: List<BasketLine>)
@Serializable data class Message(val fromCustomer: Boolean, val text: String)

/**
 * Carries the HTTP status so callers can react to a particular code, as AuthViewModel does with
 * 401.
 */
class ApiError(val code: Int, message: String?) : Exception(message)

object Api {
    var token: String? = null

    suspend inline fun <reified T> get(path: String): T = Json.decodeFromString(send(path, null))

    suspend inline fun <reified B, reified T> post(path: String, body: B): T = Json.decodeFromString(send(path, Json.encodeToString(body)))

    suspend fun send(path: String, body: String?) = withContext(Dispatchers.IO) {
        // The path is appended as is, so the base must end with a slash, e.g. a base ending in
        // "/api/v1/" plus "orders".
        val c = URL((System.getProperty("api.base") ?: BuildConfig.API_BASE_URL) + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Setting doOutput and writing a body makes HttpURLConnection send a POST; without a body
        // it stays a GET.
        body?.let {
            c.doOutput = true
            c.outputStream.write(it.toByteArray())
        }
        val code = c.responseCode
        val text = (c.errorStream ?: c.inputStream).reader().readText()
        // A status above 299 becomes an ApiError with the body's "error" field; that body must be
        // a JSON object of strings, or decoding throws its own exception instead.
        if (code > 299) throw ApiError(code, Json.decodeFromString<Map<String, String>>(text)["error"])
        text
    }
}
