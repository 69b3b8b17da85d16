package com.zenmebex.android.features.messages.ui

import com.zenmebex.android.features.messages.model.MessageGroup.Identifier

/**
 * The screens' routes. Built without arguments, a screen gives its route pattern; with them, the
 * route to navigate to. Identifiers travel as the arguments that Identifier.fromBundle reads.
 */
sealed class Screen(val route: String) {
    data object MessageGroups : Screen(MessageScreen.MESSAGE_GROUPS.name)
    data object NewMessageGroup : Screen(MessageScreen.NEW_MESSAGE_GROUP.name)
    data object NotificationSettings : Screen(MessageScreen.NOTIFICATION_SETTINGS.name)
    class Message(messageId: String = "{messageId}") : Screen("${MessageScreen.MESSAGE.name}/$messageId")
    class Messages(identifier: Identifier? = null) : Screen(route(MessageScreen.MESSAGES, identifier))
    class Participants(identifier: Identifier? = null) : Screen(route(MessageScreen.PARTICIPANTS, identifier))
    class EditParticipants(identifier: Identifier? = null) : Screen(route(MessageScreen.EDIT_PARTICIPANTS, identifier))
}

private fun route(screen: MessageScreen, identifier: Identifier?) = "${screen.name}/" + when (identifier) {
    null -> "{${Identifier.KIND}}/{${Identifier.VALUE}}"
    is Identifier.Id -> "id/${identifier.id}"
    is Identifier.Participants -> "participants/${identifier.ids.joinToString(",")}"
}
