package com.zallemex.android.apiModels

/**
 * Declares no fields, so instances carry nothing beyond their type.
 */
class ZallemexEmptyResponse
