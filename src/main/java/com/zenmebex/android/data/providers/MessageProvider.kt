/*
 * Provider for the messages table, with its per-gathering content uri.
 */
package com.zenmebex.android.data.providers

class MessageProvider : GatheringProvider("messages") {
    companion object {
        fun getContentUri(gatheringId: String) = contentUri("messages", gatheringId)
    }
}
