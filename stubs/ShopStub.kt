// Stands in for the shop's server, which can't be had here; it keeps all in memory.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import ph.evdara.customer.data.*
import ph.evdara.customer.data.model.AuthUser
import ph.evdara.customer.ui.BasketState

class Account(val user: AuthUser, val pin: String, var code: String?)

class Placed(val email: String, val order: Order, val at: Long = System.currentTimeMillis())

inline fun <reified T> out(value: T) = Json.encodeToString(value)

object ShopStub {
    val branches = listOf(Branch(1, "Makati"), Branch(2, "Cebu"))
    val menu = listOf(
        Category(1, "Milk Tea", listOf(Item(11, "Taro", 120.0, listOf("Regular", "Large")))),
        Category(2, "Coffee", listOf(Item(21, "Iced Latte", 150.0, listOf("Medium", "Large")))),
    )
    val accounts = mutableMapOf<String, Account>()
    val sessions = mutableMapOf<String, String>()
    val orders = mutableListOf<Placed>()
    val chat = mutableMapOf<String, MutableList<Message>>()

    fun start(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/v1/") { ex ->
            val (code, answer) = try {
                200 to answer(ex.requestMethod + " " + ex.requestURI.path.drop(8), ex.requestBody.reader().readText(),
                    sessions[ex.requestHeaders.getFirst("Authorization")?.drop(7)])
            } catch (e: ApiError) {
                e.code to out(mapOf("error" to e.message))
            }
            ex.sendResponseHeaders(code, 0)
            ex.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }

    private fun answer(call: String, body: String, signedIn: String?): String {
        val args by lazy { Json.decodeFromString<Map<String, String>>(body) }
        val email by lazy { args["email"]!! }
        val me by lazy { signedIn ?: throw ApiError(401, "Please sign in") }
        val mine by lazy {
            val status = listOf("Received", "Preparing", "Ready")
            orders.filter { it.email == me }.map { it.order.copy(status = status[minOf(2, (System.currentTimeMillis() - it.at).toInt() / 120_000)]) }
        }
        fun session() = out(mapOf("token" to "${java.util.UUID.randomUUID()}".also { sessions[it] = email }))
        return when (call) {
            "POST auth/login" -> accounts[email]?.takeIf { it.code == null && it.pin == args["password"] }?.let { session() }
                ?: throw ApiError(401, "Wrong email or PIN")
            "POST auth/register" -> {
                if (email in accounts) throw ApiError(409, "Email taken")
                val code = "${(100000..999999).random()}".also { println("Code for $email: $it") }
                accounts[email] = Account(AuthUser(accounts.size + 1L, args["fullName"]!!, email, role = "customer"), args["pin"]!!, code)
                "{}"
            }
            "POST auth/verify" -> accounts[email]?.takeIf { it.code == args["code"] }?.run { code = null; session() } ?: throw ApiError(401, "Wrong code")
            "GET auth/me" -> out(accounts[me]!!.user)
            "GET branches" -> out(branches)
            "POST orders" -> Json.decodeFromString<OrderRequest>(body).lines.let {
                out(Order("EV%04d".format(orders.size + 1), "Received", BasketState(menu = menu, lines = it).total, it).also { orders += Placed(me, it) })
            }
            "GET orders" -> out(mine)
            "GET loyalty" -> out(mapOf("points" to mine.sumOf { it.total }.toInt() / 100))
            "GET chat" -> out(chat[me].orEmpty())
            "POST chat" -> out(chat.getOrPut(me) { mutableListOf() }.apply { add(Message(true, args["text"]!!)) })
            in branches.map { "GET branches/${it.id}/menu" } -> out(menu)
            else -> out(mine.find { call == "GET orders/${it.reference}" } ?: throw ApiError(404, "No order ${call.substringAfter("orders/")}"))
        }
    }
}

fun main(args: Array<String>) {
    ShopStub.start(args.firstOrNull()?.toInt() ?: 8080)
}
