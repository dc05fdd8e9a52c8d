/*
 * Describes one activation; several fields are typed Any, so their values arrive untyped and need
 * casting before use.
 */
package com.dorsaren.license_manager.response

import androidx.annotation.Keep

@Keep
data class ActivationData(
    val created_at: String,
    val deactivated_at: Any,
    val id: Int,
    val ip_address: String,
    val label: Any,
    val license_id: Int,
    val meta_data: Any,
    val source: Int,
    val token: String,
    val updated_at: Any,
    val user_agent: String
)
