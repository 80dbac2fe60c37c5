/*
 * Drives a chat hub screen and keeps all of its data in one state flow that is replaced by copies.
 * load syncs with the server, reads projects and chats, and hands them to applyData, which builds
 * newest-first chat items, scope counts and per-project rows. applyData, selectScope and setSearch
 * each finish with recomputeLists, which rebuilds the pinned and recent lists from allChats for
 * the current scope and query. toggleProject only flips a row's expanded flag.
 */
package ir.ralviren.chat.ui.hub

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.ralviren.chat.data.chat.ChatEntity
import ir.ralviren.chat.data.chat.ChatRepository
import ir.ralviren.chat.data.chat.ProjectEntity
import ir.ralviren.chat.ui.chat.ChatListItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HubViewModel(
    private val repo: ChatRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(HubUiState())
    val state: StateFlow<HubUiState> = _state

    fun load() {
        viewModelScope.launch {
            // The previous error is cleared here, and loading stays true until applyData or the
            // catch below resets it.
            _state.value = _state.value.copy(loading = true, error = null)
            // A failed sync is ignored; the locally stored data is still loaded.
            try {
                repo.syncFromServer()
            } catch (e: Exception) {
            }
            try {
                val projects = repo.getProjects()
                val chats = repo.getChats()
                applyData(projects, chats)
            } catch (e: Exception) {
                // If either read fails, the previously loaded lists are kept and a fixed message
                // stands in when the exception has none.
                _state.value = _state.value.copy(
                    loading = false,
                    error = e.message ?: "بارگذاری ناموفق",
                )
            }
        }
    }

    fun refresh() = load()

    fun selectScope(scopeId: String) {
        // A scope id of "all" or "inbox" has its own filter, and any other value is treated as a
        // project id, so an unknown id yields empty lists.
        _state.value = _state.value.copy(activeScope = scopeId)
        recomputeLists()
    }

    fun setSearch(query: String) {
        _state.value = _state.value.copy(searchQuery = query)
        recomputeLists()
    }

    fun toggleProject(projectId: String) {
        _state.value = _state.value.copy(
            projects = _state.value.projects.map {
                if (it.id == projectId) it.copy(expanded = !it.expanded) else it
            },
        )
    }

    private suspend fun applyData(projects: List<ProjectEntity>, entities: List<ChatEntity>) {
        // Because this list is sorted newest first, each project row's filtered chats keep that
        // order.
        val all = entities.map {
            ChatListItem(
                id = it.id,
                title = it.title,
                preview = it.preview,
                projectId = it.projectId,
                pinned = it.pinned,
                updatedAt = it.updatedAt,
            )
        }.sortedByDescending { it.updatedAt }

        val scopes = buildList {
            add(HubScope("all", "همه", all.size))
            // A chat whose projectId matches no loaded project counts only under "all". For
            // example, with 5 chats where 2 have no project, 2 are in project A and 1 points at a
            // missing project, the counts are all=5, inbox=2 and A=2.
            add(HubScope("inbox", "بدون پروژه", all.count { c -> c.projectId == null }))
            projects.forEach { p ->
                add(
                    HubScope(
                        id = p.id,
                        label = "${p.icon} ${p.name}",
                        count = all.count { c -> c.projectId == p.id },
                    ),
                )
            }
        }

        val projectRows = projects.map { p ->
            HubProjectRow(
                id = p.id,
                name = p.name,
                icon = p.icon,
                chatCount = all.count { it.projectId == p.id },
                chats = all.filter { it.projectId == p.id },
            )
        }

        _state.value = _state.value.copy(
            loading = false,
            error = null,
            projects = projectRows,
            scopes = scopes,
            allChats = all,
            totalChats = all.size,
            projectCount = projects.size,
        )
        // The scope and query are not reset, so the filters survive a reload.
        recomputeLists()
    }

    private fun recomputeLists() {
        val s = _state.value
        // A query of only spaces applies no text filter, and "  foo " matches a title "Foo".
        val q = s.searchQuery.trim()
        var chats = when (s.activeScope) {
            "all" -> s.allChats
            "inbox" -> s.allChats.filter { it.projectId == null }
            else -> s.allChats.filter { it.projectId == s.activeScope }
        }
        if (q.isNotEmpty()) {
            chats = chats.filter {
                it.title.contains(q, ignoreCase = true) ||
                    it.preview.contains(q, ignoreCase = true)
            }
        }
        // Pinned chats are kept apart from the rest, and each group is sorted newest first.
        val pinned = chats.filter { it.pinned }.sortedByDescending { it.updatedAt }
        val other = chats.filter { !it.pinned }.sortedByDescending { it.updatedAt }
        _state.value = s.copy(pinnedChats = pinned, recentChats = other)
    }
}
