/*
 * Provider for the message_groups table, exposing its per-gathering content uri.
 */
package com.zenmebex.android.data.providers

class MessageGroupProvider : GatheringProvider("message_groups") {
    companion object {
        fun getContentUri(gatheringId: String) = contentUri("message_groups", gatheringId)
    }
}
