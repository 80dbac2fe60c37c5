package ir.ralviren.chat.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.R
import ir.ralviren.chat.data.chat.ProjectEntity
import ir.ralviren.chat.domain.chat.LoadProjectsUseCase
import ir.ralviren.chat.ui.billing.BillingScreen
import ir.ralviren.chat.ui.billing.BillingViewModel
import ir.ralviren.chat.ui.chat.ChatScreen
import ir.ralviren.chat.ui.chat.ChatUiState
import ir.ralviren.chat.ui.chat.ChatViewModel
import ir.ralviren.chat.ui.hub.HubScreen
import ir.ralviren.chat.ui.hub.HubViewModel
import ir.ralviren.chat.ui.navigation.AppDestination
import ir.ralviren.chat.ui.profile.ProfileScreen
import ir.ralviren.chat.ui.profile.ProfileViewModel
import ir.ralviren.chat.ui.theme.ThemeChoice
import ir.ralviren.chat.ui.usage.UsageScreen
import ir.ralviren.chat.ui.usage.UsageViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Signed-in shell: the five destinations, the theme switch, the chat list with its row menus, log out. */
@Composable
fun MainShell(container: AppContainer, themeChoice: ThemeChoice, onCycleTheme: () -> Unit, onLoggedOut: () -> Unit) {
    val chatVm: ChatViewModel = viewModel(factory = container.factory { container.chatViewModel() })
    val hubVm: HubViewModel = viewModel(factory = container.factory { container.hubViewModel() })
    val usageVm: UsageViewModel = viewModel(factory = container.factory { container.usageViewModel() })
    val billingVm: BillingViewModel = viewModel(factory = container.factory { container.billingViewModel() })
    val profileVm: ProfileViewModel = viewModel(factory = container.factory { container.profileViewModel() })
    val loadProjects = remember { LoadProjectsUseCase(container.chatRepository) }
    val chatState by chatVm.state.collectAsState()
    // Chat, the first entry, opens first.
    var destination by remember { mutableStateOf(AppDestination.entries.first()) }
    var chatListOpen by remember { mutableStateOf(false) }
    var projects by remember { mutableStateOf(emptyList<ProjectEntity>()) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        chatVm.initialSync()
        // Chat opens on a new chat until one is chosen.
        if (chatVm.state.value.activeChatId == null) chatVm.newChat()
    }
    // Coming back to Chat reloads what the plan allows, since Billing may have changed it.
    LaunchedEffect(destination) {
        if (destination == AppDestination.Chat) chatVm.refreshEntitlements()
    }
    // The row menus' projects are reloaded with the chat list, which a sync may have changed; the
    // result comes back on the main thread, whichever thread Room resumes on.
    LaunchedEffect(chatState.chats) {
        projects = try { withContext(Dispatchers.Main) { loadProjects() } } catch (e: Exception) { projects }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    destinationLabel(destination).first,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                )
                if (destination == AppDestination.Chat) {
                    TextButton(onClick = { chatListOpen = !chatListOpen }) { Text(if (chatListOpen) "بستن فهرست" else "گفتگوها") }
                }
                TextButton(onClick = onCycleTheme) { Text("تم: ${themeLabel(themeChoice)}") }
            }
        },
        bottomBar = {
            NavigationBar {
                AppDestination.entries.forEach { item ->
                    val (label, icon) = destinationLabel(item)
                    NavigationBarItem(
                        selected = item == destination,
                        onClick = { destination = item },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
        ) {
            when (destination) {
                AppDestination.Chat -> {
                    val activeChatId = chatState.activeChatId
                    if (chatListOpen) {
                        ChatList(chatVm, chatState, projects, onDone = { chatListOpen = false })
                    } else if (activeChatId == null) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    } else {
                        ChatScreen(
                            vm = chatVm,
                            activeChatId = activeChatId,
                            imageLoader = container.apiClient.imageLoader,
                            okHttpClient = container.apiClient.okHttpClient,
                        )
                    }
                }
                AppDestination.Hub -> HubScreen(
                    vm = hubVm,
                    activeChatId = chatState.activeChatId,
                    onOpenChat = { id ->
                        chatVm.selectChat(id)
                        destination = AppDestination.Chat
                    },
                    onNewChat = {
                        chatVm.newChat()
                        destination = AppDestination.Chat
                    },
                )
                AppDestination.Usage -> UsageScreen(usageVm)
                AppDestination.Billing -> BillingScreen(billingVm)
                AppDestination.Profile -> ProfileScreen(
                    vm = profileVm,
                    onLogout = {
                        scope.launch(Dispatchers.Main) {
                            // A failed server logout still ends the session on this device.
                            try {
                                container.logout()
                            } catch (e: Exception) {
                                container.apiClient.clearSession()
                            }
                            onLoggedOut()
                        }
                    },
                )
            }
        }
    }
}

/** The chat list: a new chat, then each chat (the active one tinted) with its row menu. */
@Composable
private fun ChatList(vm: ChatViewModel, state: ChatUiState, projects: List<ProjectEntity>, onDone: () -> Unit) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 12.dp),
    ) {
        item {
            Button(
                onClick = { vm.newChat(); onDone() },
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) { Text(stringResource(R.string.ralviren_new_chat)) }
        }
        items(state.chats, key = { it.id }) { chat ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (chat.id == state.activeChatId) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { vm.selectChat(chat.id); onDone() }
                    .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(chat.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(chat.preview, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                ChatItemMenu(
                    chatTitle = chat.title,
                    projects = projects,
                    currentProjectId = chat.projectId,
                    onRename = { title -> vm.renameChat(chat.id, title) },
                    onMove = { projectId -> vm.moveChatToProject(chat.id, projectId) },
                )
            }
        }
    }
}

/** Word and icon of each destination. */
private fun destinationLabel(destination: AppDestination): Pair<String, ImageVector> = when (destination) {
    AppDestination.Chat -> "گفتگو" to Icons.AutoMirrored.Filled.Chat
    AppDestination.Hub -> "هاب" to Icons.Default.Dashboard
    AppDestination.Usage -> "مصرف" to Icons.Default.BarChart
    AppDestination.Billing -> "اشتراک" to Icons.Default.CreditCard
    AppDestination.Profile -> "پروفایل" to Icons.Default.Person
}

private fun themeLabel(choice: ThemeChoice): String = when (choice) {
    ThemeChoice.System -> "سیستم"
    ThemeChoice.Light -> "روشن"
    ThemeChoice.Dark -> "تیره"
}
