/*
 * Wraps a success flag with a non-null ValidationBody payload.
 */
package com.dorsaren.license_manager.response

import androidx.annotation.Keep

@Keep
data class LicenseManagerValidationResponse(
    val data: ValidationBody,
    val success: Boolean
)
