/*
 * Starts the app's one screen. It waits for the gathering's configuration to load, then builds a
 * Compose tree that provides the messages feature and a sliding-menu manager to everything below
 * it. A modal drawer lists the configured features, and the messages navigation host fills the
 * content. When the launch intent names a message, a view model over the gathering's repositories
 * is created, and its reload is given a callback that navigates to that message.
 */
package com.zenmebex.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.rememberNavController
import com.zenmebex.android.data.configuration.MessagesFeature
import com.zenmebex.android.features.core.ui.components.LocalFeature
import com.zenmebex.android.features.core.ui.components.LocalSlidingMenuManager
import com.zenmebex.android.features.messages.repo.Repo
import com.zenmebex.android.features.messages.ui.MessagesNavHost
import com.zenmebex.android.features.messages.ui.Screen
import com.zenmebex.android.features.messages.viewmodel.MessageFeatureViewModel
import com.zenmebex.android.widget.SlidingMenuManager
import kotlinx.coroutines.launch

/**
 * Loads the gathering's configuration, then shows the messages feature in a drawer that lists the
 * gathering's features. An intent extra "messageId" opens that message once the data is synced.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the process's application object is
        // com.zenmebex.android.Application.
        val application = application as Application
        val messageId = intent.getStringExtra("messageId")
        // setContent runs only after reloadConfiguration returns, so no content is set until the
        // load finishes; activeGathering is read only after that point because it is uninitialized
        // before it.
        lifecycleScope.launch {
            application.reloadConfiguration()
            val features = application.activeGathering.configuration.features
            setContent {
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                val scope = rememberCoroutineScope()
                val navController = rememberNavController()
                MaterialTheme {
                    // getValue throws NoSuchElementException when the configuration has no
                    // "messages" feature. The manager is remembered so that recompositions reuse
                    // one instance bound to this drawer state and scope.
                    CompositionLocalProvider(
                        LocalFeature provides features.getValue("messages"),
                        LocalSlidingMenuManager provides remember { SlidingMenuManager(drawerState, scope) }
                    ) {
                        ModalNavigationDrawer(
                            drawerState = drawerState,
                            drawerContent = {
                                ModalDrawerSheet {
                                    // There is one item per configured feature, in the map's
                                    // order. Only the MessagesFeature is marked selected, and
                                    // clicking any item just closes the drawer.
                                    features.values.forEach { feature ->
                                        NavigationDrawerItem(
                                            label = { Text(feature.label) },
                                            selected = feature is MessagesFeature,
                                            onClick = { scope.launch { drawerState.close() } }
                                        )
                                    }
                                }
                            }
                        ) {
                            MessagesNavHost(navController)
                        }
                    }
                }
                // messageId is read once from the launch intent in onCreate.
                if (messageId != null) {
                    val model: MessageFeatureViewModel = viewModel(factory = viewModelFactory {
                        initializer { MessageFeatureViewModel(application, Repo(application.activeGathering, contentResolver)) }
                    })
                    // The effect is keyed on messageId. Navigation is the callback handed to
                    // reload, so it happens only when reload invokes it.
                    LaunchedEffect(messageId) {
                        model.reload { navController.navigate(Screen.Message(messageId).route) }
                    }
                }
            }
        }
    }
}
