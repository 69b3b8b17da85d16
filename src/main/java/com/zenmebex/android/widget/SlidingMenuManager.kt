package com.zenmebex.android.widget

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens the app's menu drawer, which MainActivity hosts. */
class SlidingMenuManager(private val drawerState: DrawerState, private val scope: CoroutineScope) {
    fun show() {
        scope.launch { drawerState.open() }
    }
}
