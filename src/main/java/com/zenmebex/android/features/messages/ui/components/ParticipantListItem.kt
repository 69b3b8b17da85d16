/*
 * Shows one message participant as a Material list row, with the name as headline and an Avatar
 * built from the name and avatar value on the leading side. Any trailing slot the caller passes in
 * is shown at the row's end.
 */
package com.zenmebex.android.features.messages.ui.components

import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.zenmebex.android.features.core.ui.components.Avatar
import com.zenmebex.android.features.messages.model.MessageParticipant

@Composable
@Preview
fun ParticipantListItemPreview() {
    ParticipantListItem(
        participant = MessageParticipant("0", "John Doe", null)
    )
}

@Composable
fun ParticipantListItem(
    participant: MessageParticipant,
    modifier: Modifier = Modifier,
    trailingContent: @Composable (() -> Unit)? = null
) {
    ListItem(
        headlineContent = { Text(participant.name) },
        modifier = modifier,
        leadingContent = {
            Avatar(name = participant.name, image = participant.avatar)
        },
        trailingContent = trailingContent,
    )
}
