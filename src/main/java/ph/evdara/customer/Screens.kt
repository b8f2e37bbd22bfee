/*
 * Compose screens for browsing a branch's menu, filling a basket, placing and tracking orders,
 * chatting and managing the account. Most screens read the shared BasketViewModel state. BranchBar
 * both draws the branch link and returns that state, so callers chain straight into its menu.
 * Route objects build navigation paths with one string argument named "arg", which RouteArg reads
 * back from the destination's saved state. Loader fetches into a StateFlow, while Fetch loads once
 * per path inside a composable.
 */
package ph.evdara.customer

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.*
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ph.evdara.customer.data.*
import ph.evdara.customer.data.model.BasketLine
import ph.evdara.customer.ui.BasketViewModel
import ph.evdara.customer.ui.account.*
import ph.evdara.customer.ui.chat.ChatViewModel
import ph.evdara.customer.ui.theme.ThemeViewModel

/**
 * Each tab's route is its constant name, e.g. "TRACK", and GuestNav lists every tab in declaration
 * order.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    TRACK("Track", Icons.Filled.LocationOn),
    MENU("Menu", Icons.Filled.Home),
    CART("Cart", Icons.Filled.ShoppingCart),
    ORDERS("Orders", Icons.AutoMirrored.Filled.List),
    CHAT("Chat", Icons.Filled.Email),
    ACCOUNT("Account", Icons.Filled.Person),
    PRIZES("Prizes", Icons.Filled.Star);

    val route = name
}

val GuestNav = Tab.entries

/**
 * invoke(x) gives "base/x", and an empty x gives the pattern used to register the destination,
 * e.g. CategoryRoute("") is "category/{arg}" and CategoryRoute("3") is "category/3".
 */
open class Route(private val base: String) {
    operator fun invoke(arg: String) = "$base/${arg.ifEmpty { "{arg}" }}"
    val Args = listOf(navArgument("arg") {})
}

object CategoryRoute : Route("category")
object BranchPickerRoute : Route("branch")
object ItemDetailRoute : Route("item")

/**
 * Obtained through viewModel() inside a destination, so each back stack entry gets its own copy
 * holding its own argument; the !! throws if the argument is absent.
 */
class RouteArg(handle: SavedStateHandle) : ViewModel() {
    val id: String = handle["arg"]!!
}

open class Loader<T>(initial: T, private val fetch: suspend () -> T) : ViewModel() {
    val value = MutableStateFlow(initial)
    /**
     * Failures are swallowed by runCatching, so value keeps its previous content and no error
     * shows; passing another call, as ChatViewModel.send does, stores that call's result instead.
     */
    fun load(call: suspend () -> T = fetch) = viewModelScope.launch { runCatching { value.value = call() } }
}

class OrderViewModel : Loader<List<Order>>(listOf(), { Api.get("orders") })
/**
 * If the reply lacks "points", the !! throws inside load, which swallows it, so the value stays 0.
 */
class LoyaltyViewModel : Loader<Int>(0, { Api.get<Map<String, Int>>("loyalty")["points"]!! })

@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), content = content)

@Composable
fun Link(text: String, onClick: () -> Unit) = TextButton(onClick) { Text(text) }

@Composable
inline fun <reified T> Fetch(path: String, content: @Composable (T) -> Unit) {
    // Keyed on path, so a new path restarts the request; nothing is drawn while the result is
    // null, then success draws content and failure shows the message.
    val result by produceState<Result<T>?>(null, path) { value = runCatching { Api.get<T>(path) } }
    result?.onSuccess { content(it) }?.onFailure { Text("${it.message}") }
}

@Composable
fun BranchBar(basketViewModel: BasketViewModel, onOpenBranchPicker: () -> Unit, onBack: (() -> Unit)? = null) =
    basketViewModel.state.collectAsState().value.also {
        onBack?.let { Link("Back", it) }
        Link("${it.branch?.name}: change branch", onOpenBranchPicker)
    }

@Composable
fun MenuScreen(basketViewModel: BasketViewModel, onOpenBranchPicker: () -> Unit, onOpenCategory: (String) -> Unit) = Page {
    BranchBar(basketViewModel, onOpenBranchPicker).menu.forEach { Link(it.name) { onOpenCategory("${it.id}") } }
}

@Composable
fun CategoryScreen(basketViewModel: BasketViewModel, onBack: () -> Unit, onOpenBranchPicker: () -> Unit, onOpenItem: (String) -> Unit) = Page {
    val id = viewModel<RouteArg>().id
    // The route argument is text, so the category id is formatted before comparing; an unknown id
    // or a menu still empty after a branch change draws no items.
    BranchBar(basketViewModel, onOpenBranchPicker, onBack).menu.find { "${it.id}" == id }?.items?.forEach {
        Link("${it.name} ₱${it.price}") { onOpenItem("${it.id}") }
    }
}

@Composable
fun ItemDetailScreen(basketViewModel: BasketViewModel, onClose: () -> Unit, onOpenBranchPicker: () -> Unit, onSignIn: () -> Unit) = Page {
    // toLong() throws on a non-numeric argument; if the menu has not loaded or lacks the item, the
    // page stops after the branch bar.
    val item = BranchBar(basketViewModel, onOpenBranchPicker, onClose).item(viewModel<RouteArg>().id.toLong()) ?: return@Page
    var size by remember { mutableStateOf(item.sizes[0]) }
    var quantity by remember { mutableIntStateOf(1) }
    Text("${item.name} ₱${item.price}")
    item.sizes.forEach { Link(if (it == size) "✓ $it" else it) { size = it } }
    // Quantity only grows: one tap from 1 makes 2, as in the "Large × 2" line.
    Link("Quantity $quantity  +") { quantity++ }
    // Each press appends a separate line, so the same item and size added twice gives two lines,
    // not a larger quantity.
    Button({ basketViewModel.add(BasketLine(item.id, size, quantity)) }) { Text("Add to basket") }
}

@Composable
fun CartScreen(basketViewModel: BasketViewModel, onOpenOrders: () -> Unit) = Page {
    val s by basketViewModel.state.collectAsState()
    s.lines.forEach { Link("${s.item(it.inventoryId)?.name} ${it.size} × ${it.quantity} ₱${s.price(it)} ✕") { basketViewModel.remove(it) } }
    Text("Total ₱${s.total}")
    // onOpenOrders runs only after the server accepts the order; a failure shows as the error text
    // below.
    Button({ basketViewModel.placeOrder(onOpenOrders) }, enabled = s.lines.isNotEmpty()) { Text("Place order") }
    s.error?.let { Text(it) }
}

@Composable
fun OrdersScreen(
    basketViewModel: BasketViewModel,
    orderViewModel: OrderViewModel,
    loyaltyViewModel: LoyaltyViewModel,
    authSignedIn: Boolean,
    authDisplayName: String?,
    authBusy: Boolean,
    authError: String?,
    onSignIn: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    onSignOut: () -> Unit,
    onVerify: (String, String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onOpenMenu: () -> Unit,
    onOpenCart: () -> Unit,
) = Page {
    // Signed-out users get the sign-in forms and return early, so the loads below wait for
    // sign-in.
    if (!authSignedIn) return@Page AuthForms(authBusy, authError, onSignIn, onRegister, onVerify)
    // Keyed on Unit, so orders and points load once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { orderViewModel.load().also { loyaltyViewModel.load() } }
    val s by basketViewModel.state.collectAsState()
    Text("$authDisplayName · points: ${loyaltyViewModel.value.collectAsState().value}")
    Link("Sign out", onSignOut)
    Link("Order more", onOpenMenu)
    Link("Open cart", onOpenCart)
    orderViewModel.value.collectAsState().value.forEach { o ->
        Text("${o.reference} · ${o.status} · ₱${o.total}")
        // Names come from the current branch's menu, so a line whose item is missing from it shows
        // null as its name.
        o.lines.forEach { Link("${s.item(it.inventoryId)?.name} ${it.size} × ${it.quantity}") { onOpenProduct("${it.inventoryId}") } }
    }
}

@Composable
fun TrackScreen(reference: String?, basketViewModel: BasketViewModel) = Page {
    // A reference passed in, such as from a tracking link, wins over the last order placed through
    // the basket.
    val ref = reference ?: basketViewModel.state.collectAsState().value.lastReference ?: return@Page Text("No order yet")
    Fetch<Order>("orders/$ref") { Text("${it.reference}: ${it.status}") }
}

@Composable
fun ChatScreen(viewModel: ChatViewModel, onOpen: () -> Unit) = Page {
    LaunchedEffect(Unit) { onOpen() }
    var text by remember { mutableStateOf("") }
    viewModel.value.collectAsState().value.forEach { Text(it.text) }
    OutlinedTextField(text, { text = it }, label = { Text("Message") })
    // Sends the text even when empty and clears the field at once, before the reply arrives.
    Button({ viewModel.send(text).also { text = "" } }) { Text("Send") }
}

@Composable
fun AccountScreen(authViewModel: AuthViewModel, themeViewModel: ThemeViewModel) = Page {
    authViewModel.state.collectAsState().value.profile?.run { Text("$fullName\n$email") }
    Text("Dark theme")
    Switch(themeViewModel.dark.collectAsState().value, themeViewModel::setDark)
    Button(authViewModel::signOut) { Text("Sign out") }
}

@Composable
fun PlaceholderScreen(label: String) = Page { Text(label) }
