/*
 * Keeps the basket side of the app in one StateFlow: chosen branch, its menu, basket lines, last
 * order reference and last error. Choosing a branch saves it to shared preferences and loads its
 * menu, and init restores a saved branch through that same path. Every network call runs through
 * request, which clears the error before the call and records any failure message after it.
 */
package ph.evdara.customer.ui

import android.app.Application
import androidx.lifecycle.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.Json
import ph.evdara.customer.data.*
import ph.evdara.customer.data.model.BasketLine

data class BasketState(
    val branchRestored: Boolean = false,
    val branch: Branch? = null,
    val menu: List<Category> = listOf(),
    val lines: List<BasketLine> = listOf(),
    val lastReference: String? = null,
    val error: String? = null,
) {
    /**
     * Counts units, not lines: a line of 2 and a line of 1 give 3.
     */
    val itemCount get() = lines.sumOf { it.quantity }
    val total get() = lines.sumOf(::price)

    fun item(id: Long) = menu.flatMap { it.items }.find { it.id == id }

    /**
     * An item missing from the current menu prices at 0.0; Taro at 120.0 × 2 gives 240.0.
     */
    fun price(line: BasketLine) = (item(line.inventoryId)?.price ?: 0.0) * line.quantity
}

class BasketViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("evdara", 0)
    val state = MutableStateFlow(BasketState())

    init {
        request {
            val saved = withContext(Dispatchers.IO) { prefs.getString("branch", null) }
            // Set before re-selecting, so it turns true even with nothing saved or a failed menu
            // load.
            state.update { it.copy(branchRestored = true) }
            saved?.let { selectBranch(Json.decodeFromString(it)) }
        }
    }

    fun selectBranch(branch: Branch) {
        prefs.edit().putString("branch", Json.encodeToString(branch)).apply()
        // The old menu is cleared at once so the new branch is never shown with another branch's
        // items; basket lines are kept.
        state.update { it.copy(branch = branch, menu = listOf()) }
        request { state.update { it.copy(menu = Api.get("branches/${branch.id}/menu")) } }
    }

    fun add(line: BasketLine) = state.update { it.copy(lines = it.lines + line) }

    /**
     * List minus removes only the first equal line, so identical lines go one per tap.
     */
    fun remove(line: BasketLine) = state.update { it.copy(lines = it.lines - line) }

    fun placeOrder(onPlaced: () -> Unit) = request {
        // With no branch chosen the !! throws, and request turns that into error text.
        val order: Order = Api.post("orders", OrderRequest(state.value.branch!!.id, state.value.lines))
        // The basket empties only after the server returns the order, whose reference TrackScreen
        // then uses.
        state.update { it.copy(lines = listOf(), lastReference = order.reference) }
        onPlaced()
    }

    private fun request(call: suspend () -> Unit) {
        viewModelScope.launch {
            state.update { it.copy(error = null) }
            runCatching { call() }.onFailure { e -> state.update { it.copy(error = e.message) } }
        }
    }
}
