/*
 * Serializable user record; contactNumber is optional and defaults to null when absent.
 */
package ph.evdara.customer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: Long,
    val fullName: String,
    val email: String,
    val contactNumber: String? = null,
    val role: String
)
