/*
 * Keeps two pieces of state: the attendees loaded once per identifier, and the ids picked so far.
 * The effect fills both from the repo. It leaves out the signed-in attendee and, for an existing
 * group, preselects every participant except the current user. Toggling a row edits the picked
 * list. The Done action shows only while something is picked. Pressing it navigates to the
 * Messages screen with a participant-set identifier, and the conversation is resolved there.
 */
package com.zenmebex.android.features.messages.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmebex.android.data.configuration.MessagesFeature
import com.zenmebex.android.features.core.ui.application
import com.zenmebex.android.features.core.ui.components.feature
import com.zenmebex.android.features.core.ui.gathering
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.ui.LocalMessagesNavigation
import com.zenmebex.android.features.messages.ui.Screen
import com.zenmebex.android.features.messages.ui.components.ParticipantListItem
import com.zenmebex.android.features.messages.ui.messagesRepo
import com.zenmebex.android.features.messages.ui.themes.topAppBarColors

/**
 * Picks the attendees to write to, at most the messages feature's recipientLimit of them, then opens
 * the conversation with that set. With an identifier, its group's participants start picked.
 */
@Composable
fun ParticipantsFormScreen(
    identifier: MessageGroup.Identifier?,
    navigate: (Screen?) -> Unit = LocalMessagesNavigation.current
) {
    val repo = messagesRepo()
    val author = application().userProfile().getAsString("participant_id")
    // As on the participants screen, a missing limit counts as 1.
    val recipientLimit = (gathering().configuration.features["messages"] as MessagesFeature?)?.recipientLimit ?: 1
    // Held in remember so recomposition keeps the loaded list. It stays empty until the effect has
    // run.
    val attendees = remember { mutableStateOf(listOf<MessageParticipant>()) }
    // A snapshot state list, so adding or removing an id recomposes the checkboxes and the Done
    // action.
    val picked = remember { mutableStateListOf<String>() }
    LaunchedEffect(identifier) {
        // The author's own id is filtered out, so the user never appears as someone to pick.
        attendees.value = repo.participants.all().filter { it.id != author }
        // With an identifier, its group's other participants start checked, so Done reopens the
        // conversation with the same set. Without one, nothing starts picked.
        identifier?.group(repo)?.participants?.filter { !it.isCurrentUser }?.forEach { picked.add(it.id) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(feature().label) },
                navigationIcon = {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.clickable { navigate(null) })
                },
                actions = {
                    if (picked.isNotEmpty()) {
                        Text("Done", Modifier.padding(end = 16.dp).clickable {
                            // toList copies the ids, so later toggles do not change the identifier
                            // already handed to navigation.
                            navigate(Screen.Messages(MessageGroup.Identifier.Participants(picked.toList())))
                        })
                    }
                },
                colors = topAppBarColors()
            )
        }
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            items(attendees.value) { attendee ->
                val checked = attendee.id in picked
                ParticipantListItem(
                    attendee,
                    Modifier.toggleable(checked, enabled = checked || picked.size < recipientLimit) {
                        if (it) picked.add(attendee.id) else picked.remove(attendee.id)
                    }
                ) {
                    // onCheckedChange is null so taps are handled once, by the row's toggleable,
                    // rather than by the checkbox.
                    Checkbox(checked, onCheckedChange = null)
                }
            }
        }
    }
}
