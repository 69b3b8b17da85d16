/*
 * Shows and saves notification settings: a stateless composable draws a top bar with back and save
 * actions over a list of settings, and a stateful wrapper feeds it from a view model. The wrapper
 * gets the view model through a keyed factory, collects its settings flow as state and passes them
 * down. Tapping save calls the view model's save with a lambda that calls navigate(null), the same
 * call the title and back arrow make.
 */
package com.zenmebex.android.features.messages.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenmebex.android.R
import com.zenmebex.android.features.core.ui.application
import com.zenmebex.android.features.core.ui.components.feature
import com.zenmebex.android.features.core.ui.themes.PreviewTheme
import com.zenmebex.android.features.messages.model.NotificationSetting
import com.zenmebex.android.features.messages.ui.LocalMessagesNavigation
import com.zenmebex.android.features.messages.ui.Screen
import com.zenmebex.android.features.messages.ui.components.NotificationSettingList
import com.zenmebex.android.features.messages.ui.messagesRepo
import com.zenmebex.android.features.messages.ui.themes.topAppBarColors
import com.zenmebex.android.features.messages.viewmodel.NotificationSettingsViewModel

@ExperimentalMaterial3Api
@Composable
@Preview(showBackground = true)
fun NotificationSettingsPreview() {
    PreviewTheme {
    }
}

/**
 * Holds no state, so it shows whatever list it is given. The save label only calls onSave, and
 * both the title and the arrow call navigate(null); navigate defaults to the composition local.
 */
@ExperimentalMaterial3Api
@Composable
fun NotificationSettings(
    title: String,
    settings: List<NotificationSetting>,
    navigate: (Screen?) -> Unit = LocalMessagesNavigation.current,
    onSave: () -> Unit
) {
    // The navigation-bar padding keeps the save action and list clear of the system bar; in the
    // column, the scaffold padding and 16 dp come before the background, so the surface colour
    // fills only the inset area.
    Scaffold(
        modifier = Modifier.navigationBarsPadding(),
        topBar = {
            TopAppBar(
                title = {
                    Text(title, modifier = Modifier
                        .clickable { navigate(null) }
                    )
                },
                navigationIcon = {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier
                            .clickable { navigate(null) }
                    )
                },
                actions = {
                    Text(
                        text = stringResource(R.string.label_save),
                        color = Color.White,
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .clickable { onSave() }
                    )
                },
                colors = topAppBarColors()
            )
        },
        content = { contentPadding ->
            Column(Modifier
                .padding(contentPadding)
                .padding(16.dp)
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)) {
                // The list gets the settings unchanged; this screen adds no filtering or ordering.
                NotificationSettingList(settings = settings)
            }
        }
    )
}

/**
 * The "notificationSettings" key means a second call in the same view model store reuses the
 * existing view model instead of building a new one.
 */
@Composable
fun NotificationSettingsScreen(
    notificationSettingsViewModel: NotificationSettingsViewModel = viewModel(
        key = "notificationSettings",
        factory = viewModelFactory {
            // Resolved in composition; the initializer itself is not composable
            val application = application()
            val messagesRepo = messagesRepo()
            // The initializer runs only when no view model exists for the key, so the application
            // and repository captured above are used just at first creation.
            initializer {
                NotificationSettingsViewModel(
                    application = application,
                    repo = messagesRepo
                )
            }
        }
    ),
    navigate: (Screen?) -> Unit = LocalMessagesNavigation.current,
) {
    // Delegating to collectAsState recomposes the screen each time the settings flow emits a new
    // list.
    val settings by notificationSettingsViewModel.settings.collectAsState()

    // No navigate is passed here, so the back arrow and title use NotificationSettings' own
    // default; this function's navigate is reached only through the save callback.
    NotificationSettings(
        title = feature().label,
        settings,
        onSave = {
            notificationSettingsViewModel.save { navigate(null) }
        }
    )
}
