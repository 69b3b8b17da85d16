/*
 * Shows the user's message groups as a Compose list screen with pull-to-refresh, a top bar and an
 * optional add button. MessageGroupsScreen gets a MessageGroupsViewModel, collects its
 * messageGroups flow and passes the data and callbacks into MessageGroups, which holds no data of
 * its own. MessageGroups lays out the scaffold and draws one MessageGroupListItem per group. A
 * local refreshing flag drives reloads: the toolbar button and the pull gesture both set it, an
 * effect calls onRefresh, and onRefresh's completion callback clears it. Navigation goes through a
 * navigate callback that defaults to LocalMessagesNavigation.current.
 */
package com.zenmebex.android.features.messages.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenmebex.android.features.core.ui.application
import com.zenmebex.android.features.core.ui.components.Avatar
import com.zenmebex.android.features.core.ui.components.LocalSlidingMenuManager
import com.zenmebex.android.features.core.ui.components.feature
import com.zenmebex.android.features.core.ui.themes.PreviewTheme
import com.zenmebex.android.features.messages.model.Message
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.ui.LocalMessagesNavigation
import com.zenmebex.android.features.messages.ui.Screen
import com.zenmebex.android.features.messages.ui.messagesRepo
import com.zenmebex.android.features.messages.ui.themes.topAppBarColors
import com.zenmebex.android.features.messages.viewmodel.MessageGroupsViewModel
import com.zenmebex.android.widget.SlidingMenuManager
import java.time.Instant

/**
 * One row per group. Every part of the row is built from participants other than the author, so
 * the author's own name and avatar never appear.
 */
@Composable
fun MessageGroupListItem(
    messageGroup: MessageGroup,
    isAuthor: (MessageParticipant) -> Boolean,
    navigate: (Screen) -> Unit = LocalMessagesNavigation.current
) {

    // A tap opens the group's messages and a long press opens its participant list, both by group
    // id. The headline joins the names of the non-author participants; for [John Doe (author),
    // Smith Doe] it shows "Smith Doe". If a group has only the author, the headline is empty and
    // no avatar is drawn.
    ListItem(modifier = Modifier.fillMaxWidth()
        .combinedClickable(
            onLongClick = { navigate(Screen.Participants(MessageGroup.Identifier.Id(messageGroup.id))) },
            onClick = {navigate(Screen.Messages(MessageGroup.Identifier.Id(messageGroup.id)))}
        ),
        headlineContent = {
            Text(messageGroup.participants.filter { !isAuthor(it) }.joinToString(", ") { it.name })
        },
        supportingContent = {
            messageGroup.lastMessage?.let { message ->
                Text(
                    message.summary,
                    fontSize = 10.sp,
                    fontWeight = if (messageGroup.unreadCount == 0) FontWeight.Normal else FontWeight.SemiBold
                )
            }
        },
        leadingContent = {
            messageGroup.participants.filter { !isAuthor(it) }.firstOrNull()?.let { participant ->
                Avatar(participant.name, participant.avatar)
            }
        }, trailingContent = {
            if (messageGroup.unreadCount > 0) {
                // The badge appears only when unreadCount is above zero, and in that case the
                // summary line is also drawn in semibold.
                Badge { Text(messageGroup.unreadCount.toString()) }
            }
        })

}
/**
 * Starts creating a group by navigating to Screen.NewMessageGroup.
 */
@Composable
fun AddMessageGroupFAB(
    navigate: (Screen) -> Unit = LocalMessagesNavigation.current
) {
    FloatingActionButton(onClick = { navigate(Screen.NewMessageGroup) }) {
        Icon(Icons.Filled.Add, "New message")
    }

}

/**
 * Holds no data of its own: what it shows and what the user may do come from the caller through
 * the parameters and callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageGroups(
    title: String,
    messageGroups: List<MessageGroup>,
    isAuthor: (MessageParticipant) -> Boolean,
    onRefresh: (onComplete: () -> Unit) -> Unit = {},
    onMenuClick: () -> Unit = {},
    canCreateMessageGroups: Boolean = true,
    canParticipate: Boolean = true,
    navigate: (Screen) -> Unit = LocalMessagesNavigation.current
) {

    // True from the moment a refresh is asked for until onRefresh reports that it has finished; it
    // feeds both the refresh button and the pull indicator.
    var refreshing by remember { mutableStateOf(false) }

    // The effect restarts each time refreshing changes, and it does work only when the flag
    // becomes true. onRefresh must call its completion callback. With the default no-op onRefresh
    // the flag stays true, so the indicator keeps showing and the button stays disabled.
    LaunchedEffect(refreshing) {
        if (refreshing) onRefresh { refreshing = false }
    }

    // The top bar holds the menu and refresh controls, the optional button creates groups, and the
    // body is the pull-to-refresh list laid out inside the scaffold's padding.
    Scaffold (
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        title,
                        modifier = Modifier.clickable(onClick = onMenuClick)
                    )
                },
                navigationIcon = {
                    Icon(
                        Icons.Filled.Menu, contentDescription = "Menu",
                        modifier = Modifier.clickable(onClick = onMenuClick)
                    )
                },
                actions = {
                    IconButton(
                        onClick = { refreshing = true },
                        enabled = !refreshing,
                        colors = IconButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = MaterialTheme.colorScheme.primaryContainer,
                            disabledContainerColor = Color.Transparent,
                            disabledContentColor = Color.Transparent
                        )
                    ) {
                        // The button is disabled while refreshing, and its disabled content colour
                        // is transparent, so the icon disappears until the reload completes.
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }

                    if (canParticipate) {
                        // Notification settings are offered only to a user who can take part in
                        // groups.
                        IconButton(
                            onClick = { navigate(Screen.NotificationSettings) },
                            colors = IconButtonColors(
                                containerColor = Color.Transparent,
                                contentColor = MaterialTheme.colorScheme.primaryContainer,
                                disabledContainerColor = Color.Transparent,
                                disabledContentColor = Color.Transparent
                            ),
                        ) {
                            Icon(Icons.Filled.Settings, contentDescription = "Settings")
                        }
                    }
                 },
                colors = topAppBarColors()
            )
        },
        floatingActionButton = {
            if (canCreateMessageGroups) {
                // AddMessageGroupFAB is called without arguments, so it uses its own default
                // navigate from LocalMessagesNavigation, not the navigate passed to MessageGroups.
                AddMessageGroupFAB()
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
        ) { innerPadding ->
            PullToRefreshBox(
                refreshing,
                onRefresh = { refreshing = true },
                modifier = Modifier.padding(innerPadding)) {
            // Without a key, rows are matched by position, so reordering the list reuses row state
            // by index.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(messageGroups) { group ->
                    MessageGroupListItem(group, isAuthor)
                }
            }
        }
    }

}

/**
 * Sample data for the preview: John Doe is the author, so the first row shows "Smith Doe" with a
 * badge of 2. The second group has no author, so its headline reads "Smith Doe, Jane Doe".
 */
@Preview
@Composable
fun MessageGroupsPreview() {
    val participant = MessageParticipant(
        id = "0",
        name = "John Doe",
        isCurrentUser = true
    )
    val smithDoe = MessageParticipant(
        id = "1",
        name = "Smith Doe"
    )
    val janeDoe = MessageParticipant(
        id = "2",
        name = "Jane Doe"
    )

    PreviewTheme {
        val groupOne = MessageGroup(id = "1",
            participants = mutableListOf(participant, smithDoe),
            lastMessage = Message(id = "0",
                content = "Hello",
                participant = participant,
                createdAt = Instant.now(),
                type = "type/text"
            ),
            unreadCount = 2
        )
        val groupTwo = MessageGroup(id = "2",
            participants = mutableListOf(smithDoe, janeDoe))

        // The unread count here is 4 while lastMessage is marked read; the row still bolds the
        // summary and shows the badge, because both depend only on unreadCount.
        val groupThree = MessageGroup(id = "3",
            participants = mutableListOf(participant, janeDoe),
            unreadCount = 4,
            lastMessage = Message(id = "1",
                content = "I am a very \n long message that so so long long long long long message",
                participant = smithDoe,
                createdAt = Instant.now(),
                type = "text",
                read = true
            )
        )

        val groupFour = MessageGroup(
            id = "4",
            participants = mutableListOf(participant, smithDoe, janeDoe),
            lastMessage = Message(id = "1",
                content = "<div>I am a very</div> \n long message that so so long long long long long message",
                participant = smithDoe,
                createdAt = Instant.now(),
                type = "text/html"
            ),
            unreadCount = 1

        )


        // isAuthor compares by equality with the preview's current user, and onRefresh is left at
        // its default.
        MessageGroups(
            title = "Messages",
            messageGroups = listOf(groupOne, groupTwo, groupThree, groupFour),
            isAuthor = { it == participant},
        )

    }

}

/**
 * Connects the stateless list to app state: data and permissions come from the view model, and the
 * menu callback comes from the sliding menu manager in the composition.
 */
@Composable
fun MessageGroupsScreen(
    messageGroupsViewModel: MessageGroupsViewModel = viewModel(
        key = "messageGroups",
        factory = viewModelFactory {
            // The application and repository are looked up when the default argument is evaluated,
            // and the initializer captures them. Because of the fixed key "messageGroups", later
            // compositions in the same store owner reuse the existing view model instead of
            // building a new one.
            val application = application()
            val repo = messagesRepo()
            initializer { MessageGroupsViewModel(application, repo) }
        }
    ),
    slidingMenuManager: SlidingMenuManager = LocalSlidingMenuManager.current,
) {
        // Each new list the view model emits triggers a recomposition with the latest groups.
        val messageGroups by messageGroupsViewModel.messageGroups.collectAsState()

        // The title is the label of the current feature. Refresh is handed to reload, which
        // receives the completion callback that clears the refreshing flag. Settings are shown
        // only when authorParticipantId is neither null nor empty.
        MessageGroups(
            title = feature().label,
            messageGroups = messageGroups,
            isAuthor = { messageGroupsViewModel.isAuthor(it)},
            onRefresh = { messageGroupsViewModel.reload(it) },
            onMenuClick = slidingMenuManager::show,
            canCreateMessageGroups = messageGroupsViewModel.canCreateMessageGroups(),
            canParticipate = messageGroupsViewModel.authorParticipantId != null && messageGroupsViewModel.authorParticipantId!!.isNotEmpty()
        )

}
