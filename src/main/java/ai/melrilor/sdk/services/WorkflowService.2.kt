/*
 * File-private logging tag, API key constant and request-ID helper.
 */
package ai.melrilor.sdk.services

import java.util.UUID

private const val TAG = "MelrilorSDK:WorkflowService"

private const val API_KEY = "YOUR_API_KEY"
/**
 * Every call returns a new random UUID string.
 */
private fun newRequestId() = UUID.randomUUID().toString()
