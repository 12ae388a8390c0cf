package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.RawAPIResponse

import com.google.gson.reflect.TypeToken

/**
 * Type token for the workflow API response.
 */
class WorkflowResponseType : TypeToken<RawAPIResponse>()
