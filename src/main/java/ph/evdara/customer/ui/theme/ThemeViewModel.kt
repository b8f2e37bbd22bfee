/*
 * Keeps the dark-theme flag, read once from shared preferences when created; setDark saves the new
 * value, then updates the flow.
 */
package ph.evdara.customer.ui.theme

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class ThemeViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("evdara", 0)
    val dark = MutableStateFlow(prefs.getBoolean("dark", false))

    fun setDark(on: Boolean) = prefs.edit().putBoolean("dark", on).apply().also { dark.value = on }
}
