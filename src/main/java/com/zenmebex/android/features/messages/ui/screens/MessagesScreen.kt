/*
 * Renders one message group's conversation: a top bar that sums up the participants, a
 * WebView-backed message list and an input bar at the bottom. MessagesScreen(messageId) first
 * looks up a message, then hands off to the identifier overload. That overload gets a per-group
 * MessagesViewModel, collects its messages and group state, and passes them to the Messages
 * layout. The screen owns the draft text, sending flag, snackbar host and scroll target and passes
 * them down. A send sets the sending flag, which disables input until the model's error or
 * completion callback clears it.
 */
package com.zenmebex.android.features.messages.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenmebex.android.R
import com.zenmebex.android.features.core.ui.application
import com.zenmebex.android.features.core.ui.components.Avatar
import com.zenmebex.android.features.core.ui.components.designColorFor
import com.zenmebex.android.features.core.ui.components.feature
import com.zenmebex.android.features.messages.model.Message
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.service.MessageGroupsService
import com.zenmebex.android.features.messages.ui.Screen
import com.zenmebex.android.features.messages.ui.LocalMessagesNavigation
import com.zenmebex.android.features.messages.ui.messagesRepo
import com.zenmebex.android.features.messages.ui.components.Input
import com.zenmebex.android.features.messages.ui.components.WebViewMessageList
import com.zenmebex.android.features.messages.ui.components.placeholderColor
import com.zenmebex.android.features.messages.ui.themes.topAppBarColors
import com.zenmebex.android.features.messages.viewmodel.MessagesViewModel
import kotlinx.coroutines.launch

/**
 * Draft field bound to hoisted text state. Submitting does not clear the text or set the sending
 * flag; the caller's onSubmit must handle both, and the whole field stays disabled while sending
 * is true.
 */
@Composable
fun MessageInput(
    modifier: Modifier = Modifier,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
    onSubmit: (String) -> Unit = {}
) {
    Surface(
        contentColor = MaterialTheme.colorScheme.secondary,
        tonalElevation = 2.dp,
        shadowElevation = 0.dp,
    ) {
        Box(modifier = modifier) {
            Input(
                text.value,
                Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                MaterialTheme.shapes.extraLarge,
                { Text("Message") },
                trailingIcon = {
                    if (text.value.isNotEmpty()) {
                        // The send icon exists only for non-empty text, so an empty draft can
                        // never be submitted. A whitespace-only draft still shows it.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Send",
                            modifier = Modifier.clickable(
                                enabled = !sending.value,
                                onClick = {
                                    onSubmit(text.value)
                                }
                            ),
                            tint = designColorFor(placeholderColor),
                        )
                    }
                },
                enabled = !sending.value,
            ) {
                // Writes each value passed to the change callback back into the shared state. That
                // state drives both the shown text and whether the send icon appears.
                text.value = it
            }
        }
    }
}

/**
 * Top-bar title showing a few participant avatars over a pluralised head count. Tapping anywhere
 * in the column opens the Participants screen for this group. By default, navigate is read from
 * LocalMessagesNavigation.
 */
@Composable
fun MessageGroupSummary(
    participants: List<MessageParticipant>,
    identifier: MessageGroup.Identifier,
    modifier: Modifier = Modifier,
    navigate: (Screen) -> Unit = LocalMessagesNavigation.current
) {
    Column(
        modifier = modifier
            .clickable {
                navigate(Screen.Participants(identifier))
            }
    ) {
        LazyRow(modifier = Modifier.align(Alignment.CenterHorizontally)) {
            // Caps the avatars only. With five participants, three avatars show while the count
            // text below still uses all five.
            val count = 3
            // take returns fewer items when the list is shorter, so an empty list yields an empty
            // row rather than an error.
            participants.take(count).forEach { participant ->
                item {
                    Avatar(
                        participant.name,
                        participant.avatar,
                        size = 25.dp,
                        modifier = Modifier.padding(2.dp)
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            // The size is passed twice: once to choose the plural form and once as the number
            // formatted into it.
            Text(
                text = pluralStringResource(
                    R.plurals.people_count,
                    participants.size,
                    participants.size
                ),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "View participants",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .size(12.dp),
            )
        }

    }
}

/**
 * Layout for a conversation, driven entirely by its parameters. The back row returns to
 * MessageGroups. The More action appears only when the group canMute, and the input bar only when
 * it canSend. Scaffold's inner padding is applied to the list so messages are not hidden under
 * either bar.
 */
@Composable
fun Messages(
    title: String,
    messages: State<List<Message>>,
    participants: List<MessageParticipant>,
    identifier: MessageGroup.Identifier,
    scrollState: MutableState<Message?>,
    navigate: (Screen) -> Unit = LocalMessagesNavigation.current,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    text: MutableState<String> = remember { mutableStateOf("") },
    sending: MutableState<Boolean> = remember { mutableStateOf(false) },
    messageGroup: MessageGroup,
    viewMessage: (String) -> Unit = {},
    onSubmit: (String) -> Unit = {}
) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    MessageGroupSummary(
                        participants,
                        identifier
                    )
                },
                modifier = Modifier.statusBarsPadding(),
                navigationIcon = {
                    Row(
                        modifier = Modifier.clickable(
                            onClick = {
                                navigate(Screen.MessageGroups)
                            }
                        ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = title,
                            modifier = Modifier.padding(start = 4.dp),
                            fontSize = 22.sp
                        )
                    }

                },
                actions = {
                    if (messageGroup.canMute) {
                        // Opens the same Participants screen as tapping the title summary.
                        IconButton(
                            onClick = {
                                navigate(Screen.Participants(identifier))
                            },
                            colors = IconButtonColors(
                                containerColor = Color.Transparent,
                                contentColor = MaterialTheme.colorScheme.primaryContainer,
                                disabledContainerColor = Color.Transparent,
                                disabledContentColor = Color.Transparent,
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Filled.MoreVert,
                                contentDescription = "More",
                            )
                        }
                    }
                },
                colors = topAppBarColors()
            )
        },
        bottomBar = {
            if (messageGroup.canSend) {
                // IME padding plus navigation-bar insets keep the input above both the soft
                // keyboard and the system navigation bar.
                MessageInput(
                    modifier = Modifier
                        .imePadding()
                        .windowInsetsPadding(WindowInsets.navigationBars),
                    text = text,
                    sending = sending,
                    onSubmit = onSubmit
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        WebViewMessageList(
            messages = messages,
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .padding(innerPadding),
            scrollState = scrollState,
            viewMessage = viewMessage
        )
    }
}

/**
 * Entry point for opening a conversation at a specific message. Nothing is drawn until the lookup
 * finishes, and nothing at all if the id matches no message. The found message is reused as the
 * initial scroll state for the group screen.
 */
@Composable
fun MessagesScreen(messageId: String) {
    val repo = messagesRepo()
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val message = remember { mutableStateOf<Message?>(null) }
    // Keyed on messageId, so the lookup runs again if the id changes, and is cancelled if this
    // composable leaves the composition.
    LaunchedEffect(messageId) {
        val foundMessage = repo.messages.find(messageId)
        if(foundMessage != null) {
            messages.value = foundMessage.groupIdentifier.messages(repo)
        }
        message.value = foundMessage
    }

    // Renders the group screen for the found message's group, passing the same state object so the
    // list starts at that message.
    message.value?.let {
        MessagesScreen(
            it.groupIdentifier,
            message
        )
    }

}

/**
 * The view model key includes the identifier, so each group gets its own MessagesViewModel in the
 * current owner. Recomposing with the same group reuses the existing instance instead of creating
 * a new one.
 */
@Composable
fun MessagesScreen(
    identifier: MessageGroup.Identifier,
    scrollState: MutableState<Message?> = remember { mutableStateOf(null) },
    model: MessagesViewModel = viewModel(
        key = "messageGroup-${identifier}",
        factory = viewModelFactory {
            // Composable lookups happen here; the initializer itself is not composable
            val application = application()
            // Both lookups run here during composition. The initializer lambda runs later and only
            // captures their results.
            val repo = messagesRepo()
            initializer {
                MessagesViewModel(application, repo, identifier)
            }
        }
    )
) {
    // Both flows are turned into Compose state, so new messages or changed group flags recompose
    // the layout.
    val messages = model.messages.collectAsState()
    val messageGroup = model.messageGroup.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // These strings are resolved now because stringResource is composable and cannot be called
    // from the send callbacks below. The too-long text includes the model's character limit.
    val tooLongError = stringResource(
        R.string.message_too_long_error,
        model.messagesFeature!!.bodyCharLimit
    )
    val networkError = stringResource(R.string.network_send_error)
    val genericSendError = stringResource(R.string.message_send_error)
    // Sending disables the input field and its send icon until onError or onComplete resets it.
    // Both callbacks change state inside coroutineScope, which is tied to this composition.
    val onSubmit: (String) -> Unit = { messageBody ->
        sending.value = true
        model.sendMessage(
            body = messageBody,
            onError = { error ->
                coroutineScope.launch {
                    // Only the TooLong and Network error types get their own text. Any other error
                    // falls back to the generic send failure message.
                    val errorMessage = when (error) {
                        is MessageGroupsService.PostMessageResponse.Error.TooLong -> tooLongError
                        is MessageGroupsService.PostMessageResponse.Error.Network -> networkError
                        else -> genericSendError
                    }
                    // Cleared before showSnackbar because that call suspends until the snackbar is
                    // dismissed. Resetting afterwards would keep the input locked while the
                    // snackbar is visible.
                    sending.value = false
                    snackbarHostState.showSnackbar(errorMessage)
                }
            },
            onComplete = {
                coroutineScope.launch {
                    // The draft is cleared only on success. After an error the text is kept so the
                    // user can edit it and retry.
                    text.value = ""
                    sending.value = false
                    // Points the scroll target at the last message currently in the list, or at
                    // null when the list is empty.
                    scrollState.value = messages.value.lastOrNull()
                }
            }
        )
    }

    // The top-bar title comes from the current feature's label, while the participants and
    // permission flags come from the collected group state.
    Messages(
        title = feature().label,
        messageGroup = messageGroup.value,
        messages = messages,
        participants = messageGroup.value.participants,
        identifier = identifier,
        scrollState = scrollState,
        snackbarHostState = snackbarHostState,
        text = text,
        sending = sending,
        viewMessage = model::viewMessage,
        onSubmit = onSubmit
    )
}
