/*
 * Lists the fetched branches as links, each passing its branch to onSelect.
 */
package ph.evdara.customer.ui.branch

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ph.evdara.customer.*
import ph.evdara.customer.data.Branch

@Composable
fun BranchScreen(onSelect: (Branch) -> Unit) = Page {
    Text("Branches")
    Fetch<List<Branch>>("branches") { it.forEach { b -> Link(b.name) { onSelect(b) } } }
}
