/*
 * Wraps a success flag with a non-null ActivationBody payload.
 */
package com.dorsaren.license_manager.response

import androidx.annotation.Keep

@Keep
data class LicenseManagerActivationResponse(
    val data: ActivationBody,
    val success: Boolean
)
