/*
 * Builds the messages feature's navigation graph and provides two composition locals to every
 * destination in it. MessagesNavHost creates a Repo from the gathering value and the content
 * resolver, and a navigation callback that wraps the NavHostController. Screens read these through
 * LocalMessagesNavigation and messagesRepo(). Route patterns come from Screen, and destinations
 * that take arguments rebuild them from the back stack entry's bundle.
 */
package com.zenmebex.android.features.messages.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.zenmebex.android.features.core.ui.gathering
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.repo.Repo
import com.zenmebex.android.features.messages.ui.screens.MessageGroupsScreen
import com.zenmebex.android.features.messages.ui.screens.MessagesScreen
import com.zenmebex.android.features.messages.ui.screens.NotificationSettingsScreen
import com.zenmebex.android.features.messages.ui.screens.ParticipantsFormScreen
import com.zenmebex.android.features.messages.ui.screens.ParticipantsScreen

// A null screen navigates up; any other screen is navigated to by its route.
val LocalMessagesNavigation: ProvidableCompositionLocal<(screen: Screen?) -> Unit> = compositionLocalOf {
    {}
}

/**
 * Has no usable default, so reading it outside a provider throws IllegalStateException and
 * messagesRepo() works only below MessagesNavHost.
 */
val LocalMessagesRepo: ProvidableCompositionLocal<Repo> = compositionLocalOf {
    throw IllegalStateException("No repo found")
}

@Composable
fun messagesRepo(): Repo {
    return LocalMessagesRepo.current
}

@Composable
fun MessagesNavHost(navController: NavHostController) {
    val gathering = gathering()
    val contentResolver = LocalContext.current.contentResolver
    // Both values wrap the whole NavHost, so every destination below reads the same repo and
    // callback.
    CompositionLocalProvider(
        LocalMessagesRepo provides Repo(gathering, contentResolver),
        LocalMessagesNavigation provides { screen: Screen?  ->
            when (screen) {
                // Pops to the previous destination, and the Boolean result is discarded.
                null -> navController.navigateUp()
                else -> navController.navigate(screen.route)
            }
        },
    ) {
        // The back stack starts at the message groups list.
        NavHost(
            navController = navController, startDestination = Screen.MessageGroups.route,
        ) {
            composable(route = Screen.MessageGroups.route) {
                MessageGroupsScreen()
            }
            composable(route = Screen.NewMessageGroup.route) {
                // The same form is used with a null identifier here and with a group identifier
                // under EditParticipants.
                ParticipantsFormScreen(null)
            }
            // A default-constructed Screen.Message supplies the route template registered here,
            // and the actual values arrive in the entry's arguments bundle.
            composable(route = Screen.Message().route) { backStackEntry ->
                val arguments = backStackEntry.arguments!!
                // Both non-null assertions expect the route to carry messageId; if either is
                // missing, a NullPointerException is thrown.
                MessagesScreen(arguments.getString("messageId")!!)
            }
            composable(route = Screen.Messages().route) { backStackEntry ->
                val arguments = backStackEntry.arguments!!
                // fromBundle rebuilds the group identifier from the arguments, the same way for
                // Messages, Participants and EditParticipants.
                MessagesScreen(MessageGroup.Identifier.fromBundle(arguments))
            }
            composable(route = Screen.Participants().route) { backStackEntry ->
                val arguments = backStackEntry.arguments!!
                ParticipantsScreen(MessageGroup.Identifier.fromBundle(arguments))
            }
            composable(route = Screen.EditParticipants().route) { backStackEntry ->
                val arguments = backStackEntry.arguments!!
                ParticipantsFormScreen(MessageGroup.Identifier.fromBundle(arguments))
            }

            // Referenced without construction and reads no arguments, like MessageGroups.
            composable(route = Screen.NotificationSettings.route) {
                NotificationSettingsScreen()
            }
        }
    }
}
