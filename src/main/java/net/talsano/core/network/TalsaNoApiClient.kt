/*
 * Builds a Retrofit TalsaNoApi on an OkHttp client that adds language, app and bearer headers to
 * each call, records a diagnostics event per call, and refreshes tokens when a call gets a 401.
 * Tokens and language are read through providers on every request. A refreshed token pair is
 * handed to onTokensRefreshed and is used for later calls only if tokenProvider then returns it.
 * Token refreshes go through a separate plain client under one lock, so concurrent 401s trigger at
 * most one refresh at a time.
 */
package net.talsano.core.network

import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Providers are called on each request rather than read once, so a change of token or language
 * applies to the next call.
 */
class TalsaNoApiClient(
    baseUrl: String,
    tokenProvider: () -> String? = { null },
    refreshTokenProvider: () -> String? = { null },
    onTokensRefreshed: (String, String) -> Unit = { _, _ -> },
    languageProvider: () -> String = { "de" },
    debug: Boolean = false
) {
    val api: TalsaNoApi

    init {
        require(baseUrl.startsWith("https://") || debug) { "Die produktive talsaNo API muss HTTPS verwenden." }
        val normalizedBaseUrl = baseUrl.trimEnd('/') + "/"
        val authInterceptor = Interceptor { chain ->
            val token = tokenProvider()
            val builder = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Accept-Language", if (languageProvider().equals("en", true)) "en-US,en;q=0.9,de;q=0.5" else "de-DE,de;q=0.9,en;q=0.5")
                .header("X-talsaNo-App", "android-v2")
            // A blank token sends no Authorization header, and the authenticator then sees a null
            // request token.
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            chain.proceed(builder.build())
        }
        val logging = HttpLoggingInterceptor().apply {
            level = if (debug) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }
        // Has no authenticator or interceptors, so a 401 from the refresh call returns as a plain
        // failure and cannot re-enter the authenticator.
        val refreshClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        // Shared by all 401 handlers of this client instance.
        val refreshLock = Any()
        // Logs method, path (numeric ids masked), status and duration of every call
        val diagnosticsInterceptor = Interceptor { chain ->
            val request = chain.request()
            // "/api/v2/items/42/photos/7" becomes "/api/v2/items/:id/photos/:id"; "/v2" stays
            // because only all-digit segments match.
            val diagnosticPath = request.url.encodedPath.replace(Regex("""/\d+(?=/|$)"""), "/:id")
            val startedAt = System.nanoTime()
            try {
                val response = chain.proceed(request)
                // Integer nanoseconds-to-milliseconds conversion truncates, so 1,999,999 ns logs
                // as 1 ms.
                val duration = (System.nanoTime() - startedAt) / 1_000_000
                BetaDiagnostics.event("HTTP", "${request.method} $diagnosticPath -> ${response.code} (${duration} ms)")
                response
            } catch (error: Throwable) {
                val duration = (System.nanoTime() - startedAt) / 1_000_000
                BetaDiagnostics.event("HTTP", "${request.method} $diagnosticPath -> ${error::class.java.simpleName} (${duration} ms)")
                // The caller sees the original exception; the event is only a side record.
                throw error
            }
        }
        // On 401: reuse a token refreshed meanwhile by another call, otherwise refresh once; the retry header prevents loops
        val authenticator = Authenticator { _, response ->
            if (response.request.header("X-talsaNo-Token-Retry") != null) return@Authenticator null
            // Without a refresh token the authenticator returns null, so OkHttp hands the 401 to
            // the caller.
            val refreshToken = refreshTokenProvider()?.takeIf { it.isNotBlank() } ?: return@Authenticator null
            synchronized(refreshLock) {
                val requestToken = response.request.header("Authorization")?.removePrefix("Bearer ")
                val currentToken = tokenProvider()
                // Another thread refreshed while this one waited for the lock, so it retries with
                // that token instead of spending the refresh token again.
                if (!currentToken.isNullOrBlank() && currentToken != requestToken) {
                    return@Authenticator response.request.newBuilder()
                        .header("Authorization", "Bearer $currentToken")
                        .header("X-talsaNo-Token-Retry", "1")
                        .build()
                }
                val body = "{\"refresh_token\":${jsonString(refreshToken)}}"
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val refreshRequest = Request.Builder()
                    .url("${normalizedBaseUrl}api/v2/auth/refresh")
                    .header("Accept", "application/json")
                    .header("Accept-Language", if (languageProvider().equals("en", true)) "en-US,en;q=0.9,de;q=0.5" else "de-DE,de;q=0.9,en;q=0.5")
                    .header("X-talsaNo-App", "android-v2")
                    .post(body)
                    .build()
                // Network errors, malformed JSON or a non-object root all become null, so the 401
                // is returned.
                val refreshed = runCatching {
                    refreshClient.newCall(refreshRequest).execute().use { refreshResponse ->
                        if (!refreshResponse.isSuccessful) return@use null
                        val payload = refreshResponse.body?.string() ?: ""
                        val root = JsonParser.parseString(payload).asJsonObject
                        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return@use null
                        val accessToken = data.get("token")?.takeIf { !it.isJsonNull }?.asString
                        val nextRefreshToken = data.get("refresh_token")?.takeIf { !it.isJsonNull }?.asString
                            ?: refreshToken
                        if (accessToken.isNullOrBlank()) null else accessToken to nextRefreshToken
                    }
                }.getOrNull() ?: return@Authenticator null
                // Runs inside the lock, so a thread waiting on it can see the new token through
                // tokenProvider.
                onTokensRefreshed(refreshed.first, refreshed.second)
                response.request.newBuilder()
                    .header("Authorization", "Bearer ${refreshed.first}")
                    .header("X-talsaNo-Token-Retry", "1")
                    .build()
            }
        }
        // Application interceptors run once per call. The authenticator's retry is a follow-up
        // inside that call, so its Authorization header is not overwritten by authInterceptor.
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(diagnosticsInterceptor)
            .addInterceptor(logging)
            .authenticator(authenticator)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        api = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TalsaNoApi::class.java)
    }

    private companion object {
        /**
         * Builds a quoted JSON string literal by hand. For example, a"b becomes "a\"b". The
         * capacity hint reserves room for the two quotes.
         */
        fun jsonString(value: String): String = buildString(value.length + 2) {
            append('"')
            value.forEach { character ->
                when (character) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(character)
                }
            }
            append('"')
        }
    }
}
