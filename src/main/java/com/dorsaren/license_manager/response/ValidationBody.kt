/*
 * Mirrors ActivationBody field for field, except activationData is a nullable list, so a license
 * can carry zero, one or many activations.
 */
package com.dorsaren.license_manager.response

import androidx.annotation.Keep

@Keep
data class ValidationBody(
    val activationData: List<ActivationData>?,
    val createdAt: String,
    val createdBy: Int,
    val expiresAt: String,
    val id: Int,
    val licenseKey: String,
    val orderId: Int,
    val productId: Int,
    val source: Int,
    val status: Int,
    val timesActivated: Int,
    val timesActivatedMax: Int,
    val updatedAt: String,
    val updatedBy: Int,
    val userId: Int,
    val validFor: Int
)
