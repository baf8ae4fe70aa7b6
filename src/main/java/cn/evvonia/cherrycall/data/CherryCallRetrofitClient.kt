/*
 * Holds the shared Retrofit service for the platform API and rebuilds it when the server URL or
 * HTTP client changes. When the object initialises, the client is built first. The service is then
 * built from the saved base URL, which also sets mBaseUrl, and refreshClient relies on that value.
 * resetServerUrl saves a new URL and swaps in a new service, so callers should read service at
 * each use rather than keep a reference.
 */
package cn.evvonia.cherrycall.data

import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.putInSp
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CherryCallRetrofitClient {

    /**
     * Must stay declared before service: initialisers run in order, and getService reads client.
     */
    private var client = createClient()

    lateinit var mBaseUrl: String

    var service: CherryCallApi = getService(getStringInSp("PLATFORM_BASE_URL", "https://platform.example"))

    fun refreshClient() {
        client = createClient()
        // Each Retrofit instance keeps the client it was built with, so a new service is needed.
        resetServerUrl(mBaseUrl)
    }

    private fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(handleLogging())
            .connectionPool(
                ConnectionPool(
                    maxIdleConnections = 32,
                    keepAliveDuration = 5L,
                    timeUnit = TimeUnit.MINUTES
                )
            )
            .build()
    }

    private fun handleLogging(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor { message ->
            if (message.isNotBlank()) {
                logD("[Http]  {$message}")
            }
        }
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // Keep the access token out of the logs
        interceptor.redactHeader("X-XTRA-AUTH-ID")
        return interceptor
    }

    fun resetServerUrl(baseUrl: String) {
        putInSp(baseUrl, "PLATFORM_BASE_URL")
        service = getService(baseUrl)
    }

    private fun getService(baseUrl: String): CherryCallApi {
        // Recorded here so that refreshClient can later rebuild against the same URL.
        mBaseUrl = baseUrl
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
        return retrofitBuilder.build().create(CherryCallApi::class.java)
    }
}
