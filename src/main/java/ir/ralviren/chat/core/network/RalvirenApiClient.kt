package ir.ralviren.chat.core.network

import android.content.Context
import coil.ImageLoader
import ir.ralviren.chat.core.ApiConfig
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * One OkHttp client for the API, images and exports. Its cookie jar is backed by CookieStore, so
 * the persistent session cookie outlives the process.
 */
class RalvirenApiClient(context: Context) {
    private val cookieStore = CookieStore(
        context.applicationContext.getSharedPreferences("ralviren_cookies", Context.MODE_PRIVATE),
    )

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookieStore.save(url, cookies)

            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore.load(url)
        })
        .build()

    /** Unknown keys in a reply are skipped, so new server fields don't break decoding. */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ApiConfig.baseUrl)
        .client(okHttpClient)
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()

    val imageLoader: ImageLoader = ImageLoader.Builder(context.applicationContext)
        .okHttpClient(okHttpClient)
        .build()

    /** Drops every stored cookie, which ends the local session. */
    fun clearSession() = cookieStore.clear()
}
