/*
 * Checks what ChatRepository.sendMessage returns when a send fails, and that failed sends leave
 * nothing stored. The first test uses the app's real wiring against StubServer with a new
 * free-plan user. There, 403 refusals give the body's error code, and a 429 after the token quota
 * is spent gives a quota object instead of an error. The second test points only the chat API at a
 * MockWebServer and keeps the real sync API, images API and DAO. It feeds that server answers that
 * can't be read, and then a dropped connection.
 */
package ir.ralviren.chat.data.chat

import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.domain.chat.ChatSendOptions
import ir.ralviren.chat.domain.chat.ModelPickMode
import ir.ralviren.chat.domain.chat.OutputKind
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryErrorsTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun refusalsGiveTheBodysErrorAndA429GivesTheQuota() = runBlocking {
        val container = AppContainer(RuntimeEnvironment.getApplication())
        val repo = container.chatRepository
        val chatId = repo.createChat("سهمیه")
        // The signed-in user's id, read from the server. Each send also carries its own id string,
        // u-1 to u-4, which the final check looks up.
        val userId = container.userApi.me().user!!.id!!

        // The free plan refuses Premium and images with 403; the body's error code is returned.
        val premium = repo.sendMessage(chatId, userId, "سلام", "u-1", ChatSendOptions(mode = ModelPickMode.PREMIUM))
        assertEquals(ChatSendResult(error = "PREMIUM_NOT_ALLOWED"), premium)
        val image = repo.sendMessage(chatId, userId, "گربه", "u-2", ChatSendOptions(outputKind = OutputKind.IMAGE))
        assertEquals(ChatSendResult(error = "GATEWAY_IMAGE_NOT_ALLOWED"), image)

        // One long message spends the free plan's 20,000 tokens; the next send gets a 429.
        assertNotNull(repo.sendMessage(chatId, userId, "واژه ".repeat(17_000), "u-3").response)
        val result = repo.sendMessage(chatId, userId, "باز هم", "u-4")
        val quota = result.quota!!
        assertNull(result.error)
        assertEquals("سقف توکن پلن شما در این دوره تمام شده است." to "tokens", quota.message to quota.dimension)
        // retryAt must be an ISO instant that Instant.parse accepts, and it must lie in the
        // future.
        assertTrue(quota.retryAfterSeconds > 0 && Instant.parse(quota.retryAt).isAfter(Instant.now()))

        // Nothing of a refused send is stored.
        assertEquals(listOf("u-3"), repo.getMessages(chatId).filter { it.role == "user" }.map { it.id })
    }

    @Test
    fun unreadableAnswersFallBackToTheHttpMessageOrTheNetworkError() = runBlocking {
        val container = AppContainer(RuntimeEnvironment.getApplication())
        val server = MockWebServer()
        server.start()
        try {
            // Retrofit's newBuilder keeps the app's client and converters but swaps the base URL,
            // so only the chat API talks to MockWebServer.
            val chatApi = container.apiClient.retrofit.newBuilder().baseUrl(server.url("/")).build().create(ChatApi::class.java)
            val repo = ChatRepository(chatApi, container.chatSyncApi, container.imagesApi, container.chatDao) { "" }
            // answer queues one response and sends once, so each assertion sees exactly one reply.
            suspend fun answer(response: MockResponse): ChatSendResult {
                server.enqueue(response)
                return repo.sendMessage("c-off", "u", "سلام", "u-1")
            }

            // A 429 whose body isn't a quota body is a plain error.
            assertEquals(
                ChatSendResult(error = "Client Error"),
                answer(MockResponse().setResponseCode(429).setBody("<html>Too Many Requests</html>")),
            )
            // Client Error and Server Error are MockWebServer's default status messages for 4xx
            // and 5xx codes. So a body with no usable error falls back to the HTTP message, even
            // for a 429.
            assertEquals(ChatSendResult(error = "Server Error"), answer(MockResponse().setResponseCode(500).setBody("{}")))
            // A 200 without a usable reply gives the server's error, else a fallback text.
            assertEquals(ChatSendResult(error = "سرویس مشغول است"), answer(MockResponse().setBody("""{"error":"سرویس مشغول است"}""")))
            // A blank response counts as no reply and gives the fixed fallback text.
            assertEquals(ChatSendResult(error = "پاسخی دریافت نشد."), answer(MockResponse().setBody("""{"response":"  "}""")))

            // From here every request has its connection dropped at once, so the send fails with a
            // network error.
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            }
            val offline = repo.sendMessage("c-off", "u", "سلام", "u-1")
            assertTrue(offline.response == null && offline.quota == null)
            // The network error must be a non-blank message that does not start with HTTP.
            assertFalse(offline.error.isNullOrBlank() || offline.error!!.startsWith("HTTP"))

            // None of the sends to c-off left a message in the local database.
            assertTrue(container.chatDao.getMessages("c-off").isEmpty())
        } finally {
            server.shutdown()
        }
    }
}
