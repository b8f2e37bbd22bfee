/*
 * Handles sign-in for the app: AuthViewModel restores a saved token at start, or gets one by
 * signing in or confirming a registration code, then stores it in preferences and Api.token and
 * fetches the profile. Registering alone does not sign in; the code must be confirmed through
 * verify. Each call runs through request, which sets busy meanwhile and leaves any failure message
 * in error. AuthForms is stateless, fed by AuthScreen or OrdersScreen.
 */
package ph.evdara.customer.ui.account

import android.app.Application
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.lifecycle.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import ph.evdara.customer.data.*
import ph.evdara.customer.data.model.AuthUser

data class Session(val email: String, val token: String)

/**
 * restoring stays true until init has read the saved token.
 */
data class AuthState(
    val restoring: Boolean = true,
    val signedIn: Session? = null,
    val profile: AuthUser? = null,
    val busy: Boolean = false,
    val error: String? = null,
)

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("evdara", 0)
    val state = MutableStateFlow(AuthState())

    init {
        request {
            val token = withContext(Dispatchers.IO) { prefs.getString("token", null) }
            state.update { it.copy(restoring = false) }
            // The saved email defaults to empty; reopening refetches the profile.
            token?.let { open(prefs.getString("email", "")!!, it) }
        }
    }

    fun signIn(email: String, password: String) = open("auth/login", email, "password" to password)

    fun register(name: String, email: String, pin: String, confirm: String) = request {
        // A mismatch throws with this message, which request shows as the error.
        check(pin == confirm) { "The PINs differ" }
        Api.post<_, Map<String, String>>("auth/register", mapOf("fullName" to name, "email" to email, "pin" to pin))
    }

    fun verify(email: String, code: String) = open("auth/verify", email, "code" to code)

    fun signOut() {
        prefs.edit().remove("token").apply()
        Api.token = null
        state.value = AuthState(false)
    }

    private fun open(path: String, email: String, secret: Pair<String, String>) = request {
        open(email, Api.post<_, Map<String, String>>(path, mapOf("email" to email, secret))["token"]!!)
    }

    private suspend fun open(email: String, token: String) {
        prefs.edit().putString("email", email).putString("token", token).apply()
        Api.token = token
        state.update { it.copy(signedIn = Session(email, token)) }
        // On a 401 the session is dropped; getOrThrow then rethrows, so request records the
        // message and the profile stays unset.
        val profile = runCatching { Api.get<AuthUser>("auth/me") }.onFailure { if ((it as? ApiError)?.code == 401) signOut() }
        state.update { it.copy(profile = profile.getOrThrow()) }
    }

    private fun request(call: suspend () -> Unit) {
        viewModelScope.launch {
            state.update { it.copy(busy = true, error = null) }
            val error = runCatching { call() }.exceptionOrNull()?.message
            state.update { it.copy(busy = false, error = error) }
        }
    }
}

@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    val s by viewModel.state.collectAsState()
    AuthForms(s.busy, s.error, viewModel::signIn, viewModel::register, viewModel::verify)
}

@Composable
fun AuthForms(
    busy: Boolean,
    error: String?,
    onSignIn: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    onVerify: (String, String) -> Unit,
) {
    val f = remember { mutableStateMapOf<String, String>() }
    val v = { k: String -> f[k].orEmpty() }
    // Labels double as map keys, so untouched fields read as empty text.
    for (k in listOf("Email", "PIN", "Full name", "Confirm PIN", "Code")) OutlinedTextField(v(k), { f[k] = it }, label = { Text(k) })
    error?.let { Text(it) }
    Button({ onSignIn(v("Email"), v("PIN")) }, enabled = !busy) { Text("Sign in") }
    Button({ onRegister(v("Full name"), v("Email"), v("PIN"), v("Confirm PIN")) }, enabled = !busy) { Text("Create account") }
    Button({ onVerify(v("Email"), v("Code")) }, enabled = !busy) { Text("Confirm") }
}
