/*
 * Provider for the attendees table, with its per-gathering content uri.
 */
package com.zenmebex.android.data.providers

class AttendeeProvider : GatheringProvider("attendees") {
    companion object {
        fun getContentUri(gatheringId: String) = contentUri("attendees", gatheringId)
    }
}
