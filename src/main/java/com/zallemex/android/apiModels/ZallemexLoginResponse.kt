package com.zallemex.android.apiModels

/**
 * All three properties are non-nullable and read-only once constructed.
 */
class ZallemexLoginResponse(
    val auth_token: String,
    val user_id: String,
    val is_production: Boolean
)
