/*
 * Shared Compose pieces for the messages screens. One is a section heading drawn in the theme's
 * titleSmall type and primary colour. The other is a thin wrapper over OutlinedTextField that
 * exposes only some of its options.
 */
package com.zenmebex.android.features.messages.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * A fixed colour, not taken from the theme, so it stays the same in any colour scheme.
 */
val placeholderColor = Color(0xFF757575)

@Composable
fun SectionLabel(label: String, modifier: Modifier = Modifier) {
    Text(label, modifier = modifier, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

@Composable
fun Input(
    value: String,
    modifier: Modifier,
    shape: Shape,
    placeholder: @Composable () -> Unit,
    trailingIcon: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        placeholder = placeholder,
        trailingIcon = trailingIcon,
        shape = shape
    )
}
