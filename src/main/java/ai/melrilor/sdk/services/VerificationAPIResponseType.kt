/*
 * Captures the full VerificationAPIResponse type so Gson can deserialise replies.
 */
package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.VerificationAPIResponse

import com.google.gson.reflect.TypeToken

class VerificationAPIResponseType : TypeToken<VerificationAPIResponse>()
