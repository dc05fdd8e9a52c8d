/*
 * Models a license record that carries at most one activation, as the payload of
 * LicenseManagerActivationResponse.
 */
package com.dorsaren.license_manager.response

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class or its fields.
 */
@Keep
data class ActivationBody(
    val activationData: ActivationData?,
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
