/*
 * Builds the notification toggles for the attendee settings screen from the user profile and
 * gathering configuration, exposes them as a read-only StateFlow and saves them back. The init
 * block fills the list once, and save posts every current toggle, then calls reloadConfiguration,
 * then calls the callback, in that order.
 */
package com.zenmebex.android.features.messages.viewmodel

import androidx.lifecycle.viewModelScope
import com.zenmebex.android.Application
import com.zenmebex.android.R
import com.zenmebex.android.api.JsonRequestBody
import com.zenmebex.android.data.configuration.ScheduleFeature
import com.zenmebex.android.features.messages.model.NotificationSetting
import com.zenmebex.android.features.messages.repo.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotificationSettingsViewModel(
    application: Application,
    repo: Repo
) : MessageFeatureViewModel(application, repo) {

    /**
     * Only this class writes the list; callers read it through settings.
     */
    private val _settings = MutableStateFlow<List<NotificationSetting>>(emptyList())
    val settings: StateFlow<List<NotificationSetting>> = _settings.asStateFlow()

    init {
        val gathering = application.activeGathering
        val profile = application.userProfile()
        val features = gathering.configuration.features
        // A missing or non-schedule feature counts as meetings disabled
        val isAttendeeMeetings = runCatching {
            (features["schedule"] as ScheduleFeature).isAttendeeMeetings
        }.getOrNull() ?: false
        
        val list = mutableListOf<NotificationSetting>()
        // A toggle is added only when the profile already has its key, so a missing key gives no
        // row rather than a default value.
        if (profile.containsKey("private_messages")) {
            list.add(NotificationSetting("private_messages", R.string.private_messages, profile.getAsBoolean("private_messages")))
        }
        // A profile key alone isn't enough: with no schedule feature, the meetings row is left
        // out.
        if (profile.containsKey("private_meetings") && isAttendeeMeetings) {
            list.add(NotificationSetting("private_meetings", R.string.private_meetings, profile.getAsBoolean("private_meetings")))
        }
        _settings.value = list
    }

    suspend fun postAttendeeProfile() {
        val gathering = application.activeGathering
        val attendeeProfileUri = gathering.configuration.getResourceUri("attendee_profile")
        
        // Each setting becomes one key/boolean pair, e.g. {"private_messages":true}; an empty list
        // posts {}.
        val json = buildJsonObject {
            _settings.value.forEach { setting ->
                put(setting.key, setting.isEnabled)
            }
        }.toString()
        
        val body = JsonRequestBody.create(json)
        // The network post runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            gathering.endpoint.post(attendeeProfileUri, body)
        }
    }

    fun save(onSave: () -> Unit) {
        viewModelScope.launch {
            postAttendeeProfile()
            // If the post throws, neither the reload nor onSave runs.
            application.reloadConfiguration()
            onSave()
        }
    }
}
