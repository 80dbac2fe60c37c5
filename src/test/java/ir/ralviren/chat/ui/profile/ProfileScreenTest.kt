/*
 * Drives the profile from the shell. The account tab must show the user data the server returns.
 * The invite share goes out as a SEND intent wrapped in a chooser. The display name must survive
 * leaving and reopening. The password button must open ChatActivity on the server's security page
 * with a session cookie. Saving personalization must update both the local UserMemoryStore and the
 * server's user memory.
 */
package ir.ralviren.chat.ui.profile

import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.MainActivity
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.awaitText
import ir.ralviren.chat.data.user.UserMemoryStore
import ir.ralviren.chat.openDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12: the profile's account and personalization tabs and the password page, from the shell. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    private val base get() = System.getProperty("ralviren.baseUrl")!!

    @Test
    fun accountPersonalizationAndPasswordPage() {
        // Fetches me through a separate AppContainer before the screen opens, so the expected
        // values come from the server and are not hard-coded.
        val me = runBlocking { AppContainer(app).userApi.me() }
        val referral = me.referral!!
        compose.awaitText("پیام اول را بنویسید…")
        compose.openDestination("پروفایل")
        compose.awaitText("عضویت از")
        // The phone, the role label, the first ten characters of the join time, the free plan
        // label, the dash and zero-toman values, and the referral code must all be present.
        listOf(standIn.phone, "کاربر", me.user!!.createdAt!!.take(10), "رایگان", "—", "۰ تومان", referral.code!!)
            .forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("اشتراک‌گذاری دعوت").performScrollTo().performClick()
        // The started intent carries the SEND intent in EXTRA_INTENT, as a chooser intent does.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(referral.shareUrl, share.getStringExtra(Intent.EXTRA_TEXT))

        // The display name is kept on this device: it is there when the profile opens again.
        compose.onNodeWithText("نام نمایشی").performScrollTo().performTextInput("مریم")
        compose.onNodeWithText("ذخیره تغییرات").performScrollTo().performClick()
        compose.awaitText("ذخیره شد")
        compose.openDestination("گفتگو")
        compose.openDestination("پروفایل")
        compose.awaitText("عضویت از")
        compose.onNodeWithText("مریم").assertExists()

        compose.onNodeWithText("تغییر رمز عبور").performScrollTo().performClick()
        val page = shadowOf(app).nextStartedActivity
        // The password page runs in ChatActivity. The test builds that activity from the captured
        // intent so it can inspect the WebView.
        assertEquals(ChatActivity::class.java.name, page.component!!.className)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, page).setup().get()
        // The first child of the content view is taken to be the WebView.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("$base/settings/security", shadowOf(web).lastLoadedUrl)
        // The session's sid cookie must be set for the page's URL.
        assertTrue(CookieManager.getInstance().getCookie("$base/settings/security").orEmpty().contains("sid="))

        compose.onNodeWithText("شخصی‌سازی").performScrollTo().performClick()
        compose.onNodeWithText("معرفی خود").performScrollTo().performTextInput("طراح گرافیک")
        // Saving personalization writes the bio both to the local store and to the server.
        compose.onNodeWithText("ذخیره شخصی‌سازی").performScrollTo().performClick()
        compose.awaitText("شخصی‌سازی ذخیره شد")
        assertEquals("طراح گرافیک", UserMemoryStore(app).get().bio)
        // A fresh me call shows the server kept the bio too.
        assertEquals("طراح گرافیک", runBlocking { AppContainer(app).userApi.me() }.user!!.memory!!.bio)
    }
}
