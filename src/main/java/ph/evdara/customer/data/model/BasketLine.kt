/*
 * Serializable basket entry whose inventoryId is encoded and decoded under the serial name
 * inventory_id.
 */
package ph.evdara.customer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BasketLine(
    @SerialName("inventory_id") val inventoryId: Long,
    val size: String,
    val quantity: Int
)
