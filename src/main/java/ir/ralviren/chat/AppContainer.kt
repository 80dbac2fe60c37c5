/*
 * Builds the app's whole object graph by hand, in one shared instance. The API client supplies one
 * Retrofit, from which the service interfaces are made. A Room database supplies the chat DAO.
 * Repositories, use cases and the view models are layered on top of these. Property initializers
 * run top to bottom, so each value here may only use values declared above it. The view model
 * functions build a new instance on every call, wired to the shared singletons. The factory wraps
 * any of them for ViewModelProvider.
 */
package ir.ralviren.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import ir.ralviren.chat.core.network.RalvirenApiClient
import ir.ralviren.chat.data.auth.AuthApi
import ir.ralviren.chat.data.auth.AuthRepository
import ir.ralviren.chat.data.billing.BillingApi
import ir.ralviren.chat.data.chat.ChatApi
import ir.ralviren.chat.data.chat.ChatDao
import ir.ralviren.chat.data.chat.ChatDatabase
import ir.ralviren.chat.data.chat.ChatRepository
import ir.ralviren.chat.data.chat.ChatSyncApi
import ir.ralviren.chat.data.chat.ImagesApi
import ir.ralviren.chat.data.chat.ModelAccessApi
import ir.ralviren.chat.data.chat.PromptApi
import ir.ralviren.chat.data.usage.UsageApi
import ir.ralviren.chat.data.user.DisplayNameStore
import ir.ralviren.chat.data.user.UserApi
import ir.ralviren.chat.data.user.UserMemoryStore
import ir.ralviren.chat.data.user.UserRepository
import ir.ralviren.chat.domain.auth.LoginUseCase
import ir.ralviren.chat.domain.auth.RegisterUseCase
import ir.ralviren.chat.domain.chat.CreateChatUseCase
import ir.ralviren.chat.domain.chat.LoadChatsUseCase
import ir.ralviren.chat.domain.chat.LoadMessagesUseCase
import ir.ralviren.chat.domain.chat.SendMessageUseCase
import ir.ralviren.chat.domain.chat.SyncChatsUseCase
import ir.ralviren.chat.ui.auth.AuthViewModel
import ir.ralviren.chat.ui.billing.BillingViewModel
import ir.ralviren.chat.ui.chat.ChatViewModel
import ir.ralviren.chat.ui.hub.HubViewModel
import ir.ralviren.chat.ui.profile.ProfileViewModel
import ir.ralviren.chat.ui.usage.UsageViewModel
import retrofit2.Retrofit

/** Manual DI در مقام composition root. */
class AppContainer(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so a container that outlives an
     * activity does not hold on to that activity.
     */
    private val appContext = context.applicationContext

    val apiClient = RalvirenApiClient(appContext)
    /**
     * Every service interface below is created from this one Retrofit, so they all share the
     * client's configuration and session handling.
     */
    private val retrofit = apiClient.retrofit

    val authApi = retrofit.create(AuthApi::class.java)
    val chatApi = retrofit.create(ChatApi::class.java)
    val chatSyncApi = retrofit.create(ChatSyncApi::class.java)
    val imagesApi = retrofit.create(ImagesApi::class.java)
    val userApi = retrofit.create(UserApi::class.java)
    val usageApi = retrofit.create(UsageApi::class.java)
    val billingApi = retrofit.create(BillingApi::class.java)

    /**
     * When the schema version changes and no migration exists, Room drops and rebuilds the tables,
     * so cached chats are lost instead of the app failing at open.
     */
    private val db = Room.databaseBuilder(appContext, ChatDatabase::class.java, "ralviren_chat.db")
        .fallbackToDestructiveMigration()
        .build()
    val chatDao = db.chatDao()

    val authRepository = AuthRepository(authApi)
    val userRepository = UserRepository(userApi)
    val displayNameStore = DisplayNameStore(appContext)
    val userMemoryStore = UserMemoryStore(appContext)
    /**
     * The trailing lambda is stored, not run here, so buildChatContext is read again each time the
     * repository calls it and later memory edits are seen.
     */
    val chatRepository = ChatRepository(chatApi, chatSyncApi, imagesApi, chatDao) {
        userMemoryStore.buildChatContext()
    }

    val loginUseCase = LoginUseCase(authRepository)
    val registerUseCase = RegisterUseCase(authRepository)
    val syncChatsUseCase = SyncChatsUseCase(chatRepository)
    val loadChatsUseCase = LoadChatsUseCase(chatRepository)
    val loadMessagesUseCase = LoadMessagesUseCase(chatRepository)
    val sendMessageUseCase = SendMessageUseCase(chatRepository)
    val createChatUseCase = CreateChatUseCase(chatRepository)

    fun authViewModel() = AuthViewModel(loginUseCase, registerUseCase)

    /**
     * ModelAccessApi and PromptApi are created on each call instead of being kept as shared fields
     * like the other services.
     */
    fun chatViewModel() = ChatViewModel(
        syncChatsUseCase,
        loadChatsUseCase,
        loadMessagesUseCase,
        sendMessageUseCase,
        createChatUseCase,
        chatRepository,
        retrofit.create(ModelAccessApi::class.java),
        retrofit.create(PromptApi::class.java),
        userApi,
    )

    fun usageViewModel() = UsageViewModel(usageApi)

    fun billingViewModel() = BillingViewModel(billingApi)

    fun profileViewModel() = ProfileViewModel(userApi, displayNameStore, userMemoryStore)

    fun hubViewModel() = HubViewModel(chatRepository)

    /**
     * A session counts as present only when the user repository returns a non-null current user.
     */
    suspend fun hasSession(): Boolean = userRepository.currentUser() != null

    /**
     * Clears the user repository first and then the API client's session, in that order.
     */
    suspend fun logout() {
        userRepository.logout()
        apiClient.clearSession()
    }

    /**
     * The returned factory ignores modelClass and casts whatever create returns to the requested
     * type, so the caller must request the same class the lambda builds.
     */
    inline fun <reified T : ViewModel> factory(crossinline create: () -> T): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = create() as VM
        }
}
