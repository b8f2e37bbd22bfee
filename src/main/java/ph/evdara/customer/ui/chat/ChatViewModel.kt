/*
 * Holds chat messages; resume refetches them, and send posts one and takes the reply as the new
 * list.
 */
package ph.evdara.customer.ui.chat

import ph.evdara.customer.Loader
import ph.evdara.customer.data.*

class ChatViewModel : Loader<List<Message>>(listOf(), { Api.get("chat") }) {
    fun resume() = load()

    fun send(text: String) = load { Api.post("chat", mapOf("text" to text)) }
}
