/*
 * Builds the app's root screen and decides which part of the app to show. One AppContainer and one
 * auth view model are remembered for the composition, and the container is asked once whether a
 * session exists. A tri-state flag then picks between a spinner, the signed-in shell and the guest
 * welcome and auth screens. A default-network callback keeps an online flag current, and that flag
 * drives an offline banner above whichever screen is showing. Login, registration and logout only
 * change local state, and the `when` blocks below swap screens in response.
 */
package ir.ralviren.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.ui.auth.AuthScreen
import ir.ralviren.chat.ui.shell.MainShell
import ir.ralviren.chat.ui.theme.RalvirenTheme
import ir.ralviren.chat.ui.theme.ThemePreferences
import ir.ralviren.chat.ui.welcome.WelcomeScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RalvirenApp() {
    val context = LocalContext.current
    val container = remember { AppContainer(context) }
    val authVm = remember { container.authViewModel() }
    // Null means the session check has not returned yet and selects the spinner; true selects the
    // shell and false the guest screens.
    val authenticated = remember { mutableStateOf<Boolean?>(null) }
    val guestRoute = remember { mutableStateOf(GuestRoute.Welcome) }
    // Set on the welcome screen before routing to Auth, so AuthScreen opens in either login or
    // register mode.
    val authRegisterMode = remember { mutableStateOf(false) }
    val themeChoice = remember { mutableStateOf(ThemePreferences.read(context)) }
    // Read synchronously so the banner is correct on the first frame, before any network callback
    // has fired.
    val online = remember { mutableStateOf(isOnline(context)) }

    // A failed session check falls back to the guest screens. The answer comes back on the main
    // thread, whichever thread the network call resumes on.
    LaunchedEffect(Unit) {
        authenticated.value = try {
            withContext(Dispatchers.Main) { container.hasSession() }
        } catch (e: Exception) {
            false
        }
    }

    // Keyed on context, so the callback is registered once per context, and onDispose unregisters
    // it so it stops writing into state the composition has dropped.
    DisposableEffect(context) {
        val main = Handler(Looper.getMainLooper())
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Both callbacks post to the main looper so that state writes happen on the main
                // thread rather than on the thread that delivers connectivity events.
                main.post { online.value = true }
            }

            override fun onLost(network: Network) {
                // Re-queries the active network instead of assuming offline, because losing one
                // network does not mean no other network is available.
                main.post { online.value = isOnline(context) }
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        onDispose { cm.unregisterNetworkCallback(cb) }
    }

    RalvirenTheme(choice = themeChoice.value) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The banner is stacked above the content in the column, so the current screen
                // stays visible while offline.
                if (!online.value) {
                    Text(
                        text = stringResource(R.string.ralviren_offline),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                when (authenticated.value) {
                    null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }

            // The theme callback computes the next choice from the current one, persists it, then
            // updates state to re-theme. Logout resets the guest route to Welcome so an old Auth
            // route is not reused.
            true -> MainShell(
                container = container,
                themeChoice = themeChoice.value,
                onCycleTheme = {
                    val next = ThemePreferences.cycle(themeChoice.value)
                    ThemePreferences.write(context, next)
                    themeChoice.value = next
                },
                onLoggedOut = {
                    authenticated.value = false
                    guestRoute.value = GuestRoute.Welcome
                }
            )
                    false -> when (guestRoute.value) {
                        // Both entry points clear the shared view model's error first, so a
                        // message from an earlier attempt does not reappear.
                        GuestRoute.Welcome -> WelcomeScreen(
                            onStartLogin = {
                                authRegisterMode.value = false
                                authVm.clearError()
                                guestRoute.value = GuestRoute.Auth
                            },
                            onStartRegister = {
                                authRegisterMode.value = true
                                authVm.clearError()
                                guestRoute.value = GuestRoute.Auth
                            }
                        )
                        // Back only changes the route, and the remembered view model keeps its
                        // state across visits.
                        GuestRoute.Auth -> AuthScreen(
                            vm = authVm,
                            registerMode = authRegisterMode.value,
                            onBack = { guestRoute.value = GuestRoute.Welcome },
                            onAuthenticated = { authenticated.value = true }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns false when there is no active network or its capabilities are unavailable, and true only
 * if the active network advertises the INTERNET capability.
 */
private fun isOnline(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
