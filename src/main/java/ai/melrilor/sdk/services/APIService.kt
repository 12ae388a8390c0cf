/*
 * Sends JSON, multipart and GET requests to one base URL through a single OkHttp client and turns
 * the replies into typed objects with Gson. Each call forms the full URL by appending the endpoint
 * to baseURL and runs the blocking OkHttp call on Dispatchers.IO. A non-2xx code or a missing body
 * becomes MelrilorError.NetworkError; otherwise the body is parsed into the requested type. The
 * reified post and get variants capture R through a TypeToken. postWithHeaders and postMultipart
 * take an explicit Type and can hand a 401 back as a parsed object instead of throwing. Every
 * failure leaves these methods as a MelrilorError.
 */
package ai.melrilor.sdk.services

import ai.melrilor.sdk.models.MelrilorError
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Nothing here changes after construction, so one client and one Gson instance serve every call on
 * an instance, and concurrent requests share the client's connection pool.
 */
class APIService(val baseURL: String) {
    
    /**
     * Must stay public because the public inline functions post and get use it, and Kotlin does
     * not let a public inline body reach non-public members.
     */
    val client: OkHttpClient
    /**
     * Public for the same inline-function reason as client; the reified post variants also use it
     * to serialize request bodies.
     */
    val gson = Gson()

    init {
        Log.d("MelrilorSDK:APIService", "Initializing APIService with baseURL: $baseURL")
        
        // Create logging interceptor for debugging; bearer tokens are kept out of the log
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC logs only the request line and the response status line with its size, never
            // headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
            redactHeader("Authorization")
        }
        
        // Each call waits at most 30 seconds to connect and 30 seconds per read or write; a
        // timeout surfaces as an IOException that the request methods rewrap as NetworkError.
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * Perform POST request with JSON body
     */
    suspend inline fun <T, reified R> post(
        endpoint: String,
        body: T,
        accessToken: String? = null
    ): R {
        // The anonymous TypeToken subclass keeps R's full generic type, so for R = List<Foo> Gson
        // builds Foo objects rather than generic maps.
        val responseType = object : TypeToken<R>() {}.type
        // Serialization runs on the caller's thread before the dispatcher switch; a null body
        // serializes to the JSON text "null".
        val jsonBody = gson.toJson(body)
        
        // execute() blocks the thread until the reply arrives, so the whole exchange is moved onto
        // the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // Plain string concatenation with no slash handling: a base ending in "/" plus an
                // endpoint starting with "/" produces a double slash.
                val fullUrl = baseURL + endpoint
                Log.d("MelrilorSDK:APIService", "POST $fullUrl")
                Log.d("MelrilorSDK:APIService", "Request body length: ${jsonBody.length}")
                
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                
                val requestBuilder = Request.Builder()
                    .url(fullUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                
                // The header is added only for a non-null token; an empty token still yields
                // "Bearer " with nothing after it.
                accessToken?.let {
                    requestBuilder.addHeader("Authorization", "Bearer $it")
                }
                
                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                
                Log.d("MelrilorSDK:APIService", "Response code: ${response.code}")
                
                // isSuccessful covers codes 200 to 299, so a 404 throws NetworkError with the
                // message "HTTP 404: " followed by the reason phrase.
                if (!response.isSuccessful) {
                    // The error body is read only so its length can be logged; its content never
                    // reaches the thrown exception.
                    val errorBody = response.body?.string() ?: ""
                    Log.e("MelrilorSDK:APIService", "HTTP error: ${response.code} - ${response.message}")
                    Log.e("MelrilorSDK:APIService", "Error body length: ${errorBody.length}")
                    throw MelrilorError.NetworkError("HTTP ${response.code}: ${response.message}")
                }
                
                // string() reads the whole body into memory; only a null body takes the "Empty
                // response body" branch, while an empty string still goes to Gson.
                response.body?.string()?.let { responseBody ->
                    Log.d("MelrilorSDK:APIService", "Response body length: ${responseBody.length}")
                    Log.d("MelrilorSDK:APIService", "Parsing response to type: $responseType")
                    gson.fromJson<R>(responseBody, responseType)
                } ?: throw MelrilorError.NetworkError("Empty response body")
            } catch (e: Exception) {
                // The MelrilorError thrown inside the try also lands here and is rethrown unchanged;
                // any other exception, such as an IOException or a Gson parse error, becomes
                // NetworkError carrying its message.
                Log.e("MelrilorSDK:APIService", "Request error: ${e.message}", e)
                
                // Re-throw as MelrilorError.NetworkError
                if (e is MelrilorError) throw e
                throw MelrilorError.NetworkError(e.message ?: "Network request failed")
            }
        }
    }
    
    /**
     * Generic POST with explicit headers - when allowUnauthorized is set, a 401 response is returned
     * instead of thrown. The caller should check httpStatusCode and handle 401 for token refresh
     */
    suspend fun <R> postWithHeaders(
        endpoint: String,
        jsonBody: String,
        headers: Map<String, String>,
        responseType: Type,
        allowUnauthorized: Boolean = true
    ): R {
        // Same flow as the JSON post, except the caller supplies the serialized body, every header
        // and the target Type, and a 401 can come back as a value.
        return withContext(Dispatchers.IO) {
            try {
                val fullUrl = baseURL + endpoint
                Log.d("MelrilorSDK:APIService", "POST (with headers) $fullUrl")
                Log.d("MelrilorSDK:APIService", "Request body length: ${jsonBody.length}")
                
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                
                val requestBuilder = Request.Builder()
                    .url(fullUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                
                // Add all provided headers
                headers.forEach { (key, value) ->
                    requestBuilder.addHeader(key, value)
                }
                
                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                val httpStatus = response.code
                
                Log.d("MelrilorSDK:APIService", "Response code: $httpStatus")
                
                // Return 401 responses instead of throwing for token refresh handling
                if (httpStatus == 401 && allowUnauthorized) {
                    // Reached only when the status is 401 and allowUnauthorized is true; a missing
                    // body becomes "{}". If parsing fails, Gson parses "{}" instead, which gives
                    // an object whose fields keep their defaults.
                    val errorBody = response.body?.string() ?: "{}"
                    Log.w("MelrilorSDK:APIService", "HTTP 401 Unauthorized - will be handled by caller for retry")
                    Log.d("MelrilorSDK:APIService", "Error body length: ${errorBody.length}")
                    // Parse error response and set httpStatusCode
                    val result: R = try {
                        gson.fromJson(errorBody, responseType)
                    } catch (e: Exception) {
                        // If parsing fails, create a basic error response
                        gson.fromJson("{}", responseType)
                    }
                    // Use reflection to set httpStatusCode if the response type declares it
                    try {
                        val resultObj = result as Any
                        // getDeclaredField looks only at the runtime class's own fields, not
                        // inherited ones. If the field is absent, the failure is logged and the
                        // parsed object is returned without a status.
                        val field = resultObj::class.java.getDeclaredField("httpStatusCode")
                        field.isAccessible = true
                        // httpStatus is boxed to an Integer, so this succeeds only for an Int or
                        // Int? field. For example, a response class with httpStatusCode: Int? ends
                        // up holding 401.
                        field.set(resultObj, httpStatus)
                    } catch (e: Exception) {
                        Log.d("MelrilorSDK:APIService", "Could not set httpStatusCode on response: ${e.message}")
                    }
                    // Returning from withContext here skips the success check below, so the caller
                    // gets the 401 object and must inspect it.
                    return@withContext result
                }
                
                // With allowUnauthorized false, a 401 also falls through to here and throws "HTTP
                // 401: " plus the reason phrase.
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string() ?: ""
                    Log.e("MelrilorSDK:APIService", "HTTP error: $httpStatus - ${response.message}")
                    Log.e("MelrilorSDK:APIService", "Error body length: ${errorBody.length}")
                    throw MelrilorError.NetworkError("HTTP $httpStatus: ${response.message}")
                }
                
                response.body?.string()?.let { responseBody ->
                    Log.d("MelrilorSDK:APIService", "Response body length: ${responseBody.length}")
                    Log.d("MelrilorSDK:APIService", "Parsing response to type: $responseType")
                    // A 2xx body is parsed against the supplied Type with no check that it matches
                    // R; the cast is unchecked.
                    gson.fromJson<R>(responseBody, responseType)
                } ?: throw MelrilorError.NetworkError("Empty response body")
            } catch (e: Exception) {
                Log.e("MelrilorSDK:APIService", "Request error: ${e.message}", e)
                
                // Re-throw as MelrilorError.NetworkError
                if (e is MelrilorError) throw e
                throw MelrilorError.NetworkError(e.message ?: "Network request failed")
            }
        }
    }
    
    /**
     * Inline helper for POST with auto-typed response
     */
    suspend inline fun <T, reified R> post(
        endpoint: String,
        body: T,
        headers: Map<String, String>
    ): R {
        // This overload is chosen over the accessToken one when the third argument is a Map, and
        // it captures R the same way.
        val responseType = object : TypeToken<R>() {}.type
        val jsonBody = gson.toJson(body)
        // allowUnauthorized keeps its default of true, so through this helper a 401 returns an
        // object instead of throwing.
        return postWithHeaders(endpoint, jsonBody, headers, responseType)
    }

    /**
     * Perform POST request with multipart form data (for file uploads)
     * @param endpoint The API endpoint (relative to base URL)
     * @param formFields Text fields to include in the form
     * @param fileFields Map of field name to file data (filename, bytes)
     * @param headers Additional headers
     * @param responseType The expected response type
     * @param allowUnauthorized If true, a 401 response is returned instead of thrown
     * @return Parsed response of type R
     */
    suspend fun <R> postMultipart(
        endpoint: String,
        formFields: Map<String, String>,
        fileFields: Map<String, Pair<String, ByteArray>>,
        headers: Map<String, String>,
        responseType: Type,
        allowUnauthorized: Boolean = true
    ): R {
        return withContext(Dispatchers.IO) {
            try {
                val fullUrl = baseURL + endpoint
                Log.d("MelrilorSDK:APIService", "POST Multipart $fullUrl")
                Log.d("MelrilorSDK:APIService", "Form fields: ${formFields.keys}")
                Log.d("MelrilorSDK:APIService", "File fields: ${fileFields.keys}")
                
                // Build multipart request body
                val multipartBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                
                // Add form fields
                formFields.forEach { (name, value) ->
                    multipartBuilder.addFormDataPart(name, value)
                }
                
                // Add file fields
                fileFields.forEach { (name, fileData) ->
                    val (filename, bytes) = fileData
                    // Every file part is labeled image/jpeg regardless of its filename or content.
                    val mediaType = "image/jpeg".toMediaType()
                    // Passing a filename makes the part a file part in the form-data disposition,
                    // unlike the plain text fields above.
                    multipartBuilder.addFormDataPart(
                        name,
                        filename,
                        bytes.toRequestBody(mediaType)
                    )
                    Log.d("MelrilorSDK:APIService", "Added file part: $name ($filename, ${bytes.size} bytes)")
                }
                
                // Parts follow each map's iteration order, with all text fields before all files.
                val requestBody = multipartBuilder.build()
                
                val requestBuilder = Request.Builder()
                    .url(fullUrl)
                    .post(requestBody)
                
                // Add headers (but not Content-Type since OkHttp sets it for multipart)
                headers.forEach { (key, value) ->
                    if (!key.equals("Content-Type", ignoreCase = true)) {
                        // Content-Type is dropped in any letter case, so the multipart type and
                        // boundary come from the body and no caller value is added.
                        requestBuilder.addHeader(key, value)
                    }
                }
                
                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                val httpStatus = response.code
                
                Log.d("MelrilorSDK:APIService", "Response code: $httpStatus")
                
                // Return 401 responses instead of throwing for token refresh handling
                if (httpStatus == 401 && allowUnauthorized) {
                    // 401 handling matches postWithHeaders: parse the body or "{}", then try to
                    // set httpStatusCode by reflection.
                    val errorBody = response.body?.string() ?: "{}"
                    Log.w("MelrilorSDK:APIService", "HTTP 401 Unauthorized - will be handled by caller for retry")
                    Log.d("MelrilorSDK:APIService", "Error body length: ${errorBody.length}")
                    // Parse error response and set httpStatusCode
                    val result: R = try {
                        gson.fromJson(errorBody, responseType)
                    } catch (e: Exception) {
                        // If parsing fails, create a basic error response
                        gson.fromJson("{}", responseType)
                    }
                    // Use reflection to set httpStatusCode if the response type declares it
                    try {
                        val resultObj = result as Any
                        val field = resultObj::class.java.getDeclaredField("httpStatusCode")
                        field.isAccessible = true
                        field.set(resultObj, httpStatus)
                    } catch (e: Exception) {
                        Log.d("MelrilorSDK:APIService", "Could not set httpStatusCode on response: ${e.message}")
                    }
                    return@withContext result
                }
                
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string() ?: ""
                    Log.e("MelrilorSDK:APIService", "HTTP error: $httpStatus - ${response.message}")
                    Log.e("MelrilorSDK:APIService", "Error body length: ${errorBody.length}")
                    throw MelrilorError.NetworkError("HTTP $httpStatus: ${response.message}")
                }
                
                response.body?.string()?.let { responseBody ->
                    Log.d("MelrilorSDK:APIService", "Response body length: ${responseBody.length}")
                    Log.d("MelrilorSDK:APIService", "Parsing response to type: $responseType")
                    gson.fromJson<R>(responseBody, responseType)
                } ?: throw MelrilorError.NetworkError("Empty response body")
            } catch (e: Exception) {
                // Logged as a multipart error and rethrown under the same MelrilorError rules as the
                // other methods.
                Log.e("MelrilorSDK:APIService", "Multipart request error: ${e.message}", e)
                
                // Re-throw as MelrilorError.NetworkError
                if (e is MelrilorError) throw e
                throw MelrilorError.NetworkError(e.message ?: "Multipart request failed")
            }
        }
    }

    /**
     * Logs nothing itself and has no 401 path; any non-2xx status throws NetworkError.
     */
    suspend inline fun <reified R> get(
        endpoint: String,
        accessToken: String? = null
    ): R {
        // Captured on the caller's thread because a reified type must be resolved in the inlined
        // body before the dispatcher switch.
        val responseType = object : TypeToken<R>() {}.type
        
        return withContext(Dispatchers.IO) {
            try {
                val requestBuilder = Request.Builder()
                    .url(baseURL + endpoint)
                    .get()
                
                accessToken?.let {
                    requestBuilder.addHeader("Authorization", "Bearer $it")
                }
                
                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                
                // The error body is never read here, only closed; only the code and reason phrase
                // reach the message.
                if (!response.isSuccessful) {
                    response.close()
                    throw MelrilorError.NetworkError("HTTP ${response.code}: ${response.message}")
                }
                
                response.body?.string()?.let { responseBody ->
                    gson.fromJson<R>(responseBody, responseType)
                } ?: throw MelrilorError.NetworkError("Empty response body")
            } catch (e: Exception) {
                // Same mapping as the post methods: MelrilorError passes through, and anything else
                // becomes NetworkError.
                when (e) {
                    is MelrilorError -> throw e
                    else -> throw MelrilorError.NetworkError(e.message ?: "Network request failed")
                }
            }
        }
    }

    /**
     * Creates a new instance with the same base URL; the timeout arguments are not applied
     */
    fun withTimeout(
        connectTimeout: Long = 30,
        readTimeout: Long = 30,
        writeTimeout: Long = 30
    ): APIService {
        // The new instance runs its own init, so it builds a fresh client with the same 30-second
        // timeouts and logging.
        return APIService(baseURL)
    }
}
