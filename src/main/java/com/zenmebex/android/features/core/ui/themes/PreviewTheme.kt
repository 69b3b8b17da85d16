package com.zenmebex.android.features.core.ui.themes

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Wraps preview content in the default Material 3 theme.
 */
@Composable
fun PreviewTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
