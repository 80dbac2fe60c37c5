/*
 * Exercises HubViewModel against seeded server data plus rows written straight to the local
 * database. It checks scope counts, the pinned and recent lists, and scope selection combined with
 * trimmed, case-insensitive search. It also checks that a failed sync leaves the error null and
 * the local rows listed. load and refresh finish asynchronously, so each one is followed by
 * awaitLoaded.
 */
package ir.ralviren.chat.ui.hub

import android.os.Looper
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.data.chat.ChatEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubViewModelTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * Lazy, so the container is first built inside a test, after the rule has run its setup.
     */
    private val container by lazy { AppContainer(RuntimeEnvironment.getApplication()) }

    /** Runs the main looper until a load is done; answers arrive on OkHttp threads. */
    private fun HubViewModel.awaitLoaded() {
        val deadline = System.currentTimeMillis() + 20_000
        // loading is checked before sleeping, so a load that has already finished returns at once.
        // A load still running after 20 seconds fails the test.
        while (state.value.loading) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Pairs the pinned titles with the recent titles, so one assertion compares both lists.
     */
    private fun HubViewModel.lists() = state.value.pinnedChats.map { it.title } to state.value.recentChats.map { it.title }

    @Test
    fun scopesCountAndFilterAndSearchWithinTheScope() {
        // Seeded: "راهنمای شروع" (pinned, no project), "برنامه هفته" (p-work, preview mentions گزارش).
        runBlocking {
            container.chatRepository.createChat("Budget Review", "p-work")
            // A local row whose project is unknown counts only under "all".
            container.chatDao.upsertChat(ChatEntity("c-orphan", "قدیمی", "", projectId = "p-gone", updatedAt = 0))
        }
        val hub = container.hubViewModel()
        hub.load()
        hub.awaitLoaded()

        // "all" counts 4, including the orphan. The inbox holds only the pinned guide, and p-work
        // holds the seeded chat plus Budget Review. The orphan's unknown project adds to no
        // project scope.
        assertEquals(
            mapOf("all" to 4, "inbox" to 1, "p-work" to 2, "p-study" to 0),
            hub.state.value.scopes.associate { it.id to it.count },
        )
        // Pinned chats are not repeated in the recent list, and the orphan, with updatedAt 0,
        // comes last.
        assertEquals(listOf("راهنمای شروع") to listOf("Budget Review", "برنامه هفته", "قدیمی"), hub.lists())

        hub.selectScope("p-work")
        assertEquals(emptyList<String>() to listOf("Budget Review", "برنامه هفته"), hub.lists())
        // Search is trimmed and case-insensitive: "  budget " finds "Budget Review".
        hub.setSearch("  budget ")
        assertEquals(emptyList<String>() to listOf("Budget Review"), hub.lists())
        // Search also matches the preview text, not only the title.
        hub.setSearch("گزارش")
        assertEquals(emptyList<String>() to listOf("برنامه هفته"), hub.lists())

        // Changing scope keeps the current search, so the inbox shows nothing for that query.
        hub.selectScope("inbox")
        assertEquals(emptyList<String>() to emptyList<String>(), hub.lists())
        // A blank search counts as no search, so the pinned guide comes back.
        hub.setSearch("   ")
        assertEquals(listOf("راهنمای شروع") to emptyList<String>(), hub.lists())
    }

    @Test
    fun aFailedSyncStillShowsTheLocalChats() {
        val hub = container.hubViewModel()
        hub.load()
        hub.awaitLoaded()
        // Clearing the session makes the next sync fail, which the assertion below confirms.
        container.apiClient.clearSession()
        runBlocking {
            assertTrue(runCatching { container.chatSyncApi.sync() }.isFailure)
            container.chatDao.upsertChat(ChatEntity("c-local", "فقط محلی", ""))
        }

        hub.refresh()
        hub.awaitLoaded()
        assertNull(hub.state.value.error)
        // The total is the two chats loaded before plus the local row, and that new local row
        // heads the recent list.
        assertEquals(3, hub.state.value.totalChats)
        assertEquals("فقط محلی", hub.state.value.recentChats.first().title)
    }
}
