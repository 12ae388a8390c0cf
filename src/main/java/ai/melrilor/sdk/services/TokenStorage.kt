/*
 * Persists an access token and a refresh token, each with an optional expiry, in a private
 * SharedPreferences file, and reports whether each has expired. The save methods accept the expiry
 * either as a string stored verbatim or as epoch seconds in Long, Int or Double form. Numeric
 * values are rendered as UTC ISO 8601 strings with milliseconds, and the expiry checks parse them
 * back with the same formatter. A missing or unparseable expiry always counts as expired. The
 * access token is treated as expired one minute early, while the refresh token gets no margin.
 */
package ai.melrilor.sdk.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Token storage using SharedPreferences.
 * Provides persistence for access tokens and refresh tokens with expiry tracking.
 * 
 * This is an internal class - do not use directly from app code.
 */
internal class TokenStorage(context: Context) {
    
    companion object {
        private const val TAG = "MelrilorSDK:TokenStorage"
        private const val PREFS_NAME = "melrilor_sdk_prefs"
        
        // Access token keys
        private const val ACCESS_TOKEN_KEY = "melrilor_access_token"
        private const val ACCESS_TOKEN_EXPIRY_KEY = "melrilor_access_token_expiry"
        
        // Refresh token keys
        private const val REFRESH_TOKEN_KEY = "melrilor_refresh_token"
        /**
         * This key holds the refresh token's expiry; changing it or any other key string orphans
         * values already saved on devices.
         */
        private const val REFRESH_TOKEN_EXPIRY_KEY = "melrilor_token_expiry"
        
        // Expiry check buffer (1 minute before actual expiry)
        private const val EXPIRY_BUFFER_MS = 60 * 1000L
    }
    
    /**
     * MODE_PRIVATE limits the file to this app's user ID; every method reads and writes through
     * this single handle.
     */
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // ISO 8601 date format for expiry storage
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    
    init {
        Log.d(TAG, "TokenStorage initialized")
    }
    
    // ========== Access Token Operations ==========
    
    /**
     * Saves an access token with its expiry time.
     * 
     * @param token The access token to save
     * @param expiresAt The expiry time (can be ISO 8601 String, epoch seconds Long/Int/Double, or null)
     * @return true if saved successfully
     */
    fun saveAccessToken(token: String, expiresAt: Any? = null): Boolean {
        // False is returned only if an exception is thrown; true means the edit was queued, not
        // that it reached disk.
        return try {
            prefs.edit().apply {
                putString(ACCESS_TOKEN_KEY, token)
                
                // Handle various expiry formats
                when (expiresAt) {
                    is String -> putString(ACCESS_TOKEN_EXPIRY_KEY, expiresAt)
                    is Long -> {
                        // Epoch seconds are multiplied by 1000 into the milliseconds that Date
                        // expects.
                        val date = Date(expiresAt * 1000)
                        putString(ACCESS_TOKEN_EXPIRY_KEY, dateFormat.format(date))
                    }
                    is Int -> {
                        val date = Date(expiresAt.toLong() * 1000)
                        putString(ACCESS_TOKEN_EXPIRY_KEY, dateFormat.format(date))
                    }
                    is Double -> {
                        // The Double keeps its fraction before truncation, so 1.5 seconds becomes
                        // 1500 ms.
                        val date = Date((expiresAt * 1000).toLong())
                        putString(ACCESS_TOKEN_EXPIRY_KEY, dateFormat.format(date))
                    }
                }
                
                // Inside the scope function, this call resolves to Editor.apply, which commits the
                // token and its expiry together in memory and writes to disk asynchronously.
                apply()
            }
            
            Log.d(TAG, "Access token saved successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save access token: ${e.message}")
            false
        }
    }
    
    /**
     * Gets the stored access token, if any.
     * 
     * @return The access token or null if not stored
     */
    fun getAccessToken(): String? {
        val token = prefs.getString(ACCESS_TOKEN_KEY, null)
        if (token != null) {
            Log.d(TAG, "Retrieved access token")
        } else {
            Log.d(TAG, "No access token found in storage")
        }
        return token
    }
    
    /**
     * Checks if the stored access token has expired.
     * 
     * @return true if expired or no expiry date is set
     */
    fun isAccessTokenExpired(): Boolean {
        val expiryString = prefs.getString(ACCESS_TOKEN_EXPIRY_KEY, null)
        
        // A stored token without an expiry is still reported as expired.
        if (expiryString == null) {
            Log.d(TAG, "No access token expiry found, considering expired")
            return true
        }
        
        // A string that does not match the pattern makes parse throw, and the catch below answers
        // true.
        return try {
            val expiryDate = dateFormat.parse(expiryString)
            if (expiryDate == null) {
                Log.d(TAG, "Could not parse access token expiry, considering expired")
                return true
            }
            
            val now = System.currentTimeMillis()
            // Example: with expiry at T and now at T−30 s, now ≥ T−60 s holds, so the token is
            // reported expired 30 s before its real expiry.
            val isExpired = now >= (expiryDate.time - EXPIRY_BUFFER_MS)
            
            Log.d(TAG, "Access token expiry check: now=$now, expiry=${expiryDate.time}, expired=$isExpired")
            isExpired
        } catch (e: Exception) {
            Log.e(TAG, "Error checking access token expiry: ${e.message}")
            true
        }
    }
    
    /**
     * Clears the stored access token and expiry.
     */
    fun clearAccessToken() {
        // Both keys are removed in one edit, so the token and its expiry disappear together.
        prefs.edit().apply {
            remove(ACCESS_TOKEN_KEY)
            remove(ACCESS_TOKEN_EXPIRY_KEY)
            apply()
        }
        Log.d(TAG, "Access token cleared from storage")
    }
    
    // ========== Refresh Token Operations ==========
    
    /**
     * Saves a refresh token with its expiry time.
     * 
     * @param token The refresh token to save
     * @param expiresAt The expiry time (can be ISO 8601 String, epoch seconds Long/Int/Double, or null)
     * @return true if saved successfully, false otherwise
     */
    fun saveRefreshToken(token: String, expiresAt: Any? = null): Boolean {
        return try {
            prefs.edit().apply {
                putString(REFRESH_TOKEN_KEY, token)
                
                // Handle various expiry formats
                when (expiresAt) {
                    is String -> putString(REFRESH_TOKEN_EXPIRY_KEY, expiresAt)
                    is Long -> {
                        // Epoch seconds
                        val date = Date(expiresAt * 1000)
                        putString(REFRESH_TOKEN_EXPIRY_KEY, dateFormat.format(date))
                    }
                    is Int -> {
                        val date = Date(expiresAt.toLong() * 1000)
                        putString(REFRESH_TOKEN_EXPIRY_KEY, dateFormat.format(date))
                    }
                    is Double -> {
                        val date = Date((expiresAt * 1000).toLong())
                        putString(REFRESH_TOKEN_EXPIRY_KEY, dateFormat.format(date))
                    }
                }
                
                apply()
            }
            
            Log.d(TAG, "Refresh token saved successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save refresh token: ${e.message}")
            false
        }
    }
    
    /**
     * Gets the stored refresh token, if any.
     * 
     * @return The refresh token or null if not stored
     */
    fun getRefreshToken(): String? {
        return prefs.getString(REFRESH_TOKEN_KEY, null)
    }
    
    /**
     * Checks if the stored refresh token has expired.
     * 
     * @return true if expired or no expiry date is set
     */
    fun isRefreshTokenExpired(): Boolean {
        // Unlike the access-token check, a missing expiry returns true here without logging.
        val expiryString = prefs.getString(REFRESH_TOKEN_EXPIRY_KEY, null) ?: return true
        
        return try {
            val expiryDate = dateFormat.parse(expiryString) ?: return true
            // No buffer applies here: the refresh token counts as expired from the exact expiry
            // instant onward.
            System.currentTimeMillis() >= expiryDate.time
        } catch (e: Exception) {
            Log.e(TAG, "Error checking refresh token expiry: ${e.message}")
            true
        }
    }
    
    /**
     * Clears the stored refresh token and expiry.
     */
    fun clearRefreshToken() {
        prefs.edit().apply {
            remove(REFRESH_TOKEN_KEY)
            remove(REFRESH_TOKEN_EXPIRY_KEY)
            apply()
        }
        Log.d(TAG, "Refresh token cleared from storage")
    }
    
    /**
     * Clears all stored tokens (both access and refresh).
     */
    fun clearAllTokens() {
        // Runs as two separate edits, access first, each queued on its own.
        clearAccessToken()
        clearRefreshToken()
        Log.i(TAG, "All tokens cleared from storage")
    }
}
