package com.zallemex.android.apiModels

/**
 * Non-nullable, so Kotlin callers treat logged_in as always present.
 */
class ZallemexAuthResponse (
    val logged_in: Boolean
)
