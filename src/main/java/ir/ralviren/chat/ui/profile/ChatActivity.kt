package ir.ralviren.chat.ui.profile

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import ir.ralviren.chat.core.ApiConfig
import ir.ralviren.chat.core.network.RalvirenApiClient
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Shows a page of the web app (the route in EXTRA_NAV_TARGET, under the API base) in a WebView,
 * signed in with the app's session cookie. Account pages such as the password change live there.
 */
class ChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = ApiConfig.baseUrl.trimEnd('/') + (intent.getStringExtra(EXTRA_NAV_TARGET) ?: "/")
        val cookies = CookieManager.getInstance()
        RalvirenApiClient(this).okHttpClient.cookieJar.loadForRequest(url.toHttpUrl()).forEach {
            cookies.setCookie(url, it.toString())
        }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl(url)
    }

    companion object {
        const val EXTRA_NAV_TARGET = "nav_target"
    }
}
