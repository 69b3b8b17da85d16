/*
 * Shows the participants of one message group, with optional notification settings and a button
 * for adding people. ParticipantsScreen gets a ParticipantsViewModel keyed by the group identifier
 * and collects its group and settings flows. It works out from the messages feature's recipient
 * limit whether adding is allowed, then hands plain data and callbacks to the stateless
 * Participants composable. Participants builds a scaffold with a top bar, a people-count label,
 * the lazy participant list and the settings list. Navigation goes through a (Screen?) -> Unit
 * callback, which is passed null from the Back icon, from the title and after saving.
 */
package com.zenmebex.android.features.messages.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.zenmebex.android.R
import com.zenmebex.android.data.configuration.MessagesFeature
import com.zenmebex.android.features.core.ui.application
import com.zenmebex.android.features.core.ui.components.feature
import com.zenmebex.android.features.core.ui.gathering
import com.zenmebex.android.features.core.ui.themes.PreviewTheme
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.model.NotificationSetting
import com.zenmebex.android.features.messages.ui.LocalMessagesNavigation
import com.zenmebex.android.features.messages.ui.Screen
import com.zenmebex.android.features.messages.ui.messagesRepo
import com.zenmebex.android.features.messages.ui.components.NotificationSettingList
import com.zenmebex.android.features.messages.ui.components.ParticipantListItem
import com.zenmebex.android.features.messages.ui.components.SectionLabel
import com.zenmebex.android.features.messages.ui.themes.topAppBarColors
import com.zenmebex.android.features.messages.viewmodel.ParticipantsViewModel

/**
 * Floating action button with an add icon; it has no content description, so accessibility
 * services get no label for it.
 */
@Composable
fun AddMessageParticipant(onAddParticipant: () -> Unit) {
    FloatingActionButton(onClick = onAddParticipant) {
        Icon(Icons.Filled.Add, contentDescription = null)
    }
}

@Composable
fun Participants(
    title: String,
    participants: List<MessageParticipant>,
    notificationSettings: List<NotificationSetting>,
    onAddParticipant: () -> Unit = {},
    onSaveNotificationSettings: () -> Unit = {},
    canAddParticipants: Boolean = true,
    navigate: (Screen?) -> Unit = LocalMessagesNavigation.current
) {
    // Set when Save is tapped, and nothing in this composable clears it, so the spinner stays
    // until the screen leaves composition.
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier
            .navigationBarsPadding(),
        topBar = {
            TopAppBar(
                colors = topAppBarColors(),
                title = {
                    Text(
                        text = title,
                        modifier = Modifier.clickable {
                            // Tapping the title navigates with null, exactly like the Back icon.
                            navigate(null)
                        })
                },
                navigationIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier.clickable {
                            navigate(null)
                        }
                    )
                },
                actions = {
                    if (notificationSettings.isNotEmpty()) {
                        // The Save action exists only when there are settings, so a group without
                        // settings shows an empty actions area.
                        Box(
                            modifier = Modifier.padding(end = 16.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            if (!saving) {
                                Text(
                                    stringResource(R.string.label_save),
                                    modifier = Modifier.clickable {
                                        onSaveNotificationSettings()
                                        // The callback runs before the flag flips; the flip swaps
                                        // Save for a spinner, so the same composition cannot
                                        // trigger a second save.
                                        saving = true
                                    },
                                    color = Color.White,
                                )
                            } else {
                                CircularProgressIndicator(
                                    color = Color.White,
                                    modifier = Modifier
                                        .size(22.dp)
                                )
                            }
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            // Show the add button only when participants may be added.
            if (canAddParticipants) AddMessageParticipant(onAddParticipant)
        }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .padding(padding)
        ) {
            // The participant count is both the plural selector and the format argument: with 1
            // participant the "one" form is picked and 1 is filled in, and with 0 the locale's
            // zero or other form is used.
            SectionLabel(
                label = pluralStringResource(
                    R.plurals.people_count,
                    participants.size,
                    participants.size
                ),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )

            // weight with fill = false lets the list take only the height it needs, but shrink and
            // scroll when it is long, so the settings list below stays on screen.
            ParticipantsList(participants, Modifier.weight(1f, fill = false))

            // The settings list is left out entirely when there are no settings, matching the
            // hidden Save action.
            if (notificationSettings.isNotEmpty()) {
                NotificationSettingList(
                    notificationSettings,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}

@Composable
fun ParticipantsList(participants: List<MessageParticipant>, modifier: Modifier = Modifier) {
    LazyColumn(modifier) {
        // No item key is given, so rows are identified by position in the list.
        items(participants) { participant ->
            ParticipantListItem(participant) {
                // Only the row for the current user gets the trailing "you" label.
                if (participant.isCurrentUser) {
                    Text(
                        text = stringResource(R.string.you),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Renders light, dark, half and double font scale, and tablet variants; all pass empty lists, so
 * they show a zero count, no Save action and no settings.
 */
@Preview(name = "Light Mode")
@Preview(
    name = "Dark Mode",
    uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL,
)
@Preview(fontScale = 0.5f)
@Preview(fontScale = 2.0f)
@Preview(device = Devices.TABLET)
@Composable
fun ParticipantsPreview() {
    PreviewTheme {
        Participants(
            title = "Participants",
            emptyList(),
            emptyList()
        )
    }
}

/**
 * Entry point that connects a ParticipantsViewModel to the Participants UI. The view model is
 * keyed by the group identifier, so different groups get separate instances in the same store.
 * Adding leads to the EditParticipants screen, and saving navigates with null once the model
 * invokes the callback it was given.
 */
@Composable
fun ParticipantsScreen(
    identifier: MessageGroup.Identifier,
    model: ParticipantsViewModel = viewModel(
        key = "messageGroup-$identifier",
        factory = viewModelFactory {
            // These run while the factory is built during composition; the initializer itself runs
            // only when the store has no model for this key yet.
            val application = application()
            val repo = messagesRepo()
            initializer {
                ParticipantsViewModel(
                    application,
                    repo,
                    identifier
                )
            }
        }
    ),
    navigate: (Screen?) -> Unit = LocalMessagesNavigation.current
) {
    // Both values are read through collectAsState, so the screen recomposes whenever the model
    // emits a new group or new settings.
    val messageGroup by model.messageGroup.collectAsState()
    val notificationSettings by model.settings.collectAsState()

    val gathering = gathering()
    // Remembered without keys, so the limit is computed once per composition and later
    // configuration changes are not picked up.
    val recipientLimit = remember {
        // A missing "messages" entry yields null, and the limit falls back to 1 + 1 = 2. An entry
        // of another type makes the cast throw.
        val feature =
            gathering.configuration.features["messages"] as MessagesFeature?
        (feature?.recipientLimit ?: 1) + 1
    }

    // The title comes from the current feature's label, not from the group.
    Participants(
        title = feature().label,
        participants = messageGroup.participants,
        notificationSettings = notificationSettings,
        onAddParticipant = { navigate(Screen.EditParticipants(identifier)) },
        onSaveNotificationSettings = { model.save { navigate(null) } },
        canAddParticipants = model.canCreateMessageGroups()
                && messageGroup.participants.size < recipientLimit
    )
}
