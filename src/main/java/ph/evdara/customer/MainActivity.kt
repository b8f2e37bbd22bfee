/*
 * Hosts the customer app's Compose UI. The activity takes an optional tracking reference from the
 * launch intent, applies a light or dark color scheme from ThemeViewModel, and hands off to
 * AppGate. AppGate watches auth and basket state and shows a spinner until both are restored, then
 * the sign-in screen, then a branch picker, and only then the tabbed app. The tabbed app reuses
 * the BasketViewModel, AuthViewModel and ThemeViewModel it is handed on every route, so basket,
 * session and theme changes made on one screen show on the others.
 */
package ph.evdara.customer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ph.evdara.customer.ui.BasketViewModel
import ph.evdara.customer.ui.account.AuthScreen
import ph.evdara.customer.ui.account.AuthViewModel
import ph.evdara.customer.ui.branch.BranchScreen
import ph.evdara.customer.ui.chat.ChatViewModel
import ph.evdara.customer.ui.theme.ThemeViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The reference is kept only when the URI host is exactly "track": a link with host track
        // and path /orders/ABC123 gives "ABC123", while any other host or an intent without data
        // gives null. It is read once here in onCreate.
        val reference = intent.data?.takeIf { it.host == "track" }?.lastPathSegment
        setContent {
            val themeViewModel: ThemeViewModel = viewModel()
            val dark by themeViewModel.dark.collectAsStateWithLifecycle()
            // Any change to the collected dark flag recomposes from here, re-theming the whole
            // tree.
            MaterialTheme(if (dark) darkColorScheme() else lightColorScheme()) { AppGate(reference, themeViewModel) }
        }
    }
}

@Composable
fun AppGate(deepLinkReference: String?, themeViewModel: ThemeViewModel) {
    // These view models are obtained at the activity level and passed down, so every screen in
    // EvdaRaApp works on these same instances rather than its own.
    val basketViewModel: BasketViewModel = viewModel()
    val authViewModel: AuthViewModel = viewModel()
    val auth by authViewModel.state.collectAsStateWithLifecycle()
    val basket by basketViewModel.state.collectAsStateWithLifecycle()

    Surface(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
    ) {
        // `when` takes the first true branch, so a signed-in user with no branch sees
        // BranchScreen. EvdaRaApp is composed only once restoring is over and both signedIn and
        // branch are non-null.
        when {
            // Still reading the signed-in session / restored branch, so we know which screen to
            // show (authenticate, branch picker, or the app).
            auth.restoring || !basket.branchRestored -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // The vertical scroll keeps the whole auth form reachable when it is taller than the
            // screen.
            auth.signedIn == null -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) { AuthScreen(viewModel = authViewModel) }

            // Once basket state reports a non-null branch, this `when` moves to the else branch on
            // the next recomposition.
            basket.branch == null -> BranchScreen { branch ->
                basketViewModel.selectBranch(branch)
            }

            else -> EvdaRaApp(
                deepLinkReference = deepLinkReference,
                themeViewModel = themeViewModel,
                basketViewModel = basketViewModel,
                authViewModel = authViewModel,
            )
        }
    }
}

@Composable
private fun EvdaRaApp(
    deepLinkReference: String?,
    themeViewModel: ThemeViewModel,
    basketViewModel: BasketViewModel,
    authViewModel: AuthViewModel,
) {
    // The controller lives only while EvdaRaApp is composed. If the gate falls back to auth or
    // branch selection, the back stack is discarded.
    val navController = rememberNavController()
    val chatViewModel: ChatViewModel = viewModel()
    val basket by basketViewModel.state.collectAsStateWithLifecycle()
    // Held in remembered state, so the start destination is chosen once: TRACK when a deep-link
    // reference exists, otherwise MENU.
    val startRoute = remember {
        mutableStateOf((if (deepLinkReference != null) Tab.TRACK else Tab.MENU).route)
    }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination

    Scaffold(
        bottomBar = {
            NavigationBar {
                // GuestNav's iteration order is the bar's left-to-right order.
                GuestNav.forEach { tab ->
                    // hierarchy-aware, so Menu stays highlighted while on a pushed full-screen page.
                    val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(tab.route) {
                                // popUpTo the start destination with saveState, plus restoreState,
                                // keeps one saved stack per tab: leaving a tab saves its pushed
                                // pages, and returning restores them. launchSingleTop stops a
                                // repeated tap from stacking a second copy.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            BadgedBox(
                                badge = {
                                    if (tab == Tab.CART && basket.itemCount > 0) {
                                        // Shown only on the cart tab and only when the count is
                                        // positive; three items show "3" and an empty basket shows
                                        // no badge.
                                        Badge { Text(basket.itemCount.toString()) }
                                    }
                                },
                            ) { Icon(tab.icon, contentDescription = tab.label) }
                        },
                        label = { Text(tab.label) },
                        alwaysShowLabel = true,
                    )
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startRoute.value,
            modifier = Modifier.padding(innerPadding),
        ) {
            // TrackScreen gets the launch reference however this tab is reached, including from
            // the bar.
            composable(Tab.TRACK.route) {
                TrackScreen(
                    reference = deepLinkReference,
                    basketViewModel = basketViewModel,
                )
            }
            composable(Tab.MENU.route) {
                // Category and branch-picker pages are pushed on top of this tab's stack, so the
                // Menu tab stays highlighted through the hierarchy check.
                MenuScreen(
                    basketViewModel = basketViewModel,
                    onOpenBranchPicker = { navController.navigate(BranchPickerRoute("")) },
                    onOpenCategory = { navController.navigate(CategoryRoute(it)) },
                )
            }
            // The route pattern is built with the same helper used for navigation, with an empty
            // argument plus its Args list.
            composable(CategoryRoute(""), arguments = CategoryRoute.Args) {
                CategoryScreen(
                    basketViewModel = basketViewModel,
                    onBack = { navController.navigateUp() },
                    onOpenBranchPicker = { navController.navigate(BranchPickerRoute("")) },
                    onOpenItem = { itemId ->
                        navController.navigate(ItemDetailRoute(itemId))
                    },
                )
            }
            // After a pick, navigateUp returns to whichever screen opened the picker.
            composable(BranchPickerRoute(""), arguments = BranchPickerRoute.Args) {
                BranchScreen { branch ->
                    basketViewModel.selectBranch(branch)
                    navController.navigateUp()
                }
            }
            // onSignIn first pops this page, then moves to Orders, which is where the sign-in and
            // register callbacks are wired.
            composable(ItemDetailRoute(""), arguments = ItemDetailRoute.Args) {
                ItemDetailScreen(
                    basketViewModel = basketViewModel,
                    onClose = { navController.navigateUp() },
                    onOpenBranchPicker = { navController.navigate(BranchPickerRoute("")) },
                    onSignIn = {
                        navController.navigateUp()
                        navController.navigate(Tab.ORDERS.route)
                    },
                )
            }
            composable(Tab.CART.route) {
                CartScreen(
                    basketViewModel = basketViewModel,
                    onOpenOrders = { navController.navigate(Tab.ORDERS.route) },
                )
            }
            composable(Tab.ORDERS.route) {
                // Collected inside this destination, so auth changes recompose the Orders page
                // directly.
                val authState by authViewModel.state.collectAsStateWithLifecycle()
                // viewModel() called inside a navigation destination is scoped to that back-stack
                // entry. The order and loyalty view models therefore live only while Orders is on
                // the stack.
                OrdersScreen(
                    basketViewModel = basketViewModel,
                    orderViewModel = viewModel(),
                    loyaltyViewModel = viewModel(),
                    authSignedIn = authState.signedIn != null,
                    authDisplayName = authState.profile?.fullName ?: authState.signedIn?.email,
                    authBusy = authState.busy,
                    authError = authState.error,
                    onSignIn = { email, password -> authViewModel.signIn(email, password) },
                    onRegister = { name, email, pin, confirm ->
                        authViewModel.register(name, email, pin, confirm)
                    },
                    onSignOut = { authViewModel.signOut() },
                    onVerify = { email, code -> authViewModel.verify(email, code) },
                    onOpenProduct = { itemId ->
                        navController.navigate(ItemDetailRoute(itemId)) {
                            // If an item detail page is already on top, it is reused instead of
                            // stacked again.
                            launchSingleTop = true
                        }
                    },
                    onOpenMenu = {
                        navController.navigate(Tab.MENU.route) {
                            // Mirrors the bottom bar's tab switch, so Menu's saved stack comes
                            // back as it was left.
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onOpenCart = {
                        navController.navigate(Tab.CART.route) {
                            // With no popUpTo, Cart is pushed above Orders, so Back returns to
                            // Orders.
                            launchSingleTop = true
                        }
                    },
                )
            }
            // chatViewModel is created at the EvdaRaApp level, not per destination, so chat state
            // survives switching tabs; resume is passed as the open callback.
            composable(Tab.CHAT.route) {
                ChatScreen(
                    viewModel = chatViewModel,
                    onOpen = chatViewModel::resume,
                )
            }
            composable(Tab.ACCOUNT.route) {
                AccountScreen(
                    authViewModel = authViewModel,
                    themeViewModel = themeViewModel,
                )
            }
            // Prizes has no screen of its own yet and only displays its tab label.
            composable(Tab.PRIZES.route) { PlaceholderScreen(Tab.PRIZES.label) }
        }
    }
}
