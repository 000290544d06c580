package com.zallemex.android.apiModels

/**
 * Declares no fields; the receipt callback in ABFirebaseMessagingService reads nothing.
 */
class ZallemexPNResponse
