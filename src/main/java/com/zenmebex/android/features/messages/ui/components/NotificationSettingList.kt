/*
 * Renders a column of notification toggles under a section label, one row per NotificationSetting.
 * NotificationSettingList owns the column and the heading, while Setting draws a single row and
 * writes straight into the setting object it receives. Tapping either the row's text or its switch
 * flips that object's isEnabled flag in place, so the changed items are the caller's own list
 * entries.
 */
package com.zenmebex.android.features.messages.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.zenmebex.android.R
import com.zenmebex.android.features.messages.model.NotificationSetting

@Composable
@Preview
fun NotificationSettingListPreview() {
    NotificationSettingList(
        settings = listOf(NotificationSetting("key", R.string.private_meetings, false))
    )
}

@Composable
fun NotificationSettingList(
    settings: List<NotificationSetting>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionLabel(stringResource(id = R.string.label_notification_preferences))
        // Rows appear in list order; an empty list shows only the section label.
        settings.forEach { setting ->
            Setting(setting)
        }
    }
}

@Composable
fun Setting(setting: NotificationSetting) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(id = setting.label),
            modifier = Modifier.clickable { setting.isEnabled = !setting.isEnabled }
        )

        Switch(
            checked = setting.isEnabled,
            onCheckedChange = { setting.isEnabled = !setting.isEnabled }
        )
    }
}
