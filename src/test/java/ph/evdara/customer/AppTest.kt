/*
 * Drives MainActivity under Robolectric against the in-memory ShopStub, through one quick check
 * and one long journey across registration, branches, chat, theme, ordering, tracking links and
 * sign-out. The stub's URL is published as "api.base", which Api prefers to its built-in base. go
 * runs steps that each wait for their text first.
 */
package ph.evdara.customer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopStub

/**
 * Reading stub starts the server once on a free port unless api.base is already set; take(0) in
 * the launch below uses it only to force that start.
 */
val stub = System.getProperty("api.base") ?: "http://127.0.0.1:${ShopStub.start(0).address.port}/api/v1/".also { System.setProperty("api.base", it) }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    var app: ActivityScenario<MainActivity>? = null

    @Before fun launch() = launch(stub.take(0))

    @After fun close() = app!!.close()

    fun launch(link: String) {
        app?.close()
        app = ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setData(Uri.parse(link)))
    }

    // Each step waits for its text: "?text" sees it, "Label=text" types, others tap.
    fun go(vararg steps: String) = steps.forEach {
        // Appending null leaves input null when there is no "=": "PIN=1111" gives PIN and 1111,
        // "Sign in" gives Sign in and null.
        val (text, input) = it.removePrefix("?").split("=") + null
        rule.waitUntil(9000) { rule.onAllNodesWithText(text!!).fetchSemanticsNodes().isNotEmpty() }
        if (it[0] != '?') rule.onNodeWithText(text!!).run { if (input == null) performSemanticsAction(OnClick) else performTextReplacement(input) }
    }

    @Test fun startShowsSignIn() = go("?Sign in")

    @Test fun everyJobFromRegisterToSignOut() {
        go("Email=ben@x.ph", "PIN=1111", "Full name=Ben", "Confirm PIN=2", "Create account", "?The PINs differ")
        go("Confirm PIN=1111", "Create account")
        rule.waitUntil(9000) { "ben@x.ph" in ShopStub.accounts }
        go("Code=" + ShopStub.accounts["ben@x.ph"]!!.code, "Confirm", "Cebu", "Cebu: change branch", "Makati", "Prizes")
        rule.onAllNodesWithText("Prizes").assertCountEquals(2)
        go("Chat", "Message=Hi there", "Send", "Account", "?Ben\nben@x.ph")
        rule.onNode(isToggleable()).performClick()
        // Relaunching checks that the dark setting survived in preferences.
        launch("")
        go("Account")
        rule.onNode(isToggleable()).assertIsOn()
        go("Sign out", "Email=ben@x.ph", "PIN=1", "Sign in", "?Wrong email or PIN", "PIN=1111", "Sign in")
        go("Chat", "?Hi there", "Menu", "Milk Tea", "Taro ₱120.0", "Large", "Quantity 1  +", "Add to basket")
        // The second add brings the order to 360.0, which the stub turns into 360 / 100 = 3
        // points.
        go("Cart", "?Taro Large × 2 ₱240.0 ✕", "Menu", "Add to basket", "Cart", "Place order", "?Ben · points: 3")
        val ref = ShopStub.orders.last().order.reference
        go("?$ref · Received · ₱360.0", "Track", "?$ref: Received")
        launch("evdara://track/$ref")
        go("?$ref: Received", "Account", "Sign out")
        launch("")
        go("?Sign in")
    }
}
